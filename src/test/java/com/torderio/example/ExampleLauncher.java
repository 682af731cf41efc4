/*
 * Runs one Robolectric test from start to finish. start() brings up the backend, builds
 * GameActivity, and then reads the app's windows directly from WindowManagerGlobal; the helpers
 * windows() and screenshot() walk that same list. The floating button and each menu item sit in
 * top-level windows, so their positions come from each window's WindowManager.LayoutParams rather
 * than from a view hierarchy. Order matters: menu items are collected only after idling the main
 * looper has processed the button's click. Each item's screen is built by hand from the intent the
 * game recorded, because Robolectric records started activities instead of launching them.
 */
package com.torderio.example;

import static com.torderio.android.home.SignInTest.field;
import static com.torderio.android.home.SignInTest.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.torderio.android.TestBackend;
import com.torderio.android.core.SdkButtonView;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.floatingactionbutton.FloatingActionButton;
import com.torderio.android.core.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the example game under Robolectric against the backend replacement and the broker, and prints what the player sees:
 * the floating button, its menu, and the screen each menu item opens. Writes target/example-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

    /**
     * Any failed lookup throws and fails the test: get(0) on an empty window or fragment list, or
     * a cast when a window's params or a fragment are not of the expected type.
     */
    @Test
    public void start() throws Exception {
        // Started before the activity is built, because building it runs GameActivity.onCreate,
        // which starts the SDK.
        TestBackend.start();
        System.out.println("Backend replacement at " + AppConfig.BASE_URL + ", broker at 127.0.0.1:" + TestBackend.brokerPort);
        // setup() runs create, start, resume and visible, so initTordeRioSDK has already been
        // called when this returns.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Waits through TestBackend.await until exactly one visible FloatingActionButton is among
        // the window roots; with none, the get(0) below would throw.
        TestBackend.await(() -> windows(FloatingActionButton.class).size() == 1);
        View button = windows(FloatingActionButton.class).get(0);
        // The button is a window root, so its params are the WindowManager's, and x, y are the
        // window's offsets as the WindowManager places it.
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) button.getLayoutParams();
        System.out.println("Floating button over the game at (" + at.x + ", " + at.y + ")");

        button.performClick();
        // Runs whatever the click posted to the main looper, so windows added from a posted task
        // are attached before the scan below.
        shadowOf(Looper.getMainLooper()).idle();
        List<SdkButtonView> items = new ArrayList<>();
        // Every window root is searched; the null check skips roots in which find returns no
        // SdkButtonView.
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            SdkButtonView item = find(w, SdkButtonView.class);
            if (item != null) items.add(item);
        }
        for (SdkButtonView item : items) {
            // The cast expects the item's parent to carry WindowManager.LayoutParams, that is, to
            // be the window root that places the item.
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) ((View) item.getParent()).getLayoutParams();
            System.out.println("  menu item " + field(item, "buttonType") + " at (" + p.x + ", " + p.y + ")");
        }
        // Taken while the menu is open, so the image shows the game, the button and its items
        // together.
        screenshot(new File("target/example-screen.png"));

        for (SdkButtonView item : items) {
            item.getChildAt(0).performClick();
            // getNextStartedActivity takes the recorded intent off Robolectric's queue, so each
            // pass reads the intent that its own click started.
            Intent opened = shadowOf(game).getNextStartedActivity();
            // The recorded intent is handed to buildActivity so TordeRioActivity receives the
            // extras the SDK put in it; setup() brings it to resumed.
            TordeRioActivity screen = Robolectric.buildActivity(TordeRioActivity.class, opened).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The first fragment the screen's FragmentManager holds is taken as the one the item
            // opened; it is cast to DialogFragment below, so a plain fragment would throw.
            Fragment shown = screen.getFragmentManager().getFragments().get(0);
            // The button's visibility is read while the SDK screen is up, to show whether it stays
            // over that screen.
            System.out.println(field(item, "buttonType") + " opens " + shown.getClass().getSimpleName() + " in TordeRioActivity; button "
                    + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            ((android.app.DialogFragment) shown).dismiss();
            // Idling runs the dismissal and whatever the screen posts after it, before finishing
            // state and button visibility are read.
            shadowOf(Looper.getMainLooper()).idle();
            // No screen is ever destroyed here, so each pass builds a fresh TordeRioActivity while
            // the earlier ones stay in memory.
            System.out.println("  closed: activity " + (screen.isFinishing() ? "finished" : "open") + ", button "
                    + (button.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
    }

    /**
     * Only the root view of each window is tested, so views of the type nested inside a window are
     * not counted; the list is rebuilt on every call.
     */
    private static List<View> windows(Class<? extends View> type) {
        List<View> found = new ArrayList<>();
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) if (type.isInstance(w) && w.getVisibility() == View.VISIBLE) found.add(w);
        return found;
    }

    /** Draws every visible window at its place on one bitmap, as the screen shows them. */
    private static void screenshot(File file) throws Exception {
        // The bitmap takes the system display's size, so any part of a window beyond it is
        // clipped.
        android.util.DisplayMetrics m = android.content.res.Resources.getSystem().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Black fills whatever no window covers.
        canvas.drawColor(Color.BLACK);
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Hidden windows and windows not yet laid out (width 0) are skipped, since neither
            // would show anything.
            if (w.getVisibility() != View.VISIBLE || w.getWidth() == 0) continue;
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) w.getLayoutParams();
            // Only LEFT|TOP windows are moved, because only then are x and y offsets from the
            // top-left corner; any other gravity is drawn at (0, 0). A window with gravity BOTTOM
            // and y = 40 is therefore drawn at the top, not 40 pixels above the bottom.
            boolean placed = p.gravity == (android.view.Gravity.LEFT | android.view.Gravity.TOP);
            // save and restore undo each translation, so every window starts again from the
            // origin.
            canvas.save();
            canvas.translate(placed ? p.x : 0, placed ? p.y : 0);
            w.draw(canvas);
            canvas.restore();
        }
        // Creates target/ when it is missing; the result is ignored, so an existing folder is
        // fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
