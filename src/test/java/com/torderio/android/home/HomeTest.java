/*
 * Exercises HomeFragment for a signed-in player. Setup signs in with a fresh username, sets level
 * and VIP on the backend, installs the companion app and opens HOME, then waits for the game info
 * and the profile name. Each test clicks a menu position and checks the outgoing intent, toast,
 * dialog message or opened fragment. The tests rely on the fixed item order: 0 invite, 1 create
 * clan, 2 chat, 3 profile, 4 game, 5 logout.
 */
package com.torderio.android.home;

import static com.torderio.android.home.SignInTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torderio.android.TestBackend;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Home jobs C1-C8: a signed-in player opens HOME from TordeRioActivity, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SignInTest start = new SignInTest();
    AppPreferences session;
    TordeRioActivity activity;
    HomeFragment home;

    @Before
    public void signInAndOpenHome() throws Exception {
        start.startSdk();
        session = start.session;
        // System.nanoTime makes the username differ on every run, so each test signs in under a
        // name of its own.
        SignInTest.passwordLogin("home" + System.nanoTime(), "pw", true);
        // The companion app's part: the player's level and VIP.
        TestBackend.call(session.getAccessToken(), "profile/level", "level=7&vipLevel=2");
        SignInTest.installCompanionApp();
        activity = SignInTest.openHome();
        home = (HomeFragment) activity.getFragmentManager().findFragmentByTag("HOME");
        // The profile card and the game info come from the server.
        TextView name = field(home, "nameView");
        // Tests start only once both the game info and the profile name have arrived, so their
        // clicks never race the server replies.
        TestBackend.await(() -> home.gameInfo != null && name.length() > 0);
    }

    /**
     * Clicks the grid item with a null view and an id equal to its position, then idles the main
     * looper so that work posted by the click runs before the caller checks.
     */
    private void menu(int position) throws Exception {
        GridView grid = field(home, "menuGrid");
        grid.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Consumes the next started intent, so calls must follow the clicks one for one; the intent
     * must name the fixed package, and its data URI is returned.
     */
    private Uri nextLink() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ralbetec.torderio", intent.getPackage());
        return intent.getData();
    }

    @Test
    public void profileCardAndMyProfileLink() throws Exception {
        assertEquals(session.getDisplayName(), ((TextView) field(home, "nameView")).getText().toString());
        // Level 7 and VIP 2 were set on the backend during setup and come back in this format.
        assertEquals("Level: 7 - Vip: 2", ((TextView) field(home, "levelView")).getText().toString());
        ((android.view.View) field(home, "avatarView")).performClick();
        Uri link = nextLink();
        assertEquals("user", link.getHost());
        assertEquals(session.getUserId(), link.getQueryParameter("userId"));
        menu(3);
        assertEquals("user", nextLink().getHost());
    }

    @Test
    public void inviteFacebookFriends() throws Exception {
        menu(0);
        assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createClanAndGameDetailsLinks() throws Exception {
        menu(1);
        Uri clan = nextLink();
        assertEquals("createclan", clan.getHost());
        // gameId carries the configured game key, not a user id.
        assertEquals("example-game-key", clan.getQueryParameter("gameId"));
        menu(4);
        Uri game = nextLink();
        assertEquals("game", game.getHost());
        assertEquals(session.getUserId(), game.getQueryParameter("userId"));
        // The session ends on the server side: Home opens without the profile, the game's page still opens.
        TestBackend.call(session.getAccessToken(), "auth/logout", "");
        activity = SignInTest.openHome();
        home = (HomeFragment) activity.getFragmentManager().findFragmentByTag("HOME");
        TestBackend.await(() -> home.gameInfo != null);
        menu(4);
        assertEquals(session.getUserId(), nextLink().getQueryParameter("userId"));
    }

    @Test
    public void chatWithSupportOpensConversation() throws Exception {
        menu(2);
        android.app.Fragment chat = activity.getFragmentManager().findFragmentByTag("CONVERSATION");
        assertTrue(chat instanceof com.torderio.android.chat.ChatFragment);
        // The chat's info reply is handled in this test, not during the next one's start.
        TestBackend.await(() -> {
            try {
                return ((TextView) field(chat, "messageInput")).isEnabled() && (Boolean) field(chat, "ready");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void logoutClearsSessionAndCloses() throws Exception {
        menu(5);
        // menu(5) only opens the confirmation; the positive button carries out the logout.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.await(activity::isFinishing);
        assertFalse(session.isLoggedIn());
        assertEquals("You have logged out", SignInTest.lastMessage());
    }

    @Test
    public void languageChangeRestartsInChosenLanguage() throws Exception {
        ((android.view.View) field(home, "settingsButton")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LanguageSettingFragment settings = (LanguageSettingFragment) activity.getFragmentManager().findFragmentByTag("SETTINGS");
        Spinner spinner = field(settings, "languageSpinner");
        // Position 1 is chosen by calling the spinner's listener directly, which finishes the
        // activity and starts its replacement.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, 1, 1);
        assertTrue(activity.isFinishing());
        // The restart intent is built into a new activity, and the logout label at position 5 must
        // now be in the chosen language.
        TordeRioActivity restarted = Robolectric.buildActivity(TordeRioActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        HomeFragment again = (HomeFragment) restarted.getFragmentManager().findFragmentByTag("HOME");
        GridView grid = field(again, "menuGrid");
        assertEquals("Déconnexion", String.valueOf(grid.getAdapter().getItem(5)));
    }
}
