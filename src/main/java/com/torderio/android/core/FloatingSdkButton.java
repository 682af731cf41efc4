/*
 * Places a draggable floating button and a close target over the activity through the
 * WindowManager, and lets the button open a menu of SdkButtonView entries through a FabController.
 * The constructor adds both overlay views, registers an accelerometer listener and a broadcast
 * receiver, and installs the touch handler. addMenuButton collects entries in fabBuilder, and
 * showFloatingButton turns them into fabController; hideButton, removeAllViews and dragging all
 * read fabController, so showFloatingButton must run first. Dragging moves the shared
 * overlayParams and sets inCloseArea, and releasing over the close target hides the button or asks
 * first. A received chat message or turning the device screen down shows it again, and release
 * undoes the registrations.
 */
package com.torderio.android.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.chat.mqtt.MainBroadcastReceiver;
import com.torderio.android.core.floatingactionbutton.FabController;
import com.torderio.android.core.floatingactionbutton.FloatingActionButton;
import com.torderio.android.core.floatingactionbutton.FloatingActionMenuItem;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.util.gif.GifImageView;
import com.torderio.android.core.view.FloatingCloseView;

import java.io.IOException;
import java.io.InputStream;

public final class FloatingSdkButton extends FrameLayout implements SensorEventListener, FabController.Listener {

    /**
     * Kept so release can unregister the receiver on the same activity that registered it.
     */
    private Activity activity;
    @SuppressWarnings("unused")
    FloatingButtonListener listener;

    /**
     * One params object is passed when adding both overlay views; afterwards it holds the button's
     * live window position, which ACTION_MOVE rewrites and pushes with updateViewLayout.
     */
    WindowManager.LayoutParams overlayParams;
    FloatingActionButton floatingButton;
    ImageView buttonImage;
    WindowManager windowManager;
    FabController fabController;
    FloatingCloseView closeView;
    private DisplayMetrics displayMetrics;

    // Sdk builder
    private FabController.FabBuilder fabBuilder;
    // Item builder
    private FloatingActionMenuItem.Builder fabItemBuilder;

    /**
     * Picks where the instruction GIF is read from: 1 reads app assets, 0 reads class resources,
     * and any other value leaves the stream null.
     */
    int resourceSource = 0;
    DaoManager daoManager;
    String languageCode;
    AppPreferences settings;

    /**
     * Written on every ACTION_MOVE and read on ACTION_UP, so it reflects the last position the
     * drag reached.
     */
    boolean inCloseArea = false;
    /**
     * Full alpha, used while the button is touched or the menu is open; at rest the button is
     * drawn at a third of it.
     */
    float originalAlpha;

    // Largest change of the button's area for which a touch still counts as a click.
    private static final int dragThreshold = 1000;
    private Vibrator vibrator;
    private MainBroadcastReceiver messageReceiver;
    /**
     * Lets release run its unregister calls once, so later calls do nothing; nothing registers
     * again after release.
     */
    private boolean receiversRegistered = false;
    // The sensor manager
    private SensorManager sensorManager;

    public interface FloatingButtonListener {
        public void onFloatingButtonAttached();

        public void onFloatingButtonShown();

        public void onFloatingButtonHidden();

        public void onPositionLogged();

        public void onAlphaReset();

        public void onCloseShown();

        public void onCloseHidden();
    }

    public FloatingSdkButton(Activity activity) {
        super(activity);

        this.activity = activity;

        // Get DaoManager for read strings from DB
        daoManager = DaoManager.getInstance(activity);

        settings = AppPreferences.getInstance().init(activity);
        languageCode = settings.getLang();
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Not focusable, so key input stays with the activity beneath the overlay.
        overlayParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Always false at this point in a new instance, so both registrations happen once per
        // object.
        if (!receiversRegistered) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            registerMessageReceiver();
            receiversRegistered = true;
        }

        buttonImage = new ImageView(activity);
        buttonImage.setClickable(true);
        buttonImage.setFocusable(true);
        buttonImage.setFocusableInTouchMode(true);
        buttonImage.setScaleType(ImageView.ScaleType.FIT_XY);
        buttonImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        DrawableUtils.setImageByName(buttonImage, daoManager, "com_torderio_sdk_button.png");

        // Reads the starting alpha through the animation proxy when the library reports that one
        // is needed, otherwise from the view itself.
        originalAlpha = AnimatorProxy.NEEDS_PROXY ? AnimatorProxy.wrap(buttonImage).getAlpha() : buttonImage.getAlpha();

        // The button starts dimmed to a third of full alpha, the same resting state onMenuClosed
        // and ACTION_UP restore.
        ViewHelper.setAlpha(buttonImage, originalAlpha / 3);
        floatingButton = new FloatingActionButton.Builder(activity).setContentView(buttonImage).build();

        fabBuilder = new FabController.FabBuilder(activity);
        fabItemBuilder = new FloatingActionMenuItem.Builder(activity);

        closeView = new FloatingCloseView(activity);

        // The close target is added first, centered at the top; the gravity is then changed to
        // place the floating button.
        overlayParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        windowManager.addView(closeView, overlayParams);

        // Show button tracker position
        overlayParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The starting position is counted from the top-left corner, because the gravity is LEFT |
        // TOP.
        overlayParams.x = 24;
        overlayParams.y = 96;
        windowManager.addView(floatingButton, overlayParams);

        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        setTouchHandler();

        // The close target shows only while the button is being dragged.
        hideCloseButton();
    }

    /**
     * The receiver stays registered until release; only the chat-message type changes anything.
     */
    private void registerMessageReceiver() {
        messageReceiver = new MainBroadcastReceiver() {
            @Override
            public final void onMessageReceived(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // Only a received chat message acts: it shows the button at full alpha. Every other
                // type is ignored.
                int msgType = extras.getInt("msgtype");

                switch (msgType) {
                    case ChatService.MSG_MESSAGE_RECEIVED:
                        floatingButton.setVisibility(View.VISIBLE);
                        ViewHelper.setAlpha(buttonImage, originalAlpha);
                        break;

                    default:
                        break;
                }
            }
        };

        activity.registerReceiver(messageReceiver, new IntentFilter("com.ralbetec.torderio.MESSAGE"));
    }

    private void setListener(FloatingButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Each entry is added at offset 0,0 to the builder, so it joins the menu only when
     * showFloatingButton builds the controller.
     */
    public final void addMenuButton(SdkButtonView menuButton) {
        FloatingActionMenuItem itemButton;

        itemButton = fabItemBuilder.setContentView(menuButton).build();

        fabBuilder.addItem(itemButton, 0, 0);
    }

    /**
     * Passing this as listener routes menu open and close to onMenuOpened and onMenuClosed, which
     * set the button's alpha.
     */
    public final void showFloatingButton() {
        fabController = fabBuilder.attachTo(floatingButton).setListener(this).build();
    }

    public final void showButton() {
        floatingButton.setVisibility(View.VISIBLE);
    }

    /**
     * Closes an open menu first so its entries do not stay visible once the button is gone.
     */
    public final void hideButton() {
        if (fabController.isOpen()) fabController.close(true);

        floatingButton.setVisibility(View.GONE);
        closeView.setVisibility(View.GONE);
    }

    /**
     * Overrides FrameLayout's method, but detaches the two window overlays rather than child
     * views; the catch covers a view the window manager no longer holds.
     */
    @Override
    public final void removeAllViews() {
        if (fabController.isOpen()) fabController.close(true);

        try {
            if (floatingButton != null) windowManager.removeView(floatingButton);
            if (closeView != null) windowManager.removeView(closeView);
        } catch (IllegalArgumentException iae) {
            // View not attached
        }
    }

    @Override
    public final void onMenuOpened() {
        // The button is drawn at full alpha while its menu is open and dimmed again in
        // onMenuClosed.
        ViewHelper.setAlpha(buttonImage, originalAlpha);

        int location[] = new int[2];

        buttonImage.getLocationOnScreen(location);

        AppLog.debug("SdkButton: x = " + location[0] + " - y = " + location[1]);
    }

    @Override
    public final void onMenuClosed() {
        ViewHelper.setAlpha(buttonImage, originalAlpha / 3);
    }

    public final void showCloseButton() {
        closeView.setVisibility(View.VISIBLE);
    }

    public final void hideCloseButton() {
        closeView.setVisibility(View.GONE);
    }

    /**
     * startX/startY and touchStartX/touchStartY are captured on ACTION_DOWN and hold for the rest
     * of the gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setTouchHandler() {
        floatingButton.setOnTouchListener(new View.OnTouchListener() {
            private int startX;
            private int startY;
            private float touchStartX;
            private float touchStartY;

            public final boolean onTouch(View view, MotionEvent motion) {
                switch (motion.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keeps the start position and raw touch point, so MOVE places the button
                        // at start plus finger travel: start (24,96), down at (100,200), finger at
                        // (150,260) gives (74,156).
                        startX = overlayParams.x;
                        startY = overlayParams.y;
                        touchStartX = motion.getRawX();
                        touchStartY = motion.getRawY();

                        ViewHelper.setAlpha(buttonImage, originalAlpha);
                        invalidate();

                        // Returning true on DOWN is needed to receive the MOVE and UP events of
                        // the gesture.
                        return true;

                    case MotionEvent.ACTION_UP:
                        hideCloseButton();

                        ViewHelper.setAlpha(buttonImage, originalAlpha / 3);
                        invalidate();

                        // Current WidthXHeight
                        int width = floatingButton.getWidth();
                        int height = floatingButton.getHeight();
                        int traveledX = (int) (motion.getRawX() - touchStartX);
                        int traveledY = (int) (motion.getRawY() - touchStartY);
                        int newWidth = width + Math.abs(traveledX);
                        int newHeight = height + Math.abs(traveledY);
                        // Travel is judged by the growth of a box the size of the button: a 60x60
                        // button moved 5,3 gives 65*63-3600=495, a click; moved 10,10 gives
                        // 4900-3600=1300, a drag.
                        int areaChange = Math.abs(newWidth * newHeight - width * height);

                        // Measure dragged distance
                        boolean clicked = areaChange <= dragThreshold;

                        if (clicked) {
                            // A small movement counts as a click.
                            view.performClick();
                            // After the click, break leads to the final return false rather than
                            // return true.
                            break;
                        } else {
                            // Uses the flag set by the last MOVE, not the release position itself.
                            if (isInCloseArea()) {
                                // If the user ticked the box in the instruction dialog earlier,
                                // the button is hidden with no dialog.
                                if (settings.isRemember()) {
                                    floatingButton.setVisibility(View.GONE);
                                    closeView.setVisibility(View.GONE);
                                } else {
                                    showInstructionDialog();
                                }
                                return true;
                            }
                        }
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Dragging shows the close target and closes an open menu, so the entries
                        // do not stay at the old spot.
                        showCloseButton();

                        if (fabController.isOpen()) {
                            fabController.close(false);
                        }

                        overlayParams.x = startX + (int) (motion.getRawX() - touchStartX);
                        overlayParams.y = startY + (int) (motion.getRawY() - touchStartY);

                        AppLog.debug("Move: " + overlayParams.x + "-" + overlayParams.y);

                        windowManager.updateViewLayout(floatingButton, overlayParams);

                        // x and y are the button's top-left window position; the close icon
                        // switches to its focused image while the button is inside the zone.
                        if (isInCloseZone(overlayParams.x, overlayParams.y)) {
                            inCloseArea = true;
                            DrawableUtils.setImageByName(closeView.getCloseIcon(), daoManager, "ic_close_sdk_focused.png");
                        } else {
                            inCloseArea = false;
                            DrawableUtils.setImageByName(closeView.getCloseIcon(), daoManager, "ic_close_sdk.png");
                        }

                        return true;
                }

                // Any other action, such as a cancel, is not consumed.
                return false;
            }
        });
    }

    /**
     * One DisplayMetrics object is reused but refreshed on each call, so a rotation shows up in
     * the next result.
     */
    final int getScreenWidth() {
        if (displayMetrics == null) displayMetrics = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.widthPixels;
    }

    final int getScreenHeight() {
        if (displayMetrics == null) displayMetrics = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.heightPixels;
    }

    /**
     * Builds the dialog in code: instruction text, animated GIF, a checkbox, a separator and an
     * action bar. Cancel only dismisses and leaves the button where it was dropped; OK also saves
     * the checkbox choice and hides both overlays.
     */
    private void showInstructionDialog() {
        final Context context = getContext();
        int paddingOffset = DeviceUtils.dpToPx(context, 8);

        // Create custom layout, dialog, etc...

        final Dialog dialog = new Dialog(context);

        dialog.setCanceledOnTouchOutside(false);
        // requestFeature has to be called before setContentView, which runs at the end of this
        // method.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        LinearLayout layout = new LinearLayout(context);

        layout.setBackgroundColor(Color.WHITE);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        TextView dialogInstruction = new TextView(context);
        dialogInstruction.setText(daoManager.getStringByKey("show_button_instruction", languageCode));
        dialogInstruction.setTextColor(Color.parseColor("#8e8e93"));
        dialogInstruction.setTextSize(14);
        dialogInstruction.setGravity(Gravity.CENTER);
        dialogInstruction.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 36)));

        // Stays null if resourceSource is neither 0 nor 1 or opening fails, and is then passed to
        // GifImageView as null.
        InputStream istr = null;

        try {
            if (resourceSource == 1) {
                istr = getContext().getAssets().open("sdk_button_instruction.gif");
            } else if (resourceSource == 0) {
                // A relative name here resolves against this class's package.
                istr = getClass().getResourceAsStream("sdk_button_instruction.gif");
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        final GifImageView gifImageView = new GifImageView(context, istr);

        gifImageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        final CheckBox checkBoxDontShow = new CheckBox(context);

        checkBoxDontShow.setText(daoManager.getStringByKey("dont_show_again", languageCode));
        checkBoxDontShow.setTextSize(14);
        checkBoxDontShow.setTextColor(Color.parseColor("#8e8e93"));
        // Adds 8dp to the left padding to separate the label from the box.
        checkBoxDontShow.setPadding(checkBoxDontShow.getPaddingLeft() + paddingOffset, checkBoxDontShow.getPaddingTop(), checkBoxDontShow.getPaddingRight(), checkBoxDontShow.getPaddingBottom());
        checkBoxDontShow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        View separatorLine = new View(context);
        separatorLine.setBackgroundColor(Color.parseColor("#8e8e93"));
        separatorLine.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1)));

        LinearLayout actionBar = new LinearLayout(context);
        actionBar.setOrientation(LinearLayout.HORIZONTAL);
        actionBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 36)));

        Button button1 = new Button(context);
        button1.setText(daoManager.getStringByKey("cancel", languageCode));
        button1.setTextSize(14);
        button1.setTextColor(Color.parseColor("#8e8e93"));
        // Width 0 with weight 1 on both buttons splits the action bar evenly between them.
        button1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        DrawableUtils.setBackgroundCompat(button1, DrawableUtils.createColorStateDrawable(Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Close dialog
                dialog.dismiss();
            }
        });

        View separatorLine2 = new View(context);
        separatorLine2.setBackgroundColor(Color.parseColor("#8e8e93"));
        separatorLine2.setLayoutParams(new FrameLayout.LayoutParams(DeviceUtils.dpToPx(context, 1), ViewGroup.LayoutParams.MATCH_PARENT));

        Button button2 = new Button(context);
        DrawableUtils.setBackgroundCompat(button2, null);
        button2.setText(daoManager.getStringByKey("ok", languageCode));
        button2.setTextSize(14);
        button2.setTextColor(Color.parseColor("#8e8e93"));
        button2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        DrawableUtils.setBackgroundCompat(button2, DrawableUtils.createColorStateDrawable(Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Close dialog
                dialog.dismiss();

                // Save to memory
                if (checkBoxDontShow.isChecked()) {
                    settings.markRemember();
                }

                // Hide floating button and close area
                floatingButton.setVisibility(View.GONE);
                closeView.setVisibility(View.GONE);
            }
        });

        actionBar.addView(button1);
        actionBar.addView(separatorLine2);
        actionBar.addView(button2);

        layout.addView(dialogInstruction);
        layout.addView(gifImageView);
        layout.addView(checkBoxDontShow);
        layout.addView(separatorLine);
        layout.addView(actionBar);

        dialog.setContentView(layout);
        dialog.show();
    }

    public final boolean isInCloseArea() {
        return inCloseArea;
    }

    /**
     * Returns true when x - (W + closeX)/2 and y - closeY both lie between -60 and 180. With a
     * 1080-wide screen and closeX=440, x must be 701 to 939; with closeY=30, y must be -29 to 209.
     */
    private boolean isInCloseZone(int x, int y) {
        // Upper bound of the offset from the close view for which the button counts as over it.
        final int disableThreshold = 180;

        // getLeft and getTop are relative to the close view's own layout, not the screen.
        int closeX = closeView.getCloseArea().getLeft();
        int closeY = closeView.getCloseArea().getTop();
        int closeXFar = getScreenWidth() - closeX;
        int closeYFar = getScreenHeight() - closeY;

        int xPos = getScreenWidth() - x;
        int yPos = getScreenHeight() - y;

        // Reduces to x - (screenWidth + closeX)/2; the screen width cancels, except for rounding
        // in the halving.
        xPos = (closeXFar / 2) - xPos;
        yPos = closeYFar - yPos;

        if (xPos > -60 && xPos < disableThreshold && yPos > -60
                && yPos < disableThreshold) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int arg1) {
    }

    // Shows the button again when the device is turned screen down.
    // Inclination: 0 - lying flat, screen facing up; 180 - lying flat, screen facing down
    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Cloned so normalizing in place does not alter the event's own values.
        float[] gravity = event.values.clone();

        // Normalize the vector
        double norm_Of_g = Math.sqrt(gravity[0] * gravity[0] + gravity[1] * gravity[1] + gravity[2] * gravity[2]);
        gravity[0] = (float) (gravity[0] / norm_Of_g);
        gravity[1] = (float) (gravity[1] / norm_Of_g);
        gravity[2] = (float) (gravity[2] / norm_Of_g);

        // The angle between the device's z axis and the reading: (0,0,9.8) gives 0 degrees and
        // (0,0,-9.8) gives 180.
        int inclination = (int) Math.round(Math.toDegrees(Math.acos(gravity[2])));

        // Above 155 means within about 25 degrees of face-down; it acts only while the button is
        // not shown, with a 50 ms vibration as feedback.
        if (inclination > 155 && vibrator != null && !floatingButton.isShown()) {
            vibrator.vibrate(50);

            floatingButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Undoes both registrations made in the constructor.
     */
    public final void release() {
        if (receiversRegistered) {
            sensorManager.unregisterListener(this);

            activity.unregisterReceiver(messageReceiver);

            receiversRegistered = false;
        }
    }
}
