/*
 * Drives each sign-in route from the home screen (password, quick, social, companion-app and
 * two-step registration) and checks the stored session afterwards. Every test depends on startSdk
 * running first: it starts the backend, waits for the string table and clears the session that the
 * SDK keeps for the whole process. The static helpers open the home activity, find fragments and
 * views by tag, type or field name, and poll with TestBackend.await until a screen finishes or a
 * dialog shows a message. Other test classes reuse find, field, installCompanionApp and startSdk.
 */
package com.torderio.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.torderio.android.TestBackend;
import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.core.TordeRioActivity;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.util.AppPreferences;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;

/** Sign-in jobs D1-D12, each from TordeRioActivity (HOME) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Robolectric's application for this test; the DAO and the preferences are looked up against
     * it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in startSdk; every assertion about being signed in, the token and the user id reads this
     * object.
     */
    AppPreferences session;

    @Before
    public void startSdk() throws Exception {
        TestBackend.start();
        // A throwaway built activity serves as the context, and the empty array passes no feature
        // names.
        TordeRioSDK.getInstance().initialize(Robolectric.buildActivity(Activity.class).setup().get(), new String[0]);
        DaoManager dao = DaoManager.getInstance(app);
        // Blocks until looking up the key "ok" returns something other than the key itself, which
        // the test takes as the sign that the string table has arrived from the backend.
        TestBackend.await(() -> !"ok".equals(dao.getStringByKey("ok", "en")));
        // The SDK's preferences live as long as the process, as on a device: each test starts signed out.
        session = AppPreferences.getInstance().init(app);
        // Without this, a session left by an earlier test would make screens skip the login or
        // make isLoggedIn assertions pass too early.
        session.clearSession();
        // The assertions compare messages against the "en" entries of the DAO, so the language
        // must match.
        session.setLang("en");
    }

    DaoManager dao() {
        return DaoManager.getInstance(app);
    }

    /**
     * The HOME dialog type makes the activity show the login screen tagged "LOGIN_WITH_TORDERIO";
     * setup() runs it through create, start and resume so the fragments exist on return.
     */
    static TordeRioActivity openHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TordeRioActivity.class)
                .putExtra("com.torderio.android.DialogType", "HOME");
        return Robolectric.buildActivity(TordeRioActivity.class, intent).setup().get();
    }

    /** A view the screen keeps in a field, found by the field's name. */
    public static <T> T field(Object owner, String name) throws Exception {
        // Walks up from the runtime class, because the field may be declared on a superclass of
        // the fragment or view holder.
        for (Class<?> c = owner.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                @SuppressWarnings("unchecked") T value = (T) f.get(owner);
                return value;
            } catch (NoSuchFieldException e) {
                // Only once Object itself lacks the field is the lookup given up, so a misspelt
                // name fails the test with NoSuchFieldException rather than returning null.
                if (c == Object.class) throw e;
            }
        }
    }

    /**
     * Depth-first, pre-order search: the root is checked before its children, and the first match
     * in child order wins; gives null when nothing in the tree has the type.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Reads one of the SDK's encrypted files from the app's storage by file name.
     */
    static String cached(String name) {
        try {
            return AppUtils.readEncryptedFile(RuntimeEnvironment.getApplication().getPackageName(), name);
        } catch (Exception e) {
            // A missing or unreadable file is reported as "", so callers test for emptiness rather
            // than catching errors.
            return "";
        }
    }

    static void click(Object owner, String name) throws Exception {
        View v = field(owner, name);
        // performClick returns false when no click listener is attached, so a button left unwired
        // fails here, with its field name in the message.
        assertTrue(name + " clicked", v.performClick());
    }

    /**
     * Index 0 means the login tab and any other index means the first child page that is not a
     * LoginTabFragment, such as the register page at index 1.
     */
    static Fragment page(TordeRioActivity activity, int index) throws Exception {
        Fragment pager = activity.getFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO");
        // The pager adds its pages asynchronously; for index 1 this waits until at least two child
        // fragments exist.
        TestBackend.await(() -> pager.getChildFragmentManager().getFragments().size() > index);
        for (Fragment f : pager.getChildFragmentManager().getFragments())
            if ((index == 0) == (f instanceof LoginTabFragment)) return f;
        throw new AssertionError("no page " + index);
    }

    /** Texts of the welcomes posted on the SDK's event bus. */
    public static final class Welcomes {
        /**
         * Filled in posting order, so a test can check both how many welcomes arrived and which
         * names they carried.
         */
        final java.util.List<String> names = new java.util.ArrayList<>();
        public void onEventMainThread(TordeRioEvent.Welcome event) { names.add(event.getName()); }
        /**
         * Registration happens in the constructor, so only welcomes posted after the object is
         * created are counted.
         */
        Welcomes() { EventBus.getDefault().register(this); }
    }

    static String lastMessage() {
        // String.valueOf turns a CharSequence message into a String, so it can be compared with
        // equals; a null message becomes "null".
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static void type(Object owner, String name, String text) throws Exception {
        TextView v = field(owner, name);
        v.setText(text);
    }

    /**
     * Registers a package with the companion app's name in the shadow package manager. From then
     * on, home shows LoginFragment under the same tag in place of the tab pager.
     */
    public static void installCompanionApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.ralbetec.torderio";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Signs in on the SDK's own login tab with username and password (registering first when asked). */
    static void passwordLogin(String user, String password, boolean register) throws Exception {
        TordeRioActivity activity = openHome();
        // The register form is page 1 and the login form is page 0; both use the same username and
        // password field names.
        Fragment form = page(activity, register ? 1 : 0);
        type(form, "usernameField", user);
        type(form, "passwordField", password);
        if (register) {
            // Email and full name are derived from the username, so a later password login with
            // the same username finds the account that registration created.
            type(form, "emailField", user + "@mail.test");
            type(form, "fullNameField", "Full " + user);
        }
        click(form, register ? "signUpButton" : "loginButton");
        // A successful sign-in closes the home activity, so a finishing activity is the signal
        // that the login ended.
        TestBackend.await(activity::isFinishing);
    }

    @Test
    public void quickLoginSavesQuickSessionAndCloses() throws Exception {
        TordeRioActivity activity = openHome();
        click(page(activity, 0), "quickLoginButton");
        TestBackend.await(activity::isFinishing);
        // Quick login must leave a full session: signed in, flagged as quick, and holding a
        // non-empty access token.
        assertTrue(session.isLoggedIn());
        assertTrue(session.isQuick());
        assertFalse(session.getAccessToken().isEmpty());
    }

    @Test
    public void registerOnOneFormThenSignInWithPassword() throws Exception {
        // Created before both logins so that it catches the welcome from registration and the one
        // from the later password login.
        Welcomes welcomes = new Welcomes();
        passwordLogin("rita", "pw1", true);
        assertTrue(session.isLoggedIn());
        assertEquals("Full rita", session.getDisplayName());
        String userId = session.getUserId();
        // Signs out between the two logins, so the second one must get its user id from the server
        // rather than from the stored session.
        session.clearSession();
        passwordLogin("rita", "pw1", false);
        assertEquals(userId, session.getUserId());
        assertFalse(session.isQuick());
        // One welcome per sign-in, each with the full name given at registration.
        assertEquals(java.util.Arrays.asList("Full rita", "Full rita"), welcomes.names);
    }

    @Test
    public void wrongPasswordShowsServerMessageAndEmptyUsernameIsRefused() throws Exception {
        TordeRioActivity activity = openHome();
        Fragment form = page(activity, 0);
        type(form, "passwordField", "x");
        // The username is still empty, and the message is asserted without waiting, so the refusal
        // happens on the device before any request is sent.
        click(form, "loginButton");
        assertEquals(DaoManager.getInstance(app).getStringByKey("msg_username_empty", "en"), lastMessage());
        type(form, "usernameField", "nobody");
        click(form, "loginButton");
        // The server's reply is asynchronous and its text is shown as it comes, unlike the local
        // refusal above.
        TestBackend.await(() -> lastMessage().equals("Wrong username or password"));
        assertFalse(session.isLoggedIn());
        // A failed login keeps the screen open, so the player can try again.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void facebookGoogleAndTwitterSignIns() throws Exception {
        TordeRioActivity activity = openHome();
        click(page(activity, 0), "facebookButton");
        TestBackend.await(activity::isFinishing);
        assertTrue(session.isLoggedIn());
        String facebookUser = session.getUserId();

        session.clearSession();
        Account account = new Account("ann@gmail.com", "com.google");
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        // Storing a token for this account and scope in advance lets the SDK's token request
        // succeed without a consent screen.
        accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile", "g-token");
        activity = openHome();
        click(page(activity, 0), "googleButton");
        // The positive button of the account picker confirms the one account that was added.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.await(activity::isFinishing);
        assertTrue(session.isLoggedIn());
        String googleUser = session.getUserId();
        // Each provider's sign-in must produce its own server user, so the user ids differ across
        // providers.
        assertNotEquals(facebookUser, googleUser);

        session.clearSession();
        activity = openHome();
        click(page(activity, 0), "twitterButton");
        // The Twitter flow shows its authorize page in a WebView inside a dialog, which appears
        // after a backend round trip, so the test polls for both.
        TestBackend.await(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class) != null);
        WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // The authorize page answers with a redirect to the callback, which carries the verifier.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // With redirects off, the connection leaves the Location header for the test to read
        // instead of following it to the callback.
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        // Hands the callback URL to the SDK's WebViewClient, as a WebView would when it reaches
        // that URL, so the SDK can finish the login.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        TestBackend.await(activity::isFinishing);
        assertTrue(session.isLoggedIn());
        assertNotEquals(googleUser, session.getUserId());
    }

    @Test
    public void googleTokenErrorIsShownAndAutoRotateRestored() throws Exception {
        // Starts with auto-rotate off, so the end of the test can check that the SDK restored it
        // after turning it on for the picker.
        android.provider.Settings.System.putInt(app.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("cy@gmail.com", "com.google"));
        // The device's part: its Google authenticator fails to answer the token request.
        shadowOf(accounts).setAuthenticationErrorOnNextResponse(true);
        org.robolectric.android.controller.ActivityController<TordeRioActivity> home = Robolectric.buildActivity(TordeRioActivity.class,
                new Intent(app, TordeRioActivity.class).putExtra("com.torderio.android.DialogType", "HOME")).setup();
        // The picker turns auto-rotate on; the system rebuilds the screen meanwhile, and the player picks again.
        click(page(home.get(), 0), "googleButton");
        // Recreating drops the old fragment; the form is looked up again so the second click goes
        // to the live screen.
        home.recreate();
        Fragment form = page(home.get(), 0);
        click(form, "googleButton");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> lastMessage().equals(dao().getStringByKey("msg_cant_connect_server", "en")));
        // On failure the loading dialog must be dismissed, and the system setting must be back to
        // its value from before the picker.
        assertFalse(((android.app.Dialog) field(form, "loadingDialog")).isShowing());
        assertEquals(0, android.provider.Settings.System.getInt(app.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0));
        assertFalse(session.isLoggedIn());

        // The same on the companion app's login screen.
        installCompanionApp();
        shadowOf(accounts).setAuthenticationErrorOnNextResponse(true);
        // With the companion package now installed, the same tag finds LoginFragment, which keeps
        // its Google button in a field with the same name.
        Fragment login = openHome().getFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO");
        click(login, "googleButton");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> lastMessage().equals(dao().getStringByKey("msg_cant_connect_server", "en")));
        assertFalse(((android.app.Dialog) field(login, "loadingDialog")).isShowing());
        assertEquals(0, android.provider.Settings.System.getInt(app.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0));
    }

    @Test
    public void googleConsentResultResumesTheLogin() throws Exception {
        installCompanionApp();
        Account account = new Account("bea@gmail.com", "com.google");
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        TordeRioActivity activity = openHome();
        LoginFragment login = (LoginFragment) activity.getFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO");
        click(login, "googleButton");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued main-thread work so the token request is made and, with no stored token,
        // ends in a request for consent.
        shadowOf(Looper.getMainLooper()).idle();
        // The player grants access on the consent screen, whose result comes back to the login screen.
        accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile", "g-granted");
        // Delivers the consent result straight to the fragment with request code 10, the way the
        // system would on returning from the consent screen.
        login.onActivityResult(10, Activity.RESULT_OK, null);
        TestBackend.await(activity::isFinishing);
        assertTrue(session.isLoggedIn());
    }

    @Test
    public void forgotPasswordAndGetAppOpenTheBrowserAndStore() throws Exception {
        TordeRioActivity activity = openHome();
        Fragment form = page(activity, 0);
        click(form, "forgotPasswordLink");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        click(form, "getAppLink");
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void companionAppLoginAnswersWithAccessToken() throws Exception {
        installCompanionApp();
        TordeRioActivity home = openHome();
        LoginFragment login = (LoginFragment) home.getFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO");
        // The player first backs out of the companion app's login: its screen closes, the SDK's stays.
        click(login, "loginButton");
        // The intent that home started opens LoginActivity, which in turn asks the companion app
        // for a result.
        LoginActivity cancelled = Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        // A cancelled result closes only LoginActivity; home stays open so the player can pick
        // another route.
        assertFalse(home.isFinishing());
        click(login, "loginButton");
        Intent started = shadowOf(home).getNextStartedActivity();
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(loginActivity).getNextStartedActivityForResult();
        assertEquals("com.ralbetec.torderio.app.login", request.intent.getAction());
        // The host's part: the companion app answers with its access token.
        shadowOf(loginActivity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent("com.torderio.android.sdk.login", Uri.parse("torderio://app?accessToken=companion-1")));
        // The login reply alone signs the player in; the login screen waits for the profile.
        org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs main-thread tasks one at a time for at most 10 seconds (10,000,000,000 ns),
        // stopping as soon as the session is signed in. Stopping at that moment lets the next line
        // check that LoginActivity is still open while the profile request is pending.
        for (long end = System.nanoTime() + 10_000_000_000L; !session.isLoggedIn() && System.nanoTime() < end; Thread.sleep(1)) if (!main.isIdle()) main.runOneTask();
        assertFalse(loginActivity.isFinishing());
        TestBackend.await(() -> home.isFinishing() && loginActivity.isFinishing() && session.isLoggedIn());
        // A non-empty cached user file shows that the profile was fetched and written after the
        // token arrived.
        assertFalse(TextUtils.isEmpty(cached("user.tordeRio")));
        // A session signed in through the companion app is a full session, not a quick one.
        assertFalse(session.isQuick());
    }

    @Test
    public void registerInTwoStepsFromCompanionLoginScreen() throws Exception {
        installCompanionApp();
        TordeRioActivity home = openHome();
        click(home.getFragmentManager().findFragmentByTag("LOGIN_WITH_TORDERIO"), "signUpButton");
        // Runs the pending fragment transaction, so the first registration step is attached under
        // its tag before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment step1 = home.getFragmentManager().findFragmentByTag("REGISTER_1");
        type(step1, "usernameInput", "tom");
        type(step1, "passwordInput", "pw2");
        click(step1, "nextButton");
        shadowOf(Looper.getMainLooper()).idle();
        Fragment step2 = home.getFragmentManager().findFragmentByTag("REGISTER_2");
        click(step2, "completeButton");
        // Completing without an email is refused on the spot with the DAO's empty-email message,
        // with no wait.
        assertEquals(DaoManager.getInstance(app).getStringByKey("msg_email_empty", "en"), lastMessage());
        type(step2, "emailInput", "tom@mail.test");
        type(step2, "fullNameInput", "Tom Ray");
        click(step2, "completeButton");
        TestBackend.await(home::isFinishing);
        assertTrue(session.isLoggedIn());
        // The display name comes from the full name typed on the second step.
        assertEquals("Tom Ray", session.getDisplayName());
    }
}
