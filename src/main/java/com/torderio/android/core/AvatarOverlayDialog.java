/*
 * Base class for dialogs that show a subclass-supplied content panel with a round avatar
 * overlapping its top edge. onCreate sets up the shared managers. onCreateView stacks the content
 * and avatar in one RelativeLayout. onActivityCreated gives the avatar its fallback images.
 * onStart sizes and styles the window. Subclasses only provide createContentView, since onStart
 * and onCreateView are final.
 */
package com.torderio.android.core;

import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.api.ApiManager;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.view.CircularNetworkImageView;

public abstract class AvatarOverlayDialog extends DialogFragment {

    /**
     * Null until onCreate assigns the host activity; every later step and the subclass content
     * rely on it.
     */
    public Context context;

    protected ApiManager configManager;
    protected AppPreferences sessionManager;
    protected DaoManager daoManager;

    public String language;

    public CircularNetworkImageView avatarView;

    /**
     * Called once from onCreateView, after onCreate has set context and the managers; must return
     * a view, since its layout params are set right away.
     */
    protected abstract View createContentView();

    @Override
    public final void onStart() {
        super.onStart();
        // onStart runs after the view exists, so these window settings override the window's
        // defaults.
        if (getDialog() != null) {
            int width;
            int height;
            int padding;
            int orientation;
            Window window = getDialog().getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = .2f;
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
                // Assignment replaces every earlier flag but dim-behind, which dimAmount needs;
                // touches outside the window then go to the windows behind it.
                params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(params);
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.setBackgroundDrawable(new ColorDrawable(
                        android.graphics.Color.TRANSPARENT));

                width = DeviceUtils.getScreenWidth(context);
                height = DeviceUtils.getScreenHeight(context);
                padding = DeviceUtils.dpToPx(context, 8);
                orientation = AppUtils.getScreenOrientation(context);
                // For example, a 1080x1920 portrait screen with 24 px padding gives a 1032x1280
                // window. Any other orientation value keeps the WRAP_CONTENT size set above.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    window.setLayout(width - 2 * padding, 2 * height / 3);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    window.setLayout(2 * width / 3, height - 2 * padding);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        configManager = ApiManager.getInstance();
        // init's return value replaces the instance from getInstance, so later calls use the
        // initialised manager.
        configManager = configManager.init(context);
        // Runs on every dialog creation, right after init.
        configManager.cancelAll();

        sessionManager = AppPreferences.getInstance();
        sessionManager = sessionManager.init(context);

        daoManager = DaoManager.getInstance(context);

        // Read once here; it stays unchanged if the preference changes while the dialog is open.
        language = sessionManager.getLang();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View content;

        // Must run before the dialog installs this method's view as its content, since a window
        // feature cannot be requested after content is set.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        int contentOffset;

        // One size drives both the square avatar box and the content's top margin. At 128 px, the
        // margin is 128 / 3 = 42 px by integer division, so the avatar hangs 86 px below the
        // content's top edge.
        contentOffset = DeviceUtils.dpToPx(context, 64);

        RelativeLayout rootLayout = new RelativeLayout(context);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        avatarView = new CircularNetworkImageView(context);
        DrawableUtils.setBackgroundCompat(avatarView, createAvatarBackground());
        RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(
                contentOffset, contentOffset);
        headerLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        avatarView.setLayoutParams(headerLayoutParams);

        content = createContentView();
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        // This top margin lets the avatar, pinned to the layout's top, overlap the panel's upper
        // border.
        contentLayoutParams.setMargins(0, contentOffset / 3, 0, 0);
        content.setLayoutParams(contentLayoutParams);
        // The panel background is a nine-patch bitmap loaded by name through daoManager. Its chunk
        // tells the drawable which areas stretch.
        Bitmap bitmapNinePatch = DrawableUtils.decodeBase64Bitmap(daoManager
                .getImageByName("com_torderio_window_background.9.png"));
        NinePatchDrawable ninePatchDrawable = new NinePatchDrawable(getResources(),
                bitmapNinePatch, bitmapNinePatch.getNinePatchChunk(),
                new Rect(), null);
        DrawableUtils.setBackgroundCompat(content, ninePatchDrawable);

        // Children draw in the order they are added, so adding the avatar last keeps it on top of
        // the panel.
        rootLayout.addView(content);
        rootLayout.addView(avatarView);

        return rootLayout;
    }

    /**
     * LayerDrawable nests each layer inside the padding of the layers beneath it. This gives a 1
     * dp grey ring, then a 3 dp white ring, then a white oval inset 4 dp in total.
     */
    private Drawable createAvatarBackground() {
        int outer = DeviceUtils.dpToPx(context, 1);
        int middle = DeviceUtils.dpToPx(context, 3);
        ShapeDrawable back = new ShapeDrawable(new OvalShape());
        back.getPaint().setColor(Color.parseColor("#e8eaf1"));
        back.setPadding(outer, outer, outer, outer);
        ShapeDrawable white = new ShapeDrawable(new OvalShape());
        white.getPaint().setColor(android.graphics.Color.WHITE);
        white.setPadding(middle, middle, middle, middle);
        ShapeDrawable front = new ShapeDrawable(new OvalShape());
        front.getPaint().setColor(android.graphics.Color.WHITE);

        Drawable[] layers = new Drawable[]{ back, white, front };
        return new LayerDrawable(layers);
    }

    /**
     * avatarView was created in onCreateView, which runs before this callback. The same default
     * bitmap is set as both the placeholder and the error image.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        avatarView.setDefaultImageBitmap(DrawableUtils.decodeBase64Bitmap(daoManager
                .getImageByName("com_torderio_default_avatar.png")));
        avatarView.setErrorImageBitmap(DrawableUtils.decodeBase64Bitmap(daoManager
                .getImageByName("com_torderio_default_avatar.png")));
    }
}
