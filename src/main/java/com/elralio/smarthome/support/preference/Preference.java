package com.elralio.smarthome.support.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.elralio.smarthome.base.MainApplication;

/**
 * The app's saved settings, one SharedPreferences file: the terminal, the login (account, token,
 * user id, the cloud's keys), the account's information and the gesture password.
 */
public class Preference {

    private static final String NAME = "smarthome_preference";

    private static final String KEY_APP_ID = "appID";
    private static final String KEY_TERMINAL_ID = "terminalId";
    private static final String KEY_APP_TOKEN = "appToken";
    private static final String KEY_USER_ID = "userID";
    private static final String KEY_CLOUD_SECRET_KEY = "cloudSecretKey";
    private static final String KEY_CLOUD_AES_KEY = "cloudAESKey";
    private static final String KEY_IS_LOGIN = "isLogin";
    private static final String KEY_AUTO_LOGIN = "autoLogin";
    private static final String KEY_THIRD_PARTY_LOGIN = "thirdPartyLogin";
    private static final String KEY_CURRENT_ACCOUNT_ID = "currentAccountID";
    private static final String KEY_CURRENT_ACCOUNT_INFO = "currentAccountInfo";
    private static final String KEY_GESTURE_PASSWORD = "gesturePassword";

    private static Preference preference;

    private final Context context;
    private final SharedPreferences sp;

    private Preference(Context context) {
        this.context = context;
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The settings of the running application (made again when the application is a new one).
     */
    public static synchronized Preference getPreferences() {
        MainApplication application = MainApplication.getApplication();
        if (preference == null || preference.context != application) {
            preference = new Preference(application);
        }
        return preference;
    }

    private void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    /** This installation's id (LocalInfo.appID). */
    public String getAppID() {
        return sp.getString(KEY_APP_ID, "");
    }

    public void saveAppID(String appID) {
        putString(KEY_APP_ID, appID);
    }

    /** The id the cloud gave this terminal when it registered. */
    public String getTerminalId() {
        return sp.getString(KEY_TERMINAL_ID, "");
    }

    public void saveTerminalId(String terminalId) {
        putString(KEY_TERMINAL_ID, terminalId);
    }

    /** The login token; empty when logged out. */
    public String getAppToken() {
        return sp.getString(KEY_APP_TOKEN, "");
    }

    public void saveAppToken(String token) {
        putString(KEY_APP_TOKEN, token);
    }

    public String getUserID() {
        return sp.getString(KEY_USER_ID, "");
    }

    public void saveUserID(String userID) {
        putString(KEY_USER_ID, userID);
    }

    public void saveCloudSecretKey(String secretKey) {
        putString(KEY_CLOUD_SECRET_KEY, secretKey);
    }

    /** The AES key of the cloud's messages; null when none is saved. */
    public byte[] getCloudAESKey() {
        String key = sp.getString(KEY_CLOUD_AES_KEY, null);
        return key == null ? null : Base64.decode(key, Base64.NO_WRAP);
    }

    public void saveCloudAESKey(byte[] key) {
        putString(KEY_CLOUD_AES_KEY, key == null ? null : Base64.encodeToString(key, Base64.NO_WRAP));
    }

    public boolean isLogin() {
        return sp.getBoolean(KEY_IS_LOGIN, false);
    }

    public void saveIsLogin(boolean isLogin) {
        putBoolean(KEY_IS_LOGIN, isLogin);
    }

    public void saveAutoLogin(boolean autoLogin) {
        putBoolean(KEY_AUTO_LOGIN, autoLogin);
    }

    public void saveThirdPartyLogin(boolean thirdPartyLogin) {
        putBoolean(KEY_THIRD_PARTY_LOGIN, thirdPartyLogin);
    }

    /** The account (phone number) last logged in with; kept after a logout for the login screen. */
    public String getCurrentAccountID() {
        return sp.getString(KEY_CURRENT_ACCOUNT_ID, "");
    }

    public void saveCurrentAccountID(String accountID) {
        putString(KEY_CURRENT_ACCOUNT_ID, accountID);
    }

    /** The account's information as the cloud sent it (UserBean JSON). */
    public String getCurrentAccountInfo() {
        return sp.getString(KEY_CURRENT_ACCOUNT_INFO, "");
    }

    public void saveCurrentAccountInfo(String accountInfo) {
        putString(KEY_CURRENT_ACCOUNT_INFO, accountInfo);
    }

    public String getGesturePassword() {
        return sp.getString(KEY_GESTURE_PASSWORD, "");
    }

    public void saveGesturePassword(String password) {
        putString(KEY_GESTURE_PASSWORD, password);
    }

    /**
     * Forgets the login: token, user, the cloud's keys and the account's information. The
     * terminal and the account name stay.
     */
    public void clearLogin() {
        sp.edit()
                .putBoolean(KEY_IS_LOGIN, false)
                .putBoolean(KEY_AUTO_LOGIN, false)
                .remove(KEY_APP_TOKEN)
                .remove(KEY_USER_ID)
                .remove(KEY_CLOUD_SECRET_KEY)
                .remove(KEY_CLOUD_AES_KEY)
                .remove(KEY_CURRENT_ACCOUNT_INFO)
                .apply();
    }
}
