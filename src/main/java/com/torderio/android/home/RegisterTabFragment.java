/*
 * Builds a sign-up form entirely in code, checks that all four fields are filled, and sends a
 * register request through ApiClient. The reply arrives in one of two listener fields; success
 * writes the returned user fields into AppPreferences and posts Welcome and finish events, while
 * failure shows a dialog. Clicks on Cancel and Sign up both run through one onClick. onCreate must
 * run before onCreateView, because the view builder reads context, daoManager and locale.
 * loadingDialog is the one piece of state shared between the click handler and the two response
 * listeners.
 */
package com.torderio.android.home;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.nineoldandroids.view.ViewHelper;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.view.LoadingDialog;
import com.torderio.android.core.view.MessageDialog;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import org.json.JSONObject;

/**
 * The fragment is both the click and the touch listener for its two buttons; onTouch handles the
 * pressed look and onClick handles the action.
 */
public class RegisterTabFragment extends Fragment implements OnClickListener, OnTouchListener {

    /**
     * Passed as the first argument of apiClient.register, the request tag.
     */
    private static final String logTag = RegisterTabFragment.class.getSimpleName();

    /**
     * No arguments Bundle is set, so everything the fragment needs is gathered later in onCreate.
     */
    public static RegisterTabFragment newInstance() {
        return new RegisterTabFragment();
    }

    /**
     * The hosting activity, assigned in onCreate; it is null before that callback runs.
     */
    Context context;

    private EditText usernameField;
    private EditText passwordField;
    private EditText emailField;
    private EditText fullNameField;
    private Button cancelButton;
    private Button signUpButton;

    /**
     * Null until the first valid Sign up tap. Both response listeners call hideLoading on it.
     */
    LoadingDialog loadingDialog;

    /**
     * Source of every localized string and every image asset, each looked up by key or file name.
     */
    private DaoManager daoManager;

    /**
     * Language key passed with every getStringByKey call in this class.
     */
    private String locale;

    /**
     * Receives the user fields from a successful register reply and is read back for the Welcome
     * event.
     */
    AppPreferences sessionManager;

    ApiClient apiClient;

    // fragment creation: set up context, preferences, api client and string lookup
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // locale is read once here. The hints, button labels and messages keep this language until
        // the fragment is created again.
        sessionManager = AppPreferences.getInstance().init(context);
        locale = sessionManager.getLang();
        apiClient = ApiClient.getInstance().init(context);
        // onCreateView reads context, daoManager and locale, so these must be assigned before the
        // view is built.
        daoManager = DaoManager.getInstance(context);
    }

    /**
     * Builds the hierarchy by hand: a vertical root holding a card of four input rows separated by
     * hairlines, then a row with two buttons. The container is not used here; the framework
     * attaches the returned root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // All sizes derive from these two values: rows are 48dp tall, and the outer side margins
        // are spacing * 2, i.e. 16dp.
        int rowHeight = DeviceUtils.dpToPx(context, 48);
        // Also used as the gap between each field icon and its text, and as the top margin of the
        // card and the button row.
        int spacing = DeviceUtils.dpToPx(context, 8);

        // root container
        LinearLayout layoutRoot = new LinearLayout(context);
        layoutRoot.setOrientation(LinearLayout.VERTICAL);
        // Plain ViewGroup params are used because the parent's type is not known here; the
        // children use LinearLayout params because their parent is a LinearLayout.
        layoutRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // form
        LinearLayout layoutForm = new LinearLayout(context);
        // The card background is a nine-patch image loaded by file name through daoManager.
        DrawableUtils.setNinePatchBackground(context, layoutForm, daoManager, "com_torderio_btn_white.9.png");
        layoutForm.setOrientation(LinearLayout.VERTICAL);
        LayoutParams params;
        params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // On a 2x screen, spacing is 16px, so the card gets left and right margins of 32px, a top
        // margin of 16px and no bottom margin.
        params.setMargins(spacing * 2, spacing, spacing * 2, 0);
        layoutForm.setLayoutParams(params);
        // username
        usernameField = new EditText(context);
        // Removing the default EditText background drops its underline, so only the card
        // background and the grey hairlines frame the rows.
        DrawableUtils.setBackgroundCompat(usernameField, null);
        // The row icon is loaded by file name through daoManager; the padding on the next line
        // keeps the text clear of it.
        DrawableUtils.setCompoundDrawableByName(context, usernameField, daoManager, "ic_sdk_username.png");
        usernameField.setCompoundDrawablePadding(spacing);
        // The hint text is looked up by key in the current locale rather than taken from Android
        // resources.
        usernameField.setHint(daoManager.getStringByKey("username", locale));
        usernameField.setTextColor(Color.BLACK);
        // The hint colour matches the separator colour, so empty fields and dividers read as one
        // grey.
        usernameField.setHintTextColor(Color.parseColor("#8e8e93"));
        // setTextSize with a single argument is in sp, so the text follows the user's font size
        // setting.
        usernameField.setTextSize(14);
        // A fixed height of 48dp is used rather than WRAP_CONTENT, so every row matches the button
        // row below.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
        usernameField.setLayoutParams(params);
        // username separate
        View usernameSpace = new View(context);
        usernameSpace.setBackgroundColor(Color.parseColor("#8e8e93"));
        // The separator height is 1 raw pixel, not converted from dp, so it stays a hairline on
        // every screen density.
        params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        usernameSpace.setLayoutParams(params);
        // password
        passwordField = new EditText(context);
        DrawableUtils.setBackgroundCompat(passwordField, null);
        DrawableUtils.setCompoundDrawableByName(context, passwordField, daoManager, "ic_sdk_password.png");
        passwordField.setCompoundDrawablePadding(spacing);
        passwordField.setHint(daoManager.getStringByKey("password", locale));
        passwordField.setTextColor(Color.BLACK);
        passwordField.setHintTextColor(Color.parseColor("#8e8e93"));
        passwordField.setTextSize(14);
        // The variation needs the text class alongside it. Together they make the field mask what
        // is typed.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
        passwordField.setLayoutParams(params);
        // password separate
        View passwordSpace = new View(context);
        passwordSpace.setBackgroundColor(Color.parseColor("#8e8e93"));
        params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        passwordSpace.setLayoutParams(params);
        // email
        emailField = new EditText(context);
        DrawableUtils.setBackgroundCompat(emailField, null);
        DrawableUtils.setCompoundDrawableByName(context, emailField, daoManager, "ic_sdk_email.png");
        emailField.setCompoundDrawablePadding(spacing);
        emailField.setHint(daoManager.getStringByKey("email", locale));
        emailField.setTextColor(Color.BLACK);
        emailField.setHintTextColor(Color.parseColor("#8e8e93"));
        emailField.setTextSize(14);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
        emailField.setLayoutParams(params);
        // email separate
        View emailSpace = new View(context);
        emailSpace.setBackgroundColor(Color.parseColor("#8e8e93"));
        params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        emailSpace.setLayoutParams(params);
        // full name
        fullNameField = new EditText(context);
        DrawableUtils.setBackgroundCompat(fullNameField, null);
        DrawableUtils.setCompoundDrawableByName(context, fullNameField, daoManager, "ic_sdk_fullname.png");
        fullNameField.setCompoundDrawablePadding(spacing);
        fullNameField.setHint(daoManager.getStringByKey("display_name", locale));
        fullNameField.setTextColor(Color.BLACK);
        fullNameField.setHintTextColor(Color.parseColor("#8e8e93"));
        fullNameField.setTextSize(14);
        params = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight);
        fullNameField.setLayoutParams(params);
        // put everything together
        layoutForm.addView(usernameField);
        layoutForm.addView(usernameSpace);
        layoutForm.addView(passwordField);
        layoutForm.addView(passwordSpace);
        layoutForm.addView(emailField);
        layoutForm.addView(emailSpace);
        // No separator follows the last field, so the card ends on the full name row.
        layoutForm.addView(fullNameField);
        // create row menu
        LinearLayout layoutMenu = new LinearLayout(context);
        layoutMenu.setOrientation(LinearLayout.HORIZONTAL);
        params = new LayoutParams(LayoutParams.MATCH_PARENT,
                rowHeight);
        // Same margins as the card, so the button row's outer edges line up with the card's edges.
        params.setMargins(spacing * 2, spacing, spacing * 2, 0);
        layoutMenu.setLayoutParams(params);
        // cancel button
        cancelButton = new Button(context);
        // Cancel reuses the card's white nine-patch with grey text; Sign up below uses the blue
        // one with white text.
        DrawableUtils.setNinePatchBackground(context, cancelButton, daoManager, "com_torderio_btn_white.9.png");
        cancelButton.setText(daoManager.getStringByKey("cancel", locale));
        cancelButton.setTextColor(Color.parseColor("#8e8e93"));
        cancelButton.setTextSize(14);
        cancelButton.setTypeface(cancelButton.getTypeface(), Typeface.BOLD);
        // Width 0 with weight 1 on both buttons splits the row evenly, whatever the label lengths.
        params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        // Each button gets half the spacing on its inner side, so the gap between them is about
        // one spacing unit. Integer division drops a leftover pixel: with spacing 17 each side
        // gets 8.
        params.setMargins(0, 0, spacing / 2, 0);
        cancelButton.setLayoutParams(params);
        // Each button gets both listeners: touch for the dimming effect, click for the action.
        cancelButton.setOnClickListener(this);
        cancelButton.setOnTouchListener(this);
        // sign up button
        signUpButton = new Button(context);
        DrawableUtils.setNinePatchBackground(context, signUpButton, daoManager, "com_torderio_btn_blue.9.png");
        signUpButton.setText(daoManager.getStringByKey("sign_up", locale));
        signUpButton.setTextColor(Color.WHITE);
        signUpButton.setTextSize(14);
        signUpButton.setTypeface(signUpButton.getTypeface(), Typeface.BOLD);
        params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        // Mirrors the Cancel margin on the opposite side, so each button gives up half the gap.
        params.setMargins(spacing / 2, 0, 0, 0);
        signUpButton.setLayoutParams(params);
        signUpButton.setOnClickListener(this);
        signUpButton.setOnTouchListener(this);
        // put everything together
        layoutMenu.addView(cancelButton);
        layoutMenu.addView(signUpButton);
        // root
        layoutRoot.addView(layoutForm);
        layoutRoot.addView(layoutMenu);
        return layoutRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only delegates to the framework; all views were built and wired in onCreateView.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the stored buttons, so these fields must hold the
        // same instances that were added to the layout.
        if (view == cancelButton) {
            // Cancel neither validates nor sends anything; it only posts the finish event, and
            // closing is left to whatever receives it.
            EventBus.getInstance().post(new TordeRioEvent.FinishTordeRioActivity());
        } else if (view == signUpButton) {
            String username = usernameField.getText().toString();
            String password = passwordField.getText().toString();
            String email = emailField.getText().toString();
            String fullName = fullNameField.getText().toString();
            // Validation runs before any network call; a non-empty result means no request is
            // sent.
            String inputError = getValidationError(username, password, email, fullName);
            if (TextUtils.isEmpty(inputError)) {
                try {
                    // A new dialog is created on every submit and stored in the field. Both
                    // response listeners hide whichever dialog was stored last.
                    loadingDialog = new LoadingDialog(context);
                    loadingDialog.showLoading();
                    // The reply comes later through successListener or errorListener, and this
                    // method returns at once.
                    apiClient.register(logTag, username, password, email, fullName,
                            successListener, errorListener);
                    // This counts the attempt as soon as the request is handed off, before any
                    // reply. The outcome is tracked separately as register_success or
                    // register_error.
                    apiClient.trackLogin("register");
                } catch (NameNotFoundException e) {
                    // One of the calls in the try block declares this checked exception; it is
                    // printed and the click ends without a message to the user.
                    e.printStackTrace();
                }
            } else {
                // The dialog shows the message for the first empty field only, for example
                // msg_password_empty when the username is filled and the password is not.
                MessageDialog messageDialog = new MessageDialog(context, inputError);
                messageDialog.show();
            }
        }
    }

    /**
     * The lint suppression covers onTouch not calling performClick; clicks still go through
     * onClick because onTouch returns false.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Dims the pressed button to 70% opacity on ACTION_DOWN and restores it on ACTION_UP or
        // ACTION_CANCEL.
        // Returning false leaves the event unconsumed, so the normal click handling still runs and
        // onClick is still reached.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // ViewHelper from nineoldandroids sets alpha in a way that also works on older API
            // levels.
            ViewHelper.setAlpha(v, 0.7f);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ViewHelper.setAlpha(v, 1f);
        }
        return false;
    }

    /**
     * Checks fields in form order and returns the message for the first empty one only. An empty
     * result means every field passed. Only emptiness is tested, so a value of spaces counts as
     * filled.
     */
    private String getValidationError(String username, String password, String email, String fullName) {
        // Stays empty when every check passes, and the caller treats that empty string as success.
        String inputError = "";
        if (TextUtils.isEmpty(username)) {
            inputError = daoManager.getStringByKey("msg_username_empty", locale);
        } else if (TextUtils.isEmpty(password)) {
            inputError = daoManager.getStringByKey("msg_password_empty", locale);
        } else if (TextUtils.isEmpty(email)) {
            inputError = daoManager.getStringByKey("msg_email_empty", locale);
        } else if (TextUtils.isEmpty(fullName)) {
            inputError = daoManager.getStringByKey("msg_fullname_empty", locale);
        }
        return inputError;
    }

    /*
     * Response listener
     */
    private Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            AppLog.info(getActivity(), "Register request success");
            // the response body carries access tokens, so only the status is logged
            AppLog.debug("Register response status: " + JsonParser.optBoolean(response, "status"));
            // The loading dialog is hidden before the reply is handled, so any error dialog from
            // handleRegisterResponse is not shown under the spinner.
            loadingDialog.hideLoading();
            handleRegisterResponse(response);
        }
    };

    /**
     * Also one shared instance, called when the request fails rather than when the server answers.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.info(getActivity(), "Register request error");
            AppLog.debug("Request error: " + error.getMessage());
            loadingDialog.hideLoading();
            // Uses the same register_error label as a server-side failure in
            // handleRegisterResponse, so the two cases are tracked together.
            apiClient.trackLogin("register_error");
            // Every transport or server failure shows one generic message. The error text goes
            // only to the debug log.
            MessageDialog messageDialog = new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", locale));
            messageDialog.show();
        }
    };

    /**
     * Decides between success and failure from the parsed reply. On success it stores the session
     * and posts the events; otherwise it shows the server's message.
     */
    private void handleRegisterResponse(JSONObject response) {
        boolean status = JsonParser.optBoolean(response, "status");
        int errorCode = JsonParser.optInt(response, "errorCode");
        // The message is read before the branch, so it is ready whichever way the check goes.
        String errorMsg = JsonParser.optString(response, "message", "Error");
        // Success needs both a true status and an errorCode of 0. Any other combination shows the
        // server message, or "Error" when none is given.
        if (status && errorCode == 0) {
            // Get data
            JSONObject data = JsonParser.optJsonObject(response, "data");

            // analytics tracking
            apiClient.trackLogin("register_success");

            // The ralbetec object is read only when the data object contains that key.
            if (data.has("ralbetec")) {
                JSONObject accountData = JsonParser.optJsonObject(data, "ralbetec");
                String accessToken = JsonParser.optString(accountData, "access_token", "");
                String refreshToken = JsonParser.optString(accountData, "refresh_token", "");
                int expiresIn = JsonParser.optInt(accountData, "expires_in");
                String tokenType = JsonParser.optString(accountData, "token_type", "");
                int userId = JsonParser.optInt(accountData, "user_id");
            }

            // Save user info
            JSONObject userData = JsonParser.optJsonObject(data, "torderio");
            String ocAccessToken = JsonParser.optString(userData, "access_token", "");
            String ocUserId = JsonParser.optString(userData, "userId", "");
            String ocExpiresIn = JsonParser.optString(userData, "expires_in", "");
            String displayName = JsonParser.optString(userData, "fullname", "");
            String avatarUrl = JsonParser.optString(userData, "avatar", "");

            // Values are taken as strings, even expires_in, and stored as they come. A missing key
            // is stored as an empty string.
            sessionManager.setAccessToken(ocAccessToken);
            sessionManager.setUserId(ocUserId);
            sessionManager.setExpire(ocExpiresIn);
            sessionManager.setDisplayName(displayName);
            sessionManager.setAvatar(avatarUrl);
            // markLoggedIn runs after all five setters, so by the time it is called every user
            // field has already been written.
            sessionManager.markLoggedIn();
            // The guest flag is cleared after markLoggedIn(), in a separate step from the other user
            // fields.
            sessionManager.setQuick(false);

            // Save Push info
            JSONObject push = JsonParser.optJsonObject(userData, "subscription");
            String pushHost = JsonParser.optString(push, "host", "");
            int pushPort = JsonParser.optInt(push, "port");
            String pushEncrypt = JsonParser.optString(push, "encrypt", "");
            String pushClientId = JsonParser.optString(push, "clientId", "");
            String pushPublicKey = JsonParser.optString(push, "publicKey", "");

            // The name and avatar are read back from sessionManager after storing, so the Welcome
            // event carries the stored values. It is posted before the finish event.
            EventBus.getInstance().post(new TordeRioEvent.Welcome(sessionManager.getDisplayName(), sessionManager.getAvatar()));

            // close the TordeRio activity
            EventBus.getInstance().post(new TordeRioEvent.FinishTordeRioActivity());
        } else {
            // Tracked as a failure, and then the server message is shown.
            apiClient.trackLogin("register_error");
            MessageDialog messageDialog = new MessageDialog(context, errorMsg);
            messageDialog.show();
        }
    }
}
