package com.talsarel.universalTradeshow2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts Core in Robolectric, the app's host here, and plays the calls in -Dcalls=FILE on its
 * bridge, one a line: a navJsHandler method and its arguments, "back", "link" and a URL, or
 * "network" and "off" or "on", split by tabs. After each it prints the JavaScript the app sent its
 * pages, the activities it started and the toasts it showed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static ActivityController<Core> controller;
    static Core core;
    static navJsHandler bridge;
    private static int logsShown;
    private static int toastsShown;
    /** Global's statics as the class starts them, restored before each launch. */
    private static final Map<Field, Object> FIRST = new HashMap<>();

    /**
     * Starts the backend stand-in in its own JDK process, once a JVM, unless one already listens;
     * it stops with the JVM.
     */
    static void backend() throws Exception {
        if (listening()) {
            return;
        }
        Process backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "stubs/backend/Backend.java", "target/backend.p12", "changeit")
                .redirectErrorStream(true).redirectOutput(new File("target/backend.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        for (int i = 0; i < 300 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Network on or off: without it the servers' names don't resolve, as on a device with none. */
    static void network(boolean on) throws Exception {
        Files.writeString(Paths.get(System.getProperty("jdk.net.hosts.file")), on ? Files.readString(Paths.get("stubs/hosts")) : "127.0.0.1 localhost\n");
    }

    /** Does the host's part: the backend, ML Kit's provider, the camera permission, then Core. */
    static Core launch() throws Exception {
        backend();
        for (Field field : Global.class.getDeclaredFields()) {
            if (!Modifier.isFinal(field.getModifiers())) {
                if (FIRST.containsKey(field)) {
                    field.set(null, FIRST.get(field));
                } else {
                    FIRST.put(field, field.get(null));
                }
            }
        }
        ReflectionHelpers.setStaticField(MlKitContext.class, "zzb", null);
        Robolectric.setupContentProvider(MlKitInitProvider.class, "com.talsarel.universalTradeshow2.mlkitinitprovider");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        logsShown = 0;
        controller = Robolectric.buildActivity(Core.class).setup();
        core = controller.get();
        bridge = new navJsHandler(core);
        settle();
        return core;
    }

    /** Runs the main looper until no AsyncTask runs and nothing is queued, for at most 30 s. */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 400) {
            shadowOf(getMainLooper()).runToEndOfTasks();
            if (pool.getTaskCount() != pool.getCompletedTaskCount()) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The JavaScript sent to the pages since the last call, as "core> ..." and "nav> ...". */
    static List<String> sentJavaScript() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        List<String> sent = new java.util.ArrayList<>();
        for (ShadowLog.LogItem item : logs.subList(logsShown, logs.size())) {
            if (item.tag.equals("javascript")) {
                sent.add("core> " + item.msg);
            } else if (item.tag.equals("nav javascript")) {
                sent.add("nav> " + item.msg);
            }
        }
        logsShown = logs.size();
        return sent;
    }

    /** Makes one call, waits until the app is quiet, and returns the JavaScript it sent. */
    static List<String> send(String... call) throws Exception {
        call(call);
        settle();
        return sentJavaScript();
    }

    static Object call(String... call) throws Exception {
        if (call[0].equals("back")) {
            Global.appActivity.onBackPressed();
            return null;
        }
        if (call[0].equals("network")) {
            network(call[1].equals("on"));
            return null;
        }
        if (call[0].equals("link")) {
            return shadowOf(Global.navWebView).getWebViewClient().shouldOverrideUrlLoading(Global.navWebView, call[1]);
        }
        for (Method method : navJsHandler.class.getMethods()) {
            if (method.getName().equals(call[0]) && method.getParameterCount() == call.length - 1) {
                return method.invoke(bridge, (Object[]) Arrays.copyOfRange(call, 1, call.length));
            }
        }
        throw new IllegalArgumentException("No such call: " + call[0]);
    }

    private static void print() {
        sentJavaScript().forEach(System.out::println);
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            StringBuilder line = new StringBuilder("activity> " + started.getAction() + " " + started.getData());
            Bundle extras = started.getExtras();
            for (String key : extras == null ? Collections.<String>emptySet() : extras.keySet()) {
                Object value = extras.get(key);
                line.append(" ").append(key).append("=").append(value instanceof String[] ? Arrays.toString((String[]) value) : value);
            }
            System.out.println(line);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (Toast toast : toasts.subList(toastsShown, toasts.size())) {
            System.out.println("toast> " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        toastsShown = toasts.size();
    }

    @Test
    public void run() throws Exception {
        launch();
        print();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            Object result = call(line.split("\t", -1));
            settle();
            if (result != null) {
                System.out.println("returned> " + result);
            }
            print();
        }
    }
}
