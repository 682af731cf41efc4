/*
 * Keeps one backend server and one mosquitto child process for the whole JVM, created on the first
 * start and held in statics. Each start points the SDK's base URL back at the server, which undoes
 * any test that redirected it. call blocks on one HTTP request and checks its status. await pumps
 * Robolectric's main looper while polling a condition, so callbacks posted to the main thread run
 * during the wait. stopBroker and runBroker let a test restart the broker on the same port and
 * configuration.
 */
package com.torderio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torderio.android.core.util.AppConfig;
import com.torderio.android.server.BackendServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Starts the chat broker and the backend replacement once per run, points the SDK at them, and waits for their replies. */
public final class TestBackend {
    private static BackendServer server;
    private static Process broker;
    private static Path brokerConf;
    /** Loopback port of the mosquitto broker the backend names in its subscription answers. */
    public static int brokerPort;

    public static synchronized BackendServer start() throws Exception {
        // Synchronized with a null check, so the broker starts only once and before the server,
        // which receives the broker's port.
        if (server == null) server = BackendServer.start("127.0.0.1", startBroker());
        // Set on every call, so a test that points BASE_URL at a closed port is back on the server
        // at the next start.
        AppConfig.BASE_URL = server.baseUrl();
        return server;
    }

    /** Debian's mosquitto as a child process on a free loopback port, ended with the run; it keeps its sessions over a restart. */
    private static int startBroker() throws Exception {
        // Binding port 0 lets the system pick a free loopback port. The socket closes at the end
        // of the block, freeing the port for mosquitto.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            brokerPort = s.getLocalPort();
        }
        // The store is open to the user that mosquitto drops to when it starts as root.
        Path store = Files.createTempDirectory("mosquitto");
        Files.setPosixFilePermissions(store, PosixFilePermissions.fromString("rwxrwxrwx"));
        brokerConf = Files.createTempFile("mosquitto", ".conf");
        // Persistence, with a trailing slash on the location, is what lets the broker keep its
        // sessions across stopBroker and runBroker.
        Files.writeString(brokerConf, "listener " + brokerPort + " 127.0.0.1\nallow_anonymous true\npersistence true\npersistence_location " + store + "/\n");
        // The hook reads the field when it runs, so it ends whichever process runBroker started
        // last.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> broker.destroy()));
        runBroker();
        return brokerPort;
    }

    /** Starts the broker on its port and waits until it listens. */
    public static void runBroker() throws Exception {
        broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", brokerConf.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Probes every 20 ms for up to 250 tries, about 5 s. It fails at once if the process has
        // already exited, for example when the port is taken.
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", brokerPort)) {
                return;
            } catch (IOException e) {
                assertTrue("mosquitto did not start", i < 250 && broker.isAlive());
                Thread.sleep(20);
            }
        }
    }

    /** Stops the broker as a restart does; runBroker starts it again. */
    public static void stopBroker() throws InterruptedException {
        broker.destroy();
        // Waits for the exit so that the port is free before runBroker binds it again.
        broker.waitFor();
    }

    /** A backend call with the player's token, as the companion app makes it; returns the answer's data. */
    public static JSONObject call(String token, String path, String query) throws Exception {
        // The query is appended as given, so callers encode their own values; an empty query
        // leaves a trailing '&'.
        try (InputStream in = new URL(start().baseUrl() + path + "?access_token=" + token + "&" + query).openStream()) {
            JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // A false status fails the test with the whole reply as its message.
            assertTrue(reply.toString(), reply.getBoolean("status"));
            return reply.getJSONObject("data");
        }
    }

    /** Runs the main looper (replies, posted work) until the condition holds; fails after 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            // idleFor advances the main looper's clock by 20 ms and runs tasks that have come due.
            // The sleep lets network and MQTT threads make progress in real time; both are needed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
