package com.torderio.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.torderio.android.TestBackend;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating button the SDK puts over the game: a tap opens its menu, a second tap closes it. */
@RunWith(RobolectricTestRunner.class)
public class FloatingSdkButtonTest {

    private static void tap(View button) {
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 11, 11, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aTapOpensTheMenuOfSdkButtonsAndASecondTapClosesIt() throws Exception {
        TestBackend.start();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        TordeRioSDK sdk = TordeRioSDK.getInstance();
        FloatingSdkButton earlier = sdk.sdkMenuView;
        sdk.initialize(game, new String[] {"CHAT", "LEADERBOARD"});
        TestBackend.await(() -> sdk.sdkMenuView != earlier);
        FloatingSdkButton sdkButton = sdk.sdkMenuView;
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) game.getSystemService(Activity.WINDOW_SERVICE));
        int shown = windows.getViews().size();

        tap(sdkButton.floatingButton);
        assertTrue(sdkButton.fabController.isOpen());
        // HOME, CHAT and LEADERBOARD, each in its own window beside the button's.
        assertEquals(shown + 3, windows.getViews().size());

        tap(sdkButton.floatingButton);
        assertFalse(sdkButton.fabController.isOpen());
        assertEquals(shown, windows.getViews().size());
    }
}
