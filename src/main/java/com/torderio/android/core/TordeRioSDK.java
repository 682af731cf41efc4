/*
 * Bootstraps an in-game SDK singleton: it logs in from host-game user info, seeds local data and
 * brings up a floating menu button with its chat service. initTordeRioSDK either reuses a stored
 * access token or exchanges the game token, and initialize then registers a broadcast receiver and
 * the event bus, seeds the image table in the background and sends a track request. A good track
 * reply (or its cached copy when offline) saves the language list in the background, then
 * startSdkService builds the menu, starts ChatService and broadcasts subscription topics. All
 * steps share the activity, session preferences, loading dialog and access token held in fields,
 * so initialize must run before the show, score and logout calls.
 */
package com.torderio.android.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Image;
import com.torderio.android.chat.model.ImageDao;
import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.api.RalbetecApi;
import com.torderio.android.core.api.StringsDownloadTask;
import com.torderio.android.core.bolts.Continuation;
import com.torderio.android.core.bolts.Task;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.util.AppConfig;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppPreferences;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.view.LoadingDialog;
import com.torderio.android.core.view.MessageDialog;
import com.torderio.android.core.view.WelcomeDialog;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance reached through getInstance; every network reply comes back through the
 * listener fields below, which read and update the same activity, session and dialog fields.
 */
public class TordeRioSDK {

    /**
     * Simple class name, passed as the first argument of most API calls and of the score and
     * subscription requests.
     */
    static final String TAG = TordeRioSDK.class.getSimpleName();

    private static final String STATUS_KEY = "status";

    private static final String ERROR_CODE_KEY = "errorCode";

    private static TordeRioSDK instance;

    /**
     * Chooses where readImagesResource opens the "images" data: 0 reads it as a class resource
     * relative to this package, 1 reads it from the activity's assets.
     */
    private int resourceSource = 0;

    /**
     * Set once the receiver and event bus registration has happened, so repeated initialize calls
     * don't register twice and destroy only unregisters what was registered.
     */
    private boolean receiverRegistered = false;

    private String language;

    DaoManager daoManager;

    private AppPreferences session;

    LoadingDialog loadingDialog;

    Activity activity;

    /**
     * Feature names from the host game; startSdkService matches them exactly against "CHAT" and
     * "LEADERBOARD", and HOME is always shown whatever the array holds.
     */
    String[] enabledFeatures;

    // The server credential, using to query on the server
    String accessToken = "";

    /**
     * Stays null until startSdkService runs after the track step.
     */
    FloatingSdkButton sdkMenuView;

    private CheckUserReceiver checkUserReceiver;

    ImageDao imageDao;

    RalbetecApi apiClient;

    /**
     * Stores the "userId" extra of each broadcast on the matching action as the session's external
     * user id; an intent without that extra passes null.
     */
    private class CheckUserReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String userId = intent.getStringExtra("userId");
            session.setExternalUserId(userId);
        }
    }

    /**
     * Creates the instance lazily; the second null check inside the class lock stops two threads
     * that both saw null from each creating one.
     */
    public static TordeRioSDK getInstance() {
        if (instance == null) {
            synchronized (TordeRioSDK.class) {
                if (instance == null) {
                    instance = new TordeRioSDK();
                }
            }
        }
        return instance;
    }

    /**
     * Initializes the SDK with the user info JSON received from the game SDK.
     */
    public TordeRioSDK initTordeRioSDK(final Activity activity, final String[] enabledFeatures, final String userInfo) {
        this.activity = activity;
        this.enabledFeatures = enabledFeatures;
        daoManager = DaoManager.getInstance(this.activity);
        apiClient = RalbetecApi.getInstance().init(this.activity);
        session = AppPreferences.getInstance().init(this.activity);
        session.markFromGameSdk();
        accessToken = session.getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            try {
                JSONObject json = new JSONObject(userInfo);
                String email = "";
                boolean requireUpdatePassword = false;
                if (json.has("email")) {
                    email = json.getString("email");
                }
                if (json.has("require_update_password")) {
                    requireUpdatePassword = json.getBoolean("require_update_password");
                }
                if (TextUtils.isEmpty(email) || requireUpdatePassword) {
                    // no email or password update pending: keep the game SDK account as it is
                    session.setShouldUpdatePassword(requireUpdatePassword);
                    session.setEmailFromGameSdk(email);
                    session.setUsernameFromGameSdk(json.getString("username"));
                    session.setGameSdkAccessToken(json.getString("access_token"));
                    session.markLoggedIn();
                    initialize(activity, enabledFeatures);
                } else {
                    // normal login, convert gamesdk access_token and get torderio token
                    session.setShouldUpdatePassword(false);
                    session.setEmailFromGameSdk(email);
                    String accessTokenFromGameSdk = json.getString("access_token");
                    loadingDialog = new LoadingDialog(this.activity);
                    loadingDialog.prepare();
                    loadingDialog.showLoading();
                    RalbetecApi.getTorderioAccessToken(accessTokenFromGameSdk, convertTokenSuccessListener, convertTokenErrorListener);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            initialize(activity, enabledFeatures);
        }
        return this;
    }

    /**
     * Convert access_token, after logged
     */
    private Response.Listener<JSONObject> convertTokenSuccessListener =
            new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    AppLog.info(activity, "convert accessToken request success");
                    // The dialog was shown by initTordeRioSDK before the exchange request, so it
                    // is hidden here whatever the reply says.
                    loadingDialog.hideLoading();
                    // The SDK starts only with the token the reply carries; a refused reply shows its error.
                    if (JsonParser.optBoolean(response, STATUS_KEY) && JsonParser.optInt(response, ERROR_CODE_KEY) == 0) {
                        initialize(activity, enabledFeatures);
                    }
                    // This stores the returned token and profile in the session, or shows the
                    // reply's "error" text when status is false or errorCode is non-zero.
                    handleSessionResponse(response);
                }
            };
    private Response.ErrorListener convertTokenErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            AppLog.info(activity, "convert accessToken request error");
            loadingDialog.hideLoading();
            Toast.makeText(
                    activity,
                    daoManager.getStringByKey("request_error", session.getLang()),
                    Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Callable directly by a host that needs no login step, and reached from both login paths. The
     * token comes from the session, else from AppUtils.getApiKey. The loading dialog shown here
     * stays up until a track listener or the language save hides it. When the image table is empty
     * it is seeded before tracking; otherwise the track request goes out at once. Any exception
     * during setup is only printed, leaving the SDK partly set up.
     */
    public TordeRioSDK initialize(final Activity activity, final String[] enabledFeatures) {

        this.activity = activity;
        this.enabledFeatures = enabledFeatures;
        daoManager = DaoManager.getInstance(this.activity);

        if (!receiverRegistered) {
            checkUserReceiver = new CheckUserReceiver();
            // Registered on the application context so the receiver isn't tied to this activity's
            // lifetime; destroy unregisters it through the same context.
            this.activity.getApplicationContext().registerReceiver(checkUserReceiver, new IntentFilter("com.ralbetec.torderio.checkUser"));
            EventBus.getDefault().register(this);
            receiverRegistered = true;
        }

        try {
            AppConfig.setPackageName(this.activity.getPackageName());
            apiClient = RalbetecApi.getInstance().init(this.activity);
            session = AppPreferences.getInstance().init(this.activity);
            language = session.getLang();
            accessToken = session.getAccessToken();

            if (TextUtils.isEmpty(accessToken)) {
                accessToken = AppUtils.getApiKey(this.activity);
            }

            loadingDialog = new LoadingDialog(this.activity);
            loadingDialog.prepare();
            loadingDialog.showLoading();

            imageDao = daoManager.getImageDao();
            // A count of zero or less means the table was never seeded, so the image text is read
            // and stored first.
            if (imageDao.count() <= 0) {
                // The read runs off the UI thread; onSuccessTask stores the rows only if the read
                // succeeded, and continueWith then sends the track request on the UI thread
                // whether or not storing failed, so tracking is never skipped.
                Task.callInBackground(new Callable<String>() {
                    @Override
                    public String call() {
                        return readImagesResource();
                    }
                }).onSuccessTask(new Continuation<String, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<String> task) throws Exception {
                        AppLog.debug("save images");
                        String result = task.getResult();
                        // Records are separated by three pipes and fields by one, since
                        // readImagesResource joins lines with no newline. For example "a|x|||b|y"
                        // gives the records "a|x" and "b|y", stored as name a value x and name b
                        // value y; a repeated name replaces the earlier row.
                        String[] lines = result.split("\\|{3}");

                        for (String line : lines) {
                            String[] parts = line.split("\\|");
                            Image image = new Image();
                            image.setName(parts[0]);
                            image.setValue(parts[1]);
                            imageDao.insertOrReplace(image);
                        }
                        return null;
                    }
                }).continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        apiClient.trackClient(TAG, accessToken, trackSuccessListener, trackErrorListener);
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            } else {
                // The table already holds images, so no seeding is needed and the track request
                // goes out now, with an empty first argument instead of TAG.
                apiClient.trackClient("", accessToken, trackSuccessListener, trackErrorListener);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Releases the floating menu when it exists and undoes the registration made by initialize;
     * the flag keeps a second call from unregistering again.
     */
    public void destroy() {
        if (sdkMenuView != null) {
            this.sdkMenuView.release();
            this.sdkMenuView.removeAllViews();
        }

        if (receiverRegistered) {
            activity.getApplicationContext().unregisterReceiver(checkUserReceiver);
            EventBus.getDefault().unregister(this);
            receiverRegistered = false;
        }
    }

    /**
     * On a good reply the full response is written to an encrypted cache so trackErrorListener can
     * reuse it offline, and the language save then hides the dialog and starts the service. A
     * reply with false status or a non-zero errorCode still hides the dialog and starts the
     * service, only without refreshing languages or the stored GA id.
     */
    Response.Listener<JSONObject> trackSuccessListener =
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    AppLog.info(activity, "Track request success");
                    AppLog.debug(response.toString());
                    boolean ok = JsonParser.optBoolean(response, STATUS_KEY);
                    int err = JsonParser.optInt(response, ERROR_CODE_KEY);
                    if (ok && err == 0) {
                        AppUtils.writeEncryptedFile(activity.getPackageName(), response.toString(), "track.tordeRio");

                        try {
                            JSONObject data = response.getJSONObject("data");
                            JSONArray languages = data.getJSONArray("languages");
                            saveLanguagesAsync(languages);
                            // Missing "gaId" stores an empty string rather than keeping an older
                            // id.
                            session.setGaId(JsonParser.optString(data, "gaId", ""));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        loadingDialog.hideLoading();
                        startSdkService(activity);
                    }
                }
            };
    /**
     * On a network failure the last good track reply cached by trackSuccessListener is replayed
     * through the same language and GA id steps, so a returning user can start offline. With no
     * cache only a toast is shown and the floating menu is not started.
     */
    Response.ErrorListener trackErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.info(activity, "Track request error");
            error.printStackTrace();
            loadingDialog.hideLoading();
            try {
                String response = AppUtils.readEncryptedFile(activity.getPackageName(), "track.tordeRio");
                if (!TextUtils.isEmpty(response)) {
                    JSONObject object = new JSONObject(response);
                    JSONObject data = object.getJSONObject("data");
                    JSONArray languages = data.getJSONArray("languages");
                    saveLanguagesAsync(languages);
                    session.setGaId(JsonParser.optString(data, "gaId", ""));
                } else {
                    Toast.makeText(activity, daoManager.getStringByKey("request_error", language), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Sends only while the session is marked logged in, stamped with the current time in
     * milliseconds; otherwise the score is dropped without notice. Both listeners only log the
     * outcome.
     */
    public void submitScore(String scoreKey, float score) {
        if (session.isLoggedIn()) {
            this.apiClient.submitScore(TAG, scoreKey, score, System.currentTimeMillis(), this.submitScoreSuccessListener, this.submitScoreErrorListener);
        }
    }

    private Response.Listener<JSONObject> submitScoreSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            AppLog.info(activity, "Submit score request success");
            AppLog.debug(response.toString());
        }
    };

    private Response.ErrorListener submitScoreErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.info(activity, "Submit score request error");
            error.printStackTrace();
        }
    };

    /**
     * Opens the SDK activity on its home screen and posts HideSDKButton so the floating button is
     * hidden while that screen is open; without a login only a message dialog appears.
     */
    public void showHome() {
        if (session.isLoggedIn()) {
            Intent intent = new Intent(this.activity, TordeRioActivity.class);
            intent.putExtra("com.torderio.android.DialogType", "HOME");
            activity.startActivity(intent);
            EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
        } else {
            new MessageDialog(this.activity, "You need login first").show();
        }
    }

    /**
     * Same as showHome but the activity opens on the chat screen, chosen by the DialogType extra.
     */
    public void showChat() {

        if (session.isLoggedIn()) {
            Intent intent = new Intent(this.activity, TordeRioActivity.class);
            intent.putExtra("com.torderio.android.DialogType", "CHAT");
            activity.startActivity(intent);
            EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
        } else {
            new MessageDialog(this.activity, "You need login first").show();
        }
    }

    /**
     * Same as showHome but the activity opens on the leaderboard screen.
     */
    public void showLeaderBoard() {
        if (session.isLoggedIn()) {
            Intent intent = new Intent(this.activity, TordeRioActivity.class);
            intent.putExtra("com.torderio.android.DialogType", "LEADERBOARD");
            activity.startActivity(intent);
            EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
        } else {
            new MessageDialog(this.activity, "You need login first").show();
        }
    }

    /**
     * A fresh loading dialog replaces any earlier one; the logout listeners hide it when the reply
     * arrives.
     */
    public void logoutTordeRio() {
        loadingDialog = new LoadingDialog(this.activity);
        loadingDialog.prepare();
        loadingDialog.showLoading();
        RalbetecApi.logout(TAG, logoutSuccessListener, logoutErrorListener);
    }

    private Response.Listener<JSONObject> logoutSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            AppLog.info(activity, "Logout request success");
            AppLog.debug(response.toString());
            loadingDialog.hideLoading();
            boolean status = JsonParser.optBoolean(response, "status");
            int errCode = JsonParser.optInt(response, "errorCode");
            String errMsg = JsonParser.optString(response, "message", "Logout error");
            // Only a confirmed logout clears the session and deletes every cached file, so the
            // next initTordeRioSDK call has no stored token and goes through the login path again.
            if (status && errCode == 0) {
                session.clearSession();
                AppUtils.deleteFile(activity.getPackageName(), "track.tordeRio");
                AppUtils.deleteFile(activity.getPackageName(), "session.tordeRio");
                AppUtils.deleteFile(activity.getPackageName(), "user.tordeRio");
                AppUtils.deleteFile(activity.getPackageName(), "subs.torderio");
                AppUtils.deleteFile(activity.getPackageName(), "game.tordeRio");
            } else {
                new MessageDialog(activity, "Error: " + errMsg).show();
            }
            // The floating button is hidden whether or not logout succeeded; the null check covers
            // a logout before startSdkService ever ran.
            if (sdkMenuView != null) sdkMenuView.hideButton();
        }
    };

    private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.info(activity, "Logout request error");
            error.printStackTrace();
            // A network failure leaves the session and cached files untouched, so the user stays
            // logged in locally.
            loadingDialog.hideLoading();
            new MessageDialog(activity, "Logout error!").show();
        }
    };

    private void setEnabledFeatures(String[] enabledFeatures) {
        this.enabledFeatures = enabledFeatures;
    }

    private String[] getEnabledFeatures() {
        return enabledFeatures;
    }

    /**
     * Handles ShowSDKButton events once initialize has registered this object on the event bus; it
     * relies on sdkMenuView having been built by startSdkService.
     */
    public void onEventMainThread(TordeRioEvent.ShowSDKButton event) {
        sdkMenuView.showButton();
    }

    public void onEventMainThread(TordeRioEvent.HideSDKButton event) {
        sdkMenuView.hideButton();
    }

    /**
     * Built from the display name and avatar that handleSessionResponse stores and posts after a
     * successful login.
     */
    public void onEventMainThread(TordeRioEvent.Welcome event) {
        new WelcomeDialog(activity, event.getName(), event.getAvatar());
    }

    /**
     * Reached only after the track step, from saveLanguagesAsync or a refused track reply. Menu
     * order is always HOME, then CHAT, then LEADERBOARD, whatever order the feature array uses,
     * because each feature gets its own pass; a feature listed twice adds two buttons. The chat
     * service is then started and companion broadcasts are sent.
     */
    private void startSdkService(Activity activity) {
        sdkMenuView = new FloatingSdkButton(activity);
        sdkMenuView.addMenuButton(new SdkButtonView(this.activity, "HOME"));
        for (String feature : enabledFeatures) {
            if (feature.equals("CHAT")) {
                sdkMenuView.addMenuButton(new SdkButtonView(this.activity, "CHAT"));
            }
        }

        for (String feature : enabledFeatures) {
            if (feature.equals("LEADERBOARD")) {
                sdkMenuView.addMenuButton(new SdkButtonView(this.activity, "LEADERBOARD"));
            }
        }
        sdkMenuView.showFloatingButton();

        Intent startChatService = new Intent(this.activity, ChatService.class);
        this.activity.startService(startChatService);

        // The user-check broadcast is sent only when the companion package is installed; its reply
        // arrives on a different action than the one this class registers for.
        if (AppUtils.isPackageInstalled(this.activity, "com.ralbetec.torderio")) {
            Intent intent = new Intent("com.torderio.android.checkUser");
            this.activity.sendBroadcast(intent);
        }

        AppLog.debug(this.activity, "Start SDK Service");

        // With the companion package installed, cached topics are broadcast at once; with no cache
        // requestSubscription returns null and subscribeSuccessListener broadcasts them when the
        // request completes. Without the package the host's package name is broadcast instead.
        if (AppUtils.isPackageInstalled(this.activity, "com.ralbetec.torderio")) {
            Subscription subscription = this.requestSubscription();
            if (subscription != null) {
                Intent subscribe = new Intent("com.torderio.android.services.subscribe");
                ArrayList<Subscription.SubscribeTopic> topics = subscription.topics;
                ArrayList<String> list = new ArrayList<>();
                for (Subscription.SubscribeTopic topic : topics) {
                    list.add(topic.topicName);
                }
                Bundle b = new Bundle();
                b.putStringArrayList("subscribeTopics", list);
                subscribe.putExtras(b);
                this.activity.sendBroadcast(subscribe);
            }
        } else {
            Intent intent = new Intent("com.torderio.android.check.otherservices");
            intent.putExtra("packageName", this.activity.getPackageName());
            this.activity.sendBroadcast(intent);
            AppLog.debug(this.activity, "Check other services running");
        }
    }

    /**
     * Returns all lines joined with no separator, so record boundaries must come from the "|||"
     * markers. Any failure is only logged and whatever was read so far is returned, possibly an
     * empty string.
     */
    final String readImagesResource() {
        StringBuilder result = new StringBuilder();
        InputStream is = null;
        InputStreamReader r = null;
        BufferedReader reader = null;
        try {
            if (resourceSource == 0) {
                is = getClass().getResourceAsStream("images");
            } else if (resourceSource == 1) {
                is = activity.getAssets().open("images");
            }
            r = new InputStreamReader(is);
            reader = new BufferedReader(r);
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        } catch (Exception ignored) {
            AppLog.debug(ignored.getMessage());
        } finally {
            try {
                if (r != null) r.close();
                if (is != null) is.close();
                if (reader != null) reader.close();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return result.toString();
    }

    /**
     * Runs the same read, store and track chain that initialize uses for an empty image table, but
     * without the count check, so rows are always replaced.
     */
    private void loadImageData() {
        Task.callInBackground(new Callable<String>() {
            @Override
            public String call() {
                return readImagesResource();
            }
        }).onSuccessTask(new Continuation<String, Task<Void>>() {
            @Override
            public Task<Void> then(Task<String> task) throws Exception {
                AppLog.debug("save images");
                String result = task.getResult();
                String[] lines = result.split("\\|{3}");

                for (String line : lines) {

                    String[] parts = line.split("\\|");
                    Image image = new Image();
                    image.setName(parts[0]);
                    image.setValue(parts[1]);
                    imageDao.insertOrReplace(image);
                }
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                apiClient.trackClient(TAG, accessToken, trackSuccessListener, trackErrorListener);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Returns the cached subscription when one exists. Otherwise it starts a request and returns
     * null, leaving the topic broadcast to subscribeSuccessListener.
     */
    private Subscription requestSubscription() {
        Subscription subscription = this.getSubscription();
        if (subscription == null) {
            RalbetecApi.getSubscriptions(TAG, subscribeSuccessListener, subscribeErrorListener);
        }
        return subscription;
    }

    Response.Listener<JSONObject> subscribeSuccessListener =
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    AppLog.info(activity, "Subsciption request success");
                    AppLog.debug(response.toString());
                    boolean ok = JsonParser.optBoolean(response, STATUS_KEY);
                    int err = JsonParser.optInt(response, ERROR_CODE_KEY);
                    // A good reply is cached encrypted under the same file name getSubscription
                    // reads, so later starts skip the request; its topic names are then broadcast
                    // the same way startSdkService does for cached data.
                    if (ok && err == 0) {
                        AppUtils.writeEncryptedFile(activity.getPackageName(), response.toString(), "subs.torderio");
                        Subscription subscribe = JsonParser.parseSubscription(response);
                        Intent subscribeIntent = new Intent("com.torderio.android.services.subscribe");
                        ArrayList<Subscription.SubscribeTopic> topics = subscribe.topics;
                        ArrayList<String> list = new ArrayList<>();
                        for (Subscription.SubscribeTopic topic : topics) {
                            list.add(topic.topicName);
                        }
                        Bundle b = new Bundle();
                        b.putStringArrayList("subscribeTopics", list);
                        subscribeIntent.putExtras(b);
                        activity.sendBroadcast(subscribeIntent);
                    }
                }
            };
    Response.ErrorListener subscribeErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.info(activity, "Subscription request error");
            error.printStackTrace();
        }
    };

    /**
     * Returns null both when nothing is cached and when reading or parsing fails, so callers treat
     * a broken cache like an empty one and fetch again.
     */
    final Subscription getSubscription() {
        try {
            Subscription subscribe = null;
            String subs = AppUtils.readEncryptedFile(activity.getPackageName(), "subs.torderio");
            if (!TextUtils.isEmpty(subs)) {
                JSONObject object = new JSONObject(subs);
                subscribe = JsonParser.parseSubscription(object);
            }
            return subscribe;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * All parsed languages are stored first so that checkLangExists can find them; strings are
     * then downloaded only for languages with a non-empty download URL whose code is present in
     * the database.
     */
    private void saveLanguages(JSONArray languages) {
        List<Language> languageList = JsonParser.parseLanguages(languages);
        daoManager.addLanguageToDB(languageList);
        for (Language language : languageList) {
            if (!TextUtils.isEmpty(language.getDownloadUrl())) {
                if (daoManager.checkLangExists(language.getCode()))
                    new StringsDownloadTask(activity, language.getCode()).execute(language.getDownloadUrl());
            }
        }
    }

    private void saveLanguagesAsync(final JSONArray languageArray) {
        // The save runs off the UI thread, and continueWith then hides the dialog and starts the
        // SDK service on the UI thread even if the save threw, so a bad language list never blocks
        // startup.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                saveLanguages(languageArray);
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                loadingDialog.hideLoading();
                startSdkService(activity);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Handles the token exchange reply: a good one is cached encrypted, and the "torderio" object
     * supplies the access token, user id, expiry, display name and avatar stored in the session
     * before it is marked logged in. Missing keys store empty strings.
     */
    private void handleSessionResponse(JSONObject result) {
        boolean ok = JsonParser.optBoolean(result, STATUS_KEY);
        int err = JsonParser.optInt(result, ERROR_CODE_KEY);
        String errMsg = JsonParser.optString(result, "error", "Error");
        if (ok && err == 0) {
            AppUtils.writeEncryptedFile(activity.getPackageName(), result.toString(), "session.tordeRio");
            JSONObject data = JsonParser.optJsonObject(result, "data");
            // The nested "ralbetec" object is saved encrypted to its own path only when the reply
            // carries it.
            if (data.has("ralbetec")) {
                AppUtils.encryptAndSaveToPath(JsonParser.optJsonObject(data, "ralbetec").toString(), AppConfig.ACCOUNT_DATA_PATH);
            }

            JSONObject torderioObj = JsonParser.optJsonObject(data, "torderio");
            session.setAccessToken(JsonParser.optString(torderioObj, "access_token", ""));
            session.setUserId(JsonParser.optString(torderioObj, "userId", ""));
            session.setExpire(JsonParser.optString(torderioObj, "expires_in", ""));
            session.setDisplayName(JsonParser.optString(torderioObj, "fullname", ""));
            session.setAvatar(JsonParser.optString(torderioObj, "avatar", ""));
            session.markLoggedIn();
            session.setQuick(false);

            JSONObject subscriptionUser = JsonParser.optJsonObject(torderioObj, "subscription");
            String host = JsonParser.optString(subscriptionUser, "host", "");
            int port = JsonParser.optInt(subscriptionUser, "port");
            String encrypt = JsonParser.optString(subscriptionUser, "encrypt", "");
            String clientId = JsonParser.optString(subscriptionUser, "clientId", "");
            String publicKey = JsonParser.optString(subscriptionUser, "publicKey", "");
            // Welcome shows the greeting dialog with the values just stored, and
            // FinishTordeRioActivity is posted for the SDK activity.
            EventBus.getDefault().post(new TordeRioEvent.Welcome(session.getDisplayName(), session.getAvatar()));
            EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
        } else {
            new MessageDialog(activity, errMsg).show();
        }
    }

    /**
     * Logs out and then runs initTordeRioSDK again with the given user info whatever the logout
     * result. A confirmed logout has cleared the stored token, so the new user info drives a fresh
     * login; a failed one keeps the old token, so initialization reuses it. A network failure goes
     * to logoutErrorListener and skips the re-initialization.
     */
    private void logoutAndReinitialize(final String userInfo) {
        loadingDialog = new LoadingDialog(activity);
        loadingDialog.prepare();
        loadingDialog.showLoading();
        RalbetecApi.logout(TAG, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                AppLog.info(activity, "Logout request success");
                AppLog.debug(response.toString());
                loadingDialog.hideLoading();
                boolean status = JsonParser.optBoolean(response, "status");
                int errCode = JsonParser.optInt(response, "errorCode");
                String errMsg = JsonParser.optString(response, "message", "Logout error");
                if (status && errCode == 0) {
                    session.clearSession();
                    AppUtils.deleteFile(activity.getPackageName(), "track.tordeRio");
                    AppUtils.deleteFile(activity.getPackageName(), "session.tordeRio");
                    AppUtils.deleteFile(activity.getPackageName(), "user.tordeRio");
                    AppUtils.deleteFile(activity.getPackageName(), "subs.torderio");
                    AppUtils.deleteFile(activity.getPackageName(), "game.tordeRio");
                } else {
                    new MessageDialog(activity, "Error: " + errMsg).show();
                }
                sdkMenuView.hideButton();
                initTordeRioSDK(activity, enabledFeatures, userInfo);
            }
        }, logoutErrorListener);
    }

}
