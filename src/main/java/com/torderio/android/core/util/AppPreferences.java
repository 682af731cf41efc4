/*
 * Keeps session, account, Game SDK, chat and app settings as key/value pairs in one
 * SharedPreferences store, behind a lazily created shared instance. Callers get the object from
 * getInstance() and must call init(Context) before any getter or setter, because the store and its
 * single shared Editor are null until then. Every setter puts one value on that shared Editor and
 * commits it at once. Every getter reads straight from the store and falls back to a fixed
 * default, usually the empty string or false. clearSession() removes the login-related subset of
 * keys in one commit.
 */
package com.torderio.android.core.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPreferences {

    //------------------------------------------------------------
    //---------------------------- Fields ------------------------
    //------------------------------------------------------------
    private final static String accessTokenKey = "com.torderio.android.accessToken";
	private final static String refreshTokenKey = "com.torderio.android.refreshToken";
	private final static String expireKey = "com.torderio.android.expire";
    private final static String userIdKey = "com.torderio.android.userId";
    private final static String displayNameKey = "com.torderio.android.displayName";
    private final static String emailKey = "com.torderio.android.email";
    private final static String fullNameKey = "com.torderio.android.fullName";
    private final static String avatarKey = "com.torderio.android.avatar";
    private final static String quickDeviceIdKey = "com.torderio.android.quickDeviceId";
    private final static String isLoginKey = "com.torderio.android.isLogin";
    private final static String isQuickKey = "com.torderio.android.isQuick";
    private final static String isRememberKey = "com.torderio.android.isRemember";
    private final static String devIdKey = "com.torderio.android.devId";
    private final static String pointUnitKey = "com.torderio.android.pointUnit";
    private final static String gaIdKey = "com.torderio.android.gaId";

    /**
     * Created once in init() as a ContextPreferences. It is null before init(), so a getter called
     * earlier throws NullPointerException.
     */
    private SharedPreferences prefs;
    /**
     * One Editor from init(), reused by every setter and by clearSession(). Each setter commits
     * right after its put, so no edit stays pending between calls.
     */
    private SharedPreferences.Editor editor;

    /**
     * Held statically and created on the first getInstance() call.
     */
    private static AppPreferences instance;
    
    //------------------------------------------------------------
    //-------------------------- Methods -------------------------
    //------------------------------------------------------------
    public AppPreferences() {
    }
    
    /**
     * Builds the instance on the first call only. Later calls return the same object, with
     * whatever store an earlier init() bound.
     */
    public static AppPreferences getInstance() {
        if(instance == null)
            instance = new AppPreferences();
        return instance;
    }
    
    /**
     * Only a call made while a field is still null fills it, so later calls keep the first store
     * and ignore the new Context. Returns this for chaining, e.g.
     * getInstance().init(ctx).getUserId().
     */
    public AppPreferences init(Context context) {
        if(prefs == null)
            prefs = new ContextPreferences(context);

        if(editor == null)
            editor = prefs.edit();

        return this;
    }

    /** Begin Getters and Setters **/
    public void setAccessToken(String accessToken) {
        // commit() writes synchronously on the calling thread. Its boolean result is ignored here
        // and in every other setter.
        editor.putString(accessTokenKey, accessToken).commit();
    }

    public String getAccessToken() {
        // An empty string means no token was stored, or clearSession() has removed it.
        return prefs.getString(accessTokenKey, "");
    }
    
    public void setRefreshToken(String refreshToken) {
        // This key is not in the clearSession() list, so the refresh token outlives a session
        // clear.
        editor.putString(refreshTokenKey, refreshToken).commit();
    }

    private String getRefreshToken() {
        return prefs.getString(refreshTokenKey, "");
    }
    
    public void setExpire(String expire) {
        editor.putString(expireKey, expire).commit();
    }

    private String getExpire() {
        return prefs.getString(expireKey, "");
    }
    
    public void setUserId(String userId) {
        editor.putString(userIdKey, userId).commit();
    }

    public String getUserId() {
        return prefs.getString(userIdKey, "");
    }
    
    public void setDisplayName(String displayName) {
        editor.putString(displayNameKey, displayName).commit();
    }

    public String getDisplayName() {
        return prefs.getString(displayNameKey, "");
    }

    public void setAvatar(String avatar) {
        editor.putString(avatarKey, avatar).commit();
    }

    public String getAvatar() {
        return prefs.getString(avatarKey, "");
    }
    
    private void setEmail(String email) {
        editor.putString(emailKey, email).commit();
    }

    private String getEmail() {
        return prefs.getString(emailKey, "");
    }

    private void setFullName(String fullName) {
        editor.putString(fullNameKey, fullName).commit();
    }

    private String getFullName() {
        return prefs.getString(fullNameKey, "");
    }

    public void setQuickDeviceId(String quickDeviceId) {
        editor.putString(quickDeviceIdKey, quickDeviceId).commit();
    }

    public String getQuickDeviceId() {
        return prefs.getString(quickDeviceIdKey, "");
    }
    
    public void setDevId(String devId){
    	editor.putString(devIdKey, devId).commit();
    }
    
    public String getDevId(){
    	return prefs.getString(devIdKey, "");
    }
    
    public void setPointUnit(String pu){
    	editor.putString(pointUnitKey, pu).commit();
    }
    
    public String getPointUnit(){
    	return prefs.getString(pointUnitKey, "");
    }
    
    /**
     * This method only ever writes true. The flag reads false again only after clearSession()
     * removes the key and isLoggedIn() falls back to its default.
     */
    public void markLoggedIn() {
        editor.putBoolean(isLoginKey, true).commit();
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(isLoginKey, false);
    }
    
    public void setQuick(boolean isQuick) {
        editor.putBoolean(isQuickKey, isQuick).commit();
    }

    public boolean isQuick() {
        return prefs.getBoolean(isQuickKey, false);
    }
    
    /**
     * No method here writes false and clearSession() leaves this key alone, so once marked,
     * isRemember() keeps returning true.
     */
    public void markRemember() {
        editor.putBoolean(isRememberKey, true).commit();
    }

    public boolean isRemember() {
        return prefs.getBoolean(isRememberKey, false);
    }
    
    public void setGaId(String gaId){
    	editor.putString(gaIdKey, gaId).commit();
    }
    
    public String getGaId(){
    	return prefs.getString(gaIdKey, "");
    }

    /**
     * Stages nine removals on the shared Editor and writes them with one commit. The refresh
     * token, remember flag, device ids, point unit, GA id, language and Game SDK values are not in
     * the list and survive. Removed keys read back as their getter defaults, e.g. getUserId()
     * returns "" and isLoggedIn() returns false.
     */
    public void clearSession() {
        editor.remove(accessTokenKey);
        editor.remove(expireKey);
        editor.remove(userIdKey);
        editor.remove(displayNameKey);
        editor.remove(avatarKey);
        editor.remove(emailKey);
        editor.remove(fullNameKey);
        editor.remove(isLoginKey);
        editor.remove(isQuickKey);
        editor.commit();
    }

    //------------------------------------------------------------
    //-------------------------- Settings ------------------------
    //------------------------------------------------------------
    private final static String MQTTRetryIntervalKey = "com.torderio.android.MQTTRetryInterval";

    @SuppressWarnings("unused")
    private long getMqttRetryInterval() {
        return prefs.getLong("MQTTRetryInterval", 0);
    }

    private void setMqttRetryInterval(long value) {
        editor.putLong(MQTTRetryIntervalKey, value).commit();
    }

    @SuppressWarnings("unused")
    private boolean isSuGranted() {
        return prefs.getBoolean("isSuGranted", false);
    }

    @SuppressWarnings("unused")
    private void setSuGranted(boolean value) {
        editor.putBoolean("isSuGranted", value).commit();
    }

    /**
     * The value is stored as given under the unprefixed key lastModified. No parsing or format
     * check happens here.
     */
    public void setLastModified(String value) {
        editor.putString("lastModified", value).commit();
    }

    public String getLastModified() {
        return prefs.getString("lastModified", "");
    }

    //------------------------------------------------------------
    //---------------------------- META --------------------------
    //------------------------------------------------------------
    public String getLang() {
        // Returns "en" when no language has been saved. clearSession() does not remove this key.
        return prefs.getString("com.torderio.lang", "en");
    }
    
    public void setLang(String value) {
        editor.putString("com.torderio.lang", value).commit();
    }
    
    /**
     * Writes 0 instead of removing the key, so getUnread() then reads a stored 0.
     */
    public void resetUnread() {
        editor.putInt("com.torderio.unread", 0).commit();
    }

    @SuppressWarnings("unused")
    private int getUnread() {
        return prefs.getInt("com.torderio.unread", 0);
    }

    /**
     * The flag stays set until false is written, because clearSession() does not remove it.
     */
    public void setShouldUpdatePassword(boolean updatePassword) {
    	editor.putBoolean("com.torderio.shouldUpdatePassword", updatePassword).commit();
    }
    
    public boolean shouldUpdatePassword() {
    	return prefs.getBoolean("com.torderio.shouldUpdatePassword", false);
    }
    
    //------------------------------------------------------------
    //---------------------------- GAMESDK --------------------------
    //------------------------------------------------------------
    private static final String savedEmailKey = "com.torderio.emailFromGameSDK";
    private static final String savedUsernameKey = "com.torderio.usernameFromGameSDK";
    private static final String savedGameSDKAccessTokenKey = "com.torderio.GameSDKAccessToken";
    private static final String isFromGameSDKKey = "com.torderio.FromGameSDK";


    public void setEmailFromGameSdk(String email){
        editor.putString(savedEmailKey, email).commit();
    }
    public String getEmailFromGameSdk(){
        return prefs.getString(savedEmailKey,"");
    }
    public void setUsernameFromGameSdk(String username){
        editor.putString(savedUsernameKey, username).commit();
    }
    public String getUsernameFromGameSdk(){
        return prefs.getString(savedUsernameKey,"");
    }
    public void setGameSdkAccessToken(String accessToken){
        editor.putString(savedGameSDKAccessTokenKey, accessToken).commit();
    }
    public String getGameSdkAccessToken(){
        return prefs.getString(savedGameSDKAccessTokenKey,"");
    }
    /**
     * This method only ever writes true, and nothing in this class resets the flag.
     */
    public void markFromGameSdk() {
        editor.putBoolean(isFromGameSDKKey, true).commit();
    }
    public boolean isFromGameSdk() {
        return prefs.getBoolean(isFromGameSDKKey, false);
    }
    //------------------------------------------------------------
    //---------------------------- External user --------------------------
    //------------------------------------------------------------
    private static final String externalUserIdKey = "com.ralbetec.torderio.userId";

    /**
     * The key is separate from the one behind getUserId(), so the two ids are stored and cleared
     * independently; clearSession() leaves this one.
     */
    public void setExternalUserId(String value) {
        editor.putString(externalUserIdKey, value).commit();
    }

    public String getExternalUserId() {
        return prefs.getString(externalUserIdKey, "");
    }
    //------------------------------------------------------------
    //---------------------------- Active Topic --------------------------
    //------------------------------------------------------------
    private static final String activeTopicKey = "activeTopic";

    /**
     * This method and getActiveTopic() are synchronized on the instance, so a read cannot
     * interleave with this put-and-commit. No other method here takes that lock.
     */
    public synchronized void setActiveTopic(String value) {
        editor.putString(activeTopicKey, value).commit();
    }

    public synchronized String getActiveTopic() {
        return prefs.getString(activeTopicKey, "");
    }

    // Stores the username under the display name key
    private void storeDisplayName(String username){
        // A later setDisplayName() overwrites the same key, and clearSession() removes it.
        editor.putString(AppPreferences.displayNameKey, username).commit();
    }
    
    //------------------------------------------------------------
    //--------------------------- Chat Prefs ---------------------
    //------------------------------------------------------------
    private static final String chatTextColorKey = "com.torderio.android.chat.textColor";
    private static final String chatFrontCamera = "com.torderio.android.chat.frontCamera";

    public String getChatTextColor() {
        // Returns "black" until setChatTextColor() stores another value. clearSession() leaves
        // this key.
        return prefs.getString(chatTextColorKey, "black");
    }

    public void setChatTextColor(String chatTextColor) {
        editor.putString(chatTextColorKey, chatTextColor).commit();
    }

    public boolean isChatFrontCamera(){
        // Defaults to true, so the front camera is used until false is stored.
        return prefs.getBoolean(chatFrontCamera, true);
    }

    public void setChatFrontCamera(boolean frontCamera){
        editor.putBoolean(chatFrontCamera, frontCamera).commit();
    }

    //------------------------------------------------------------
    //---------------------------- Game --------------------------
    //------------------------------------------------------------
    private static final String gameIdKey = "com.torderio.android.gameId";
    /**
     * Returns "" when nothing has been written under gameIdKey.
     */
    public String getGameId(){
        return prefs.getString(gameIdKey, "");
    }
}
