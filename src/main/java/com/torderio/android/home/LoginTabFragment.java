/*
 * Builds a login screen in code and sends each control to its own sign-in flow. Password and quick
 * login call AuthApi directly. Facebook goes through the active Session and
 * facebookSessionCallback, Google through an account picker, an AccountManager token and a
 * user-info request, and Twitter through a request-token task, an in-dialog web page and an
 * access-token task. Each server request first stores a LoadingDialog in the shared loadingDialog
 * field, which the matching Volley listener hides, and failures show a MessageDialog with a
 * localised DaoManager string. Device auto-rotate is switched on for the Google picker and later
 * restored from originalAutoRotate, which survives recreation through the saved-instance bundle.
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.nineoldandroids.view.ViewHelper;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.AuthApi;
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

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Builds the whole login screen in code and runs password, quick, Facebook, Google and Twitter
 * login. Every successful server reply ends in handleLoginResponse or QuickLoginResponseListener,
 * which fill the AppPreferences session.
 */
public class LoginTabFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Passed as the first argument of every AuthApi request made from this fragment, including the
	 * static Google user-info call.
	 */
	static final String TAG 						= LoginTabFragment.class.getSimpleName();
	/**
	 * Used when the account manager returns an intent the user must confirm before Google hands
	 * out a token.
	 */
	private static final int REQUEST_CODE_GOOGLE_AUTH 				= 10;
	/**
	 * Twitter redirects here after sign-in. TwitterAccessTokenTask only exchanges URLs that start
	 * with this string.
	 */
	private static final String CALLBACK_URL 				= "exampleapp://callback";
	/**
	 * Query key holding the verifier in the callback URL; TwitterAccessTokenTask hands that
	 * verifier to Twitter4J with the stored request token.
	 */
	private static final String OAUTH_VERIFIER_PARAM 		= "oauth_verifier";

	/**
	 * Set from getActivity() in onCreate and used afterwards for views, dialogs and the system
	 * settings resolver.
	 */
	Context context;
    /**
     * Every login request and every trackLogin call in this fragment goes through this client.
     */
    AuthApi authClient;
    DaoManager daoManager;
    /**
     * The AppPreferences session filled by handleLoginResponse; inside onCreate and onClick a
     * local Facebook Session variable shadows this name.
     */
    AppPreferences session;
    /**
     * Shared by all login paths. Each request stores a new dialog here, and the response listeners
     * hide whatever this field holds when they run.
     */
    LoadingDialog loadingDialog;
	/**
	 * System auto-rotate value (1 on, 0 off), read once in onCreate() before this fragment can change
	 * it. The Google picker paths write it back.
	 */
	int originalAutoRotate;

	/**
	 * Login
	 */
	private EditText usernameField;
	private EditText passwordField;
	private Button loginButton;

	/**
	 * Quick login
	 */
	private Button quickLoginButton;
	
	/**
	 * Social login
	 */
	private ImageView facebookButton;
	private ImageView googleButton;
	private ImageView twitterButton;
	
	private TextView forgotPasswordLink;
	private TextView getAppLink;
	
	/**
	 * OAuth
	 */
	private String facebookToken;
	/**
	 * Created in TwitterRequestTokenTask.doInBackground on a worker thread and later read by
	 * TwitterAccessTokenTask; null until the first Twitter attempt.
	 */
	private Twitter twitter;
    /**
     * Written in TwitterRequestTokenTask.onPostExecute, so it is null after a failed fetch; the
     * access-token exchange passes it back to the same twitter instance.
     */
    private RequestToken requestToken;
    /**
     * Written by AccountSelectionListener and read when OK is pressed. It starts at 0, matching
     * the picker's preselected first row.
     */
    int selectedAccountIndex;
    /**
     * Holds the Google token between the user-info request and the later loginGoogle call, which
     * reads it again.
     */
    String authToken;
    String locale;
	
	/**
	 * Takes no arguments; all setup happens in onCreate and onCreateView.
	 */
	public static LoginTabFragment newInstance() {
		return new LoginTabFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Must stay after context is set, because the setting is read through
		// context.getContentResolver(). A screen rebuilt meanwhile keeps the value first read,
		// which onSaveInstanceState(Bundle) saves.
		originalAutoRotate = savedInstanceState == null ? getAutoRotateSetting() : savedInstanceState.getInt("originalAutoRotate");
        // Each helper is a singleton initialised with the activity context held in the field
        // above.
        authClient = AuthApi.getInstance().init(context);
        daoManager = DaoManager.getInstance(context);
        session = AppPreferences.getInstance().init(context);
        // Read only here, so every label in this fragment uses the language in effect when the
        // fragment was created.
        locale = session.getLang();
        // Makes the Facebook SDK include access tokens in what it logs.
        com.facebook.Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        // From here on, session refers to the Facebook SDK session, not the AppPreferences field.
        Session session = Session.getActiveSession();

        // With no active Facebook session, one is restored from the saved bundle when there is
        // one, or else a new unopened session is created; either way it becomes the active
        // session.
        if (session == null) {
        	AppLog.debug("Session null");
            if (savedInstanceState != null) {
                session = Session.restoreSession(getActivity(), facebookSessionCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(getActivity());
            }
            Session.setActiveSession(session);
        } else {
        	// An existing session that is not closed has its token cleared and is replaced by a
        	// new unopened one, so a tap on the Facebook button starts from scratch; a closed
        	// session is left active as it is.
        	AppLog.debug("Session not null");
        	if (!session.isClosed()) {
        		AppLog.debug("fb logout");
				session.closeAndClearTokenInformation();
        		Session.setActiveSession(new Session(getActivity()));
        	}
        }
	}
	
	/**
	 * Writes the device-wide accelerometer rotation setting, not one limited to this app. Writing
	 * Settings.System needs the WRITE_SETTINGS permission.
	 */
	public void setAutoRotate(boolean enabled) {
		Settings.System.putInt(
	        context.getContentResolver(),
	        android.provider.Settings.System.ACCELEROMETER_ROTATION,
	        enabled ? 1 : 0);
	}
	
	/**
	 * Falls back to 0 (rotation off) when the setting is absent.
	 */
	private int getAutoRotateSetting() {
		return Settings.System.getInt(
	        context.getContentResolver(),
	        android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		// Sizes are given in dp and converted to pixels: ICON_SIZE sets the field, logo,
		// button-row and icon-row heights, and PADDING the margins. With PADDING = p, every row
		// gets 2p side margins and p above it, and the links row also gets p below.
		final int ICON_SIZE = DeviceUtils.dpToPx(context, 48.0f);
		final int PADDING = DeviceUtils.dpToPx(context, 8.0f);
		
		// Vertical stack of four rows added at the end in this order: input panel, login buttons,
		// social icons, links.
		LinearLayout containerLayout = new LinearLayout(context);
		containerLayout.setOrientation(LinearLayout.VERTICAL);
		containerLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		// Layout input username and password
		RelativeLayout inputLayout = new RelativeLayout(context);
		// One white nine-patch loaded from DaoManager by name sits behind both fields and the
		// logo.
		DrawableUtils.setNinePatchBackground(context, inputLayout, daoManager, "com_torderio_btn_white.9.png");
		LinearLayout.LayoutParams inputLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		inputLayoutParams.setMargins(PADDING * 2, PADDING, PADDING * 2, 0);
		inputLayout.setLayoutParams(inputLayoutParams);
		
		// Layout divide
		View lineView = new View(context);
		DrawableUtils.setUniqueId(lineView);
		lineView.setBackgroundColor(Color.parseColor("#8e8e93"));
		// A 1 px line centred vertically. Both fields are ICON_SIZE tall, so it falls on the seam
		// between them.
		RelativeLayout.LayoutParams lineViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
		lineViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		lineView.setLayoutParams(lineViewParams);
		
		// Circle logo
		ImageView circleLogo = new ImageView(context);
		DrawableUtils.setUniqueId(circleLogo);
		DrawableUtils.setImageByName(circleLogo, daoManager, "circle_ralbetec.png");
		RelativeLayout.LayoutParams circleLogoParams = new RelativeLayout.LayoutParams(ICON_SIZE, ICON_SIZE);
		circleLogoParams.setMargins(PADDING / 2, 0, PADDING, 0);
		circleLogoParams.addRule(RelativeLayout.CENTER_VERTICAL);
		// Pinned to the right edge and centred vertically, so the logo sits beside both fields at
		// once while they stretch left of it.
		circleLogoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		circleLogo.setLayoutParams(circleLogoParams);
		
		// Input username
		usernameField = new EditText(context);
		DrawableUtils.setUniqueId(usernameField);
		DrawableUtils.setBackgroundCompat(usernameField, null);
		DrawableUtils.setCompoundDrawableByName(context, usernameField, daoManager, "ic_sdk_username.png");
		usernameField.setCompoundDrawablePadding(PADDING);
		usernameField.setHint(daoManager.getStringByKey("username", locale));
		usernameField.setTextColor(Color.BLACK);
		usernameField.setHintTextColor(Color.parseColor("#8e8e93"));
		usernameField.setTextSize(14);
		RelativeLayout.LayoutParams usernameFieldParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ICON_SIZE);
		// The logo's and username field's getId() values are used as anchors, so their setUniqueId
		// calls must stay ahead of these rules.
		usernameFieldParams.addRule(RelativeLayout.LEFT_OF, circleLogo.getId());
		usernameField.setLayoutParams(usernameFieldParams);
		
		// Input password
		passwordField = new EditText(context);
		DrawableUtils.setUniqueId(passwordField);
		DrawableUtils.setBackgroundCompat(passwordField, null);
		DrawableUtils.setCompoundDrawableByName(context, passwordField, daoManager, "ic_sdk_password.png");
		passwordField.setCompoundDrawablePadding(PADDING);
		passwordField.setHint(daoManager.getStringByKey("password", locale));
		passwordField.setTextColor(Color.BLACK);
		passwordField.setHintTextColor(Color.parseColor("#8e8e93"));
		passwordField.setTextSize(14);
		// Text class combined with the password variation makes the field mask the typed
		// characters.
		passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		RelativeLayout.LayoutParams passwordFieldParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ICON_SIZE);
		passwordFieldParams.addRule(RelativeLayout.LEFT_OF, circleLogo.getId());
		// BELOW stacks the password under the username, so the panel is 2 × ICON_SIZE tall and the
		// centred line falls between them.
		passwordFieldParams.addRule(RelativeLayout.BELOW, usernameField.getId());
		passwordField.setLayoutParams(passwordFieldParams);
		
		// Children draw in the order they are added, so the divider is drawn first, under the logo
		// and fields.
		inputLayout.addView(lineView);
		inputLayout.addView(circleLogo);
		inputLayout.addView(usernameField);
		inputLayout.addView(passwordField);
		
		// Layout buttons login
		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ICON_SIZE);
		buttonLayoutParams.setMargins(PADDING * 2, PADDING, PADDING * 2, 0);
		buttonLayout.setLayoutParams(buttonLayoutParams);

		// Button quick login
		quickLoginButton = new Button(context);
		DrawableUtils.setNinePatchBackground(context, quickLoginButton, daoManager, "com_torderio_btn_white.9.png");
		quickLoginButton.setText(daoManager.getStringByKey("quick_login", locale));
		quickLoginButton.setTextColor(Color.parseColor("#8e8e93"));
		quickLoginButton.setTextSize(14);
		quickLoginButton.setTypeface(quickLoginButton.getTypeface(), Typeface.BOLD);
		// Zero width with weight 1 splits the row equally. The PADDING / 2 inner margins on both
		// buttons add up to one PADDING gap.
		LinearLayout.LayoutParams quickLoginButtonParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		quickLoginButtonParams.setMargins(0, 0, PADDING / 2, 0);
		quickLoginButton.setLayoutParams(quickLoginButtonParams);
		quickLoginButton.setOnClickListener(this);
		quickLoginButton.setOnTouchListener(this);

		// Button login
		loginButton = new Button(context);
		DrawableUtils.setNinePatchBackground(context, loginButton, daoManager, "com_torderio_btn_blue.9.png");
		loginButton.setText(daoManager.getStringByKey("login", locale));
		loginButton.setTextColor(Color.WHITE);
		loginButton.setTextSize(14);
		loginButton.setTypeface(loginButton.getTypeface(), Typeface.BOLD);
		LinearLayout.LayoutParams loginButtonParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		loginButtonParams.setMargins(PADDING / 2, 0, 0, 0);
		loginButton.setLayoutParams(loginButtonParams);
		loginButton.setOnClickListener(this);
		loginButton.setOnTouchListener(this);
		
		buttonLayout.addView(quickLoginButton);
		buttonLayout.addView(loginButton);
		
		// Layout buttons social
		LinearLayout socialButtonLayout = new LinearLayout(context);
		socialButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams socialButtonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ICON_SIZE);
		socialButtonLayoutParams.setMargins(PADDING * 2, PADDING, PADDING * 2, 0);
		socialButtonLayout.setLayoutParams(socialButtonLayoutParams);
		
		// Button facebook
		facebookButton = new ImageView(context);
		// FIT_XY stretches each icon to fill its equal share of the row at ICON_SIZE height,
		// without keeping its aspect ratio.
		facebookButton.setScaleType(ScaleType.FIT_XY);
		DrawableUtils.setImageByName(facebookButton, daoManager, "com_torderio_btn_facebook.png");
		// The three icons share the row equally. The margins (right, both sides, left) leave a 2 ×
		// PADDING gap between neighbours.
		LinearLayout.LayoutParams facebookParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		facebookParams.setMargins(0, 0, PADDING, 0);
		facebookButton.setLayoutParams(facebookParams);
		facebookButton.setClickable(true);
		facebookButton.setOnClickListener(this);
		facebookButton.setOnTouchListener(this);
		
		// Button google
		googleButton = new ImageView(context);
		googleButton.setScaleType(ScaleType.FIT_XY);
		DrawableUtils.setImageByName(googleButton, daoManager, "com_torderio_btn_google.png");
		LinearLayout.LayoutParams googleParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		googleParams.setMargins(PADDING, 0, PADDING, 0);
		googleButton.setLayoutParams(googleParams);
		googleButton.setClickable(true);
		googleButton.setOnClickListener(this);
		googleButton.setOnTouchListener(this);
		
		// Button twitter
		twitterButton = new ImageView(context);
		twitterButton.setScaleType(ScaleType.FIT_XY);
		DrawableUtils.setImageByName(twitterButton, daoManager, "com_torderio_btn_twitter.png");
		LinearLayout.LayoutParams twitterParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		twitterParams.setMargins(PADDING, 0, 0, 0);
		twitterButton.setLayoutParams(twitterParams);
		twitterButton.setClickable(true);
		twitterButton.setOnClickListener(this);
		twitterButton.setOnTouchListener(this);
		
		socialButtonLayout.addView(facebookButton);
		socialButtonLayout.addView(googleButton);
		socialButtonLayout.addView(twitterButton);
		
		// Layout extra
		LinearLayout extraLayout = new LinearLayout(context);
		extraLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams extraLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Only this last row also has a bottom margin, which closes the stack.
		extraLayoutParams.setMargins(PADDING * 2, PADDING, PADDING * 2, PADDING);
		extraLayout.setLayoutParams(extraLayoutParams);
		
		// Forgot password
		forgotPasswordLink = new TextView(context);
		forgotPasswordLink.setText(daoManager.getStringByKey("forgot", locale));
		forgotPasswordLink.setTextColor(Color.parseColor("#8e8e93"));
		forgotPasswordLink.setTextSize(14);
		forgotPasswordLink.setGravity(Gravity.CENTER);
		// Both links take weight 1, so each gets half the row, and their text is centred in its
		// half.
		LinearLayout.LayoutParams forgotPasswordLinkParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		forgotPasswordLink.setLayoutParams(forgotPasswordLinkParams);
		forgotPasswordLink.setClickable(true);
		forgotPasswordLink.setOnClickListener(this);
		forgotPasswordLink.setOnTouchListener(this);
		
		// Get the app
		getAppLink = new TextView(context);
		getAppLink.setText(daoManager.getStringByKey("get_torderio", locale));
		getAppLink.setTextColor(Color.parseColor("#8e8e93"));
		getAppLink.setTextSize(14);
		getAppLink.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams getAppLinkParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		getAppLink.setLayoutParams(getAppLinkParams);
		getAppLink.setClickable(true);
		getAppLink.setOnClickListener(this);
		getAppLink.setOnTouchListener(this);
		
		extraLayout.addView(forgotPasswordLink);
		extraLayout.addView(getAppLink);
		
		containerLayout.addView(inputLayout);
		containerLayout.addView(buttonLayout);
		containerLayout.addView(socialButtonLayout);
		containerLayout.addView(extraLayout);
		
		// Returned without attaching it to container; the fragment framework adds the returned
		// view.
		return containerLayout;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The Google consent screen's answer: once access is granted, the token is asked for again.
	    if (requestCode == REQUEST_CODE_GOOGLE_AUTH) {
	        // The spinner is hidden whatever the consent screen returned.
	        loadingDialog.hideLoading();
	        if (resultCode == android.app.Activity.RESULT_OK) {
	            AccountManager manager = AccountManager.get(getActivity());
	            // A new AccountPositiveListener is run directly with a null dialog and button 0,
	            // so the token request is repeated now that access has been granted; the Google
	            // accounts are fetched again for it.
	            new AccountPositiveListener(this, manager, AppUtils.getGoogleAccounts(manager)).onClick(null, 0);
	        } else {
	            // On refusal or back press, rotation returns to the value read in onCreate; 1
	            // means it was on.
	            setAutoRotate(originalAutoRotate == 1);
	        }
	        // Returns so this request code is never passed to the Facebook session.
	        return;
	    }
	    // Every other result is passed on to the Facebook session.
	    Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
	    super.onStart();
	    // The callback is registered only between onStart and onStop, so it does not handle status
	    // changes while the fragment is stopped.
	    Session.getActiveSession().addCallback(facebookSessionCallback);
	}

	@Override
	public void onStop() {
	    super.onStop();
	    Session.getActiveSession().removeCallback(facebookSessionCallback);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
	    super.onSaveInstanceState(bundle);
	    // Saved so a recreated fragment restores the setting read at first creation, not the "on"
	    // value written for the Google picker.
	    bundle.putInt("originalAutoRotate", originalAutoRotate);
	    // onCreate reads this back through Session.restoreSession when the active session is gone.
	    Session.saveSession(Session.getActiveSession(), bundle);
	}

	/**
	 * Registered in onStart and passed to restoreSession, openForRead and openActiveSession, so
	 * every Facebook state change for this screen comes through here.
	 */
	private Session.StatusCallback facebookSessionCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			AppLog.info(context, "Facebook Session status callback");
			AppLog.debug("FB Status " + state.name());
	        // A request goes to the server only for an opened state; any other state only logs.
	        if (state.isOpened()) {
				// The Facebook token is stored and sent to the server, which carries out the
				// actual login and answers through facebookLoginSuccessListener or
				// facebookLoginErrorListener.
				facebookToken = session.getAccessToken();
				loadingDialog = new LoadingDialog(getActivity());
				loadingDialog.showLoading();
	        	try {
					authClient.loginFacebook(TAG, facebookToken, facebookLoginSuccessListener, facebookLoginErrorListener);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
	        }
		}
	};
	
	/**
	 * Dispatches by identity against the view fields set in onCreateView; a view matching none of
	 * them does nothing.
	 */
	@Override
	public void onClick(View view) {
		if (view == quickLoginButton) {
			try {
				loadingDialog = new LoadingDialog(context);
				loadingDialog.showLoading();
				// Quick login needs no user input; its reply goes to QuickLoginResponseListener,
				// and its failure only hides the spinner.
				authClient.quickLogin(TAG, quickLoginSuccessListener, quickLoginErrorListener);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		} else if (view == loginButton) {
			String errorMessage = this.validateLogin(usernameField.getText().toString(), passwordField.getText().toString());
			// An empty message means both fields passed validation.
			if (TextUtils.isEmpty(errorMessage)) {
				loadingDialog = new LoadingDialog(context);
				loadingDialog.showLoading();
				try {
					// The fields are read again here, giving the same text that validateLogin just
					// checked.
					authClient.loginWithPassword(TAG, usernameField.getText().toString(), passwordField.getText().toString(), loginSuccessListener, loginErrorListener);
					// Tracked as soon as the request is queued, before any reply arrives.
					authClient.trackLogin("login");
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				// Invalid input opens no loading dialog and sends no request; only the message is
				// shown.
				new MessageDialog(context, errorMessage).show();
			}
		} else if (view == forgotPasswordLink) {
			authClient.trackLogin("forgot_password");
			// The reset page opens in whatever app handles ACTION_VIEW for that link; no loading
			// dialog or reply is involved.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://id.accounts.example/forgot_password"));
			startActivity(i);
		} else if (view == getAppLink) {
			authClient.trackLogin("get_torderio");
			Intent i = new Intent(Intent.ACTION_VIEW);
		    // A market link opens the store listing for the given package id.
		    i.setData(Uri.parse("market://details?id=com.example.app"));
			startActivity(i);
		} else if (view == facebookButton) {
			authClient.trackLogin("login_facebook");
			Session session = Session.getActiveSession();
	        // A session never opened is opened for reading, with this fragment receiving the
	        // result in onActivityResult; an opened or closed session goes through
	        // openActiveSession instead.
	        if (!session.isOpened() && !session.isClosed()) {
            	AppLog.debug("Session open4Read");
	        	// Only the email permission is asked for.
	        	List<String> permissions = Arrays.asList("email");
	            session.openForRead(new Session.OpenRequest(this).setPermissions(permissions).setCallback(facebookSessionCallback));
	        } else {
	        	AppLog.debug("Session openActive");
	            Session.openActiveSession(getActivity(), facebookSessionCallback);
	        }
		} else if (view == googleButton) {
			authClient.trackLogin("login_google");
			// The event is tracked before the picker appears, so it is counted even if the user
			// cancels.
			showGoogleAccountPicker();
		} else if (view == twitterButton) {
			authClient.trackLogin("login_twitter");
			// Fetching the request token is network work, so it runs in an AsyncTask, off the main
			// thread.
			new TwitterRequestTokenTask().execute();
		}
	}
	
	/**
	 * Dims a pressed control to 70 % and restores it on release. It returns false so the click
	 * listener still receives the tap.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Actions other than down, up and cancel, such as move, leave alpha unchanged.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			ViewHelper.setAlpha(view, 0.7f);
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			ViewHelper.setAlpha(view, 1.0f);
		}
		return false;
	}
	
	/**
	 * Turns device auto-rotate on while the picker and token request run. GoogleAccountCallback
	 * and AccountCancelListener write originalAutoRotate back. Row 0 starts selected.
	 */
	private void showGoogleAccountPicker() {
		// Written to the system setting, so the change stays in effect until one of the picker's
		// exit paths writes originalAutoRotate back.
		this.setAutoRotate(true);
		AccountManager accountManager = AccountManager.get(getActivity());
		Account[] accounts = AppUtils.getGoogleAccounts(accountManager);
		String[] accountNames = AppUtils.getAccountNames(accounts);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// accountNames is built from the same accounts array given to the positive listener, and
		// selectedAccountIndex indexes rows of this list.
		builder.setTitle(daoManager.getStringByKey("choose_google_account", locale))
		.setSingleChoiceItems(accountNames, 0, new AccountSelectionListener(this))
		.setNegativeButton(daoManager.getStringByKey("cancel", locale), new AccountCancelListener(this, builder))
		.setPositiveButton(daoManager.getStringByKey("ok", locale), new AccountPositiveListener(this, accountManager, accounts))
		.create()
		.show();
	}

	/**
	 * If the result carries KEY_INTENT, the user must first grant access, so that screen is
	 * launched. Otherwise the bundle already holds the token, and rotation is restored before the
	 * user-info request.
	 */
	final class GoogleAccountCallback implements AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				// getResult waits for the AccountManager request to finish and throws the three
				// exception types handled below.
				Bundle result = future.getResult();
				Intent authIntent = (Intent) result.get(AccountManager.KEY_INTENT);
				if (authIntent == null) {
					result = future.getResult();
					setAutoRotate(originalAutoRotate == 1);
					// With no intent returned, KEY_AUTHTOKEN holds the token string; it is kept in
					// authToken for the later server login.
					authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
					AuthApi.getGoogleUserInfo(TAG, authToken, googleApiSuccessListener, googleApiErrorListener);
				} else {
					// Rotation stays on and the spinner stays up; both are dealt with in
					// onActivityResult when REQUEST_CODE_GOOGLE_AUTH comes back.
					startActivityForResult(authIntent, REQUEST_CODE_GOOGLE_AUTH);
				}
			} catch (OperationCanceledException e) {
				// A cancelled request resets the spinner and rotation without a message, unlike
				// the authenticator and I/O failures below.
				e.printStackTrace();
				loadingDialog.hideLoading();
				setAutoRotate(originalAutoRotate == 1);
			} catch (AuthenticatorException e) {
				e.printStackTrace();
				loadingDialog.hideLoading();
				setAutoRotate(originalAutoRotate == 1);
				new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", locale)).show();
			} catch (IOException e) {
				e.printStackTrace();
				loadingDialog.hideLoading();
				setAutoRotate(originalAutoRotate == 1);
				new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", locale)).show();
			}
		}
	}

	/**
	 * Builds a Twitter client from the consumer key and secret off the main thread. It keeps the
	 * client in the twitter field, because TwitterAccessTokenTask needs this same instance and its
	 * request token.
	 */
	private final class TwitterRequestTokenTask extends AsyncTask<Void, Void, RequestToken> {
		/**
		 * Its own dialog, separate from the fragment's shared loadingDialog field.
		 */
		private LoadingDialog loadingDialog;

		/**
		 * Runs on the main thread before doInBackground, so the spinner appears before any network
		 * work.
		 */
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
	            ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
	            // Consumer key and secret are read through AppUtils from the context.
	            configurationBuilder.setOAuthConsumerKey(AppUtils.getTwitterConsumerKey(context));
	            configurationBuilder.setOAuthConsumerSecret(AppUtils.getTwitterConsumerSecret(context));
	            Configuration configuration = configurationBuilder.build();
	            TwitterFactory factory = new TwitterFactory(configuration);
	            twitter = factory.getInstance();
	            // CALLBACK_URL is sent with the request, so Twitter redirects there after sign-in
	            // and TwitterAccessTokenTask can recognise that redirect.
	            token = twitter.getOAuthRequestToken(CALLBACK_URL);
	        } catch (TwitterException e) {
	            e.printStackTrace();
	        }
	        // Null after a TwitterException; onPostExecute shows this as a connection failure.
	        return token;
	    }
	
	    @Override
	    protected void onPostExecute(RequestToken requestToken) {
	        super.onPostExecute(requestToken);
	        // Stored before the null check, so a failed attempt also clears any earlier token.
	        LoginTabFragment.this.requestToken = requestToken;
	        // Hidden before either branch, so the spinner is gone whether or not a token arrived.
	        loadingDialog.hideLoading();
	        if (requestToken != null) {
	            showOAuthWebView(requestToken.getAuthenticationURL());
	        }else {
	            new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_twitter", locale)).show();
	        }
	    }
	}
	
	/**
	 * Shows the returned sign-in page in a full-screen dialog; TwitterAuthWebViewClient gets both
	 * this fragment and the dialog.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void showOAuthWebView(String url) {
		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		// Back closes the dialog, but a tap outside does not, so a stray touch cannot drop the
		// sign-in page.
		dialog.setCanceledOnTouchOutside(false);
		// Setting the window layout makes the dialog fill the screen rather than wrap the web
		// view.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		WebView webView = new WebView(context);
		webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new TwitterAuthWebViewClient(this, dialog));
		// Script is enabled for the sign-in page loaded from url.
		webView.getSettings().setJavaScriptEnabled(true);
		// SINGLE_COLUMN lays the page out in one column to fit the dialog width.
		webView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
		webView.loadUrl(url);
		relativeLayout.addView(webView);
		dialog.setContentView(relativeLayout);
		dialog.show();
	}
	
	/**
	 * Exchanges the redirect URL for an access token, using the twitter and requestToken fields
	 * set by TwitterRequestTokenTask. Any URL not starting with CALLBACK_URL yields null and the
	 * error dialog.
	 */
	final class TwitterAccessTokenTask extends AsyncTask<String, Void, AccessToken> {

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

	    @Override
	    protected AccessToken doInBackground(String... params) {
	        // params[0] is the URL the web view reached; only the first argument is read.
	        Uri uri = Uri.parse(params[0]);
	        try {
	            if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
	                // getQueryParameter returns null when the URL has no oauth_verifier key, and
	                // that null goes to getOAuthAccessToken as it is.
	                String oauthVerifier = uri.getQueryParameter(OAUTH_VERIFIER_PARAM);
	                AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, oauthVerifier);
	                return accessToken;
	            }
	        } catch (TwitterException e) {
	            e.printStackTrace();
	        }
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(AccessToken accessToken) {
	    	super.onPostExecute(accessToken);
	    	// No spinner is shown earlier in this task, so a failure only needs the message.
	    	if (accessToken == null) {
	    		new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_twitter", locale)).show();
	    		return;
	    	}
	    	try {
	    		// This uses the fragment's shared loadingDialog field, so
	    		// twitterLoginErrorListener hides this dialog when the server call fails.
	    		loadingDialog = new LoadingDialog(context);
	    		loadingDialog.showLoading();
				authClient.loginTwitter(TAG, accessToken.getToken(), accessToken.getTokenSecret(), twitterLoginSuccessListener, twitterLoginErrorListener);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
	    }
	}
	
	/**
	 * Returns "" when both values are non-empty. Otherwise it returns the message for the first
	 * empty one, checking username before password. Whitespace-only input counts as filled.
	 */
	private String validateLogin(String username, String password) {
		// Example: username "abc" with password "" gives the password message; "" with "" gives
		// only the username message.
		String errorMessage = "";
		if (TextUtils.isEmpty(username)) {
			errorMessage = daoManager.getStringByKey("msg_username_empty", locale);
		} else if (TextUtils.isEmpty(password)) {
			errorMessage = daoManager.getStringByKey("msg_password_empty", locale);
		}
		return errorMessage;
	}
	
	/**
	 * These listener fields are created during construction and hold this fragment, so they exist
	 * before any button can start a request.
	 */
	private Response.Listener<JSONObject> quickLoginSuccessListener = new QuickLoginResponseListener(this);
	/**
	 * Quick-login failure only hides the spinner; unlike the other error listeners it shows no
	 * message and tracks nothing.
	 */
	private Response.ErrorListener quickLoginErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			AppLog.info(context, "quick login request error");
			AppLog.debug("Request error: " + volleyError.getMessage());
			loadingDialog.hideLoading();
		}
	};
	
	/**
	 * Fails before any server login, so no login error is tracked, only the connection message
	 * shown.
	 */
	private Response.Listener<JSONObject> googleApiSuccessListener = new GoogleApiResponseListener(this);
	private Response.ErrorListener googleApiErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			AppLog.info(context, "GoogleAPI request error");
			AppLog.debug("Request error: " + volleyError.getMessage());
			loadingDialog.hideLoading();
			new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", locale)).show();
		}
	};
	
	/**
	 * These two are package-visible, unlike the other listener fields, so other code in the
	 * package can pass them to a Google login request.
	 */
	Response.Listener<JSONObject> googleLoginSuccessListener = new GoogleLoginResponseListener(this);
	/**
	 * Each server-login error listener tracks its own event name: login_google_error here, then
	 * the Facebook, Twitter and plain login ones below.
	 */
	Response.ErrorListener googleLoginErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			AppLog.info(context, "Google login request error");
			AppLog.debug("Request error: " + volleyError.getMessage());
			loadingDialog.hideLoading();
			authClient.trackLogin("login_google_error");
			new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", locale)).show();
		}
	};
	
	private Response.Listener<JSONObject> facebookLoginSuccessListener = new FacebookLoginResponseListener(this);
	private Response.ErrorListener facebookLoginErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			AppLog.info(context, "Facebook login request error");
			AppLog.debug("Request error: " + volleyError.getMessage());
			loadingDialog.hideLoading();
			authClient.trackLogin("login_facebook_error");
			new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", locale)).show();
		}
	};

	private Response.Listener<JSONObject> twitterLoginSuccessListener = new TwitterLoginResponseListener(this);
	private Response.ErrorListener twitterLoginErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			AppLog.info(context, "Twitter login request error");
			AppLog.debug("Request error: " + volleyError.getMessage());
			loadingDialog.hideLoading();
			authClient.trackLogin("login_twitter_error");
			new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", locale)).show();
		}
	};
	
	private Response.Listener<JSONObject> loginSuccessListener = new LoginResponseListener(this);
	private Response.ErrorListener loginErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError volleyError) {
			AppLog.info(context, "Login request error");
			AppLog.debug("Request error: " + volleyError.getMessage());
			loadingDialog.hideLoading();
			authClient.trackLogin("login_error");
			new MessageDialog(context, daoManager.getStringByKey("msg_cant_connect_server", locale)).show();
		}
	};
	
	/**
	 * Success needs status true and errorCode 0. The full reply is written encrypted to
	 * "session.tordeRio" before any field is read. The "ralbetec" part is saved only when present. On
	 * failure the server's "error" text is shown, or "Error" if absent.
	 */
	void handleLoginResponse(JSONObject jsObj) {
		// A reply counts as success only when both checks pass; example: status true with
		// errorCode 2 fails and shows the reply's error text.
		boolean status = JsonParser.optBoolean(jsObj, "status");
		int errorCode = JsonParser.optInt(jsObj, "errorCode");
		String error = JsonParser.optString(jsObj, "error", "Error");
		if (status && errorCode == 0) {
			// The whole raw reply is stored, not just the fields read below, under the app's
			// package name.
			AppUtils.writeEncryptedFile(context.getPackageName(), jsObj.toString(), "session.tordeRio");
			JSONObject data = JsonParser.optJsonObject(jsObj, "data");
			
			// Save the linked account data on this device
			if (data.has("ralbetec")) {
				// has() checks only that the key exists; its value is then read as an object and
				// stored encrypted at ACCOUNT_DATA_PATH.
				AppUtils.encryptAndSaveToPath(JsonParser.optJsonObject(data, "ralbetec").toString(), AppConfig.ACCOUNT_DATA_PATH);
			}
			// The session fields come from data.torderio, not from the reply's top level.
			JSONObject dataObj = JsonParser.optJsonObject(data, "torderio");
			// Missing torderio fields are stored as "" rather than left unchanged.
			session.setAccessToken(JsonParser.optString(dataObj, "access_token", ""));
            session.setUserId(JsonParser.optString(dataObj, "userId", ""));
            session.setExpire(JsonParser.optString(dataObj, "expires_in", ""));
            session.setDisplayName(JsonParser.optString(dataObj, "fullname", ""));
            session.setAvatar(JsonParser.optString(dataObj, "avatar", ""));
            
            // Called after the user fields above are set and before the quick flag is cleared.
            session.markLoggedIn();
            // Marks this as a full login. QuickLoginResponseListener sets true instead.
            session.setQuick(false);
            
            JSONObject subcriptionObj = JsonParser.optJsonObject(dataObj, "subscription");
            String host = JsonParser.optString(subcriptionObj, "host", "");
            int port = JsonParser.optInt(subcriptionObj, "port");
            String encrypt = JsonParser.optString(subcriptionObj, "encrypt", "");
            String clientId = JsonParser.optString(subcriptionObj, "clientId", "");
            String publicKey = JsonParser.optString(subcriptionObj, "publicKey", "");
            
            // Welcome is posted before FinishTordeRioActivity, so its receivers see the greeting
            // before the activity is told to close.
            EventBus.getDefault().post(new TordeRioEvent.Welcome(session.getDisplayName(), session.getAvatar()));
            EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
		} else {
			// On failure nothing is written, so the stored session and file keep their earlier
			// contents.
			new MessageDialog(context, error).show();
		}
	}
}
