/*
 * Runs a StringRequest end to end against a local JDK HTTP server. The queue fetches on its own
 * threads, the listeners record the reply or the error and whether they ran on the main looper,
 * and the test pumps that looper until one of them fires. JUnit builds a new instance per test, so
 * the recorded fields start null and false each time.
 */
package com.torderio.android.core.volley.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torderio.android.core.volley.RequestQueue;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StringRequestTest {
    private HttpServer server;
    private String base;
    private String reply;
    private VolleyError error;
    private boolean onMainThread;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The é takes two bytes in UTF-8, so the body is 6 bytes for 5 characters and decodes
            // back only if the declared charset is honoured.
            byte[] body = "héllo".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            // Every path gets the same body, but only /hello gets 200; any other path gets 404
            // with that body, which the second test expects at the error listener.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/hello") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void send(String path) throws InterruptedException {
        // Volley's own queue, built with its (byte) 0 pool and cache sizes.
        RequestQueue queue = Volley.newRequestQueue(RuntimeEnvironment.getApplication());
        queue.add(new StringRequest(base + path, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
                reply = response;
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
                error = e;
            }
        }));
        // Polls up to 100 times at 50 ms, about 5 s, idling the main looper each time so callbacks
        // posted there run; it stops as soon as either field is set.
        for (int i = 0; i < 100 && reply == null && error == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Stops the queue's threads so they do not carry over into the next test.
        queue.stop();
    }

    @Test
    public void replyReachesListenerOnMainThread() throws Exception {
        send("/hello");
        assertEquals("héllo", reply);
        assertNull(error);
        assertTrue(onMainThread);
    }

    @Test
    public void httpErrorReachesErrorListener() throws Exception {
        send("/missing");
        assertNotNull(error);
        assertNull(reply);
        assertTrue(onMainThread);
    }
}
