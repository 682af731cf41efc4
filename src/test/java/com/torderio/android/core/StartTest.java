/*
 * Runs the example GameActivity against TestBackend as a real host game would, then checks
 * start-up, sign-in and the floating SDK button. Work finishes off the test thread, so tests wait
 * with TestBackend.await and then drain the main looper with idle() before asserting. TordeRioSDK,
 * EventBus, AppPreferences and DaoManager are process-wide singletons, so setUp resets the
 * registration and session left by earlier tests. It also adds an accelerometer, and tearDown
 * destroys whichever game is still alive. The touch, tap and menuItems helpers drive the button
 * through real MotionEvents and find menu items among the window manager's root views.
 */
package com.torderio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torderio.android.TestBackend;
import com.torderio.android.chat.ChatListFragment;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppConfig;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.view.LoadingDialog;
import com.torderio.android.core.view.WelcomeDialog;
import com.torderio.android.home.HomeFragment;
import com.torderio.android.home.SignInTest;
import com.torderio.android.leaderboard.LeaderboardDialog;
import com.torderio.example.GameActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The start (A1-A7) and the floating button (B1-B7): the example game starts the SDK against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Static, so every startGame within one run gets a fresh player number; the pre-increment
     * makes the first player p1.
     */
    private static int serial;
    private final Application app = RuntimeEnvironment.getApplication();
    private final TordeRioSDK sdk = TordeRioSDK.getInstance();
    private AppPreferences session;
    private ActivityController<GameActivity> game;
    private FloatingSdkButton button;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        // Hosts of other test classes end without destroy(): the SDK registers anew with this test's game.
        EventBus.getDefault().unregister(sdk);
        // The field is private, so it is cleared through reflection.
        java.lang.reflect.Field registered = TordeRioSDK.class.getDeclaredField("receiverRegistered");
        registered.setAccessible(true);
        registered.setBoolean(sdk, false);
        session = AppPreferences.getInstance().init(app);
        session.clearSession();
        // Without a registered accelerometer, getDefaultSensor returns null; b4 sends face-down
        // readings to this sensor's listeners.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void tearDown() {
        // a6 destroys the game itself, so only a game still alive is torn down.
        if (game != null && !game.get().isDestroyed()) game.pause().stop().destroy();
    }

    /** The game starts for a game-SDK player; waits until the SDK is up (button built, or the track request answered). */
    private void startGame(String userInfo) throws Exception {
        GameActivity.userInfo = userInfo;
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // The singleton may still hold a menu view from an earlier test's game. The wait ends only
        // once the view belongs to this test's activity.
        TestBackend.await(() -> sdk.sdkMenuView != null && sdk.sdkMenuView.getContext() == game.get());
        button = sdk.sdkMenuView;
        idle();
    }

    private void startGame() throws Exception {
        // nanoTime gives each start a different access token even when players repeat across runs.
        startGame("{\"email\":\"p" + ++serial + "@mail.test\",\"username\":\"p" + serial + "\",\"access_token\":\"gs" + System.nanoTime() + "\"}");
    }

    private static void idle() {
        // Runs every task posted to the main thread, so visibility, window and dialog changes are
        // in place before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean buttonShown() {
        return button.floatingButton.getVisibility() == View.VISIBLE;
    }

    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are all zero; the event is recycled once
        // dispatched.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        button.floatingButton.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    private void tap() {
        // Down and up are 2 px apart, small enough to count as a tap, whereas b2's long move
        // counts as a drag.
        touch(MotionEvent.ACTION_DOWN, 10, 10);
        touch(MotionEvent.ACTION_UP, 12, 12);
    }

    /** The menu items on screen, by the dialog type each opens. */
    private List<SdkButtonView> menuItems() {
        List<SdkButtonView> items = new ArrayList<>();
        // Each menu item sits in its own window whose root's first child is the SdkButtonView.
        // Items come back in window order, which b1 expects to be HOME, CHAT, LEADERBOARD.
        for (View w : WindowManagerGlobal.getInstance().getWindowViews())
            if (w instanceof ViewGroup && ((ViewGroup) w).getChildCount() > 0 && ((ViewGroup) w).getChildAt(0) instanceof SdkButtonView)
                items.add((SdkButtonView) ((ViewGroup) w).getChildAt(0));
        return items;
    }

    private static String type(SdkButtonView item) throws Exception {
        // Reads the item's private buttonType field through SignInTest's reflection helper.
        return SignInTest.field(item, "buttonType");
    }

    private SdkButtonView menuItem(String type) throws Exception {
        // Taps first to open the menu, then throws an AssertionError naming the type if no item
        // matches.
        tap();
        for (SdkButtonView item : menuItems()) if (type.equals(type(item))) return item;
        throw new AssertionError("no menu item " + type);
    }

    /** The screen the last started TordeRioActivity shows; the button is hidden meanwhile. Closing it finishes the activity and gives the button back. */
    private void opensAndCloses(String type, Class<?> screen) {
        // The request must be an explicit intent for TordeRioActivity, with the DialogType extra
        // naming the screen.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(new ComponentName(app, TordeRioActivity.class), intent.getComponent());
        assertEquals(type, intent.getStringExtra("com.torderio.android.DialogType"));
        assertFalse(buttonShown());
        TordeRioActivity activity = Robolectric.buildActivity(TordeRioActivity.class, intent).setup().get();
        idle();
        // The fragment is looked up by a tag equal to the dialog type.
        DialogFragment shown = (DialogFragment) activity.getFragmentManager().findFragmentByTag(type);
        assertTrue(screen.isInstance(shown));
        shown.dismiss();
        idle();
        assertTrue(activity.isFinishing());
        assertTrue(buttonShown());
    }

    private static String lastMessage() {
        // String.valueOf turns a null message into "null" instead of throwing, so comparisons fail
        // cleanly.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void a1_gameSdkPlayerIsSignedInWelcomedAndGetsTheButton() throws Exception {
        startGame();
        assertTrue(session.isLoggedIn());
        assertFalse(session.getAccessToken().isEmpty());
        assertTrue(buttonShown());
        Dialog welcome = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof WelcomeDialog) welcome = d;
        assertNotNull(welcome);
        // The player's name is the second child of the welcome layout's root.
        TextView name = (TextView) ((ViewGroup) ((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(session.getDisplayName(), name.getText().toString());
    }

    @Test
    public void a1_a4_rejectedTokenLeavesPlayerSignedOut() throws Exception {
        // Cleared so that a null after the failed start proves this game built no button.
        sdk.sdkMenuView = null;
        GameActivity.userInfo = "{\"email\":\"nobody@mail.test\",\"username\":\"nobody\",\"access_token\":\"\"}";
        game = Robolectric.buildActivity(GameActivity.class).setup();
        // A rejected token never builds a button, so the wait is for the error alert instead.
        TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Token is required", lastMessage());
        assertFalse(session.isLoggedIn());
        // Without a token the SDK does not start: no spinner left over the game, no button.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof LoadingDialog && d.isShowing());
        assertNull(sdk.sdkMenuView);
        sdk.showHome();
        assertEquals("You need login first", lastMessage());
        assertNull(shadowOf(game.get()).getNextStartedActivity());
    }

    @Test
    public void a2_startStoresImagesAndStringsAndStartsChat() throws Exception {
        startGame();
        DaoManager dao = DaoManager.getInstance(app);
        assertNotNull(dao.getImageByName("com_torderio_sdk_button.png"));
        assertNotNull(((android.widget.ImageView) button.buttonImage).getDrawable());
        // The lookup is taken to answer with the key itself until the strings arrive. The wait
        // ends once "ok" maps to something else.
        TestBackend.await(() -> !"ok".equals(dao.getStringByKey("ok", "en")));
        boolean chat = false;
        // Drains every started service, and the test passes if any of them is ChatService.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
            chat |= new ComponentName(app, ChatService.class).equals(s.getComponent());
        assertTrue(chat);
    }

    @Test
    public void a2_a5_withoutBackendNoButtonAndLogoutStillAnswers() throws Exception {
        String base = AppConfig.BASE_URL;
        // Pointed at a local address where no backend answers; the finally block restores it so
        // later tests reach TestBackend.
        AppConfig.BASE_URL = "http://127.0.0.1:9/";
        try {
            // Deleted so that start-up cannot reuse a track file left by an earlier test.
            AppUtils.deleteFile(app.getPackageName(), "track.tordeRio");
            sdk.sdkMenuView = null;
            GameActivity.userInfo = "{\"username\":\"offline\",\"access_token\":\"gs-offline\"}";
            game = Robolectric.buildActivity(GameActivity.class).setup();
            // A toast is the only sign of the failed start that the test waits for.
            TestBackend.await(() -> ShadowToast.shownToastCount() > 0);
        } finally {
            AppConfig.BASE_URL = base;
        }
        assertNull(sdk.sdkMenuView);
        // This player has no SDK session, so the server refuses the logout.
        sdk.logoutTordeRio();
        // Earlier alerts may still be latest, so the wait is for one starting with "Error: ".
        TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && lastMessage().startsWith("Error: "));
        assertEquals("Error: Invalid access token", lastMessage());
    }

    @Test
    public void a4_showHomeChatLeaderboardOpenTheirScreens() throws Exception {
        startGame();
        sdk.showHome();
        opensAndCloses("HOME", HomeFragment.class);
        sdk.showChat();
        opensAndCloses("CHAT", ChatListFragment.class);
        sdk.showLeaderBoard();
        opensAndCloses("LEADERBOARD", LeaderboardDialog.class);
    }

    @Test
    public void a5_logoutSignsOutAndHidesTheButton() throws Exception {
        startGame();
        // A signed-in session leaves a non-empty encrypted session file; logout must empty it.
        assertFalse(AppUtils.readEncryptedFile(app.getPackageName(), "session.tordeRio").isEmpty());
        sdk.logoutTordeRio();
        TestBackend.await(() -> !session.isLoggedIn());
        assertFalse(buttonShown());
        assertTrue(AppUtils.readEncryptedFile(app.getPackageName(), "session.tordeRio").isEmpty());
        sdk.showHome();
        assertEquals("You need login first", lastMessage());
    }

    @Test
    public void a6_destroyRemovesTheButton() throws Exception {
        startGame();
        // While the game lives, the button is a window view of its own.
        assertTrue(WindowManagerGlobal.getInstance().getWindowViews().contains(button.floatingButton));
        game.pause().stop().destroy();
        idle();
        assertFalse(WindowManagerGlobal.getInstance().getWindowViews().contains(button.floatingButton));
    }

    @Test
    public void a7_buttonEventsHideAndShowTheButton() throws Exception {
        startGame();
        EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
        assertFalse(buttonShown());
        EventBus.getDefault().post(new TordeRioEvent.ShowSDKButton());
        assertTrue(buttonShown());
    }

    @Test
    public void b1_tapOpensMenuWithEnabledFeaturesASecondTapClosesIt() throws Exception {
        startGame();
        assertTrue(menuItems().isEmpty());
        tap();
        assertTrue(button.fabController.isOpen());
        List<String> types = new ArrayList<>();
        for (SdkButtonView item : menuItems()) types.add(type(item));
        assertEquals(List.of("HOME", "CHAT", "LEADERBOARD"), types);
        tap();
        assertFalse(button.fabController.isOpen());
        assertTrue(menuItems().isEmpty());
    }

    @Test
    public void b2_dragMovesTheButtonWithoutOpeningTheMenu() throws Exception {
        startGame();
        // The button must already be laid out, since the offsets are derived from its size.
        int w = button.floatingButton.getWidth(), h = button.floatingButton.getHeight();
        assertTrue(w > 0 && h > 0);
        int x = button.overlayParams.x, y = button.overlayParams.y;
        // Left and down, so far that the button's area would seem unchanged.
        int dx = -(3 * w / 4), dy = 3 * h;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        // The close target shows only during the drag and is GONE again after release.
        assertEquals(View.VISIBLE, button.closeView.getVisibility());
        assertEquals(x + dx, ((android.view.WindowManager.LayoutParams) button.floatingButton.getLayoutParams()).x);
        assertEquals(y + dy, ((android.view.WindowManager.LayoutParams) button.floatingButton.getLayoutParams()).y);
        touch(MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
        assertFalse(button.fabController.isOpen());
        assertEquals(View.GONE, button.closeView.getVisibility());
        assertTrue(buttonShown());
    }

    @Test
    public void b3_dropOnCloseTargetHidesTheButtonAfterInstruction() throws Exception {
        startGame();
        int x = button.overlayParams.x, y = button.overlayParams.y;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 150);
        // The button's centre on the close icon's centre (the close window is centred at the top).
        View area = button.closeView.getCloseArea(), icon = button.closeView.getCloseIcon();
        // Centres the button on the icon. Assuming a 1080 px screen, a 300 px close window, a 60
        // px icon and a 40 px button, the x value is 390 + area left + icon left + 10.
        int targetX = (button.getScreenWidth() - button.closeView.getWidth()) / 2 + area.getLeft() + icon.getLeft()
                + (icon.getWidth() - button.floatingButton.getWidth()) / 2;
        int targetY = area.getTop() + icon.getTop() + (icon.getHeight() - button.floatingButton.getHeight()) / 2;
        // The finger started at 100 while the button sat at (x, y), so moving it to 100 + target -
        // x puts the button at the target.
        touch(MotionEvent.ACTION_MOVE, 100 + targetX - x, 100 + targetY - y);
        assertTrue(button.isInCloseArea());
        touch(MotionEvent.ACTION_UP, 100 + targetX - x, 100 + targetY - y);
        // Dropping on the target first shows an instruction dialog, and the button stays visible
        // until that dialog is answered.
        assertTrue(buttonShown());
        Dialog instruction = ShadowDialog.getLatestDialog();
        // Ticking the checkbox at index 2 sets the remembered flag; the third button in the row at
        // index 4 confirms and hides the button.
        ViewGroup layout = (ViewGroup) ((ViewGroup) instruction.findViewById(android.R.id.content)).getChildAt(0);
        ((CheckBox) layout.getChildAt(2)).performClick();
        ((Button) ((ViewGroup) layout.getChildAt(4)).getChildAt(2)).performClick();
        assertFalse(buttonShown());
        assertFalse(instruction.isShowing());
        assertTrue(session.isRemember());
    }

    @Test
    public void b4_faceDownOrChatMessageBringsTheButtonBack() throws Exception {
        startGame();
        EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
        SensorManager sensors = (SensorManager) game.get().getSystemService(Context.SENSOR_SERVICE);
        // Gravity along negative z with the phone level counts as face down: the button returns
        // and the device vibrates for 50 ms.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {0, 0.5f, -9.8f}).build());
        assertTrue(buttonShown());
        assertEquals(50, shadowOf((Vibrator) game.get().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
        // The broadcast receiver runs on the main looper, so idle() is needed before the button
        // shows again.
        game.get().sendBroadcast(new Intent("com.ralbetec.torderio.MESSAGE").putExtra("msgtype", 13));
        idle();
        assertTrue(buttonShown());
    }

    @Test
    public void b5_homeFromTheMenu() throws Exception {
        startGame();
        menuItem("HOME").getChildAt(0).performClick();
        opensAndCloses("HOME", HomeFragment.class);
    }

    @Test
    public void b6_chatFromTheMenuChecksTheCompanionAccount() throws Exception {
        startGame();
        menuItem("CHAT").getChildAt(0).performClick();
        opensAndCloses("CHAT", ChatListFragment.class);
        android.content.pm.PackageInfo companion = new android.content.pm.PackageInfo();
        companion.packageName = "com.ralbetec.torderio";
        companion.applicationInfo = new android.content.pm.ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        // Makes the companion package appear installed. Together with a different external user
        // id, the chat item then shows the diff_account string in the session language and starts
        // no activity.
        shadowOf(app.getPackageManager()).installPackage(companion);
        session.setExternalUserId("someone-else");
        menuItem("CHAT").getChildAt(0).performClick();
        assertEquals(DaoManager.getInstance(app).getStringByKey("diff_account", session.getLang()), lastMessage());
        assertNull(shadowOf(game.get()).getNextStartedActivity());
    }
}
