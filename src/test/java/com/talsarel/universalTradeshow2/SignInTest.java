/*
 * Walks the sign-in flow through the core page's coreHandler tasks, from login through company and
 * application choice to install, validation and the nav page's start. Then it covers the core
 * options. Each test launches Core and sends DOMready first. The helpers here are shared by the
 * other test classes: login sends the login task, installed signs bob in and starts the nav page,
 * and sent checks whether any JavaScript line contains a text.
 */
package com.talsarel.universalTradeshow2;

import static com.talsarel.universalTradeshow2.Start.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign in, choose company and application, install, validate, start, core options. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void start() throws Exception {
        Start.launch();
        send("DOMready");
    }

    static List<String> login(String username, String password) throws Exception {
        // The username and password are placed into the task's JSON as they are.
        return send("coreHandler", "login", "{\"cTask\":\"login\",\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
    }

    /** Starts Core, then signs bob in, installs and starts the event app. */
    static void launchInstalled() throws Exception {
        Start.launch();
        send("DOMready");
        installed();
    }

    /** Signs bob in (one company, one application), installs and starts the event app. */
    static void installed() throws Exception {
        login("bob", "bob-pass");
        send("navDOMready");
    }

    static boolean sent(List<String> js, String text) {
        // This matches a substring in any one line, so a test can check part of a long reply.
        return js.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    public void signInAnswersEachStatus() throws Exception {
        // Each sign-in status gets its own answer: a wrong password fills the form with Login
        // Failed.
        assertTrue(sent(login("alice", "wrong"), "usernameFill(\"alice\", \"Login Failed\")"));
        assertTrue(sent(login("alice", "alice-pass"), "coreSetCompanies(\"[{\\\"id\\\":1,\\\"name\\\":\\\"Acme Events\\\"},{\\\"id\\\":2,"));
        assertFalse(Global.token.isEmpty());
        // A good sign-in stores a token and the user's id, 7 for alice.
        assertEquals(7, Global.userID);

        List<String> js = send("coreHandler", "company", "{\"cTask\":\"company\",\"id\":2}");
        assertTrue(sent(js, "usernameFill(\"alice\", \"No apps available\")"));
        // Company 2 has no apps, so the company choice goes back to -1.
        assertEquals(-1, Global.companyID);

        // Single Company, then Single App, then accepted: the install starts
        assertTrue(sent(login("bob", "bob-pass"), "Checking for updates"));
        assertEquals(3, Global.companyID);
        assertEquals(12, Global.appID);
        assertEquals(102, Global.currentEventID);
        assertTrue(Global.loggedIn);
    }

    @Test
    public void choosingCompanyAndApplicationSignsIn() throws Exception {
        login("alice", "alice-pass");
        List<String> js = send("coreHandler", "company", "{\"cTask\":\"company\",\"id\":1}");
        assertTrue(sent(js, "coreSetApps(\"[{\\\"id\\\":10,\\\"name\\\":\\\"Spring Expo\\\",\\\"eventID\\\":100},{\\\"id\\\":11,"));

        js = send("coreHandler", "application", "{\"cTask\":\"application\",\"id\":11,\"eventID\":101}");
        assertTrue(sent(js, "Checking for updates"));
        assertEquals(11, Global.appID);
        assertEquals(101, Global.currentEventID);
    }

    @Test
    public void storedTokenSignsInAgain() throws Exception {
        installed();
        Start.launch();
        assertTrue(sent(send("DOMready"), "Checking for updates"));
        assertTrue(Global.loggedIn);
    }

    @Test
    public void installUnpacksTheEventAppAndStartsIt() throws Exception {
        long size = Files.size(Paths.get("stubs/backend/files/resources/docs/brochure.pdf"));
        // Start.call is used instead of send because the install runs on other threads; the loop
        // below drives the main looper itself.
        Start.call("coreHandler", "login", "{\"cTask\":\"login\",\"username\":\"bob\",\"password\":\"bob-pass\"}");
        long end = System.currentTimeMillis() + 30000;
        // It runs one main-looper task at a time and sleeps 10 ms when the looper is idle, until
        // the install flag clears or 30 seconds pass.
        while (Global.initialInstall && System.currentTimeMillis() < end) {
            if (shadowOf(getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(getMainLooper()).runOneTask();
            }
        }
        // The wake lock held during the download is kept here because Global.mWakeLock may point
        // to a different lock afterwards. Both must end up released.
        PowerManager.WakeLock download = Global.mWakeLock;
        Start.settle();
        List<String> js = Start.sentJavaScript();
        assertTrue(sent(js, "openZip("));
        // The progress report shows received and total lengths equal to the brochure's size once
        // the download is done.
        assertTrue(sent(js, "\\\"receivedLength\\\":\\\"" + size + "\\\", \\\"totalLength\\\":\\\"" + size + "\\\""));
        assertTrue(new File(Global.filePath, "www/Application.html").isFile());
        // The downloaded archive is deleted after it is unpacked.
        assertFalse(new File(Global.filePath, "app.zip").exists());
        assertEquals(size, new File(Global.filePath, "resources/docs/brochure.pdf").length());
        assertEquals("file:///" + Global.filePath + "/www/Application.html", shadowOf(Global.navWebView).getLastLoadedUrl());
        assertFalse(download.isHeld());
        assertFalse(Global.mWakeLock.isHeld());
    }

    @Test
    public void unpackingMakesFoldersNamesEachFileAndKeepsAnArchiveItCannotRead() throws Exception {
        installed();
        // The entry sits in a folder that doesn't exist yet, and its name holds quotes, so
        // unpacking must create the folder and escape the name it reports.
        String name = "www/extra/Say \"hi\".html";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write("hi".getBytes());
        }
        File archive = new File(Global.filePath, "extra.zip");
        Files.write(archive.toPath(), bytes.toByteArray());
        new unzip().execute(archive.getPath());
        Start.settle();
        // The unpacked file holds the two bytes written, hi.
        assertEquals(2, new File(Global.filePath, name).length());
        assertFalse(archive.exists());
        String shown = Start.sentJavaScript().stream().filter(line -> line.contains("Say")).findFirst().orElse("");
        // The text between the first parenthesis and the last character is a string literal.
        // JSONTokener reads it, and its JSON gives back the name exactly, quotes included.
        String literal = shown.substring(shown.indexOf('(') + 1, shown.length() - 1);
        assertEquals(name, new JSONObject((String) new JSONTokener(literal).nextValue()).getString("fileName"));

        // a download cut short
        Files.write(archive.toPath(), Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2));
        new unzip().execute(archive.getPath());
        Start.settle();
        assertTrue(archive.exists());
    }

    @Test
    public void validationDownloadsWhatDiffersThenStartsTheApp() throws Exception {
        installed();
        File app = new File(Global.filePath, "www/Application.html");
        long size = app.length();
        // The installed page is overwritten so validation finds a difference and downloads the app
        // again.
        Files.writeString(app.toPath(), "changed");

        List<String> js = send("coreHandler", "validate", "{\"cTask\":\"validate\"}");
        assertTrue(sent(js, "openZip("));
        // The page is back to its installed size.
        assertEquals(size, app.length());
        assertEquals("file:///" + app.getAbsolutePath(), shadowOf(Global.navWebView).getLastLoadedUrl());
    }

    @Test
    public void startMeUpHandsOverTheNavDataAndKeepsIt() throws Exception {
        login("bob", "bob-pass");
        List<String> js = send("navDOMready");
        String start = js.stream().filter(line -> line.startsWith("nav> startMeUp(")).findFirst().orElse("");
        // The start data names the event and carries event 102. If the check fails, the assertion
        // message shows the whole line.
        assertTrue(start, start.contains("\\\"name\\\":\\\"Initech Summit\\\"") && start.contains("\\\"eventID\\\":102"));
        // The start data matches first.txt, the copy kept for starting offline.
        assertTrue(start.contains(Core.readFromFile("first.txt", Global.appContext)));
        assertEquals(View.VISIBLE, Global.navWebView.getVisibility());
    }

    @Test
    public void coreOptions() throws Exception {
        login("alice", "alice-pass");
        send("coreHandler", "company", "{\"cTask\":\"company\",\"id\":1}");
        send("coreHandler", "application", "{\"cTask\":\"application\",\"id\":10,\"eventID\":100}");
        // Each forceOffline task flips the stored flag, 1 then 0, and tells the core page the new
        // value.
        assertTrue(sent(send("coreHandler", "forceOffline", "{\"cTask\":\"forceOffline\"}"), "setForceOffline(1)"));
        Core.readVariables();
        assertEquals(1, Global.forceOffline);
        assertTrue(sent(send("coreHandler", "forceOffline", "{\"cTask\":\"forceOffline\"}"), "setForceOffline(0)"));

        assertTrue(sent(send("coreHandler", "restore", "{\"cTask\":\"restore\"}"), "coreOptionsScreen()"));
        // restore opens the core options screen in full, and goBack returns to the bar form.
        assertTrue(Global.coreFull);
        assertTrue(sent(send("coreHandler", "goBack", "{\"cTask\":\"goBack\"}"), "barForm("));
        assertFalse(Global.coreFull);

        assertTrue(sent(send("coreHandler", "selectApp", "{\"cTask\":\"selectApp\"}"), "coreSetCompanies("));
        // Choosing another app clears the app id and sets forceValidate to 1, so the next app is
        // validated.
        assertEquals(-1, Global.appID);
        assertEquals(1, Global.forceValidate);

        List<String> js = send("coreHandler", "log_out", "{\"cTask\":\"log_out\"}");
        assertTrue(sent(js, "usernameFill('','')"));
        // Logging out clears the stored username and token, as reading the variables back shows.
        Core.readVariables();
        assertEquals("", Global.username);
        assertEquals("", Global.token);
    }
}
