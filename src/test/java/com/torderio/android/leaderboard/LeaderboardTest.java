/*
 * Checks score submission and the leaderboard screen from a game activity against the test
 * backend. Each test registers its players through ApiClient, storing the returned token and user
 * id in the shared preferences, and starts the SDK while one player is signed in. Scores go
 * through TordeRioSDK under whichever token is stored, so submit sets the token first, and waits
 * for a new success line in the log. openLeaderboard follows the intent the SDK starts into a
 * TordeRioActivity and hands back the LEADERBOARD dialog. The tests then read its fields and rows
 * directly. Board names carry System.nanoTime(), so boards from other tests never mix in.
 */
package com.torderio.android.leaderboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.torderio.android.TestBackend;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.api.ApiManager;
import com.torderio.android.core.util.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Score submission (A3) and the leaderboard screen (E1-E5), from the game against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
    /**
     * Static, so it keeps counting across the tests of one run; together with nanoTime it keeps
     * usernames and emails unique.
     */
    private static int serial;
    /**
     * The same preferences instance that the SDK reads, so setting the token here changes the
     * player whose scores the SDK submits.
     */
    private final AppPreferences session = AppPreferences.getInstance().init(RuntimeEnvironment.getApplication());
    private Activity game;
    private TordeRioActivity host;

    @Before
    public void startGame() throws Exception {
        TestBackend.start();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Registers a player and keeps the session the reply carries, as the sign-in screens do; returns its token. */
    private String signUp(String fullName) throws Exception {
        JSONObject[] reply = new JSONObject[1];
        // The pre-increment runs before serial is read for the email, so the first call uses
        // serial 1 in both the username and the email.
        ApiClient.getInstance().init(game).register("test", "lb" + ++serial + System.nanoTime(), "pw", serial + "@mail.test", fullName,
                r -> reply[0] = r, e -> { throw new AssertionError(e); });
        TestBackend.await(() -> reply[0] != null);
        JSONObject t = reply[0].getJSONObject("data").getJSONObject("torderio");
        session.setAccessToken(t.getString("access_token"));
        session.setUserId(t.getString("userId"));
        session.setDisplayName(fullName);
        // Each call overwrites the stored session, so after several sign-ups the last player is
        // the one signed in.
        session.markLoggedIn();
        return t.getString("access_token");
    }

    private static long logged(String message) {
        // Counts log lines whose message equals the text exactly, so every earlier occurrence in
        // the test is counted too.
        return ShadowLog.getLogs().stream().filter(l -> message.equals(l.msg)).count();
    }

    /** The game starts the SDK for the signed-in player; done once the strings are in and the button is up. */
    private void startSdk() throws Exception {
        // Starts the SDK with the CHAT and LEADERBOARD features and an empty JSON object as the
        // third argument.
        TordeRioSDK.getInstance().initTordeRioSDK(game, new String[] {"CHAT", "LEADERBOARD"}, "{}");
        DaoManager dao = DaoManager.getInstance(game);
        // Both conditions are needed: the "overall" string must have loaded, and the SDK must have
        // logged that its service started.
        TestBackend.await(() -> !"overall".equals(dao.getStringByKey("overall", "en")) && logged("Start SDK Service") > 0);
    }

    /** The game submits a score for the player whose session is stored. */
    private void submit(String token, String board, float score) throws Exception {
        session.setAccessToken(token);
        // Compares against the count from before the call, so one test can submit many times and
        // each wait ends on its own success line.
        long before = logged("Submit score request success");
        TordeRioSDK.getInstance().submitScore(board, score);
        TestBackend.await(() -> logged("Submit score request success") > before);
    }

    /** The game opens the leaderboard; returns the dialog once its first answer is shown. */
    private LeaderboardDialog openLeaderboard() throws Exception {
        TordeRioSDK.getInstance().showLeaderBoard();
        // showLeaderBoard starts an activity from the game; its intent is rebuilt here as a real
        // TordeRioActivity.
        Intent intent = shadowOf(game).getNextStartedActivity();
        host = Robolectric.buildActivity(TordeRioActivity.class, intent).setup().get();
        LeaderboardDialog d = (LeaderboardDialog) host.getFragmentManager().findFragmentByTag("LEADERBOARD");
        // The progress bar goes GONE once the first answer has been drawn, so the fields read
        // afterwards are filled in.
        TestBackend.await(() -> d.progressBar.getVisibility() == View.GONE);
        return d;
    }

    /** Taps the board in the list; with a single board the screen has gone straight to it. */
    private static void pickBoard(LeaderboardDialog d, String board) throws Exception {
        // With one board the dialog has already opened it, so there is nothing to tap.
        if (d.boards.size() == 1) return;
        // A second tap target only makes sense while the board list, and not a ranking, is shown.
        assertSame(d.boardAdapter, d.listView.getAdapter());
        int i = 0;
        while (!d.boards.get(i).getToken().equals(board)) i++;
        d.listView.performItemClick(null, i, i);
        TestBackend.await(() -> d.progressBar.getVisibility() == View.GONE);
    }

    /** Name and score as a leaderboard row shows them. */
    private static String row(LeaderboardDialog d, int position) {
        // Position 0 is the list's header view, so row n of the ranking is adapter position n + 1;
        // children 3 and 4 of a row are the name and the score.
        ViewGroup v = (ViewGroup) d.listView.getAdapter().getView(position + 1, null, d.listView);
        return ((TextView) v.getChildAt(3)).getText() + " / " + ((TextView) v.getChildAt(4)).getText();
    }

    @Test
    public void a3_submittedScoresAreRankedPerBoard() throws Exception {
        String board = "a3-" + System.nanoTime();
        String ann = signUp("Ann");
        startSdk();
        // Bob signs up after the SDK starts, so both paths for getting a player are covered.
        String bob = signUp("Bob");
        submit(ann, board, 40f);
        submit(bob, board, 75f);
        // A score on another board must not show up in this board's ranking.
        submit(ann, "other-" + board, 99f);

        JSONObject[] reply = new JSONObject[1];
        // Reads the board straight from the API, ordered descending over the month, without the
        // screen.
        ApiManager.getInstance().init(game).getLeaderboardPlayers("test", board, "month", "desc", "", r -> reply[0] = r, null);
        TestBackend.await(() -> reply[0] != null);
        JSONArray players = reply[0].getJSONObject("data").getJSONArray("players");
        assertEquals(2, players.length());
        assertEquals("Bob", players.getJSONObject(0).getString("fullname"));
        assertEquals(75, players.getJSONObject(0).getInt("point"));
        assertEquals("Ann", players.getJSONObject(1).getString("fullname"));
        // Sorted by points, Bob's 75 comes before Ann's 40, giving Ann rank 2.
        assertEquals(2, players.getJSONObject(1).getInt("rank"));
    }

    @Test
    public void e1_pickingAnotherBoardShowsOnlyItsPlayersAndOwnRank() throws Exception {
        String first = "e1a-" + System.nanoTime(), second = "e1b-" + System.nanoTime();
        String cat = signUp("Cat");
        startSdk();
        String dan = signUp("Dan");
        submit(cat, first, 10f);
        submit(dan, second, 20f);

        LeaderboardDialog d = openLeaderboard();
        pickBoard(d, first);
        assertEquals("Cat / Score: 10 point", row(d, 0));
        // Dan is the signed-in player but has no score on the first board, so the dialog hides the
        // own-rank text.
        assertEquals(View.INVISIBLE, d.rankText.getVisibility());

        // Back returns from the ranking to the board list, so the second board can be picked.
        d.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pickBoard(d, second);
        assertEquals(1, d.overallPlayers.size());
        assertEquals("Dan / Score: 20 point", row(d, 0));
        assertEquals(View.VISIBLE, d.rankText.getVisibility());
        // On his own board Dan is the only player and ranks first.
        assertEquals("1", d.rankText.getText().toString());
    }

    @Test
    public void e2_overallRankingInScoreOrderWithOwnRankPagesAtTheEnd() throws Exception {
        String board = "e2-" + System.nanoTime();
        String me = signUp("Eve 100%");
        startSdk();
        submit(me, board, 5f);
        // Players P1 to P20 score 101 to 120, so all of them rank above the 5 points of the
        // signed-in player.
        for (int i = 1; i <= 20; i++) submit(signUp("P" + i), board, 100 + i);
        // signUp left P20 signed in; the token goes back to the first player so the header shows
        // her own rank.
        session.setAccessToken(me);

        LeaderboardDialog d = openLeaderboard();
        pickBoard(d, board);
        assertEquals("P20 / Score: 120 point", row(d, 0));
        assertEquals("P19 / Score: 119 point", row(d, 1));
        // 20 players outscore her, so her rank is 21, shown with a trailing dot.
        assertEquals("21.", d.rankText.getText().toString());
        assertEquals("Eve 100%", d.nameText.getText().toString());
        assertEquals(20, d.overallPlayers.size());

        // Scrolling to the last loaded row makes the dialog fetch the next page, which holds only
        // her at position 20.
        d.listView.setSelection(20);
        TestBackend.await(() -> d.overallPlayers.size() == 21);
        assertEquals("Eve 100% / Score: 5 point", row(d, 20));
    }

    @Test
    public void e3_friendsTabShowsTheFriendsRanking() throws Exception {
        String board = "e3-" + System.nanoTime();
        String fay = signUp("Fay 100%");
        startSdk();
        submit(signUp("Hal"), board, 70f);
        submit(signUp("Gus"), board, 50f);
        // The companion app's part: Fay follows Gus, not Hal.
        TestBackend.call(fay, "players/follow", "userId=" + session.getUserId());
        submit(fay, board, 30f);

        LeaderboardDialog d = openLeaderboard();
        pickBoard(d, board);
        assertEquals("Friends", d.tabButton.getText().toString());
        d.tabButton.performClick();
        TestBackend.await(() -> d.progressBar.getVisibility() == View.GONE);
        // The friends ranking is shown through its own adapter, which the list wraps with the
        // header.
        assertSame(d.friendsAdapter, ((HeaderViewListAdapter) d.listView.getAdapter()).getWrappedAdapter());
        // The button names the tab it switches to, so after opening the friends tab it offers
        // Overall.
        assertEquals("Overall", d.tabButton.getText().toString());
        assertEquals("Gus / Score: 50 point", row(d, 0));
        assertEquals("Fay 100% / Score: 30 point", row(d, 1));
        assertEquals("Fay 100%", d.nameText.getText().toString());
        // Hal is left out because Fay does not follow him; the friends ranking holds only Gus and
        // Fay herself, 50 before 30.
        assertEquals(2, d.friendPlayers.size());
    }

    @Test
    public void e4_tappingAPlayerOpensItsPageInTheCompanionApp() throws Exception {
        String board = "e4-" + System.nanoTime();
        signUp("Hal");
        startSdk();
        String ivy = signUp("Ivy");
        String ivyId = session.getUserId();
        submit(ivy, board, 7f);
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.ralbetec.torderio";
        // With the companion package present, a tap on a player opens that player's page through
        // an intent instead of doing nothing.
        shadowOf(game.getPackageManager()).installPackage(companion);

        LeaderboardDialog d = openLeaderboard();
        pickBoard(d, board);
        // Position 1 is the first row after the header, which is Ivy, the only scorer on this
        // board.
        d.listView.performItemClick(null, 1, 1);
        Intent page = shadowOf(host).getNextStartedActivity();
        assertNotNull(page);
        // The page intent's URI has host "user" and carries the player's id and display name as
        // query parameters.
        assertEquals("user", page.getData().getHost());
        assertEquals(ivyId, page.getData().getQueryParameter("userId"));
        assertEquals("Ivy", page.getData().getQueryParameter("displayName"));
    }

    @Test
    public void e5_backReturnsToTheBoardsAndCloseEndsTheScreen() throws Exception {
        String board = "e5-" + System.nanoTime();
        String jon = signUp("Jon");
        startSdk();
        submit(jon, board, 1f);
        submit(jon, "e5b-" + board, 2f);

        LeaderboardDialog d = openLeaderboard();
        pickBoard(d, board);
        d.tabButton.performClick();
        TestBackend.await(() -> d.progressBar.getVisibility() == View.GONE);
        d.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Back from a ranking always returns to the board list, even while the friends tab is
        // shown.
        assertSame(d.boardAdapter, d.listView.getAdapter());
        // With no board picked, the tab switch is disabled.
        assertFalse(d.tabButton.isEnabled());
        pickBoard(d, "e5b-" + board);
        // Picking a board again starts on the overall ranking, so the button offers Friends again.
        assertEquals("Friends", d.tabButton.getText().toString());
        d.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ((ViewGroup) d.tabButton.getParent()).getChildAt(0).performClick(); // the close icon
        // After the final back the close icon ends the hosting activity.
        TestBackend.await(host::isFinishing);
    }
}
