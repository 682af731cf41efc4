package com.torderio.android.core.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.upload.MediaUploader;
import com.torderio.android.core.util.AppConfig;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;
import com.torderio.android.server.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** The API facades against the running backend replacement, called as the SDK's screens call them. */
@RunWith(RobolectricTestRunner.class)
public class BackendApiTest {
    private static BackendServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPreferences session = AppPreferences.getInstance().init(context);

    @BeforeClass
    public static void startServer() throws Exception {
        server = BackendServer.start("127.0.0.1", 0);
        AppConfig.BASE_URL = server.baseUrl();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Hands the reply (or the error, as an exception) on once the main looper has delivered it. */
    private static final class Reply implements Response.Listener<JSONObject>, Response.ErrorListener {
        JSONObject json;
        VolleyError error;

        @Override
        public void onResponse(JSONObject response) {
            json = response;
        }

        @Override
        public void onErrorResponse(VolleyError e) {
            error = e;
        }

        JSONObject await() throws Exception {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            while (json == null && error == null && System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
            if (error != null) throw error;
            assertTrue("no reply", json != null);
            return json;
        }
    }

    /** Logs in with the password and keeps the session's token, as the login screen does. */
    private JSONObject login(String user, String password) throws Exception {
        Reply reply = new Reply();
        AuthApi.getInstance().init(context).loginWithPassword("test", user, password, reply, reply);
        JSONObject json = reply.await();
        if (json.getBoolean("status"))
            session.setAccessToken(json.getJSONObject("data").getJSONObject("torderio").getString("access_token"));
        return json;
    }

    private void register(String user, String password, String fullName) throws Exception {
        Reply reply = new Reply();
        ApiClient.getInstance().init(context).register("test", user, password, user + "@mail.test", fullName, reply, reply);
        assertTrue(reply.await().getBoolean("status"));
    }

    @Test
    public void registerThenPasswordLoginReadsProfile() throws Exception {
        register("ann", "secret1", "Ann Lee");
        JSONObject login = login("ann", "secret1");
        assertEquals(0, login.getInt("errorCode"));
        Reply profile = new Reply();
        ApiClient.getUserProfile("test", profile, profile);
        JSONObject data = profile.await().getJSONObject("data");
        assertEquals("Ann Lee", data.getString("fullname"));
        assertEquals(login.getJSONObject("data").getJSONObject("torderio").getString("userId"), data.getString("userId"));
    }

    @Test
    public void wrongPasswordIsAnErrorReply() throws Exception {
        register("bob", "right", "Bob");
        JSONObject login = login("bob", "wrong");
        assertFalse(login.getBoolean("status"));
        assertNotEquals(0, login.getInt("errorCode"));
        assertFalse(login.getString("error").isEmpty());
    }

    @Test
    public void submittedScoreShowsInLeaderboardWithRank() throws Exception {
        register("cat", "pw", "Cat");
        register("dan", "pw", "Dan");
        RalbetecApi api = RalbetecApi.getInstance().init(context);
        login("cat", "pw");
        Reply first = new Reply();
        api.submitScore("test", "stage1", 50f, System.currentTimeMillis(), first, first);
        first.await();
        login("dan", "pw");
        Reply second = new Reply();
        api.submitScore("test", "stage1", 80f, System.currentTimeMillis(), second, second);
        second.await();

        login("cat", "pw");
        Reply board = new Reply();
        ApiManager.getInstance().init(context).getLeaderboardPlayers("test", "stage1", "month", "desc", "", board, board);
        JSONObject data = board.await().getJSONObject("data");
        JSONArray players = data.getJSONArray("players");
        assertEquals("Dan", players.getJSONObject(0).getString("fullname"));
        assertEquals(80, players.getJSONObject(0).getInt("point"));
        assertEquals(2, data.getJSONObject("me").getInt("rank"));
        assertEquals(50, data.getJSONObject("me").getInt("point"));
    }

    @Test
    public void stringsDownloadAnswersInThatLanguage() throws Exception {
        Reply track = new Reply();
        RalbetecApi.getInstance().init(context).trackClient("test", "", track, track);
        JSONArray languages = track.await().getJSONObject("data").getJSONArray("languages");
        String url = null;
        for (int i = 0; i < languages.length(); i++)
            if (languages.getJSONObject(i).getString("code").equals("fr")) url = languages.getJSONObject(i).getString("data");
        assertTrue(new StringsDownloadTask(context, "fr").execute(url).get(10, TimeUnit.SECONDS));
        assertEquals("Annuler", DaoManager.getInstance(context).getStringByKey("cancel", "fr"));
    }

    @Test
    public void uploadedFileIsServedAtItsUrl() throws Exception {
        register("eve", "pw", "Eve");
        login("eve", "pw");
        byte[] bytes = {1, 2, 3, (byte) 0xFF, 0, 42};
        File file = File.createTempFile("voice", ".3gp");
        Files.write(file.toPath(), bytes);
        JSONObject reply = new JSONObject(MediaUploader.upload(file.getPath(), "voice", session.getAccessToken(), "lobby"));
        assertTrue(reply.getBoolean("status"));
        try (InputStream in = new URL(reply.getJSONObject("data").getString("url")).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
