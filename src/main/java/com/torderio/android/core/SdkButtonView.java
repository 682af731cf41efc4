/*
 * One menu entry: its image comes from a base64 string read from DaoManager by buttonType. A tap
 * tracks the action, opens TordeRioActivity and posts HideSDKButton, unless the chat check stops
 * it first.
 */
package com.torderio.android.core;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.sticker.ChatDialogs;
import com.torderio.android.core.api.RalbetecApi;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DrawableUtils;

/**
 * A single menu entry. buttonType "HOME", "CHAT" or "LEADERBOARD" picks both its image and the
 * dialog type passed to TordeRioActivity.
 */
public final class SdkButtonView extends FrameLayout implements View.OnClickListener {

    private DaoManager daoManager;
    private RalbetecApi tracker;

    private ImageView imageView;
    private Activity activity;
    private AppPreferences settings;

    private String buttonType;

    public SdkButtonView(Activity activity, String buttonType) {
        super(activity);

        this.activity = activity;
        this.buttonType = buttonType;

        settings = AppPreferences.getInstance().init(activity);
        // Used only in onClick, to record one action name per known type.
        tracker = RalbetecApi.getInstance().init(activity);

        daoManager = DaoManager.getInstance(activity);

        imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setClickable(true);
        // The image fills the frame, so taps on the entry land in onClick.
        imageView.setOnClickListener(this);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        String imageByte = "";

        if (buttonType.equals("HOME")) {
            imageByte = daoManager.getImageByName("ic_sdk_button_user.png");
        } else if (buttonType.equals("CHAT")) {
            imageByte = daoManager.getImageByName("com_torderio_sdk_button_chat.png");
        } else if (buttonType.equals("LEADERBOARD")) {
            imageByte = daoManager.getImageByName("com_torderio_sdk_button_lb.png");
        }

        // A type that is not HOME, CHAT or LEADERBOARD leaves imageByte at its empty initial
        // value.
        imageView.setImageBitmap(DrawableUtils.decodeBase64Bitmap(imageByte));

        addView(imageView);
    }

    //
    // Standard callbacks
    //

    @Override
    public final void onClick(View v) {
        // Every known type is tracked, then opens TordeRioActivity and posts HideSDKButton. An
        // unknown type opens the activity with no DialogType extra.
        Intent intent;

        intent = new Intent(activity, TordeRioActivity.class);

        if (buttonType.equals("HOME")) {
            tracker.trackAction("home");

            intent.putExtra("com.torderio.android.DialogType", "HOME");

        } else if (buttonType.equals("CHAT")) {
            tracker.trackAction("chat");

            // The companion app is installed
            if (AppUtils.isPackageInstalled(activity, "com.ralbetec.torderio")) {

                // Both apps must be signed in with the same user, otherwise show a message and stop
                if (!TextUtils.equals(settings.getExternalUserId(), settings.getUserId())) {
                    ChatDialogs.showMessage(activity, daoManager.getStringByKey("diff_account", settings.getLang()));
                    // Returning here skips both startActivity and the hide event, so the menu
                    // stays on screen.
                    return;
                } else {
                    intent.putExtra("com.torderio.android.DialogType", "CHAT");
                }
            }

            // The companion app is not installed
            else {
                intent.putExtra("com.torderio.android.DialogType", "CHAT");
            }

        } else if (buttonType.equals("LEADERBOARD")) {
            tracker.trackAction("leaderboard");

            intent.putExtra("com.torderio.android.DialogType", "LEADERBOARD");
        }

        activity.startActivity(intent);

        // Hide SdkButton
        EventBus.getInstance().post(new TordeRioEvent.HideSDKButton());
    }

    //
    // Getter-Setter
    //

    private void setButtonType(String buttonType) {
        this.buttonType = buttonType;
    }

    private String getButtonType() {
        return buttonType;
    }
}
