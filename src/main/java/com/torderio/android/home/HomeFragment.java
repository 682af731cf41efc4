/*
 * Shows the signed-in player's home overlay and runs the actions picked from its menu. It shows
 * name, level and VIP level. createContentView builds the view tree in code. onActivityCreated
 * then fills the header from the encrypted user.tordeRio cache or a profile request, and fetches
 * game info. The Volley listeners store the parsed results in userInfo and gameInfo. The click
 * handlers read these fields to send view intents to the external package checked by
 * isPackageInstalled, open the chat or settings overlays, send a Facebook invite, or log out.
 * Logout clears the session and the cache files, then posts a finish event and a broadcast.
 */
package com.torderio.android.home;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.widget.WebDialog;
import com.torderio.android.chat.ChatFragment;
import com.torderio.android.core.AvatarOverlayDialog;
import com.torderio.android.core.TordeRioEvent;
import com.torderio.android.core.api.ApiClient;
import com.torderio.android.core.api.VolleyManager;
import com.torderio.android.core.event.EventBus;
import com.torderio.android.core.model.GameInfo;
import com.torderio.android.core.model.UserProfile;
import com.torderio.android.core.util.AppLog;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.util.DeviceUtils;
import com.torderio.android.core.util.DrawableUtils;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.view.LoadingDialog;
import com.torderio.android.core.view.MessageDialog;
import com.torderio.android.core.volley.Response;
import com.torderio.android.core.volley.VolleyError;
import com.torderio.android.home.adapters.MenuAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the base overlay's context, avatarView and manager fields. It is its own listener for the
 * buttons, the avatar and the menu grid, so onClick and onItemClick tell the sources apart by view
 * identity and position.
 */
public class HomeFragment extends AvatarOverlayDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String logTag = HomeFragment.class.getSimpleName();

    /**
     * Positional format for the second header line: level 12 and VIP 3 give "Level: 12 - Vip: 3".
     */
    private static final String levelVipFormat = "Level: %1$d - Vip: %2$d";

    /**
     * Colors are hex strings parsed with Color.parseColor each time createContentView runs.
     */
    private static final String colorBackground = "#f4f4f6";
    private static final String colorTitle = "#292f33";
    private static final String colorSubtitle = "#8e8e93";
    private static final String colorDivider = "#e8eaf1";

    private ImageView closeButton;
    private ImageView settingsButton;
    private TextView nameView;
    private TextView levelView;
    private GridView menuGrid;

    /**
     * Null until applyUserInfo accepts a response. While null, both profile actions show
     * msg_cant_get_data instead of sending an intent.
     */
    private UserProfile userInfo;
    /**
     * Set only by a successful game info response. While null, create clan and game detail show
     * msg_cant_get_data, and showInviteDialog returns without showing anything.
     */
    GameInfo gameInfo;
    /**
     * Created only when the logout confirmation is accepted. The two logout listeners call
     * hideLoading on it, so they must only run after that request.
     */
    LoadingDialog loadingDialog;

    /**
     * One shared callback for all three session-opening paths in onItemClick position 0.
     */
    private Session.StatusCallback sessionCallback = new SessionCallback();

    /**
     * Passes the raw response to applyUserInfo, which does its own status and errorCode check.
     */
    private Response.Listener<JSONObject> userInfoListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            AppLog.info(context, "User info request success");
            AppLog.debug(response.toString());

            applyUserInfo(response);
        }
    };

    /**
     * Only logs. userInfo keeps its previous value, which is null on first load, and the header
     * stays empty.
     */
    private Response.ErrorListener userInfoErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.info(context, "User info request error");
            AppLog.debug("Request error: " + error.getMessage());
        }
    };

    private Response.Listener<JSONObject> gameInfoListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            AppLog.info(context, "Game info request success");
            AppLog.debug(response.toString());

            // Accepts the response only when status is true and errorCode is 0. In any other case
            // gameInfo is left unchanged.
            boolean status = JsonParser.optBoolean(response, "status");
            int errorCode = JsonParser.optInt(response, "errorCode");
            if (status && errorCode == 0) {
                gameInfo = JsonParser.parseGameInfo(response);

                JSONObject data = JsonParser.optJsonObject(response, "data");
                JSONObject devData = JsonParser.optJsonObject(data, "dev");
                // The dev userId is stored only when the key exists. Chat support (menu position
                // 2) reads it back through getDevId and refuses to open the chat without it.
                if (devData.has("userId")) {
                    sessionManager.setDevId(JsonParser.optString(devData, "userId", ""));
                }
            }
        }
    };

    /**
     * Only logs, so every action that needs gameInfo stays blocked until a later successful
     * response.
     */
    private Response.ErrorListener gameInfoErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.info(context, "Game info request error");
            AppLog.debug("Request error: " + error.getMessage());
        }
    };

    private Response.Listener<JSONObject> logoutListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            AppLog.info(context, "Logout request success");
            AppLog.debug(response.toString());

            // The spinner is hidden before the status check, so it closes on both the success and
            // the error branch.
            loadingDialog.hideLoading();

            boolean status = JsonParser.optBoolean(response, "status");
            int errorCode = JsonParser.optInt(response, "errorCode");
            String message = JsonParser.optString(response, "message", "Logout error");
            if (status && errorCode == 0) {
                configManager.trackLogin("logout_success");

                MessageDialog msgDialog = new MessageDialog(context, daoManager.getStringByKey("logout_success", language));
                msgDialog.show();

                // The in-memory session is cleared before the cache files are deleted. Because of
                // this, no later read can rebuild the old session from the files.
                sessionManager.clearSession();

                // Remove the locally cached session data
                String packageName = context.getPackageName();
                // user.tordeRio is the cache read in onActivityCreated(Bundle) and loadUserInfo.
                // Deleting it makes the next home screen request the profile from the server.
                AppUtils.deleteFile(packageName, "track.tordeRio");
                AppUtils.deleteFile(packageName, "session.tordeRio");
                AppUtils.deleteFile(packageName, "user.tordeRio");
                AppUtils.deleteFile(packageName, "subs.torderio");
                AppUtils.deleteFile(packageName, "game.tordeRio");

                // The event goes to in-process subscribers. The "com.torderio.android.logout"
                // broadcast reaches receivers registered for that action.
                EventBus.getInstance().post(new TordeRioEvent.FinishTordeRioActivity());
                context.sendBroadcast(new Intent("com.torderio.android.logout"));

                // msgtype 5 is broadcast with three null arguments, and only when the external
                // package is not installed.
                if (!AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
                    sendBroadcastMessage(5, null, null, null);
                }
            } else {
                // A reply that arrives but fails the status check is tracked and shown with the
                // server's message. When the reply has no message, the text is "Error: Logout
                // error".
                configManager.trackLogin("logout_error");

                MessageDialog msgDialog = new MessageDialog(context, "Error: " + message);
                msgDialog.show();
            }
        }
    };

    private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.info(context, "Logout request error");
            AppLog.debug("Request error: " + error.getMessage());

            // Transport failures also close the spinner, but they show a fixed text rather than a
            // server message.
            loadingDialog.hideLoading();

            configManager.trackLogin("logout_error");

            MessageDialog msgDialog = new MessageDialog(context, "Logout error!");
            msgDialog.show();
        }
    };

    public HomeFragment() {
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Builds the layout in code. Each child gets an id from setUniqueId before a later sibling's
     * BELOW rule reads it with getId. Without that, the rule would point to no view and the
     * children would stack at the top.
     */
    @Override
    protected final View createContentView() {
        int btnWidth = DeviceUtils.dpToPx(context, 48.0F);
        int btnHeight = DeviceUtils.dpToPx(context, 36.0F);
        int btnMargin = DeviceUtils.dpToPx(context, 8.0F);

        RelativeLayout v = new RelativeLayout(context);
        v.setBackgroundColor(Color.parseColor(colorBackground));
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        closeButton = new ImageView(context);
        DrawableUtils.setUniqueId(closeButton);
        DrawableUtils.setImageByName(closeButton, daoManager, "btn_menu_close.png");
        // Both buttons are 48 by 36 dp with an 8 dp margin. The close button sits at top left, and
        // settings is pinned top right by ALIGN_PARENT_RIGHT.
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        closeParams.setMargins(btnMargin, btnMargin, 0, 0);
        closeButton.setLayoutParams(closeParams);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(this);

        settingsButton = new ImageView(context);
        DrawableUtils.setUniqueId(settingsButton);
        DrawableUtils.setImageByName(settingsButton, daoManager, "btn_settings.png");
        RelativeLayout.LayoutParams settingsParams = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
        settingsParams.setMargins(0, btnMargin, btnMargin, 0);
        settingsParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        settingsButton.setLayoutParams(settingsParams);
        settingsButton.setClickable(true);
        settingsButton.setOnClickListener(this);

        nameView = new TextView(context);
        DrawableUtils.setUniqueId(nameView);
        nameView.setGravity(Gravity.CENTER);
        nameView.setTextColor(Color.parseColor(colorTitle));
        nameView.setTextSize(16);
        nameView.setTypeface(nameView.getTypeface(), Typeface.BOLD);
        RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The name row is anchored below the close button, so the header starts under the button
        // row.
        nameParams.addRule(RelativeLayout.BELOW, closeButton.getId());
        nameView.setLayoutParams(nameParams);

        levelView = new TextView(context);
        DrawableUtils.setUniqueId(levelView);
        levelView.setGravity(Gravity.CENTER);
        levelView.setTextColor(Color.parseColor(colorSubtitle));
        levelView.setTextSize(14);
        levelView.setTypeface(levelView.getTypeface(), Typeface.NORMAL);
        RelativeLayout.LayoutParams levelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        levelParams.addRule(RelativeLayout.BELOW, nameView.getId());
        levelView.setLayoutParams(levelParams);

        View divider = new View(context);
        DrawableUtils.setUniqueId(divider);
        divider.setBackgroundColor(Color.parseColor(colorDivider));
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1.0F));
        dividerParams.setMargins(0, btnMargin, 0, 0);
        dividerParams.addRule(RelativeLayout.BELOW, levelView.getId());
        divider.setLayoutParams(dividerParams);

        menuGrid = new GridView(context);
        DrawableUtils.setUniqueId(menuGrid);
        menuGrid.setVerticalScrollBarEnabled(false);
        menuGrid.setNumColumns(3);
        menuGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // ColorDrawable(0) is fully transparent, which removes the grid's default press highlight.
        menuGrid.setSelector(new ColorDrawable(0));
        // The 1 dp gaps between cells let the background color show through as grid lines.
        menuGrid.setHorizontalSpacing(DeviceUtils.dpToPx(context, 1.0F));
        menuGrid.setVerticalSpacing(DeviceUtils.dpToPx(context, 1.0F));
        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        menuParams.addRule(RelativeLayout.BELOW, divider.getId());
        menuGrid.setLayoutParams(menuParams);

        // The adapter's item order decides the positions that onItemClick switches on.
        menuGrid.setAdapter(new MenuAdapter(context));
        menuGrid.setOnItemClickListener(this);

        // Children added later draw on top. The grid is added last and fills the parent below the
        // divider.
        v.addView(closeButton);
        v.addView(settingsButton);
        v.addView(nameView);
        v.addView(levelView);
        v.addView(divider);
        v.addView(menuGrid);

        return v;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        // The super call must run first, because avatarView belongs to the base class and is used
        // straight after.
        super.onActivityCreated(savedInstanceState);

        // Avatar taps go to onClick, which does the same as menu position 3.
        avatarView.setClickable(true);
        avatarView.setOnClickListener(this);

        // Use the cached user info if present, otherwise request it
        String jsonData = "";
        // A read failure is only printed, and jsonData stays empty, so the code falls back to a
        // network request.
        try {
            jsonData = AppUtils.readEncryptedFile(context.getPackageName(), "user.tordeRio");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty or missing cache triggers the profile request. Otherwise the cached JSON goes
        // through the same status check as a network response.
        if (TextUtils.isEmpty(jsonData)) {
            ApiClient.getUserProfile(logTag, userInfoListener, userInfoErrorListener);
        } else {
            applyUserInfo(JsonParser.parseJsonObject(jsonData));
        }

        // Game info is never cached here, so it is requested every time the activity is created.
        ApiClient.getGame(logTag, gameInfoListener, gameInfoErrorListener);

        configManager.trackScreenView("home");
    }

    /**
     * Same cache-or-request lookup as onActivityCreated(Bundle), without the game info request or
     * screen tracking.
     */
    private void loadUserInfo() {
        String jsonData = "";
        try {
            jsonData = AppUtils.readEncryptedFile(context.getPackageName(), "user.tordeRio");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(jsonData)) {
            ApiClient.getUserProfile(logTag, userInfoListener, userInfoErrorListener);
        } else {
            applyUserInfo(JsonParser.parseJsonObject(jsonData));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The session login started by OpenRequest(this) returns its result to this fragment.
        // Forwarding it lets the session finish opening and call sessionCallback.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Posts the same FinishTordeRioActivity event that a successful logout posts.
        EventBus.getInstance().post(new TordeRioEvent.FinishTordeRioActivity());
    }

    @Override
    public void onClick(View v) {
        // Same profile flow as menu position 3.
        if (v == avatarView) {
            configManager.trackAction("my_profile");

            if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
                if (userInfo == null) {
                    MessageDialog msgDialog = new MessageDialog(context, daoManager.getStringByKey("msg_cant_get_data", language));
                    msgDialog.show();
                } else {
                    try {
                        String uriStr;
                        if (!TextUtils.isEmpty(userInfo.getAliasId())) {
                            uriStr = "torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s";
                            uriStr = String.format(uriStr,
                                    userInfo.getAliasId(), userInfo.getDisplayName(), AppUtils.getApiKey(context), userInfo.getUserId());
                        } else {
                            uriStr = "torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s";
                            uriStr = String.format(uriStr,
                                    userInfo.getUserId(), userInfo.getDisplayName(), AppUtils.getApiKey(context), userInfo.getUserId());
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uriStr));
                        intent.setPackage("com.ralbetec.torderio");
                        startActivity(intent);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                AppUtils.openInstallPage(context);
            }
        } else if (v == closeButton) {
            // Dismissing triggers onDismiss, which posts FinishTordeRioActivity.
            dismiss();
        } else if (v == settingsButton) {
            configManager.trackAction("setting");

            LanguageSettingFragment settingsFragment = LanguageSettingFragment.newInstance();

            // Both lookups use the activity's fragment manager, so the "CONVERSATION" tag is
            // looked up across the whole activity.
            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();

            // An open chat overlay is removed in the same transaction, so it does not stay behind
            // the settings overlay.
            Fragment prev = getActivity().getFragmentManager().findFragmentByTag("CONVERSATION");
            if (prev != null) {
                transaction.remove(prev);
            }

            // Recording on the back stack with hide(this) means Back reverses the transaction and
            // shows this overlay again.
            transaction.addToBackStack("SETTINGS");
            transaction.hide(this);
            settingsFragment.show(transaction, "SETTINGS");
        }
    }

    /**
     * Dispatches on the grid position alone. Positions outside 0 to 5 do nothing and are not
     * tracked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0: {
                configManager.trackAction("invite_friend");

                // This turns on the Facebook SDK's logging of access tokens, and it stays on for
                // the process.
                Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

                // Three paths. With no session, one is created, made active and opened. When it is
                // opened or closed, Session.openActiveSession is called. Otherwise the existing
                // session is opened. sessionCallback shows the invite only once it is opened.
                Session session = Session.getActiveSession();
                if (session == null) {
                    session = new Session(context);
                    Session.setActiveSession(session);
                    session.openForRead(new Session.OpenRequest(this).setCallback(sessionCallback));
                } else if (session.isOpened() || session.isClosed()) {
                    Session.openActiveSession(getActivity(), sessionCallback);
                } else {
                    session.openForRead(new Session.OpenRequest(this).setCallback(sessionCallback));
                }
                break;
            }
            case 1: {
                configManager.trackAction("create_clan");

                // When the external package is missing, the install page opens instead of the
                // create-clan intent.
                if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
                    if (gameInfo == null) {
                        MessageDialog msgDialog = new MessageDialog(context, daoManager.getStringByKey("msg_cant_get_data", language));
                        msgDialog.show();
                    } else {
                        try {
                            // The user id comes from sessionManager, not from userInfo, so this
                            // works even when the profile has not loaded.
                            String uriStr = "torderio://createclan?gameId=%1$s&accessToken=%2$s&userId=%3$s";
                            uriStr = String.format(uriStr,
                                    gameInfo.getGameId(), AppUtils.getApiKey(context), sessionManager.getUserId());

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(uriStr));
                            intent.setPackage("com.ralbetec.torderio");
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AppUtils.openInstallPage(context);
                }
                break;
            }
            case 2: {
                configManager.trackAction("chat_support");

                // This is the dev id saved from the game info response. It stays empty until that
                // response arrives with a "dev.userId".
                String userId = sessionManager.getDevId();
                if (!TextUtils.isEmpty(userId)) {
                    Bundle args = new Bundle();
                    args.putString("userId", userId);

                    FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction();

                    Fragment prev = getActivity().getFragmentManager().findFragmentByTag("CONVERSATION");
                    if (prev != null) {
                        transaction.remove(prev);
                    }

                    // Same replace-and-hide pattern as settings, under the "CONVERSATION" tag, so
                    // a second tap replaces the first chat overlay rather than stacking another.
                    transaction.addToBackStack("CONVERSATION");
                    transaction.hide(this);
                    ChatFragment f = ChatFragment.newInstance(args);
                    f.show(transaction, "CONVERSATION");
                } else {
                    MessageDialog msgDialog = new MessageDialog(context, daoManager.getStringByKey("msg_no_support", this.language));
                    msgDialog.show();
                }

                break;
            }
            case 3: {
                // Same flow as tapping the avatar in onClick.
                configManager.trackAction("my_profile");

                if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
                    if (userInfo == null) {
                        MessageDialog msgDialog = new MessageDialog(context, daoManager.getStringByKey("msg_cant_get_data", language));
                        msgDialog.show();
                    } else {
                        try {
                            String uriStr = null;
                            if (!TextUtils.isEmpty(userInfo.getAliasId())) {
                                uriStr = "torderio://alias?aliasId=%1$s&displayName=%2$s&accessToken=%3$s&userId=%4$s";
                                uriStr = String.format(uriStr,
                                        userInfo.getAliasId(), userInfo.getDisplayName(), AppUtils.getApiKey(context), userInfo.getUserId());
                            } else {
                                uriStr = "torderio://user?userId=%1$s&displayName=%2$s&accessToken=%3$s&meId=%4$s";
                                uriStr = String.format(uriStr,
                                        userInfo.getUserId(), userInfo.getDisplayName(), AppUtils.getApiKey(context), userInfo.getUserId());
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(uriStr));
                            intent.setPackage("com.ralbetec.torderio");
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AppUtils.openInstallPage(context);
                }

                break;
            }
            case 4: {
                configManager.trackAction("game_detail");

                if (AppUtils.isPackageInstalled(context, "com.ralbetec.torderio")) {
                    if (gameInfo == null) {
                        MessageDialog msgDialog = new MessageDialog(context, daoManager.getStringByKey("msg_cant_get_data", language));
                        msgDialog.show();
                    } else {
                        try {
                            // The game name goes into the URI as it is: String.format adds no URL
                            // encoding.
                            String uriStr = "torderio://game?gameId=%1$s&gameName=%2$s&accessToken=%3$s&userId=%4$s";
                            uriStr = String.format(uriStr,
                                    gameInfo.getGameId(), gameInfo.getGameName(), AppUtils.getApiKey(context), sessionManager.getUserId());

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(uriStr));
                            intent.setPackage("com.ralbetec.torderio");
                            startActivity(intent);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    AppUtils.openInstallPage(context);
                }

                break;
            }
            case 5: {
                // Logout needs confirmation. The request is only sent from the positive button,
                // and cancel just dismisses the dialog.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this.context);
                alertBuilder.setMessage(this.daoManager.getStringByKey("confirm_logout", this.language));
                alertBuilder.setPositiveButton(this.daoManager.getStringByKey("ok", this.language), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new loading dialog is created on each confirmation. The logout
                        // listeners then hide it.
                        loadingDialog = new LoadingDialog(context, daoManager.getStringByKey("logout", language));
                        loadingDialog.showLoading();

                        ApiClient.logout(logTag, logoutListener, logoutErrorListener);

                        // "logout" is tracked when the request is sent, and the listeners later
                        // track success or error.
                        configManager.trackLogin("logout");
                    }
                });
                alertBuilder.setNegativeButton(this.daoManager.getStringByKey("cancel", language), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

                break;
            }
        }
    }

    /**
     * Used by both the cache path and the network path. A response that fails the status check
     * leaves userInfo and the header unchanged.
     */
    private void applyUserInfo(JSONObject response) {
        boolean status = JsonParser.optBoolean(response, "status");
        int errorCode = JsonParser.optInt(response, "errorCode");
        if (status && errorCode == 0) {
            JSONObject data = JsonParser.optJsonObject(response, "data");

            // A new profile replaces the previous one. Missing string keys become "" and missing
            // ints come from optInt.
            userInfo = new UserProfile();
            userInfo.setUserId(JsonParser.optString(data, "userId", ""));
            userInfo.setUseAlias(JsonParser.optString(data, "useAlias", ""));
            userInfo.setDefaultAlias(JsonParser.optString(data, "defaultAlias", ""));
            userInfo.setFullname(JsonParser.optString(data, "fullname", ""));
            userInfo.setAvatar(JsonParser.optString(data, "avatar", ""));
            userInfo.setLevel(JsonParser.optInt(data, "level"));
            userInfo.setVipLevel(JsonParser.optInt(data, "vipLevel"));
            userInfo.setTotalFollower(JsonParser.optInt(data, "totalFollower"));

            // The avatar is loaded through Volley's shared image loader and may appear after the
            // text fields.
            avatarView.setImageUrl(userInfo.getAvatar(), VolleyManager.getImageLoader());
            nameView.setText(userInfo.getDisplayName());
            levelView.setText(String.format(levelVipFormat, userInfo.getLevel(), userInfo.getVipLevel()));
        }
    }

    /**
     * Called only from SessionCallback after the session opens. When the game info has not
     * arrived, the invite is silently skipped.
     */
    private void showInviteDialog(final Session session) {
        if (gameInfo == null) {
            return;
        }

        Bundle params = new Bundle();
        // For example, with game name "Dice" the message is "Invited you to play Dice", and the
        // data field carries {"gameId":...,"gameName":"Dice"}.
        params.putString("message", "Invited you to play " + gameInfo.getGameName());

        JSONObject data = new JSONObject();
        try {
            data.put("gameId", gameInfo.getGameId());
            data.put("gameName", gameInfo.getGameName());
            params.putString("data", data.toString());

            WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(context, session, params);
            builder.setOnCompleteListener(new InviteDialogListener(this));
            WebDialog webDialog = builder.build();
            webDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs the type and three string arguments, which may be null, into a
     * "com.ralbetec.torderio.MESSAGE" broadcast.
     */
    private void sendBroadcastMessage(int msgType, String arg1, String arg2, String arg3) {
        Intent messageIntent = new Intent("com.ralbetec.torderio.MESSAGE");
        Bundle bundle = new Bundle();
        bundle.putInt("msgtype", msgType);
        bundle.putString("arg1", arg1);
        bundle.putString("arg2", arg2);
        bundle.putString("arg3", arg3);
        messageIntent.putExtras(bundle);
        context.sendBroadcast(messageIntent);
    }

    /**
     * Fires on every session state change. The isOpened check keeps the invite from showing while
     * opening is still in progress or after a failure.
     */
    private final class SessionCallback implements Session.StatusCallback {
        @Override
        public final void call(Session session, SessionState state, Exception exception) {
            // Only an opened session leads to the invite dialog. Other callbacks are
            // ignored.
            if (session.isOpened()) {
                showInviteDialog(session);
            }
        }
    }
}
