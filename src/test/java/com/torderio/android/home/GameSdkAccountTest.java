/*
 * Covers a player handed over by the game's own SDK. A guest account is made directly on the test
 * backend, and its username and token are passed to TordeRioSDK as user info. TordeRioActivity is
 * then opened for a given screen type. The UpdateInfoDialog found under that type's tag is filled
 * in through SignInTest's field, type and click helpers, and each test waits for the activity to
 * finish before checking the stored session. startSdk must run first, since the session and the
 * dao come from it.
 */
package com.torderio.android.home;

import static com.torderio.android.home.SignInTest.click;
import static com.torderio.android.home.SignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.torderio.android.TestBackend;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** D11 and D12: a game-SDK account is completed, or signed out, on the update screen that every screen shows first. */
@RunWith(RobolectricTestRunner.class)
public class GameSdkAccountTest {
    /**
     * Used for its SDK setup, its session and its dao, while its static helpers are called
     * directly.
     */
    final SignInTest start = new SignInTest();
    AppPreferences session;

    @Before
    public void startSdk() throws Exception {
        start.startSdk();
        session = start.session;
    }

    /** The game's own SDK hands its signed-in player over (its account is a guest account on the backend); the screen opens. */
    private UpdateInfoDialog openUpdateScreen(boolean updatePassword, String type) throws Exception {
        // Posts an empty api_key to auth/quick; the reply carries a data array whose entries hold
        // a username and a token.
        HttpURLConnection c = (HttpURLConnection) new URL(TestBackend.start().baseUrl() + "auth/quick").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("api_key=".getBytes(StandardCharsets.UTF_8));
        }
        // The data array is re-parsed from its text and the first entry is taken; its username and
        // token.access_token go into the user info.
        JSONObject guest = new JSONArray(new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getJSONArray("data").toString()).getJSONObject(0);
        // The email is left empty, and require_update_password decides whether the dialog asks for
        // a new password.
        String userInfo = new JSONObject().put("email", "").put("require_update_password", updatePassword)
                .put("username", guest.getString("username")).put("access_token", guest.getJSONObject("token").getString("access_token")).toString();
        TordeRioSDK.getInstance().initTordeRioSDK(Robolectric.buildActivity(Activity.class).setup().get(), new String[0], userInfo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TordeRioActivity.class).putExtra("com.torderio.android.DialogType", type);
        TordeRioActivity activity = Robolectric.buildActivity(TordeRioActivity.class, intent).setup().get();
        // Whatever type is requested, the fragment under that tag is cast to UpdateInfoDialog, so
        // the cast fails if the update screen is not the one shown.
        return (UpdateInfoDialog) activity.getFragmentManager().findFragmentByTag(type);
    }

    @Test
    public void completeAccountWithPasswordThenSignInAgain() throws Exception {
        UpdateInfoDialog update = openUpdateScreen(true, "HOME");
        // The game SDK's username is kept as it is filled in.
        String username = ((android.widget.TextView) SignInTest.field(update, "usernameField")).getText().toString();
        // pw3 and pw4 differ on purpose: the first submit must be refused with the localized
        // mismatch message, and the dialog stays open for the retry.
        type(update, "passwordField", "pw3");
        type(update, "confirmPasswordField", "pw4");
        type(update, "emailField", "gina@mail.test");
        type(update, "fullNameField", "Gina Fox");
        click(update, "updateButton");
        assertEquals(start.dao().getStringByKey("msg_confirm_not_correct", "en"), SignInTest.lastMessage());
        type(update, "confirmPasswordField", "pw3");
        click(update, "updateButton");
        // The activity finishes only after the update goes through, so the session checks wait for
        // it.
        TestBackend.await(() -> update.getActivity().isFinishing());
        assertFalse(session.getAccessToken().isEmpty());
        assertEquals("Gina Fox", session.getDisplayName());
        assertFalse(session.shouldUpdatePassword());
        // Clearing the local session and signing in again with pw3 shows that the password and the
        // display name were kept by the backend.
        session.clearSession();
        SignInTest.passwordLogin(username, "pw3", false);
        assertEquals("Gina Fox", session.getDisplayName());
    }

    @Test
    public void completeAccountWithoutPasswordRowsFromChat() throws Exception {
        // Chat, like every screen, needs the completed account's token first.
        UpdateInfoDialog update = openUpdateScreen(false, "CHAT");
        // With require_update_password false, no password is typed; the email and full name are
        // enough to submit.
        type(update, "emailField", "hal@mail.test");
        type(update, "fullNameField", "Hal Ott");
        click(update, "updateButton");
        TestBackend.await(() -> update.getActivity().isFinishing());
        assertFalse(session.getAccessToken().isEmpty());
        assertEquals("Hal Ott", session.getDisplayName());
    }

    @Test
    public void logoutFromUpdateScreen() throws Exception {
        UpdateInfoDialog update = openUpdateScreen(true, "LEADERBOARD");
        click(update, "logoutButton");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until an alert other than the confirmation has become the latest one, then reads
        // the logout message.
        TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals(start.dao().getStringByKey("logout_success", "en"), SignInTest.lastMessage());
        assertFalse(session.isLoggedIn());
        assertTrue(update.getActivity().isFinishing());
    }
}
