package jp.obririx.applinkNetwork.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.obririx.pesm.Host;
import jp.obririx.pesm.Main;
import jp.quatenex.line.freecoin.sdk.LineTracker;
import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.analysis.AnalysisNetworkConsts;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.EncryptionUtils;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.recommend.RecommendNetworkCore;
import jp.valdelix.sdk.reward.RewardNetwork;
import jp.valdelix.sdk.reward.RewardNetworkConsts;
import jp.valdelix.sdk.reward.RewardNetworkCore;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;
import standin.ValdelixAdServer;
import standin.ValdelixAdServer.Request;

/** ApplinkReward called as the engine calls it, and the SDK calls it doesn't wrap. */
@RunWith(RobolectricTestRunner.class)
public class ApplinkRewardTest {
    private static final String AN1 = "/analysis/regist.php";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ApplinkReward reward = new ApplinkReward();
    private ValdelixAdServer server;

    /** What an SDK handler was given. */
    private static class Result extends ValdelixNetworkHandler {
        volatile boolean done;
        volatile Object value;
        volatile Throwable error;

        @Override
        public void onSuccess(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void onFailure(Throwable e) {
            error = e;
            done = true;
        }

        Result await() throws InterruptedException {
            Host.waitFor(() -> done);
            return this;
        }
    }

    @Before
    public void launch() throws Exception {
        server = Host.adServer();
        Robolectric.buildActivity(Main.class).setup();
        // the SDK's statics as a new process has them (Robolectric keeps them from test to test)
        for (String field : new String[] { "_context", "udid", "userid" }) {
            Field f = ValdelixSettings.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        ValdelixSettings.setIsInitialized(false);
        ValdelixSettings.clearIsLogin();
        Field cache = ValdelixCache.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stop() {
        LineTracker.stopTracker();
    }

    private void initialize(String appliId) throws Exception {
        server.serveApp(appliId, "jp.test." + appliId, "Main", "cat_" + appliId, "JP");
        assertTrue(reward.ApplinkReward_Initialize(appliId, false));
        Host.waitFor(() -> reward.ApplinkReward_IsInitialized() != 0);
        assertEquals(1, reward.ApplinkReward_IsInitialized());
    }

    /** An app of another maker, served by the ad server and installed on this device. */
    private void otherApp(String appliId) {
        server.serveApp(appliId, "jp.other." + appliId, "Main", "cat_" + appliId, "JP");
        PackageInfo info = new PackageInfo();
        info.packageName = "jp.other." + appliId;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private List<Request> sent(String path, String name, String value) {
        return server.received(path).stream().filter(r -> value.equals(r.param(name))).collect(Collectors.toList());
    }

    private SharedPreferences prefs(SdkType type) {
        return context.getSharedPreferences(type.getTypeName(), Context.MODE_PRIVATE);
    }

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("Valdelix").stream().anyMatch(log -> String.valueOf(log.msg).contains(text));
    }

    /** Initialize (sandbox) makes and keeps the UDID and registers the install; Terminate; Initialize (release). */
    @Test
    public void initializeAndTerminate() throws Exception {
        initialize("app13");
        String udid = reward.ApplinkReward_GetUdid();
        assertEquals(udid, ValdelixNetwork.getUdid());
        assertEquals(udid, Udid.loadUdid(context));
        List<Request> install = sent("/reward/app/install/regist.php", "udid", udid);
        assertEquals(1, install.size());
        assertEquals("app13", install.get(0).param("appli_id"));
        assertEquals("1", new RewardNetworkCore().getCampaignFlg());
        assertEquals("cat_app13", ValdelixSettings.getCategoryId());
        assertEquals(1, sent("/ad/external/app/install/regist.php", "udid", udid).size());
        assertTrue(ValdelixNetwork.isDebug());
        assertEquals("2.1.3", reward.ApplinkReward_GetSDKVer());
        assertEquals(reward.ApplinkReward_GetSDKVer(), ValdelixNetwork.getSdkVersion());
        assertEquals("", ValdelixNetwork.getSdkRevision());

        assertTrue(reward.ApplinkReward_Terminate());
        assertEquals(0, reward.ApplinkReward_IsInitialized());
        assertNull(reward.ApplinkReward_GetUdid());

        assertTrue(reward.ApplinkReward_Initialize("app13", true));
        Host.waitFor(() -> reward.ApplinkReward_IsInitialized() != 0);
        assertEquals(1, reward.ApplinkReward_IsInitialized());
        assertFalse(ValdelixNetwork.isDebug());
        assertEquals(udid, reward.ApplinkReward_GetUdid());
        assertEquals(1, sent("/reward/app/install/regist.php", "udid", udid).size());
    }

    /** Initialize's errors: an app id the server refuses, one it doesn't know, none: state 2 and the reason. */
    @Test
    public void initializeRefused() throws Exception {
        server.serveApp("app13r", "jp.test.app13r", "Main", "1", "JP");
        server.refuse("app13r");
        reward.ApplinkReward_Initialize("app13r", false);
        Host.waitFor(() -> reward.ApplinkReward_IsInitialized() != 0);
        assertEquals(2, reward.ApplinkReward_IsInitialized());
        assertNull(reward.ApplinkReward_GetUdid());
        assertEquals(-1, reward.ApplinkReward_IsEnableAppliList());

        String[][] cases = { { "app13r", ErrorCode.VALDELIX_APPLICATION_INSTALL_ERROR.getMessage() },
                { "app13unknown", ErrorCode.VALDELIX_APPLICATION_NOT_FOUND.getMessage() },
                { "", ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage() } };
        for (String[] c : cases) {
            Result result = new Result();
            ValdelixNetwork.initialize(context, c[0], ValdelixConsts.Environment.SANDBOX, result);
            assertEquals("Reward: " + c[1], result.await().error.getMessage());
        }
        assertFalse(ValdelixSettings.isInitialized());
        assertNull(prefs(SdkType.SDK_REWARD).getString(RewardNetworkConsts.initializeFlgPrefKey, null));
    }

    /** The user id is stored, reported (AN-1, 14) and the resume that follows logs in with it. */
    @Test
    public void setUserId() throws Exception {
        otherApp("app14b");
        initialize("app14");
        String udid = reward.ApplinkReward_GetUdid();
        server.installed(udid, "app14b");

        reward.ApplinkReward_SetUserId("user14");
        Host.waitFor(() -> RewardNetworkCore.getInstalledAppliIdList().contains("app14b")
                && !sent("/reward/app/install/report/regist.php", "appli_id_list[]", "app14b").isEmpty());
        Request an1 = sent(AN1, "udid", udid).stream().filter(r -> "14".equals(r.param("action_type"))).findFirst().get();
        assertEquals("user14", an1.param("user_id"));
        assertEquals(udid, sent("/reward/auth/login.php", "user_id", "user14").get(0).param("udid"));
        String stored = prefs(SdkType.SDK_VALDELIX).getString(EncryptionUtils.encryptAES128("userid0519", "userid"), null);
        assertEquals("user14", EncryptionUtils.decryptAES128("userid0519", stored));
        assertEquals("user14", ValdelixSettings.getUserId());
    }

    /** Resume caches the installed ad apps (L-7) and posts first boot and DAU once (AN-1, 1 and 2). */
    @Test
    public void resume() throws Exception {
        otherApp("app15b");
        server.addAd("ad15", "app15b", "1", "loc15");
        initialize("app15");
        String udid = reward.ApplinkReward_GetUdid();
        SharedPreferences analysis = prefs(SdkType.SDK_ANALYSIS);
        Host.waitFor(() -> RecommendNetworkCore.getInstalledAdidList().contains("ad15")
                && analysis.contains(AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_FIRST_BOOT)
                && analysis.contains(AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_REGIST_DATE));
        assertEquals("1", EncryptionUtils.decryptAES128(AnalysisNetworkConsts.ANALYSIS_SHPREF_ENC_KEY_FIRST_BOOT,
                analysis.getString(AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_FIRST_BOOT, null)));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), EncryptionUtils.decryptAES128(
                AnalysisNetworkConsts.ANALYSIS_SHPREF_ENC_KEY_REGIST_DATE,
                analysis.getString(AnalysisNetworkConsts.ANALYSIS_SHPREF_KEY_REGIST_DATE, null)));

        int sessions = sent("/ad/auth/login.php", "udid", udid).size() + server.received("/ad/auth/checkLoginStatus.php").size();
        reward.ApplinkReward_Resume();
        Host.waitFor(() -> sent("/ad/auth/login.php", "udid", udid).size()
                + server.received("/ad/auth/checkLoginStatus.php").size() > sessions);
        for (String type : new String[] { "1", "2" }) {
            assertEquals(1, sent(AN1, "udid", udid).stream().filter(r -> type.equals(r.param("action_type"))).count());
        }
    }

    /** The offer-wall status, cached until clearAdStatusCache; getInitializeFlg. */
    @Test
    public void appListStatus() throws Exception {
        initialize("app16");
        assertEquals("1", RewardNetwork.getInitializeFlg());
        int asked = server.received("/reward/banner/detail.php").size();
        server.setBanner(ValdelixAdServer.REWARD, 1, 60);
        reward.ApplinkReward_QueryAppListStatus();
        Host.waitFor(() -> reward.ApplinkReward_IsEnableAppliList() == 1);

        server.setBanner(ValdelixAdServer.REWARD, 0, 60);
        reward.ApplinkReward_QueryAppListStatus();
        assertEquals(1, reward.ApplinkReward_IsEnableAppliList());
        RewardNetwork.clearAdStatusCache();
        reward.ApplinkReward_QueryAppListStatus();
        Host.waitFor(() -> reward.ApplinkReward_IsEnableAppliList() == 0);
        assertEquals(asked + 2, server.received("/reward/banner/detail.php").size());
    }

    /** Whether all apps are installed (R-11, after the reward login with the user id): app17b is not. */
    @Test
    public void allAppsInstalled() throws Exception {
        server.serveApp("app17b", "jp.test.app17b", "Main", "1", "JP");
        initialize("app17");
        reward.ApplinkReward_SetUserId("user17");
        reward.ApplinkReward_QueryAllAppInstalled();
        Host.waitFor(() -> logged("\"all_install_flg\": \"1\""));
        assertTrue(server.received("/reward/app/checkAllInstall.php").stream().anyMatch(r -> r.cookie.contains("vdx_reward=")));
    }

    /** The recommend list status (L-4 per ad model), getAdStatus(model), clearAdStatusCache. */
    @Test
    public void recommendListStatus() throws Exception {
        initialize("app20");
        server.setBanner("1", 1, 60);
        reward.ApplinkReward_QueryEnableRecommendList();
        Host.waitFor(() -> reward.ApplinkReward_IsEnableRecommendList() == 1);

        server.setBanner("5", 0, 60);
        Result interstitial = new Result();
        RecommendNetwork.getAdStatus(ValdelixConsts.AdModel.INTERSTITIAL, interstitial);
        assertEquals(0, interstitial.await().value);
        server.setBanner("5", 1, 60);
        Result cached = new Result();
        RecommendNetwork.getAdStatus(ValdelixConsts.AdModel.INTERSTITIAL, cached);
        assertEquals(0, cached.await().value);
        RecommendNetwork.clearAdStatusCache();
        Result fresh = new Result();
        RecommendNetwork.getAdStatus(ValdelixConsts.AdModel.INTERSTITIAL, fresh);
        assertEquals(1, fresh.await().value);
    }

    /** The unread count of an ad model and location (L-11). */
    @Test
    public void unreadCount() throws Exception {
        initialize("app24");
        Result before = new Result();
        RecommendNetwork.getUnreadCount(ValdelixConsts.AdModel.LIST, "loc24", before);
        int unread = (Integer) before.await().value;
        server.serveApp("app24b", "jp.test.app24b", "Main", "1", "JP");
        server.addAd("ad24a", "app24b", "1", "loc24");
        server.addAd("ad24b", "app24b", "1", "loc24");
        server.addAd("ad24c", "app24b", "1", "other24");
        Result after = new Result();
        RecommendNetwork.getUnreadCount(ValdelixConsts.AdModel.LIST, "loc24", after);
        assertEquals(unread + 2, after.await().value);
    }

    /** Whether an app is installed on this device. */
    @Test
    public void installedAppli() throws Exception {
        otherApp("app25b");
        initialize("app25");
        assertTrue(RecommendNetwork.isInstalledAppli("jp.other.app25b"));
        assertFalse(RecommendNetwork.isInstalledAppli("jp.other.absent"));
    }

    /** A reach point is posted (AN-1, action type 3). */
    @Test
    public void postAnalysisData() throws Exception {
        initialize("app26");
        reward.ApplinkReward_PostAnalysisData("stage26");
        Host.waitFor(() -> !sent(AN1, "result_id", "stage26").isEmpty());
        Request an1 = sent(AN1, "result_id", "stage26").get(0);
        assertEquals("3", an1.param("action_type"));
        assertEquals(reward.ApplinkReward_GetUdid(), an1.param("udid"));
    }

    /** The SDK's request codes, which handleActivityResult acts on. */
    @Test
    public void requestCodes() {
        ValdelixNetwork.setRequestCodeRange(100, 110);
        assertTrue(ValdelixWorks.isRequestCode(110));
        assertFalse(ValdelixWorks.isRequestCode(111));
        ValdelixNetwork.setRequestCode(7);
        assertTrue(ValdelixWorks.isRequestCode(7));
        assertFalse(ValdelixWorks.isRequestCode(100));
        ValdelixNetwork.handleActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("ignoreClose", true));
        ValdelixNetwork.setRequestCodeRange(0, 0);
    }

    /** Calls before initialisation: NEED_TO_INITIALIZE, and nothing is stored or sent. */
    @Test
    public void beforeInitialize() throws Exception {
        otherApp("app00b");
        int received = server.received.size();
        Result status = new Result();
        RewardNetwork.getAdStatus(status);
        Result unread = new Result();
        RecommendNetwork.getUnreadCount(ValdelixConsts.AdModel.LIST, "loc00", unread);
        Result reach = new Result();
        AnalysisNetwork.postReachPointData("stage00", reach);
        for (Result result : new Result[] { status, unread, reach }) {
            assertEquals(ErrorCode.VALDELIX_NEED_TO_INITIALIZE.getMessage(), result.await().error.getMessage());
        }
        reward.ApplinkReward_QueryAppListStatus();
        reward.ApplinkReward_SetUserId("user00");
        assertEquals(-1, reward.ApplinkReward_IsEnableAppliList());
        assertNull(RewardNetwork.getInitializeFlg());
        assertFalse(RecommendNetwork.isInstalledAppli("jp.other.app00b"));
        assertEquals(received, server.received.size());

        initialize("app00");
        assertEquals("1", RewardNetwork.getInitializeFlg());
        assertNull(ValdelixSettings.getUserId());
    }

    /** All installed asked without a user id, and with a user id the server refuses (202403001): no reward login. */
    @Test
    public void allInstalledLoginErrors() throws Exception {
        initialize("appLogin");
        Result noUser = new Result();
        RewardNetwork.getAllInstallFlg(noUser);
        assertEquals("userid required for reward login", noUser.await().error.getMessage());

        server.refuse("userRefused");
        reward.ApplinkReward_SetUserId("userRefused");
        Result refused = new Result();
        RewardNetwork.getAllInstallFlg(refused);
        assertEquals(ErrorCode.VALDELIX_AUTH_LOGIN_ERROR.getMessage(), refused.await().error.getMessage());
        assertFalse(ValdelixSettings.isLogin(SdkType.SDK_REWARD));
    }

    /** A status of false (L-4 without a banner): a failure, not cached; the engine's state stays unknown. */
    @Test
    public void statusFalse() throws Exception {
        initialize("appNoBanner");
        server.clearBanner("1");
        int asked = server.received("/ad/external/banner/detail.php").size();
        reward.ApplinkReward_QueryEnableRecommendList();
        Result status = new Result();
        RecommendNetwork.getAppListStatus(status);
        assertEquals(ErrorCode.VALDELIX_UNEXPECTED_ERROR.getMessage(), status.await().error.getMessage());
        Host.waitFor(() -> server.received("/ad/external/banner/detail.php").size() == asked + 2);
        assertEquals(-1, reward.ApplinkReward_IsEnableRecommendList());
    }

    /** EncryptionUtils: a deterministic upper-case hex round trip; null in, null out; what doesn't decrypt gives null. */
    @Test
    public void encryption() {
        String enc = EncryptionUtils.encryptAES128("key0519", "plain text");
        assertEquals(enc, EncryptionUtils.encryptAES128("key0519", "plain text"));
        assertTrue(enc.matches("([0-9A-F]{32})+"));
        assertEquals("plain text", EncryptionUtils.decryptAES128("key0519", enc));
        assertNull(EncryptionUtils.encryptAES128("key0519", null));
        assertNull(EncryptionUtils.decryptAES128("key0519", null));
        assertNull(EncryptionUtils.decryptAES128("other", enc));
        assertNull(EncryptionUtils.decryptAES128("key0519", enc.substring(1)));
        assertNull(EncryptionUtils.decryptAES128("key0519", "ZZ" + enc.substring(2)));
    }
}
