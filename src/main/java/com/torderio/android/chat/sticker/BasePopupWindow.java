/*
 * Provides a popup base whose content comes from subclasses: both constructors run setupWindow,
 * which sizes the window to its content, builds a nine-patch background from an image fetched by
 * name through DaoManager, installs the view returned by createContentView, and makes the window
 * focusable and closable by outside touches. An outside touch is consumed and the dismissal is
 * posted on a Handler 200 ms later. showAtLocation replaces the caller's x and y with a position
 * derived from the parent view and the screen height.
 */
package com.torderio.android.chat.sticker;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.util.AppUtils;

public abstract class BasePopupWindow extends PopupWindow {
    private static final int DISMISS_DELAY_MS = 200;
    /**
     * Assigned in setupWindow before createContentView is called, so subclasses may use it while
     * building their content.
     */
    protected DaoManager daoManager;
    private Context context;
    /**
     * Created during construction, so it posts to the Looper of the thread that builds the popup.
     */
    private Handler handler = new Handler();
    private View contentView;

    public BasePopupWindow(Context context) {
        setupWindow(context, null);
    }
    public BasePopupWindow(Context context, FragmentManager fragmentManager) {
        setupWindow(context, fragmentManager);
    }

    private void initWindow(Context context) {
        setupWindow(context, null);
    }

    private void setupWindow(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.daoManager = DaoManager.getInstance(context);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(android.R.anim.accelerate_decelerate_interpolator);

        // The stored image is turned into a string and Base64-decoded into a Bitmap; its
        // nine-patch chunk supplies the stretch regions for the background.
        Bitmap bitmap = AppUtils.decodeBase64Bitmap(daoManager.getImageByName("com_torderio_window_background.9.png")
                .toString());
        setBackgroundDrawable(new NinePatchDrawable(context.getResources(), bitmap, bitmap.getNinePatchChunk(), new Rect(), null));

        // Runs inside the superclass constructor, so a subclass's own field initializers have not
        // yet run when createContentView executes.
        contentView = createContentView(context, fragmentManager);
        setContentView(contentView);
        setTouchable(true);
        setOutsideTouchable(true);
        setFocusable(true);
        setTouchInterceptor(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            public final boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    handler.postDelayed(new Runnable() {
                        public final void run() {
                            dismiss();
                        }
                    }, DISMISS_DELAY_MS);
                    // Returning true consumes the outside touch; every other event returns false
                    // and is handled by the window as usual.
                    return true;
                }
                return false;
            }
        });
    }

    public abstract View createContentView(Context context, FragmentManager fragmentManager);

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        int[] location = new int[2];
        parent.getLocationOnScreen(location);
        // The gravity is passed on, but x becomes the parent's left edge minus its width and y
        // half the screen height; a parent at x 800 that is 100 px wide, on a 1920 px tall screen,
        // puts the window at (700, 960).
        super.showAtLocation(parent, gravity, location[0] - parent.getWidth(), AppUtils.getScreenHeight(context) / 2);
    }

}
