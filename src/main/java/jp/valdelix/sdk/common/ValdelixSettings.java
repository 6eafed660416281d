/*
 * Holds SDK-wide settings and session state in static fields that every caller in the process
 * shares. init has to run first: it stores the application context, app id and environment, resets
 * the category id to null, and builds the user-agent parameter lists for POST and GET requests
 * once, so they are not rebuilt for each request. The user id is cached in memory and backed by an
 * encrypted shared-preferences entry. getUserId loads it lazily, and a change of user clears the
 * login flags of every SDK type.
 */
package jp.valdelix.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valdelix.sdk.common.network.ValdelixConnectionUtils;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.Utils;

import org.apache.http.message.BasicNameValuePair;

public class ValdelixSettings {
    /**
     * SDK全体のバージョン
     */
    private static final String sdkversion = "2.1.3";

    // SDK名称
    private static final String sdkname = ValdelixConstsForSDK.SDK_NAME;

    /**
     * デバッグ
     */
    private static boolean _debug = false;

    /**
     * コンテキスト
     */
    private static Context _context = null;

    /**
     * 国コード
     */
    private static String countryCode = null;

    /**
     * めりめりカテゴリID
     */
    private static String categoryId = "";

    /**
     * めりめりアプリID
     */
    private static String appliId = "";

    /**
     * 実行環境
     */
    private static ValdelixConsts.Environment environment = ValdelixConsts.Environment.SANDBOX;

    /**
     * HTTP - Connection Timeout [ms]
     */
    private static int connectionTimeout = ValdelixConstsForSDK.defaultConnectionTimeout;

    /**
     * HTTP - Socket Timeout [ms]
     */
    private static int socketTimeout = ValdelixConstsForSDK.defaultSocketTimeout;

    /**
     * SDK全体で一度設定される想定のUDID<br />
     */
    private static String udid = null;

    /**
     * SDK全体で一度設定される想定のUserID<br />
     */
    private static String userid = null;

    // ログイン済フラグ
    private static Map<ValdelixConstsForSDK.SdkType,Boolean> loginStates = new HashMap<>();

    /**
     * 初期化が完了したかどうかを示すフラグ。<br />
     */
    private static boolean isInitialized = false;

    // 要求送信時に付与するUserAgentパラメータ。母国パラメータが変化することは想定せず、リクエスト送信の度にチェックしないようにする。
    private static List<BasicNameValuePair> uaParamsPOST = null;
    /**
     * Both user-agent lists stay null until init runs, and the getters hand back these same list
     * objects.
     */
    private static List<BasicNameValuePair> uaParamsGET = null;

    /**
     * 指定した文字列をもとにショアドプリファレンス用の暗号化キーを生成する。(AES128)
     */
    private static String useridkey = EncryptionUtils.encryptAES128("userid0519", "userid");

    /**
     * 必要な値を設定する。<br />
     */
    public static void init(Context context, String appliId, ValdelixConsts.Environment environment) {
        // Only the application context is kept in the static field, so the stored reference does
        // not outlive an Activity that was passed in.
        setContext(context.getApplicationContext());
        setAppliId(appliId);
        setEnvironment(environment);
        // Each init replaces the empty-string default with null, so getCategoryId returns null
        // after init until someone sets it.
        setCategoryId(null);
        // 要求送信時用のUserAgentパラメータもここで生成する
        uaParamsPOST = ValdelixConnectionUtils.getUserAgentParameters(false);
        uaParamsGET = ValdelixConnectionUtils.getUserAgentParameters(true);
    }

    /**
     * SDKのバージョンを取得する。<br />
     * getAppVersion()				： SDKも含めた全体のバージョン<br />
     * getSDKRevision()				： SDKのリビジョン番号（不使用）<br />
     */
    public static String getSDKVersion() {
        return sdkversion;
    }

    /**
     * リビジョンを取得する。<br />
     * getAppVersion()				： SDKも含めた全体のバージョン<br />
     * getSDKVersion()				： SDKのバージョン<br />
     */
    public static String getSDKRevision() {
        // The revision is always the empty string.
        return "";
    }

    /**
     * SDK名を取得する。<br />
     */
    public static String getSDKName() {
        return sdkname;
    }

    /**
     * アプリのバージョンを取得する。<br />
     * getSDKVersion()				： SDKのバージョン<br />
     */
    public static String getAppVersion() {
        return Utils.getAppVersion();
    }

    public static void setDebug(boolean debug) {
        _debug = debug;
    }

    public static boolean isDebug() {
        return _debug;
    }

    public static Context getContext() {
        return _context;
    }

    public static void setContext(Context context) {
        _context = context;
    }

    public static void setCountryCode(String _countryCode){
        countryCode = _countryCode;
    }

    public static String getCountryCode(){
        return countryCode;
    }

    public static void setCategoryId(String _categoryId) {
        categoryId = _categoryId;
    }

    public static String getCategoryId() {
        return categoryId;
    }

    public static void setAppliId(String _appliId) {
        appliId = _appliId;
    }

    public static String getAppliId() {
        return appliId;
    }

    public static void setEnvironment(ValdelixConsts.Environment _environment) {
        environment = _environment;
    }

    public static ValdelixConsts.Environment getEnvironment() {
        return environment;
    }

    public static int getConnectionTimeout() {
        return connectionTimeout;
    }

    public static void setConnectionTimeout(int _msec) {
        connectionTimeout = _msec;
    }

    public static int getSocketTimeout() {
        return socketTimeout;
    }

    public static void setSocketTimeout(int _msec) {
        socketTimeout = _msec;
    }

    public static String getUdid() {
        return udid;
    }

    public static void setUdid(String _udid) {
        udid = _udid;
    }

    public static String getUserId() {

        // A lazy load happens only while no id is cached, and each such attempt first clears all
        // login flags, so no flag survives a reload from storage.
        if (userid == null) {
            clearIsLogin();

            Context context = getContext();

            // Before init there is no context, so null is returned and userid stays null; the next
            // call tries the load again, clearing the flags again.
            if (context == null) {
                return null;
            }

            SharedPreferences sp = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
            // A missing entry yields null, which leaves userid null and makes later calls repeat
            // this load.
            String encUserIdString = sp.getString(useridkey, null);

            if (encUserIdString != null) {

                // 復号化してセット
                userid = EncryptionUtils.decryptAES128("userid0519", encUserIdString);

            }
        }

        return userid;
    }

    public static void setUserId(String _userid) {
        // Empty input is normalised to null, so "" and null both mean no user.
        if(TextUtils.isEmpty(_userid)) {
            _userid = null;
        }

        // getUserId may first load the stored id. The flags are cleared when there is no current
        // id or it differs: with "A" stored, setting "A" keeps the flags, setting "B" clears them,
        // and setting any id while none is stored clears them too.
        if(getUserId() == null || !getUserId().equals(_userid)) {
            clearIsLogin();
        }

        userid = _userid;

        SharedPreferences sp = Utils.getSDKSharedPreferences(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
        SharedPreferences.Editor editor = sp.edit();
        // 暗号化して保存
        editor.putString(useridkey, EncryptionUtils.encryptAES128("userid0519", userid));

        // commit writes the encrypted value synchronously before returning, so a following
        // getUserId in a fresh process finds it.
        editor.commit();

    }

    public static List<BasicNameValuePair> getUaParamsPOST() {
        return uaParamsPOST;
    }

    public static List<BasicNameValuePair> getUaParamsGET() {
        return uaParamsGET;
    }

    public static boolean isLogin(ValdelixConstsForSDK.SdkType _sdkType) {
        Boolean _isLogin = loginStates.get(_sdkType);
        // An SDK type that was never set reports false rather than null.
        return _isLogin == null ? false : _isLogin;
    }

    public static void setIsLogin(ValdelixConstsForSDK.SdkType _sdkType, boolean _isLogin) {
        // Holds one flag per SdkType; setting it again overwrites the earlier value.
        loginStates.put(_sdkType, _isLogin);
    }

    public static void clearIsLogin() {
        loginStates.clear();
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static void setIsInitialized(boolean _isInitialized) {
        isInitialized = _isInitialized;
    }

}
