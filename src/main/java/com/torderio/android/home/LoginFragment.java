/*
 * Builds a full-screen login dialog in code and runs five ways in: the app's own login activity,
 * quick login, a Facebook session, a Google account token and Twitter OAuth through a WebView.
 * Each server-backed path shows the shared loadingDialog, calls an accountManager login method
 * with a success and error listener pair, and the success listeners hand the JSON to
 * handleLoginResponse, which stores session data and posts Welcome and FinishTordeRioActivity;
 * quick login stores its own fields instead. State crosses callbacks in fields: autoRotateSetting
 * is captured in onCreate and written back when the Google flow ends, twitter and requestToken
 * link the two Twitter tasks, googleAccount and googleScope let onActivityResult retry, and
 * finishOnDismiss decides whether closing posts FinishTordeRioActivity. The Facebook status
 * callback is registered in onStart and removed in onStop.
 */
package com.torderio.android.home;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.nineoldandroids.view.ViewHelper;
import com.torderio.android.core.TordeRioEvent;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Login screen offering app login, quick login, Facebook, Google and Twitter sign-in, sign-up and
 * a password-reset link. Every successful login posts FinishTordeRioActivity.
 */
public class LoginFragment extends BaseAccountDialog implements View.OnClickListener,
        View.OnTouchListener {

    /**
     * Passed as the first argument to every accountManager request made here: quickLogin,
     * getGoogleUserInfo, loginGoogle, loginFacebook and loginTwitter.
     */
    static final String TAG = LoginFragment.class.getSimpleName();

    private Button loginButton;

    private Button quickLoginButton;

    private Button signUpButton, forgotButton;

    private ImageView facebookButton, googleButton, twitterButton;

    /**
     * Given to startActivityForResult when the authenticator asks for user consent;
     * onActivityResult matches it so Google results are kept apart from those passed to the
     * Facebook session.
     */
    private static final int REQUEST_CODE_GOOGLE_AUTH = 10;

    /**
     * Sent as the OAuth callback when the request token is fetched; TwitterAccessTokenTask only
     * exchanges a verifier when the redirected URL starts with this prefix.
     */
    private static final String CALLBACK_URL = "vendor://community";

    /**
     * Query parameter whose presence in a WebView navigation marks the end of the Twitter
     * authorization page.
     */
    private static final String OAUTH_VERIFIER = "oauth_verifier";
    /**
     * TwitterRequestTokenTask sets twitter in the background and requestToken in onPostExecute;
     * TwitterAccessTokenTask later needs both, so the access-token step only works after a
     * request-token step on this same fragment.
     */
    private Twitter twitter;
    private RequestToken requestToken;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * Starts false; the sign-up branch of onClick is the only place that sets it, and onDismiss
     * reads it.
     */
    private boolean finishOnDismiss;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Window features have to be requested before the dialog gets its content, and the view
        // returned from this method is installed after it returns, so this call comes first.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // These two sizes drive the whole layout: every row is buttonHeight tall, gaps are margin,
        // and side insets are margin * 2.
        final int buttonHeight = DeviceUtils.dpToPx(context, 48);
        final int margin = DeviceUtils.dpToPx(context, 8);

        // Reused for each RelativeLayout child; a fresh object is made before each assignment so
        // no two views share rules or margins.
        RelativeLayout.LayoutParams lp;

        // Rows are stacked with RelativeLayout.BELOW rules chained login button, quick login,
        // social row, divider, sign-up row; removing or reordering a view means rewiring the rule
        // of the view placed under it.
        RelativeLayout root = new RelativeLayout(context);
        root.setBackgroundColor(Color.parseColor("#f4f4f6"));
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        loginButton = new Button(context);
        // Gives the view an id; the BELOW rule of the next row reads it through getId(), so every
        // view that another row anchors to is given one before that rule is built.
        DrawableUtils.setUniqueId(loginButton);
        DrawableUtils.setNinePatchBackground(context, loginButton, daoManager,
                "com_torderio_btn_blue.9.png");
        loginButton.setText(daoManager
                .getStringByKey("login_torderio", language));
        loginButton.setTextColor(Color.WHITE);
        loginButton.setTextSize(14);
        loginButton.setTypeface(loginButton.getTypeface(), Typeface.BOLD);
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                buttonHeight);
        // Only this first row gets a top margin of margin * 2; each later row uses a single
        // margin.
        lp.setMargins(margin * 2, margin * 2, margin * 2, 0);
        loginButton.setLayoutParams(lp);
        loginButton.setOnClickListener(this);
        // onTouch only changes alpha and returns false, so the click listener still runs.
        loginButton.setOnTouchListener(this);
        root.addView(loginButton);

        quickLoginButton = new Button(context);
        DrawableUtils.setUniqueId(quickLoginButton);
        DrawableUtils.setNinePatchBackground(context, quickLoginButton,
                daoManager, "com_torderio_btn_white.9.png");
        quickLoginButton.setText(daoManager.getStringByKey("quick_login",
                language));
        quickLoginButton.setTextColor(Color.parseColor("#8e8e93"));
        quickLoginButton.setTextSize(14);
        quickLoginButton.setTypeface(quickLoginButton.getTypeface(),
                Typeface.BOLD);
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                buttonHeight);
        lp.setMargins(margin * 2, margin, margin * 2, 0);
        // Places quick login directly under the login button, using the id set on that button.
        lp.addRule(RelativeLayout.BELOW, loginButton.getId());
        quickLoginButton.setLayoutParams(lp);
        quickLoginButton.setOnClickListener(this);
        quickLoginButton.setOnTouchListener(this);
        root.addView(quickLoginButton);

        // Holds the Facebook, Google and Twitter icons in one horizontal row of button height.
        LinearLayout socialLayout = new LinearLayout(context);
        DrawableUtils.setUniqueId(socialLayout);
        socialLayout.setOrientation(LinearLayout.HORIZONTAL);
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                buttonHeight);
        lp.setMargins(margin * 2, margin, margin * 2, 0);
        lp.addRule(RelativeLayout.BELOW, quickLoginButton.getId());
        socialLayout.setLayoutParams(lp);
        root.addView(socialLayout);

        facebookButton = new ImageView(context);
        facebookButton.setScaleType(ScaleType.FIT_XY);
        DrawableUtils.setImageByName(facebookButton, daoManager,
                "com_torderio_btn_facebook.png");
        // Zero width with weight 1 on each of the three icons splits the row into equal thirds
        // after margins. Facebook has only a right margin, Google one on both sides and Twitter
        // only a left one, so each gap between icons is two margins and the outer edges line up
        // with the buttons above.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(0,
                LayoutParams.MATCH_PARENT, 1);
        llp.setMargins(0, 0, margin, 0);
        facebookButton.setLayoutParams(llp);
        facebookButton.setClickable(true);
        facebookButton.setOnClickListener(this);
        facebookButton.setOnTouchListener(this);
        socialLayout.addView(facebookButton);

        googleButton = new ImageView(context);
        googleButton.setScaleType(ScaleType.FIT_XY);
        DrawableUtils.setImageByName(googleButton, daoManager,
                "com_torderio_btn_google.png");
        llp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        llp.setMargins(margin, 0, margin, 0);
        googleButton.setLayoutParams(llp);
        googleButton.setClickable(true);
        googleButton.setOnClickListener(this);
        googleButton.setOnTouchListener(this);
        socialLayout.addView(googleButton);

        twitterButton = new ImageView(context);
        twitterButton.setScaleType(ScaleType.FIT_XY);
        DrawableUtils.setImageByName(twitterButton, daoManager,
                "com_torderio_btn_twitter.png");
        llp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        llp.setMargins(margin, 0, 0, 0);
        twitterButton.setLayoutParams(llp);
        twitterButton.setClickable(true);
        twitterButton.setOnClickListener(this);
        twitterButton.setOnTouchListener(this);
        socialLayout.addView(twitterButton);

        // A 1dp line under the social row; it is given an id because the sign-up row anchors below
        // it.
        View split = new View(context);
        DrawableUtils.setUniqueId(split);
        split.setBackgroundColor(Color.parseColor("#8e8e93"));
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                DeviceUtils.dpToPx(context, 1));
        lp.setMargins(0, margin, 0, 0);
        lp.addRule(RelativeLayout.BELOW, socialLayout.getId());
        split.setLayoutParams(lp);
        root.addView(split);

        // Sign up layout
        LinearLayout signUpLayout = new LinearLayout(context);
        // The sign-up row has no margins, so it spans the full width below the divider.
        DrawableUtils.setUniqueId(signUpLayout);
        signUpLayout.setOrientation(LinearLayout.HORIZONTAL);
        lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                buttonHeight);
        lp.addRule(RelativeLayout.BELOW, split.getId());
        signUpLayout.setLayoutParams(lp);
        root.addView(signUpLayout);

        // Sign-up and forgot sit side by side with weight 1 each; they get no ids because no other
        // view is positioned against them.
        signUpButton = new Button(context);
        signUpButton.setText(daoManager
                .getStringByKey("sign_up", language));
        signUpButton.setTextColor(Color.parseColor("#8e8e93"));
        signUpButton.setTextSize(14);
        signUpButton
                .setLayoutParams(new LinearLayout.LayoutParams(0,
                        LayoutParams.MATCH_PARENT, 1));
        // Background built from two colours, a translucent tint and transparent, in place of the
        // platform's default button look.
        DrawableUtils.setBackgroundCompat(signUpButton,
                DrawableUtils.createColorStateDrawable(
                        Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        signUpButton.setOnClickListener(this);
        signUpLayout.addView(signUpButton);

        // The split variable is reused here for a vertical 1dp separator between the two text
        // buttons inside the row.
        split = new View(context);
        split.setBackgroundColor(Color.parseColor("#8e8e93"));
        split.setLayoutParams(new LinearLayout.LayoutParams(
                DeviceUtils.dpToPx(context, 1), LayoutParams.MATCH_PARENT));
        signUpLayout.addView(split);

        forgotButton = new Button(context);
        forgotButton.setText(daoManager.getStringByKey(
                "forgot", language));
        forgotButton.setTextColor(Color.parseColor("#8e8e93"));
        forgotButton.setTextSize(14);
        forgotButton
                .setLayoutParams(new LinearLayout.LayoutParams(0,
                        LayoutParams.MATCH_PARENT, 1));
        DrawableUtils.setBackgroundCompat(forgotButton,
                DrawableUtils.createColorStateDrawable(
                        Color.parseColor("#88C4EEFD"), Color.TRANSPARENT));
        forgotButton.setOnClickListener(this);
        signUpLayout.addView(forgotButton);

        // The dialog uses this root as its content; none of these views come from an XML layout.
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs each time the view is created, so a rebuilt screen is tracked again.
        accountManager.trackScreen("login_with_torderio");
    }

    /**
     * Holds the ACCELEROMETER_ROTATION value; every restore passes autoRotateSetting == 1, so any
     * stored value other than 1 is written back as off.
     */
    private int autoRotateSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once here so the Google flow can restore the user's value; a screen rebuilt
        // meanwhile keeps the value first read, which onSaveInstanceState(Bundle) saves.
        // getAutoRotate treats an unset value as 0, meaning off.
        autoRotateSetting = savedInstanceState == null ? getAutoRotate() : savedInstanceState.getInt("autoRotateSetting");
        // Makes the Facebook SDK include access tokens in its logging output.
        com.facebook.Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

        // Three outcomes are possible. With no session, one is restored from savedInstanceState if
        // possible, else a new one is made. An existing session that is not closed is closed and
        // replaced.
        Session session = Session.getActiveSession();
        if (session == null) {
            AppLog.debug("Session null");
            if (savedInstanceState != null) {
                session = Session.restoreSession(getActivity(),
                        facebookStatusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(getActivity());
            }
            // Setting it as active matters because onStart, onStop, onActivityResult,
            // onSaveInstanceState and the Facebook click all fetch the session through
            // getActiveSession().
            Session.setActiveSession(session);
        } else {
            AppLog.debug("Session not null");
            // A session that is already closed is kept as the active one; the Facebook click then
            // takes the openActiveSession branch for it.
            if (!session.isClosed()) {
                AppLog.debug("fb logout");
                session.closeAndClearTokenInformation();
                session = new Session(getActivity());
                Session.setActiveSession(session);
            }
        }

    }

    /**
     * Writes 1 or 0 to the system auto-rotate setting; used to force rotation on for the Google
     * picker and to write autoRotateSetting back afterwards.
     */
    public void setAutoRotate(boolean autoRotate) {
        Settings.System.putInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, autoRotate ? 1 : 0);
    }

    /**
     * Returns the stored value as is, so a value other than 0 or 1 is kept in autoRotateSetting
     * unchanged.
     */
    private int getAutoRotate() {
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Google consent screen's answer: once access is granted, the token is asked for again.
        if (requestCode == REQUEST_CODE_GOOGLE_AUTH) {
            // The spinner is hidden whatever the result; on success it is shown again for the
            // retried request, whose outcome reaches GoogleAuthCallback again.
            loadingDialog.hideLoading();
            if (resultCode == android.app.Activity.RESULT_OK) {
                loadingDialog.showLoading();
                // Uses googleAccount and googleScope saved by the picker's OK button, so the retry
                // asks for the same account and scope as the first request.
                AccountManager.get(getActivity()).getAuthToken(googleAccount, googleScope, new Bundle(), getActivity(), new GoogleAuthCallback(), new Handler());
            } else {
                // A refused or cancelled consent ends the Google flow here, so rotation is written
                // back because no callback will follow.
                setAutoRotate(autoRotateSetting == 1);
            }
            return;
        }
        // Every other result is passed to the current Facebook session.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeCallback in onStop, so across repeated start and stop cycles the
        // callback is registered once at a time.
        Session.getActiveSession().addCallback(facebookStatusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(facebookStatusCallback);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key has to match the one read in onCreate, or a rebuilt screen would capture the
        // rotation value again while the picker had forced it on.
        outState.putInt("autoRotateSetting", autoRotateSetting);
        // The outState written here is what onCreate(Bundle) later hands to
        // Session.restoreSession when no session is present.
        Session.saveSession(Session.getActiveSession(), outState);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissing the login screen without going on to registration posts FinishTordeRioActivity.
        if (!finishOnDismiss) {
            com.torderio.android.core.event.EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch compares the clicked view by identity with a stored field and returns, so
        // only one action runs per click.
        if (v == loginButton) {
            // Opens the separate login activity and leaves this dialog open; it logs the same
            // event name as the quick login branch.
            startActivity(new Intent(context, LoginActivity.class));
            accountManager.trackEvent("login_torderio");
            return;
        }

        if (v == quickLoginButton) {
            try {
                // Assigned to the shared field so that quickLoginListener or
                // quickLoginErrorListener hides this same spinner when the request finishes.
                loadingDialog = new LoadingDialog(context);
                loadingDialog.showLoading();
                accountManager.quickLogin(TAG, quickLoginListener,
                        quickLoginErrorListener);
                accountManager.trackEvent("login_torderio");
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
            return;
        }

        if (v == signUpButton) {
            // Set before anything here can dismiss this screen, so that moving on to registration
            // does not post FinishTordeRioActivity from onDismiss.
            finishOnDismiss = true;
            dismiss();
            // Any dialog already shown under "REGISTER_1" is removed in the same transaction
            // before the new one is shown, so only one step-one dialog exists; adding it to the
            // back stack lets Back pop it again.
            FragmentTransaction ft = getActivity().getFragmentManager()
                    .beginTransaction();
            Fragment prev = getActivity().getFragmentManager()
                    .findFragmentByTag("REGISTER_1");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack("REGISTER_1");
            // Create and show the dialog.
            RegisterStep1Dialog.newInstance().show(ft, "REGISTER_1");
            return;
        }

        if (v == forgotButton) {
            // Opens the password-reset page with ACTION_VIEW, which hands it to whatever app
            // handles web links.
            accountManager.trackEvent("forgot_password");
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://id.vendor.example/forgot_password")));
            return;
        }

        if (v == facebookButton) {
            accountManager.trackEvent("login_facebook");
            // After onCreate the active session is new, neither opened nor closed, so the first
            // tap goes through openForRead asking for the email permission; passing this fragment
            // to the OpenRequest brings the login result back through onActivityResult to the
            // session. An opened or closed session goes to openActiveSession instead. Either way
            // the outcome reaches facebookStatusCallback.
            Session session = Session.getActiveSession();
            if (!session.isOpened() && !session.isClosed()) {
                AppLog.debug("Session open4Read");
                List<String> permissions = Arrays.asList("email");
                session.openForRead(new Session.OpenRequest(this).setPermissions(
                        permissions).setCallback(facebookStatusCallback));
            } else {
                AppLog.debug("Session openActive");
                Session.openActiveSession(getActivity(), facebookStatusCallback);
            }
            return;
        }

        if (v == googleButton) {
            accountManager.trackEvent("login_google");
            // Starts the Google chain: account picker, getAuthToken, Google user info, then the
            // server login.
            showGoogleAccountPicker();
            return;
        }

        if (v == twitterButton) {
            accountManager.trackEvent("login_twitter");
            // Each tap starts a new task that builds a Twitter client, fetches a request token and
            // then opens the web login.
            TwitterRequestTokenTask task = new TwitterRequestTokenTask();
            task.execute();
            return;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Dims the view to 70% opacity on press and restores it on release; returning false leaves
        // the event to the view, so clicks still fire.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ViewHelper.setAlpha(v, 0.7F);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            ViewHelper.setAlpha(v, 1.0F);
        }

        return false;
    }

    /**
     * Written by the picker's single-choice listener and read by its OK button to pick from the
     * accounts array; it starts at 0, the item the picker shows as checked.
     */
    int selectedAccountIndex;
    /**
     * Shared by every flow: each start assigns a new LoadingDialog here and the matching listener
     * hides whichever one the field holds when it runs.
     */
    LoadingDialog loadingDialog;
    /**
     * Carried from GoogleAuthCallback to googleApiListener, which sends the same token on to
     * loginGoogle.
     */
    String googleAuthToken;
    /**
     * Set when OK is pressed so that onActivityResult can ask again for the same account and scope
     * after consent.
     */
    private Account googleAccount;
    private String googleScope;

    private void showGoogleAccountPicker() {
        // Auto-rotation is forced on while the account picker is up. autoRotateSetting is written
        // back on Cancel and once the token request ends. Writing Settings.System needs the
        // WRITE_SETTINGS permission.
        setAutoRotate(true);
        // The accounts array and accountNames line up by index, which is how selectedAccountIndex
        // maps a checked name back to its Account.
        final AccountManager manager = AccountManager.get(getActivity());
        final Account[] accounts = AppUtils.getGoogleAccounts(manager);
        String[] accountNames = AppUtils.getAccountNames(accounts);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The picker opens with item 0 checked; pressing OK without touching the list therefore
        // uses the first account.
        builder.setTitle(
                daoManager.getStringByKey(
                        "choose_google_account", language))
                .setSingleChoiceItems(accountNames, 0,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                selectedAccountIndex = which;
                            }
                        }
                )
                .setNegativeButton(daoManager.getStringByKey(
                        "cancel", language),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                setAutoRotate(autoRotateSetting == 1);
                                builder.create().dismiss();
                            }
                        }
                )
                .setPositiveButton(daoManager.getStringByKey(
                        "ok", language),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // The "oauth2:" prefix followed by space-separated scopes is the
                                // AccountManager token type form for a Google OAuth2 access token;
                                // it asks for the user's email and profile.
                                String scope = "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile";
                                Bundle options = new Bundle();
                                loadingDialog = new LoadingDialog(getActivity());
                                loadingDialog.showLoading();
                                // Picks the account by the index last set in the single-choice
                                // list.
                                googleAccount = accounts[selectedAccountIndex];
                                googleScope = scope;
                                // Passing the activity lets the account manager show its own
                                // prompt if it needs one; the Handler is created here on the main
                                // thread, so GoogleAuthCallback runs there and may touch views and
                                // dialogs.
                                manager.getAuthToken(googleAccount, scope, options, getActivity(), new GoogleAuthCallback(), new Handler());
                            }
                        }
                )
                .create().show();

    }

    /*
     * Receives the Google auth token for the chosen account; if the
     * authenticator needs user input, starts its intent with the request code.
     */
    final class GoogleAuthCallback implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // When the callback runs the future is complete, so getResult returns without
                // waiting; a KEY_INTENT entry means the authenticator needs consent before it can
                // give a token.
                Intent intent = (Intent) future.getResult().get(AccountManager.KEY_INTENT);
                if (intent != null) {
                    // User input required
                    startActivityForResult(intent, REQUEST_CODE_GOOGLE_AUTH);
                } else {
                    // getResult on the finished future returns the same bundle, now holding
                    // KEY_AUTHTOKEN.
                    Bundle bundle = future.getResult();
                    // Rotation is written back as soon as a token arrives, before the network
                    // steps that follow.
                    setAutoRotate(autoRotateSetting == 1);
                    googleAuthToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    // The token is first sent to fetch Google user info; only when that succeeds
                    // does googleApiListener start the server login.
                    accountManager.getGoogleUserInfo(TAG, googleAuthToken, googleApiListener, googleApiErrorListener);
                }
            } catch (OperationCanceledException e) {
                // A cancelled request ends the flow without a message; the other two failures also
                // show the can't-connect message.
                e.printStackTrace();
                loadingDialog.hideLoading();
                setAutoRotate(autoRotateSetting == 1);
            } catch (AuthenticatorException e) {
                e.printStackTrace();
                loadingDialog.hideLoading();
                setAutoRotate(autoRotateSetting == 1);
                new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
            } catch (IOException e) {
                e.printStackTrace();
                loadingDialog.hideLoading();
                setAutoRotate(autoRotateSetting == 1);
                new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
            }
        }
    }

    private Response.Listener googleApiListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            // The user-info reply is only logged; the server login that follows is sent
            // googleAuthToken, not data from this reply.
            JSONObject json = (JSONObject) response;
            AppLog.info(context, "GoogleAPI request success");
            AppLog.debug(json.toString());
            try {
                accountManager.loginGoogle(TAG, googleAuthToken, googleLoginListener, googleLoginErrorListener);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    };

    private Response.ErrorListener googleApiErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Failure to fetch user info stops the chain before any server login and shows the
            // can't-connect message.
            AppLog.info(context, "GoogleAPI request error");
            error.printStackTrace();
            loadingDialog.hideLoading();
            new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    private void showWebLogin(String url) {
        // Full-screen, untitled dialog hosting the Twitter authorization page.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back closes the dialog, but a touch outside does not, so a stray tap cannot end the
        // login.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        RelativeLayout parentLayout = new RelativeLayout(context);
        parentLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        WebView mWebview = new WebView(context);
        mWebview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        mWebview.setWebChromeClient(new WebChromeClient());
        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String verifier = uri.getQueryParameter(OAUTH_VERIFIER);
                if (verifier != null) {
                    view.stopLoading();
                    // get access token
                    TwitterAccessTokenTask task = new TwitterAccessTokenTask();
                    task.execute(url);
                    dialog.dismiss();
                }
                return false;
            }
        });

        // JavaScript is turned on for the page, and caching is off so each attempt loads the page
        // again.
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.loadUrl(url);

        parentLayout.addView(mWebview);

        dialog.setContentView(parentLayout);
        dialog.show();
    }

    /**
     * Exchanges the verifier from the callback redirect for an access token off the main thread,
     * then starts the server login.
     */
    final class TwitterAccessTokenTask extends
            AsyncTask<String, Void, AccessToken> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected AccessToken doInBackground(String... params) {
            // params[0] is the URL caught in shouldOverrideUrlLoading; a URL that does not start
            // with CALLBACK_URL, or a TwitterException, leaves the result null.
            String url = params[0];
            Uri uri = Uri.parse(url);
            AccessToken accessToken = null;
            try {
                if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
                    String verifier = uri.getQueryParameter(OAUTH_VERIFIER);
                    // Uses the twitter instance and requestToken kept from
                    // TwitterRequestTokenTask; the exchange is made with that same request token.
                    accessToken = twitter.getOAuthAccessToken(requestToken,
                            verifier);
                }
            } catch (TwitterException e) {
                e.printStackTrace();
            }
            return accessToken;
        }

        @Override
        protected void onPostExecute(AccessToken result) {
            super.onPostExecute(result);
            // A null token means the exchange failed or the URL did not match; the Twitter message
            // is shown and no spinner has been shown yet, so none needs hiding.
            if (result == null) {
                new MessageDialog(context,
                        daoManager.getStringByKey("msg_cant_connect_twitter", language)).show();
                return;
            }
            try {
                loadingDialog = new LoadingDialog(context);
                loadingDialog.showLoading();
                // The token and its secret are both sent; the reply reaches twitterLoginListener
                // or twitterLoginErrorListener.
                accountManager
                        .loginTwitter(TAG, result.getToken(), result.getTokenSecret(),
                                twitterLoginListener, twitterLoginErrorListener);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    private Response.Listener googleLoginListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            // Success is tracked as status true with errorCode 0; handleLoginResponse applies the
            // same test, so the tracked event matches the outcome shown.
            JSONObject json = (JSONObject) response;
            AppLog.info(context, "Google login request success");
            loadingDialog.hideLoading();

            boolean status = JsonParser.optBoolean(json, "status");
            int errorCode = JsonParser.optInt(json, "errorCode");
            if (status && errorCode == 0) {
                accountManager.trackEvent("login_google_success");
            } else {
                accountManager.trackEvent("login_google_error");
            }

            handleLoginResponse(json);
        }
    };

    /**
     * Called when the server login request itself fails, as opposed to a reply that reports an
     * error.
     */
    Response.ErrorListener googleLoginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.info(context, "Google login request error");
            error.printStackTrace();
            loadingDialog.hideLoading();
            accountManager.trackEvent("login_google_error");
            new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
        }
    };

    private Response.Listener quickLoginListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            // Unlike the social logins, this reply is read with key "error_code", and "data" is an
            // array whose first element holds the user.
            JSONObject json = (JSONObject) response;
            AppLog.info(context, "quick login request success");
            loadingDialog.hideLoading();

            boolean status = JsonParser.optBoolean(json, "status");
            int errorCode = JsonParser.optInt(json, "error_code");
            if (status && errorCode == 0) {
                accountManager.trackEvent("login_quick_success");
                JSONArray datas = JsonParser.optJsonArray(json, "data");
                JSONObject data = JsonParser.optJsonObject(datas, 0);

                // Tokens are nested under "token" inside that first element; every missing string
                // falls back to an empty string.
                JSONObject token = JsonParser.optJsonObject(data, "token");

                // The login is marked and the quick flag set before the ids and tokens are stored.
                sessionManager.markLoggedIn();
                sessionManager.setQuick(true);
                sessionManager.setUserId(JsonParser.optString(data, "user_id", ""));
                sessionManager.setDisplayName(JsonParser.optString(data, "username", ""));
                sessionManager.setAccessToken(JsonParser.optString(token, "access_token", ""));
                sessionManager.setRefreshToken(JsonParser.optString(token, "refresh_token", ""));
                sessionManager.setExpire(JsonParser.optString(token, "expires_in", ""));

                // Quick login posts FinishTordeRioActivity directly instead of going through
                // handleLoginResponse. So no Welcome event is posted, and the quick-login flag is
                // set to true.
                com.torderio.android.core.event.EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
            } else {
                // A reply without status true and error_code 0 shows the generic can't-connect
                // message, not any error text from the server.
                accountManager.trackEvent("login_quick_error");
                new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
            }
        }
    };

    private Response.ErrorListener quickLoginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed request ends with the spinner hidden and the same message as a failed
            // reply.
            AppLog.info(context, "quick login request error");
            error.printStackTrace();
            loadingDialog.hideLoading();
            accountManager.trackEvent("login_quick_error");
            new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
        }
    };

    private Response.Listener facebookLoginListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            // The shared loadingDialog here is the one the status callback created when the
            // session opened.
            JSONObject json = (JSONObject) response;
            AppLog.info(context, "Facebook login request success");
            loadingDialog.hideLoading();

            boolean status = JsonParser.optBoolean(json, "status");
            int errorCode = JsonParser.optInt(json, "errorCode");
            if (status && errorCode == 0) {
                accountManager.trackEvent("login_facebook_success");
            } else {
                accountManager.trackEvent("login_facebook_error");
            }

            handleLoginResponse(json);
        }
    };

    private Response.ErrorListener facebookLoginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed Facebook server login leaves the Facebook session open.
            AppLog.info(context, "Facebook login request error");
            error.printStackTrace();
            loadingDialog.hideLoading();
            accountManager.trackEvent("login_facebook_error");
            new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
        }
    };

    private Response.Listener twitterLoginListener = new Response.Listener() {
        @Override
        public void onResponse(Object response) {
            // The spinner was created in TwitterAccessTokenTask's onPostExecute, before
            // loginTwitter was called.
            JSONObject json = (JSONObject) response;
            AppLog.info(context, "Twitter login request success");
            loadingDialog.hideLoading();

            boolean status = JsonParser.optBoolean(json, "status");
            int errorCode = JsonParser.optInt(json, "errorCode");
            if (status && errorCode == 0) {
                accountManager.trackEvent("login_twitter_success");
            } else {
                accountManager.trackEvent("login_twitter_error");
            }

            handleLoginResponse(json);
        }
    };

    private Response.ErrorListener twitterLoginErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Same cleanup as the other error listeners: hide the spinner, track the error, show
            // the can't-connect message.
            AppLog.info(context, "Twitter login request error");
            error.printStackTrace();
            loadingDialog.hideLoading();
            accountManager.trackEvent("login_twitter_error");
            new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", language)).show();
        }
    };

    /**
     * Called by the Facebook SDK on each session state change; while registered, every change into
     * an opened state starts a new server login with its own spinner.
     */
    private Session.StatusCallback facebookStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            AppLog.info(context, "Facebook Session status callback");
            AppLog.debug("FB Status " + state.name());
            // Only an opened state starts a server login, using the value stored in facebookToken.
            if (state.isOpened()) {
                // Saved in the facebookToken field and sent unchanged to loginFacebook.
                facebookToken = session.getAccessToken();
                loadingDialog = new LoadingDialog(getActivity());
                loadingDialog.showLoading();

                try {
                    accountManager.loginFacebook(TAG, facebookToken, facebookLoginListener, facebookLoginErrorListener);
                } catch (NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Written only by facebookStatusCallback when a session opens.
     */
    private String facebookToken;

    /**
     * Success means status true and errorCode 0. On success the raw response is written encrypted
     * to "session.tordeRio", and the "torderio" fields go to sessionManager with quick login cleared.
     * On failure the "error" text is shown, or "Error" when that key is absent.
     */
    private void handleLoginResponse(JSONObject response) {
        // Google, Facebook and Twitter replies all pass through here; the Welcome and
        // FinishTordeRioActivity events are posted only from the success branch.
        boolean status = JsonParser.optBoolean(response, "status");
        int errorCode = JsonParser.optInt(response, "errorCode");
        String error = JsonParser.optString(response, "error", "Error");
        if (status && errorCode == 0) {
            // The whole raw reply is saved before any field is read from it.
            AppUtils.writeEncryptedFile(context.getPackageName(), response.toString(), "session.tordeRio");

            // Here "data" is an object, unlike the array in the quick login reply.
            JSONObject data = JsonParser.optJsonObject(response, "data");
            // save account data
            JSONObject accountData;
            // "ralbetec" is optional. When it is absent, no file is written to ACCOUNT_DATA_PATH.
            if (data.has("ralbetec")) {
                accountData = JsonParser.optJsonObject(data, "ralbetec");
                AppUtils.encryptAndSaveToPath(accountData.toString(), AppConfig.ACCOUNT_DATA_PATH);
            }
            // save session data
            JSONObject tordeRioData = JsonParser.optJsonObject(data, "torderio");
            // Field names differ from quick login: "userId" and "fullname" here against "user_id"
            // and "username" there, and no refresh token is stored.
            sessionManager.setAccessToken(JsonParser.optString(tordeRioData, "access_token", ""));
            sessionManager.setUserId(JsonParser.optString(tordeRioData, "userId", ""));
            sessionManager.setExpire(JsonParser.optString(tordeRioData, "expires_in", ""));
            sessionManager.setDisplayName(JsonParser.optString(tordeRioData, "fullname", ""));
            sessionManager.setAvatar(JsonParser.optString(tordeRioData, "avatar", ""));
            sessionManager.markLoggedIn();
            sessionManager.setQuick(false);

            JSONObject subs = JsonParser.optJsonObject(tordeRioData, "subscription");
            String host = JsonParser.optString(subs, "host", "");
            int port = JsonParser.optInt(subs, "port");
            String encrypt = JsonParser.optString(subs, "encrypt", "");
            String clientId = JsonParser.optString(subs, "clientId", "");
            String publicKey = JsonParser.optString(subs, "publicKey", "");
            // Close login dialog
            com.torderio.android.core.event.EventBus.getDefault().post(new TordeRioEvent.Welcome(sessionManager.getDisplayName(), sessionManager.getAvatar()));
            // Posted after Welcome, which carries the display name and avatar just stored in
            // sessionManager.
            com.torderio.android.core.event.EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
        } else {
            // Show error
            new MessageDialog(context, error).show();
        }
    }

    /**
     * Keeps its own loadingDialog field, which hides the fragment's shared one inside this class,
     * so this spinner is created in onPreExecute and hidden only in onPostExecute.
     */
    private final class TwitterRequestTokenTask extends
            AsyncTask<Void, Void, RequestToken> {

        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.showLoading();
        }

        @Override
        protected RequestToken doInBackground(Void... params) {
            RequestToken token = null;
            try {
                // A new client is built from the app's consumer key and secret on every tap, so
                // the request token always belongs to the twitter instance stored beside it.
                ConfigurationBuilder cb = new ConfigurationBuilder();
                cb.setOAuthConsumerKey(AppUtils
                        .getTwitterConsumerKey(context));
                cb.setOAuthConsumerSecret(AppUtils
                        .getTwitterConsumerSecret(context));
                Configuration configuration = cb.build();
                TwitterFactory factory = new TwitterFactory(configuration);
                twitter = factory.getInstance();
                // Asks for a request token with CALLBACK_URL as the callback, which is the prefix
                // the access-token step later checks.
                token = twitter.getOAuthRequestToken(CALLBACK_URL);

            } catch (TwitterException e) {
                e.printStackTrace();
            }
            return token;
        }

        @Override
        protected void onPostExecute(RequestToken result) {
            super.onPostExecute(result);
            // requestToken is replaced on every run, even with null, before the spinner is hidden.
            requestToken = result;
            loadingDialog.hideLoading();
            if (result != null) {
                // webview show url
                showWebLogin(result.getAuthenticationURL());
            } else {
                new MessageDialog(
                        context,
                        daoManager
                                .getStringByKey("msg_cant_connect_twitter", language))
                        .show();
            }

        }

    }
}
