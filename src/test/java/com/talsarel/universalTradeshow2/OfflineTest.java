/*
 * Checks the answers given without the server, either forced offline or with no network, and the
 * rules for starting offline. Each test launches Core and sends DOMready. The restart helper
 * caches data with the network on, then relaunches with it off, so later replies come from files
 * and people.db. The After hook restores the network for the next test.
 */
package com.talsarel.universalTradeshow2;

import static com.talsarel.universalTradeshow2.SignInTest.sent;
import static com.talsarel.universalTradeshow2.Start.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Answers without the server, forced offline or with no network, and the offline start rules. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    @Before
    public void start() throws Exception {
        Start.launch();
        send("DOMready");
    }

    @After
    public void networkBack() throws Exception {
        Start.network(true);
    }

    /** Installs, caches event 100's data and leads, then starts Core again with no network. */
    static List<String> restartWithoutNetwork() throws Exception {
        SignInTest.installed();
        send("callHandler", "x", "comms_get_new_event_data_request~||~{\"eventID\":100}");
        send("callHandler", "x", "comms_get_event_list~||~{}");
        send("callHandler", "x", "comms_get_whole_lead_list~||~{\"eventID\":\"100\"}");
        Start.network(false);
        Start.launch();
        return send("DOMready");
    }

    @Test
    public void forcedOfflineAnswersPeopleFromTheDatabase() throws Exception {
        SignInTest.installed();
        send("callHandler", "x", "comms_get_new_event_data_request~||~{\"eventID\":100}");
        send("callHandler", "x", "comms_get_whole_lead_list~||~{\"eventID\":\"100\"}");
        send("coreHandler", "forceOffline", "{\"cTask\":\"forceOffline\"}");
        // The local row for 5001 is overwritten with list and detail data the server doesn't have.
        // Replies that contain them can only have come from the database.
        Global.mydbPeople.updatePeople(AttendeeTest.person(5001).getInt(0), 100, 5001, 0L, "[3,\"Dana\",\"Local\",5001]", "{\"kept\":\"here\"}");

        assertTrue(sent(send("callHandler", "x", "comms_get_personal_info~||~{\"event_id\":\"100\",\"attendee_id\":\"5001\"}"),
                "comms_get_personal_info~|~|~{\\\"kept\\\":\\\"here\\\"}"));
        assertTrue(sent(send("callHandler", "x", "comms_get_whole_lead_list~||~{\"eventID\":\"100\"}"), "[3,\\\"Dana\\\",\\\"Local\\\",5001]"));
        // Forced offline leaves the online flag at 0.
        assertEquals(0, Global.online);
    }

    @Test
    public void noNetworkStartsFromWhatWasKept() throws Exception {
        List<String> js = restartWithoutNetwork();
        assertTrue(sent(js, "No internet... going into offline mode"));
        // With no network, the nav page is loaded from the installed files.
        assertEquals("file:///" + Global.filePath + "/www/Application.html", shadowOf(Global.navWebView).getLastLoadedUrl());

        js = send("navDOMready");
        // The nav page starts from the data kept in first.txt, not from the server.
        assertTrue(sent(js, "nav> startMeUp(\"" + Core.readFromFile("first.txt", Global.appContext) + "\")"));
        assertTrue(sent(send("callHandler", "x", "comms_get_event_list~||~{}"), "comms_get_event_list~|~|~[{\\\"id\\\":102,"));
        assertTrue(sent(send("callHandler", "x", "comms_get_personal_info~||~{\"event_id\":\"100\",\"attendee_id\":\"5002\"}"), "\\\"Ellis\\\""));
    }

    @Test
    public void initialInstallNeedsTheNetwork() throws Exception {
        // Alice signs in but picks no company or app, so nothing is installed before the network
        // goes off.
        SignInTest.login("alice", "alice-pass");
        Start.network(false);
        Start.launch();
        assertTrue(sent(send("DOMready"), "Internet connection required for initial install"));
    }

    @Test
    public void thirtyDaysOfflineEndUnlessTheEventTurnsTheCheckOff() throws Exception {
        SignInTest.installed();
        // The last login is set 31 days back, in seconds: 31 × 24 × 3600 = 2,678,400 seconds
        // before now. This is past the offline limit, so bob is sent back to sign in.
        Global.lastLogin = System.currentTimeMillis() / 1000L - 31 * 24 * 3600;
        Core.storeVariables();
        Start.network(false);
        Start.launch();
        assertTrue(sent(send("DOMready"), "usernameFill(\"bob\", \"Time spent offline exceeded\")"));

        // With the event's noOfflineCheck set to 1, the same 31 days offline still start the app.
        Global.noOfflineCheck = 1;
        Core.storeVariables();
        Start.launch();
        assertTrue(sent(send("DOMready"), "No internet... going into offline mode"));
    }
}
