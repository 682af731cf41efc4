/*
 * Collects an email and a display name for an account whose username and password arrive as
 * fragment arguments, checks both locally, then calls accountManager.register with two listeners.
 * The whole dialog layout is built in code: a framed form with a logo on the right and two stacked
 * inputs, a divider, and a row of two equal-width buttons. The loadingDialog field carries the
 * spinner from the click to whichever listener fires, and each listener hides it and dismisses
 * this dialog before it changes fragments. Any parsed server reply goes through onRegisterResponse
 * to handleSignUpResponse, which decides success from status and errorCode.
 */
package com.torderio.android.home;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppConfig;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.view.LoadingDialog;
import com.torderio.android.core.view.MessageDialog;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import org.json.JSONObject;

/**
 * Builds the sign-up form in code and sends the register request. On success it stores the session
 * and posts Welcome and FinishTordeRioActivity; on any failure it reopens the login fragment tagged
 * "LOGIN_WITH_TORDERIO" and shows a message.
 */
public class RegisterFragment extends BaseAccountDialog implements View.OnClickListener {
    /**
     * Passed as the first argument of accountManager.register.
     */
    private static final String TAG = RegisterFragment.class.getSimpleName();
    /**
     * Text size in sp, shared by both inputs and both buttons.
     */
    private static final int inputTextSize  = 14;
    private EditText emailInput;
    private EditText fullNameInput;
    private Button backButton;
    private Button completeButton;
    /**
     * Created anew on each Complete click just before the request and hidden by whichever listener
     * answers it.
     */
    LoadingDialog loadingDialog;

    /**
     * Credentials are kept in the arguments bundle, so they are still there when Complete is
     * tapped and onClick reads them back.
     */
    public static RegisterFragment newInstance(String username, String password) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putString("USERNAME", username);
        args.putString("PASSWORD", password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the window gets its content, which is why it comes
        // first in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        int frameStroke = DeviceUtils.dpToPx(context, 1);
        int rowHeight = DeviceUtils.dpToPx(context, 48);
        // The margins below are multiples of this 8dp spacing: 16dp at the
        // sides, 8dp on top, and 4dp left of the logo.
        int spacing = DeviceUtils.dpToPx(context, 8);

        // Children are added as form, borderFrame2 and buttonsRow, each placed BELOW the previous
        // one by id.
        RelativeLayout contentView = new RelativeLayout(context);
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

            RelativeLayout form = new RelativeLayout(context);
            DrawableUtils.setUniqueId(form);
            form.setLayoutParams(new LinearLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((LinearLayout.LayoutParams) form.getLayoutParams()).setMargins(spacing * 2, spacing, spacing * 2, 0);

                View borderFrame = new View(context);
                DrawableUtils.setUniqueId(borderFrame);
                borderFrame.setBackgroundColor(Color.parseColor("#8e8e93"));
                // A 1dp line centred vertically in the form. It is added first so the inputs draw
                // over it, and it falls on the seam between the two 48dp input rows.
                borderFrame.setLayoutParams(new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, frameStroke));
                ((RelativeLayout.LayoutParams) borderFrame.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);

                ImageView ralbetecLogo = new ImageView(context);
                DrawableUtils.setUniqueId(ralbetecLogo);
                DrawableUtils.setImageByName(ralbetecLogo, daoManager, "circle_ralbetec.png");
                // A square logo one row tall (48dp by 48dp), centred vertically and pinned right.
                // Both inputs are laid out LEFT_OF it, so text never runs under it.
                ralbetecLogo.setLayoutParams(new RelativeLayout.LayoutParams(rowHeight, rowHeight));
                ((RelativeLayout.LayoutParams) ralbetecLogo.getLayoutParams()).setMargins(spacing / 2, 0, spacing, 0);
                ((RelativeLayout.LayoutParams) ralbetecLogo.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
                ((RelativeLayout.LayoutParams) ralbetecLogo.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                emailInput = new EditText(context);
                DrawableUtils.setUniqueId(emailInput);
                // Removing the background drops the default EditText decoration, leaving the frame
                // lines as the only separators.
                DrawableUtils.setBackgroundCompat(emailInput, null);
                DrawableUtils.setCompoundDrawableByName(context, emailInput, daoManager, "ic_sdk_email.png");
                emailInput.setCompoundDrawablePadding(spacing);
                emailInput.setHint(daoManager.getStringByKey("email", language));
                emailInput.setTextColor(Color.BLACK);
                emailInput.setHintTextColor(Color.parseColor("#8e8e93"));
                emailInput.setTextSize(inputTextSize);
                emailInput.setLayoutParams(new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
                ((RelativeLayout.LayoutParams) emailInput.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, ralbetecLogo.getId());

                fullNameInput = new EditText(context);
                DrawableUtils.setUniqueId(fullNameInput);
                DrawableUtils.setBackgroundCompat(fullNameInput, null);
                DrawableUtils.setCompoundDrawableByName(context, fullNameInput, daoManager, "ic_sdk_fullname.png");
                fullNameInput.setCompoundDrawablePadding(spacing);
                fullNameInput.setHint(daoManager.getStringByKey("display_name", language));
                fullNameInput.setTextColor(Color.BLACK);
                fullNameInput.setHintTextColor(Color.parseColor("#8e8e93"));
                fullNameInput.setTextSize(inputTextSize);
                // Stacked BELOW the email row, which makes the form two rows (96dp) tall, so the
                // centred line sits at 48dp between them.
                fullNameInput.setLayoutParams(new RelativeLayout.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
                ((RelativeLayout.LayoutParams) fullNameInput.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, ralbetecLogo.getId());
                ((RelativeLayout.LayoutParams) fullNameInput.getLayoutParams()).addRule(RelativeLayout.BELOW, emailInput.getId());

                form.addView(borderFrame);
                form.addView(ralbetecLogo);
                form.addView(emailInput);
                form.addView(fullNameInput);

            View borderFrame2 = new View(context);
            DrawableUtils.setUniqueId(borderFrame2);
            borderFrame2.setBackgroundColor(Color.parseColor("#8e8e93"));
            // A second 1dp line under the form, separating it from the button row.
            borderFrame2.setLayoutParams(new RelativeLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1)));
            ((RelativeLayout.LayoutParams) borderFrame2.getLayoutParams()).addRule(RelativeLayout.BELOW, form.getId());

            LinearLayout buttonsRow = new LinearLayout(context);
            DrawableUtils.setUniqueId(buttonsRow);
            buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonsRow.setLayoutParams(new RelativeLayout.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            ((RelativeLayout.LayoutParams) buttonsRow.getLayoutParams()).addRule(RelativeLayout.BELOW, borderFrame2.getId());

                backButton = new Button(context);
                DrawableUtils.setBackgroundCompat(backButton, null);
                backButton.setText(daoManager.getStringByKey("back", language));
                backButton.setTextColor(Color.parseColor("#1D67F1"));
                backButton.setTextSize(inputTextSize);
                backButton.setGravity(Gravity.CENTER);
                // Width 0 with weight 1 on both buttons splits the space left after the 1dp
                // separator equally between them.
                backButton.setLayoutParams(new LinearLayout.LayoutParams
                        (0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                backButton.setOnClickListener(this);
                View borderVertical = new View(context);
                borderVertical.setLayoutParams(new ViewGroup.LayoutParams
                        (DeviceUtils.dpToPx(context, 1), ViewGroup.LayoutParams.MATCH_PARENT));
                borderVertical.setBackgroundColor(Color.parseColor("#8e8e93"));

                completeButton = new Button(context);
                DrawableUtils.setBackgroundCompat(completeButton, null);
                completeButton.setText(daoManager.getStringByKey("complete", language));
                completeButton.setTextColor(Color.parseColor("#1D67F1"));
                completeButton.setTextSize(inputTextSize);
                completeButton.setGravity(Gravity.CENTER);
                completeButton.setLayoutParams(new LinearLayout.LayoutParams
                        (0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                completeButton.setOnClickListener(this);

                buttonsRow.addView(backButton);
                buttonsRow.addView(borderVertical);
                buttonsRow.addView(completeButton);

            contentView.addView(form);
            contentView.addView(borderFrame2);
            contentView.addView(buttonsRow);
        return contentView;
    }

    /**
     * Held in a field so the same listener object is passed to every register call; it only
     * forwards to onRegisterResponse.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject result) {
            onRegisterResponse(result);
        }
    };

    /**
     * Runs for every reply the transport delivers, including ones that report an error in their
     * body.
     */
    private void onRegisterResponse(JSONObject response) {
        AppLog.info(getActivity(), "Register request success");
        // the response carries the session token, so its content is not logged
        AppLog.debug("Register response received");
        loadingDialog.hideLoading();
        dismiss();
        // Removes the fragment tagged "REGISTER_1" before the reply is branched on in
        // handleSignUpResponse.
        getActivity().getFragmentManager().beginTransaction().remove(getActivity().getFragmentManager().findFragmentByTag("REGISTER_1")).commit(); //remove the register fragment
        handleSignUpResponse(response);
    }

    private void handleSignUpResponse(JSONObject response) {
        // Success needs status true and errorCode exactly 0. For example, status true with
        // errorCode 3 still takes the error branch. The error text falls back to "Error" when the
        // reply has none.
        boolean success = JsonParser.optBoolean(response, "status");
        int errorCode = JsonParser.optInt(response, "errorCode");
        String error = JsonParser.optString(response, "error", "Error");

        if (!success || errorCode != 0) {
            accountManager.trackEvent("signup_error");
            // An existing login dialog is removed in the same transaction that shows the new one,
            // so only one fragment holds the "LOGIN_WITH_TORDERIO" tag. addToBackStack lets Back
            // undo the swap, and show(transaction, tag) commits it.
            FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
            Fragment fragment = getActivity().getFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO");
            if (fragment != null)
                fragmentTransaction.remove(fragment);//clean login fragment
            fragmentTransaction.addToBackStack((String) null);
            LoginFragment loginFragment = LoginFragment.newInstance();
            loginFragment.show(fragmentTransaction, "LOGIN_WITH_TORDERIO");

            // The server's error text, or "Error", is shown over the freshly opened login dialog.
            MessageDialog messageDialog = new MessageDialog(context, error);
            messageDialog.show();

        } else {
            // The whole response is written to session.tordeRio before any field is read from it.
            AppUtils.writeEncryptedFile(context.getPackageName(), response.toString(), "session.tordeRio");
            accountManager.trackEvent("signup_success");

            // The "ralbetec" object is optional; when present, it is stored encrypted on its own
            // at AppConfig.ACCOUNT_DATA_PATH.
            JSONObject data = JsonParser.optJsonObject(response, "data");
            if (data.has("ralbetec")) {
                String ralbetec_value = JsonParser.optJsonObject(data, "ralbetec").toString();
                AppUtils.encryptAndSaveToPath(ralbetec_value, AppConfig.ACCOUNT_DATA_PATH);
            }

            // The session fields and the nested subscription settings are read from data.torderio.
            JSONObject sessionData = JsonParser.optJsonObject(data, "torderio");
            String torderio_avatar = JsonParser.optString(sessionData, "avatar", "");
            String torderio_fullname = JsonParser.optString(sessionData, "fullname", "");

            // Missing session fields are stored as empty strings. Each setter commits on its own; the
            // user counts as logged in once markLoggedIn() has run.
            sessionManager.setAccessToken(JsonParser.optString(sessionData, "access_token", ""));
            sessionManager.setUserId(JsonParser.optString(sessionData, "userId", ""));
            sessionManager.setExpire(JsonParser.optString(sessionData, "expires_in", ""));
            sessionManager.setDisplayName(torderio_fullname);
            sessionManager.setAvatar(torderio_avatar);
            sessionManager.markLoggedIn();
            sessionManager.setQuick(false);

            JSONObject subscription = JsonParser.optJsonObject(sessionData, "subscription");
            // The connection settings come from the nested subscription object, with empty strings
            // as defaults for the text fields.
            String host = JsonParser.optString(subscription, "host", "");
            int port = JsonParser.optInt(subscription, "port");
            String encrypt = JsonParser.optString(subscription, "encrypt", "");
            String clientId = JsonParser.optString(subscription, "clientId", "");
            String publicKey = JsonParser.optString(subscription, "publicKey", "");
            // Posted only after the session is stored, so subscribers reading sessionManager see the new
            // name and avatar.
            EventBus.getDefault().post(new TordeRioEvent.Welcome(sessionManager.getDisplayName(), sessionManager.getAvatar()));
            // Posted after Welcome, so the greeting data goes out before the finish request.
            EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
        }
    }

    /**
     * Handles transport failures, which never reach onRegisterResponse. This listener has to
     * remove "REGISTER_1" itself in the same transaction that swaps in a fresh login fragment.
     */
    private com.torderio.android.core.volley.Response.ErrorListener errorListener =
            new com.torderio.android.core.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Records the same signup_error event as a server-reported failure, after logging the
            // transport error.
            AppLog.info(getActivity(), "Register request error");
            AppLog.debug("Request error: "+error.getMessage());
            loadingDialog.hideLoading();
            accountManager.trackEvent("signup_error");
            dismiss();

            // The register and login fragments are each removed only if found. The new login
            // dialog is then shown in the same transaction and added to the back stack.
            FragmentTransaction fragmentTransaction =  getActivity().getFragmentManager().beginTransaction();
            Fragment registerFragment = getActivity().getFragmentManager().findFragmentByTag("REGISTER_1");
            if (registerFragment != null)
                fragmentTransaction.remove(registerFragment);
            Fragment loginFragment = getActivity().getFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO");
            if (loginFragment != null)
                fragmentTransaction.remove(loginFragment);
            fragmentTransaction.addToBackStack((String) null);
            LoginFragment loginDialogFragment = LoginFragment.newInstance();
            loginDialogFragment.show(fragmentTransaction, "LOGIN_WITH_TORDERIO");

            // A localized connection message is shown instead of a server text, because a
            // transport failure gives no reply body.
            MessageDialog messageDialog = new MessageDialog(context,
                    daoManager.getStringByKey("msg_cant_connect_server", language));
            messageDialog.show();
        }
    };

    @Override
    public void onClick(View v) {
        // Back only closes this dialog; no request is sent.
        if (v == backButton) {
            dismiss();
        }

        else if (v == completeButton) {
            // The credentials passed to newInstance, sent together with the two fields typed here.
            String username = getArguments().getString("USERNAME");
            String password = getArguments().getString("PASSWORD");
            String email = emailInput.getText().toString();
            String fullName = fullNameInput.getText().toString();

            // An empty result means both fields passed the check.
            String error_string = getValidationError(email, fullName);

            if (TextUtils.isEmpty(error_string)) {
                try {
                    // Stored in the field so that both the response listener and the error
                    // listener can hide it.
                    loadingDialog = new LoadingDialog(context); loadingDialog.showLoading();
                    accountManager.register(TAG, username, password, email, fullName, responseListener, errorListener);
                    // Tracked only when register returned without throwing.
                    accountManager.trackEvent("signup");
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                MessageDialog messageDialog = new MessageDialog(context, error_string);
                messageDialog.show();
            }
        }
    }

    /**
     * Returns "" when both fields are non-empty; otherwise it returns a localized message for the
     * first empty field, with email checked first. If both are empty, only msg_email_empty is
     * returned. Whitespace-only text counts as filled, because TextUtils.isEmpty checks only for
     * null or zero length.
     */
    private String getValidationError(String email, String fullName) {
        String error_string = "";
        if (TextUtils.isEmpty(email))
            error_string = daoManager.getStringByKey("msg_email_empty", language);
        else if (TextUtils.isEmpty(fullName))
            error_string = daoManager.getStringByKey("msg_fullname_empty", language);

        return error_string;
    }
}
