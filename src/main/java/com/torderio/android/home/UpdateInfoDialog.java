/*
 * Builds a profile-update dialog in code and sends the edited username, password, email and
 * display name to the server. The form fields come from the arguments built in newInstance.
 * onClick checks them with validateInput and sends an update by one of two routes, chosen by the
 * fromGameSDK argument. A successful update chains into logIn, whose reply is stored as the new
 * session before the finish event is posted. The header's logout button runs a separate logout
 * request. On success it clears stored preferences and cached files. progressDialog and the
 * username, password and email fields carry state between onClick and the asynchronous reply
 * handlers.
 */
package com.torderio.android.home;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.RalbetecApi;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppConfig;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.view.LoadingDialog;
import com.torderio.android.core.view.MessageDialog;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update dialog
 */

public class UpdateInfoDialog extends BaseAccountDialog implements View.OnClickListener, View.OnTouchListener {

    /**
     * Passed as the request tag to updateProfile, logoutGame and loginWithPassword; the
     * token-based update and token exchange calls take no tag.
     */
    static final String TAG = UpdateInfoDialog.class.getSimpleName();
    private ImageView logoutButton;
    private Button cancelButton;
    private Button updateButton;

    private TextView userIdText;

    private EditText usernameField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText emailField;
    private EditText fullNameField;
    /**
     * One loading dialog is shared by the update, login and logout flows. Each flow creates it
     * before sending its request, and the reply handlers dismiss it, so a handler running with no
     * prior show would find it null.
     */
    LoadingDialog progressDialog;

    /**
     * username, password and email are captured from the fields when Update is tapped. They are
     * read again after the replies arrive: logIn uses username and password, and the game-SDK
     * handler stores email.
     */
    String username;
    String password;
    private String confirmPassword;
    String email;
    private String fullName;

    /**
     * The bundle keys written here must match the reads in onViewCreated, onClick and logIn
     * exactly, including the mixed-case "fromGameSDK". A missing boolean reads as false, so the
     * password fields would be hidden and the session-based update route used.
     */
    public static UpdateInfoDialog newInstance(String accessToken, String email, boolean updatePassword, String username, boolean fromGameSdk) {
        UpdateInfoDialog dialog = new UpdateInfoDialog();
        Bundle params = new Bundle();
        params.putString("email", email);
        params.putBoolean("fromGameSDK", fromGameSdk);
        params.putBoolean("updatePassword", updatePassword);
        params.putString("username", username);
        params.putString("access_token", accessToken);
        dialog.setArguments(params);
        return dialog;
    }

    /**
     * Builds the whole view tree in code, from top to bottom: a header with the logout button,
     * warning and user text, then a 1dp divider, then a ScrollView holding the form and button
     * row. Only the form and buttons scroll; the header stays fixed above them.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // request a window without the title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The form rows, buttons and logout icon are sized as multiples of these two pixel values,
        // so every dimension scales with screen density.
        int px48 = DeviceUtils.dpToPx(context, 48);
        int px8 = DeviceUtils.dpToPx(context, 8);

        LinearLayout lnContainer = new LinearLayout(context);
        lnContainer.setOrientation(LinearLayout.VERTICAL);
        lnContainer.setBackgroundColor(Color.parseColor("#f4f4f6"));
        lnContainer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // header
        RelativeLayout rlHeader = new RelativeLayout(context);
        rlHeader.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        logoutButton = new ImageView(context);
        // RelativeLayout rules such as LEFT_OF and BELOW refer to sibling ids. Without a unique id
        // here, getId() would return NO_ID and the warning and user-id texts could not be placed
        // beside the button.
        DrawableUtils.setUniqueId(logoutButton);
        DrawableUtils.setImageByName(logoutButton, daoManager, "com_torderio_btn_logout.png");
        DrawableUtils.setBackgroundCompat(logoutButton, DrawableUtils.createColorStateDrawable(Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        // The right padding is double the other sides, which moves the icon away from the screen
        // edge within its 48dp square.
        logoutButton.setPadding(px8, px8, 2 * px8, px8);
        RelativeLayout.LayoutParams logoutParams = new RelativeLayout.LayoutParams(px48, px48);
        logoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        logoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        logoutButton.setLayoutParams(logoutParams);
        logoutButton.setClickable(true);
        logoutButton.setOnClickListener(this);

        TextView warningText = new TextView(context);
        DrawableUtils.setUniqueId(warningText);
        warningText.setPadding(2 * px8, px8, 0, 0);
        warningText.setText(daoManager.getStringByKey("update_info_warn", language));
        warningText.setTextSize(14);
        warningText.setTextColor(Color.parseColor("#8e8e93"));
        warningText.setTypeface(warningText.getTypeface(), Typeface.BOLD);
        RelativeLayout.LayoutParams warningParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Placing the text left of the button keeps a long localized warning from running under
        // the logout icon.
        warningParams.addRule(RelativeLayout.LEFT_OF, logoutButton.getId());
        warningText.setLayoutParams(warningParams);

        userIdText = new TextView(context);
        DrawableUtils.setUniqueId(userIdText);
        userIdText.setPadding(2 * px8, 0, 0, px8);
        userIdText.setTextSize(14);
        userIdText.setTextColor(Color.parseColor("#1d67f1"));
        RelativeLayout.LayoutParams userIdParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The user-id line is placed under the warning text and also kept left of the button.
        // onViewCreated fills it with the session's display name.
        userIdParams.addRule(RelativeLayout.BELOW, warningText.getId());
        userIdParams.addRule(RelativeLayout.LEFT_OF, logoutButton.getId());
        userIdText.setLayoutParams(userIdParams);

        rlHeader.addView(logoutButton);
        rlHeader.addView(warningText);
        rlHeader.addView(userIdText);

        // divideLine
        View dividerTop = new View(context);
        dividerTop.setBackgroundColor(Color.parseColor("#e8eaf1"));
        // This divider is 1dp tall, while the separators inside the form are set to a raw 1 pixel.
        dividerTop.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1)));

        // form
        LinearLayout lnForm = new LinearLayout(context);
        // The nine-patch gives the form its white card background. The form's child EditTexts have
        // their own backgrounds cleared, so they draw on this card.
        DrawableUtils.setNinePatchBackground(context, lnForm, daoManager, "com_torderio_btn_white.9.png");
        lnForm.setOrientation(LinearLayout.VERTICAL);
        LayoutParams formParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        formParams.setMargins(2 * px8, px8, 2 * px8, 0);
        lnForm.setLayoutParams(formParams);

        usernameField = new EditText(context);
        DrawableUtils.setBackgroundCompat(usernameField, null);
        DrawableUtils.setCompoundDrawableByName(context, usernameField, daoManager, "ic_sdk_username.png");
        usernameField.setCompoundDrawablePadding(px8);
        usernameField.setHint(daoManager.getStringByKey("username", language));
        usernameField.setTextColor(Color.BLACK);
        usernameField.setHintTextColor(Color.parseColor("#8e8e93"));
        usernameField.setTextSize(14);
        usernameField.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px48));

        View separateLine1 = new View(context);
        separateLine1.setBackgroundColor(Color.parseColor("#cccccc"));
        // A raw 1px line between form rows; the same separator pattern repeats between each pair
        // of fields.
        separateLine1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));

        passwordField = new EditText(context);
        DrawableUtils.setBackgroundCompat(passwordField, null);
        DrawableUtils.setCompoundDrawableByName(context, passwordField, daoManager, "ic_sdk_password.png");
        passwordField.setCompoundDrawablePadding(px8);
        passwordField.setHint(daoManager.getStringByKey("password", language));
        passwordField.setTextColor(Color.BLACK);
        passwordField.setHintTextColor(Color.parseColor("#8e8e93"));
        passwordField.setTextSize(14);
        // Both flags are needed: TYPE_CLASS_TEXT selects text input and the variation masks the
        // characters. The variation alone, without a class, would not mask the typed text as a
        // password.
        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        passwordField.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px48));

        View separateLine2 = new View(context);
        separateLine2.setBackgroundColor(Color.parseColor("#cccccc"));
        separateLine2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));

        confirmPasswordField = new EditText(context);
        DrawableUtils.setBackgroundCompat(confirmPasswordField, null);
        DrawableUtils.setCompoundDrawableByName(context, confirmPasswordField, daoManager, "ic_sdk_password.png");
        confirmPasswordField.setCompoundDrawablePadding(px8);
        confirmPasswordField.setHint(daoManager.getStringByKey("confirm_password", language));
        confirmPasswordField.setTextColor(Color.BLACK);
        confirmPasswordField.setHintTextColor(Color.parseColor("#8e8e93"));
        confirmPasswordField.setTextSize(14);
        confirmPasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        confirmPasswordField.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px48));

        View separateLine3 = new View(context);
        separateLine3.setBackgroundColor(Color.parseColor("#cccccc"));
        separateLine3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));

        emailField = new EditText(context);
        DrawableUtils.setBackgroundCompat(emailField, null);
        DrawableUtils.setCompoundDrawableByName(context, emailField, daoManager, "ic_sdk_email.png");
        emailField.setCompoundDrawablePadding(px8);
        emailField.setHint(daoManager.getStringByKey("email", language));
        emailField.setTextColor(Color.BLACK);
        emailField.setHintTextColor(Color.parseColor("#8e8e93"));
        emailField.setTextSize(14);
        emailField.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px48));

        View separateLine4 = new View(context);
        separateLine4.setBackgroundColor(Color.parseColor("#cccccc"));
        separateLine4.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));

        fullNameField = new EditText(context);
        DrawableUtils.setBackgroundCompat(fullNameField, null);
        DrawableUtils.setCompoundDrawableByName(context, fullNameField, daoManager, "ic_sdk_fullname.png");
        fullNameField.setCompoundDrawablePadding(px8);
        fullNameField.setHint(daoManager.getStringByKey("display_name", language));
        fullNameField.setTextColor(Color.BLACK);
        fullNameField.setHintTextColor(Color.parseColor("#8e8e93"));
        fullNameField.setTextSize(14);
        fullNameField.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, px48));

        lnForm.addView(usernameField);
        lnForm.addView(separateLine1);
        lnForm.addView(passwordField);
        lnForm.addView(separateLine2);
        lnForm.addView(confirmPasswordField);
        lnForm.addView(separateLine3);
        lnForm.addView(emailField);
        lnForm.addView(separateLine4);
        lnForm.addView(fullNameField);

        // button
        LinearLayout lnButton = new LinearLayout(context);
        lnButton.setOrientation(LinearLayout.HORIZONTAL);
        // The button row has a fixed height of 48dp, and both buttons fill it with MATCH_PARENT
        // height.
        LayoutParams buttonRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, px48);
        buttonRowParams.setMargins(2 * px8, px8, 2 * px8, px8);
        lnButton.setLayoutParams(buttonRowParams);

        cancelButton = new Button(context);
        DrawableUtils.setNinePatchBackground(context, cancelButton, daoManager, "com_torderio_btn_white.9.png");
        cancelButton.setText(daoManager.getStringByKey("cancel", language));
        cancelButton.setTextColor(Color.parseColor("#8e8e93"));
        cancelButton.setTextSize(14);
        cancelButton.setTypeface(cancelButton.getTypeface(), Typeface.BOLD);
        // A width of 0 with weight 1 on both buttons splits the row evenly whatever the label
        // lengths.
        LayoutParams cancelParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        // Each button takes half of an 8dp gap. With integer division an odd px8 rounds down: at
        // 2.625 density px8 is 21, so each margin is 10 and the gap is 20px.
        cancelParams.setMargins(0, 0, px8 / 2, 0);
        cancelButton.setLayoutParams(cancelParams);
        cancelButton.setOnClickListener(this);
        cancelButton.setOnTouchListener(this);

        updateButton = new Button(context);
        DrawableUtils.setNinePatchBackground(context, updateButton, daoManager, "com_torderio_btn_blue.9.png");
        updateButton.setText(daoManager.getStringByKey("update", language));
        updateButton.setTextColor(Color.WHITE);
        updateButton.setTextSize(14);
        updateButton.setTypeface(updateButton.getTypeface(), Typeface.BOLD);
        LayoutParams updateParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        // The mirror of the cancel button's right margin, so the two halves together form the gap
        // between the buttons.
        updateParams.setMargins(px8 / 2, 0, 0, 0);
        updateButton.setLayoutParams(updateParams);
        updateButton.setOnClickListener(this);
        updateButton.setOnTouchListener(this);

        lnButton.addView(cancelButton);
        lnButton.addView(updateButton);

        LinearLayout lnContent = new LinearLayout(context);
        lnContent.setOrientation(LinearLayout.VERTICAL);
        lnContent.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        lnContent.addView(lnForm);
        lnContent.addView(lnButton);

        // The scroll bar is hidden, but content still scrolls when the form is taller than the
        // dialog, for example when the soft keyboard is open.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        scrollView.addView(lnContent);
        lnContainer.addView(rlHeader);
        lnContainer.addView(dividerTop);
        lnContainer.addView(scrollView);

        return lnContainer;
    }

    /**
     * Runs after onCreateView, so the field references are set. It fills the fields from the
     * arguments and the current session and decides which password rows are shown.
     */
    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        accountManager.trackScreenView("update_info");
        userIdText.setText(sessionManager.getDisplayName());
        usernameField.setText(getArguments().getString("username"));
        // Hidden password rows also turn off their checks in validateInput, which tests
        // visibility. Their text stays empty, so no password is sent and logIn takes the token
        // path.
        if (getArguments().getBoolean("updatePassword")) {
            passwordField.setVisibility(View.VISIBLE);
            confirmPasswordField.setVisibility(View.VISIBLE);
        } else {
            passwordField.setVisibility(View.GONE);
            confirmPasswordField.setVisibility(View.GONE);
        }
        // A given email is shown but locked, so the update can only resend it. With no email the
        // field stays editable and validateInput requires the user to fill it.
        if (!TextUtils.isEmpty(getArguments().getString("email"))) {
            emailField.setText(getArguments().getString("email"));
            emailField.setEnabled(false);
        }

    }

    /**
     * Every dismissal posts the finish event, whether from Cancel, back, or outside touch, so
     * closing this dialog always also signals the host to finish.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        EventBus.getInstance().post(new TordeRioEvent.FinishTordeRioActivity());
    }

    /**
     * Routes clicks by comparing the view with the three stored references; other views fall
     * through with no action.
     */
    @Override
    public void onClick(View view) {
        if (view == logoutButton) {
            accountManager.trackLogin("logout_quick");
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
            mBuilder.setMessage(daoManager.getStringByKey("confirm_logout", language));
            mBuilder.setPositiveButton(daoManager.getStringByKey("ok", language), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The loading dialog is created only after the user confirms, so cancelling
                    // the confirmation leaves progressDialog as it was.
                    progressDialog = new LoadingDialog(context, daoManager.getStringByKey("logging_out", language));
                    progressDialog.show();
                    // The reply goes to logoutListener or logoutErrorListener, and both of them
                    // dismiss the loading dialog shown just above.
                    accountManager.logoutGame(TAG, logoutListener, logoutErrorListener);
                    accountManager.trackAction("logout");
                }
            });
            mBuilder.setNegativeButton(daoManager.getStringByKey("cancel", language), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            mBuilder.show();
        } else if (view == cancelButton) {
            // dismiss() triggers onDismiss, which posts the finish event.
            dismiss();
        } else if (view == updateButton) {
            // Hidden fields are read too; they return an empty string, never null.
            username = usernameField.getText().toString();
            password = passwordField.getText().toString();
            confirmPassword = confirmPasswordField.getText().toString();
            email = emailField.getText().toString();
            fullName = fullNameField.getText().toString();
            // An empty result means every check passed; otherwise the result is the localized
            // message of the first failed check.
            String message = validateInput(username, password, confirmPassword, email, fullName);
            if (TextUtils.isEmpty(message)) {
                JSONObject updateInfoJSON = new JSONObject();
                try {
                    updateInfoJSON.put("username", username);
                    // The password key is left out when the field is empty or hidden, so the
                    // server receives no password change in that case.
                    if (!TextUtils.isEmpty(password)) {
                        updateInfoJSON.put("password", password);
                    }
                    updateInfoJSON.put("email", email);
                    updateInfoJSON.put("fullname", fullName);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This loading dialog stays up through the update reply and, on success, through
                // the chained login request. It is dismissed in handleLoginResponse or in an error
                // path.
                progressDialog = new LoadingDialog(context);
                progressDialog.show();
                // When fromGameSDK is true, the update is authorized with the access token from
                // the arguments and its reply goes to updateSdkListener. Otherwise the
                // session-based call is used. Both routes share the same error listener.
                if (getArguments().getBoolean("fromGameSDK")) {
                    accountManager.updateProfileWithToken(getArguments().getString("access_token"), updateInfoJSON.toString(), updateSdkListener, updateInfoErrorListener);
                    accountManager.trackLogin("update_info");
                } else {
                    accountManager.updateProfile(TAG, updateInfoJSON.toString(), updateInfoListener, updateInfoErrorListener);
                    accountManager.trackLogin("update_info");
                }
            } else {
                new MessageDialog(context, message).show();
            }
        }
    }

    /**
     * Delegates to handleUpdateSdkResponse, so the reply logic is a normal private method.
     */
    private Response.Listener<JSONObject> updateSdkListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            handleUpdateSdkResponse(response);
        }
    };

    /**
     * Handles the reply to the token-based update. On success it records that no password update
     * is pending and stores the email sent, then calls logIn, leaving the loading dialog showing.
     */
    private void handleUpdateSdkResponse(JSONObject response) {
        AppLog.info(getActivity(), "Update user game sdk request success");
        AppLog.debug(response.toString());
        boolean status = JsonParser.optBoolean(response, "status");
        // This reply's code is read from "error_code", while the session-based update, login and
        // logout handlers read "errorCode".
        int errorCode = JsonParser.optInt(response, "error_code");
        // Both conditions must hold: a true status with a non-zero code still goes to the error
        // branch.
        if (status && errorCode == 0) {
            accountManager.trackLogin("update_info_success");
            sessionManager.setShouldUpdatePassword(false);
            sessionManager.setEmailFromGameSdk(email);
            try {
                logIn();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // On failure the loading dialog is closed here because no login follows. The server's
            // "message" is shown, with "Error" passed as the fallback.
            progressDialog.dismiss();
            accountManager.trackLogin("update_info_error");
            new MessageDialog(context, (JsonParser.optString(response, "message", "Error"))).show();
        }
    }

    /**
     * Shared by both update routes. Any transport failure shows the generic can't-connect message
     * instead of the server's text.
     */
    private Response.ErrorListener updateInfoErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.info(getActivity(), "Update info request error");
            AppLog.debug("Request error: " + error.getMessage());
            progressDialog.dismiss();
            accountManager.trackLogin("update_info_error");
            new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
        }
    };

    /**
     * Reply listener for the session-based update route.
     */
    private Response.Listener<JSONObject> updateInfoListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            handleUpdateInfoResponse(response);
        }
    };

    /**
     * Handles the reply to the session-based update. It has the same success test as the game-SDK
     * handler, but on success it changes no session flags before calling logIn.
     */
    private void handleUpdateInfoResponse(JSONObject response) {
        AppLog.info(getActivity(), "Update info request success");
        AppLog.debug(response.toString());
        boolean status = JsonParser.optBoolean(response, "status");
        int errorCode = JsonParser.optInt(response, "errorCode");
        if (status && errorCode == 0) {
            accountManager.trackLogin("update_info_success");
            try {
                logIn();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            progressDialog.dismiss();
            accountManager.trackLogin("update_info_error");
            new MessageDialog(context, (JsonParser.optString(response, "message", "Error"))).show();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pressed buttons dim to 70% opacity and return to full on release or cancel. Returning
        // false leaves the event unconsumed, so onClick still fires.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ViewHelper.setAlpha(v, 0.7f);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ViewHelper.setAlpha(v, 1.0f);
        }
        return false;
    }

    /**
     * Checks run in a fixed order and the first failure wins. Example: username "bob", both
     * password rows visible, password "a", confirmation "b" gives msg_confirm_not_correct, and the
     * email and name checks are never reached.
     */
    private String validateInput(String username, String password, String confirmPassword, String email, String fullName) {

        String errorMessage = "";

        if (TextUtils.isEmpty(username)) {
            errorMessage = daoManager.getStringByKey("msg_username_empty", language);
        } else if (passwordField.getVisibility() == View.VISIBLE && TextUtils.isEmpty(password)) {
            errorMessage = daoManager.getStringByKey("msg_password_empty", language);
        } else if (confirmPasswordField.getVisibility() == View.VISIBLE && TextUtils.isEmpty(confirmPassword)) {
            errorMessage = daoManager.getStringByKey("msg_confirm_pw_empty", language);
        } else if (passwordField.getVisibility() == View.VISIBLE && confirmPasswordField.getVisibility() == View.VISIBLE && !TextUtils.equals(password, confirmPassword)) {
            errorMessage = daoManager.getStringByKey("msg_confirm_not_correct", language);
        } else if (TextUtils.isEmpty(email)) {
            errorMessage = daoManager.getStringByKey("msg_email_empty", language);
        } else if (TextUtils.isEmpty(fullName)) {
            errorMessage = daoManager.getStringByKey("msg_fullname_empty", language);
        }
        return errorMessage;
    }

    /**
     * Shared by both login routes in logIn, so both token and password logins end in
     * handleLoginResponse.
     */
    Response.Listener<JSONObject> loginListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            handleLoginResponse(response);
        }
    };

    /**
     * An empty password, whether the rows were hidden or left out, makes this swap the argument
     * access token for a session. Otherwise it logs in again with the username and password just
     * submitted.
     */
    private void logIn() throws PackageManager.NameNotFoundException {
        if (TextUtils.isEmpty(password)) {
            // No password was set here, so the game SDK's token is exchanged for the session.
            RalbetecApi.getTorderioAccessToken(getArguments().getString("access_token"), loginListener, loginErrorListener);
        } else {
            // Uses the values captured at click time, so the new password, not the old one, is
            // used.
            accountManager.loginWithPassword(TAG, username, password, loginListener, loginErrorListener);
        }
    }

    /**
     * Handles the login reply that follows a successful update. On success it stores the session
     * and posts the welcome and finish events.
     */
    private void handleLoginResponse(JSONObject response) {
        AppLog.info(getActivity(), "Login request success");
        // Dismissed before the reply is checked, so the loading dialog closes on both success and
        // failure.
        progressDialog.dismiss();

        boolean status = JsonParser.optBoolean(response, "status");
        int errorCode = JsonParser.optInt(response, "errorCode");
        String message = JsonParser.optString(response, "error", "Error");
        if (status && errorCode == 0) {
            // The full raw login reply is stored encrypted as session.tordeRio. Logout deletes this
            // same file name, so the two names must match.
            AppUtils.writeEncryptedFile(context.getPackageName(), response.toString(), "session.tordeRio");
            // The session values come from the nested "torderio" object inside "data". The
            // optional sibling object written next goes to a separate file.
            JSONObject data = JsonParser.optJsonObject(response, "data");

            // This nested object is optional. It is written to ACCOUNT_DATA_PATH only when the reply
            // carries it.
            if (data.has("ralbetec")) {
                AppUtils.encryptAndSaveToPath(JsonParser.optJsonObject(data, "ralbetec").toString(), AppConfig.ACCOUNT_DATA_PATH);
            }

            // Each session value falls back to an empty string when its key is missing.
            JSONObject tordeRioJSON = JsonParser.optJsonObject(data, "torderio");
            sessionManager.setAccessToken(JsonParser.optString(tordeRioJSON, "access_token", ""));
            sessionManager.setUserId(JsonParser.optString(tordeRioJSON, "userId", ""));
            sessionManager.setExpire(JsonParser.optString(tordeRioJSON, "expires_in", ""));
            sessionManager.setDisplayName(JsonParser.optString(tordeRioJSON, "fullname", ""));
            sessionManager.setAvatar(JsonParser.optString(tordeRioJSON, "avatar", ""));
            // The login is marked as a normal, not quick, session once the account has been
            // updated.
            sessionManager.markLoggedIn();
            sessionManager.setQuick(false);
            JSONObject tordeRioServer = JsonParser.optJsonObject(tordeRioJSON, "subscription");
            JsonParser.optString(tordeRioServer, "host", "");
            JsonParser.optInt(tordeRioServer, "port");
            JsonParser.optString(tordeRioServer, "encrypt", "");
            JsonParser.optString(tordeRioServer, "clientId", "");
            JsonParser.optString(tordeRioServer, "publicKey", "");
            // Welcome reads the display name and avatar just stored, so these must be set before
            // this post. The finish event follows, so the host closes after the welcome.
            EventBus.getInstance().post(new TordeRioEvent.Welcome(sessionManager.getDisplayName(), sessionManager.getAvatar()));
            EventBus.getInstance().post(new TordeRioEvent.FinishTordeRioActivity());
        } else {
            new MessageDialog(context, message).show();
        }
    }

    /**
     * Transport failures in either login route land here. The update itself has already succeeded
     * at this point, but only the can't-connect message is shown.
     */
    Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.info(getActivity(), "Login request error");
            AppLog.debug("Request error: " + error.getMessage());
            progressDialog.dismiss();
            new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
        }
    };

    /**
     * Delegates the logout reply to handleLogoutResponse.
     */
    private Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            handleLogoutResponse(response);
        }
    };

    /**
     * On success the stored preferences are cleared and the cached files are deleted. The file
     * names are case-sensitive and must match the names used when writing; "subs.torderio" differs
     * in case from the others.
     */
    private void handleLogoutResponse(JSONObject response) {
        AppLog.info(context, "Logout request success");
        AppLog.debug(response.toString());
        progressDialog.dismiss();

        // Uses the same success test as login: status true and errorCode 0. The "error" text, with
        // a "Logout error" fallback, is shown otherwise.
        boolean status = JsonParser.optBoolean(response, "status");
        int errorCode = JsonParser.optInt(response, "errorCode");
        String message = JsonParser.optString(response, "error", "Logout error");
        if (status && errorCode == 0) {
            accountManager.trackAction("logout_quick_success");
            new MessageDialog(context, daoManager.getStringByKey("logout_success", language)).show();

            // Session preferences are cleared before the files are deleted and before the finish
            // event and broadcasts go out.
            AppPreferences.getInstance().init(context).clearSession();

            String packageName = context.getPackageName();
            AppUtils.deleteFile(packageName, "track.tordeRio");
            AppUtils.deleteFile(packageName, "session.tordeRio");
            AppUtils.deleteFile(packageName, "user.tordeRio");
            AppUtils.deleteFile(packageName, "subs.torderio");
            AppUtils.deleteFile(packageName, "game.tordeRio");
            EventBus.getInstance().post(new TordeRioEvent.FinishTordeRioActivity());
            // An app-wide broadcast sent on every successful logout, in addition to the
            // conditional message broadcast below.
            context.sendBroadcast(new Intent("com.torderio.android.logout"));
            // The message broadcast is sent only when the package named in this check is not
            // installed on the device.
            if (!AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
                // notify listeners of the logout
                sendMessageBroadcast(5, null, null, null);
            }

        } else {
            accountManager.trackLogin("logout_quick_error");
            new MessageDialog(context, message).show();
        }
    }

    /**
     * Transport failures show a fixed English message rather than a localized string.
     */
    private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.info(context, "Logout request error");
            AppLog.debug("Request error: " + error.getMessage());
            progressDialog.dismiss();
            accountManager.trackLogin("logout_quick_error");
            new MessageDialog(context, "Logout error!").show();
        }
    };

    /**
     * Packs a message type and three optional string arguments into one broadcast. Null arguments
     * are stored as null extras, so a receiver gets null for them.
     */
    private void sendMessageBroadcast(int msgtype, String arg1, String arg2, String arg3) {
        Intent msg = new Intent("com.ralbetec.torderio.MESSAGE");
        Bundle extras = new Bundle();
        extras.putInt("msgtype", msgtype);
        extras.putString("arg1", arg1);
        extras.putString("arg2", arg2);
        extras.putString("arg3", arg3);
        msg.putExtras(extras);
        context.sendBroadcast(msg);
    }
}
