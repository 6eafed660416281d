/*
 * Drives the SDK's ad views inside a Robolectric Main activity, against the server given by
 * Host.adServer, and acts out the WebView's part by hand. It reads loaded URLs from the shadow
 * WebView, fetches pages over HTTP to collect their links, and calls the view's WebViewClient to
 * finish pages and follow taps. Each test first initialises a reward SDK for a new app id through
 * init, which also clears both status caches. It then checks the requests the server received, the
 * views under the content view, the intents started, and the events a Recorder heard.
 */
package jp.obririx.applinkNetwork.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obririx.pesm.Host;
import jp.obririx.pesm.Main;
import jp.quatenex.line.freecoin.sdk.LineTracker;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConsts.AdVerticalAlign;
import jp.valdelix.sdk.common.ValdelixErrors.ErrorCode;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWebViewListener;
import jp.valdelix.sdk.common.adview.ValdelixAdViewArea;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewInterstitial;
import jp.valdelix.sdk.common.adview.ValdelixAdViewScreen;
import jp.valdelix.sdk.common.util.Udid;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.reward.RewardNetwork;
import standin.ValdelixAdServer;
import standin.ValdelixAdServer.Request;

/** The SDK's ad views over Main, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    /**
     * A new server for each test; init and the tests set what it serves.
     */
    private ValdelixAdServer server;
    private Activity main;

    /** What an SDK call's listener received, in order. */
    static class Recorder implements ValdelixWebViewListener {
        /**
         * Synchronized because the SDK may call the listener from a thread other than the test's.
         * Events are kept as strings, so a whole sequence is compared with one assertEquals.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        public void OnOpened() {
            events.add("opened");
        }

        public void OnClosed() {
            events.add("closed");
        }

        public void OnClosedWithError(int code, String message) {
            // Records the numeric code, while failedOpen records the message, so the assertions
            // below build the two kinds differently.
            events.add("closedWithError " + code);
        }

        public void OnFailedOpen(Throwable e) {
            events.add("failedOpen " + e.getMessage());
        }
    }

    @Before
    public void launch() throws Exception {
        server = Host.adServer();
        // setup takes Main through create, start and resume before each test.
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    @After
    public void stop() {
        LineTracker.stopTracker();
    }

    /** The engine's part: ApplinkReward initialised for this app id (served, with category c-appId). */
    static ApplinkReward init(ValdelixAdServer server, String appId) throws Exception {
        // The app's category is c- plus its id; adPageLinks relies on this for the referral file
        // name.
        server.serveApp(appId, "jp.obririx.pesm", "jp.obririx.pesm.Main", "c-" + appId, "JP");
        ApplinkReward reward = new ApplinkReward();
        reward.ApplinkReward_Initialize(appId, false);
        // Waits for a non-zero state, then requires exactly 1, so any other non-zero state fails
        // here.
        Host.waitFor(() -> reward.ApplinkReward_IsInitialized() != 0);
        assertEquals(1, reward.ApplinkReward_IsInitialized());
        // Without these calls, getAdStatus could answer from a status cached in ValdelixCache by
        // an earlier test, without asking the server.
        RewardNetwork.clearAdStatusCache();
        RecommendNetwork.clearAdStatusCache();
        return reward;
    }

    /**
     * A depth-first search that includes the starting view itself.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Waits for an ad view of this type in the parent whose page the SDK has asked for. */
    private <T extends ValdelixAdViewCore> T opened(View parent, Class<T> type) throws Exception {
        // Requires exactly one such view that has already been told to load a URL, so a view that
        // is added but has not loaded keeps the wait going.
        Host.waitFor(() -> find(parent, type).size() == 1 && shadowOf(find(parent, type).get(0)).getLastLoadedUrl() != null);
        return find(parent, type).get(0);
    }

    private View content() {
        return main.findViewById(android.R.id.content);
    }

    static String url(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /** The rturl the view's login URL returns to, decoded. */
    static String rturl(WebView view) {
        // URLDecoder decodes the value again after getQueryParameter's own decoding.
        return URLDecoder.decode(Uri.parse(url(view)).getQueryParameter("rturl"), StandardCharsets.UTF_8);
    }

    /** The WebView's part: fetches the page (following the login's redirect) and gives its links. */
    static List<String> links(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // HttpURLConnection follows the redirect by default, so the HTML read here is the page
        // reached after login.
        String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        List<String> links = new ArrayList<String>();
        Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            // Undoes the HTML escaping of & in href attributes, so query parameters split
            // correctly.
            links.add(m.group(1).replace("&amp;", "&"));
        }
        return links;
    }

    /**
     * Returns the first link that contains part; order matters when one package name is a prefix
     * of another, as in adPageLinks.
     */
    static String link(List<String> links, String part) {
        for (String link : links) {
            if (link.contains(part)) {
                return link;
            }
        }
        throw new AssertionError("no link with " + part + " in " + links);
    }

    /** The page finished loading, then the user taps its link (the WebView's part). */
    static void finishAndTap(WebView view, String link) {
        // Finishes the page first, then requires the client to take over the tap; a false return
        // would mean the WebView loads the link itself.
        client(view).onPageFinished(view, url(view));
        assertTrue(client(view).shouldOverrideUrlLoading(view, link));
    }

    private static boolean logged(String message) {
        // Reads the same tag LogUtils writes to, so these checks pass only while the SDK logs in
        // debug mode.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Valdelix")) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }

    /** The offer wall over the content, logged in to the R-3 page; its close link closes it. */
    @Test
    public void offerWall() throws Exception {
        ApplinkReward reward = init(server, "ow1");
        reward.ApplinkReward_SetUserId("user-ow1");
        server.serveApp("ow1-offer", "jp.offer.ow1", "jp.offer.ow1.Main", "c-ow1o", "JP");
        server.setBanner(ValdelixAdServer.REWARD, 1, 60);
        reward.ApplinkReward_OpenAppList("wall1");
        ValdelixAdViewScreen screen = opened(content(), ValdelixAdViewScreen.class);
        // The screen first loads the reward login URL carrying user_id, with the wall page as its
        // return URL.
        assertTrue(url(screen).startsWith(server.url() + "/reward/auth/login.php?"));
        assertEquals("user-ow1", Uri.parse(url(screen)).getQueryParameter("user_id"));
        assertTrue(rturl(screen), rturl(screen).startsWith(server.url() + "/reward/app/index.php?"));
        assertTrue(rturl(screen).contains("ad_location=wall1"));
        List<String> links = links(url(screen));
        // The offered app's link names both its package and its launch class.
        assertTrue(link(links, "default_package=jp.offer.ow1").contains("launch_class=jp.offer.ow1.Main"));
        List<Request> walls = server.received("/reward/app/index.php");
        // The server's latest wall request must carry the same location.
        assertEquals("wall1", walls.get(walls.size() - 1).param("ad_location"));
        // A volume key sent to the activity while the screen is shown is not consumed.
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))); // not the overlay's

        // Tapping the close link removes the screen, and the debug log records both listener
        // calls.
        finishAndTap(screen, link(links, "/close"));
        Host.waitFor(() -> find(content(), ValdelixAdViewScreen.class).isEmpty());
        assertTrue(logged("call OnOpened()"));
        assertTrue(logged("call OnClosed()"));

        // no ad: status 0 closes with NO_AD_CONTENT and opens nothing
        server.setBanner(ValdelixAdServer.REWARD, 0, 60);
        // Without this, the status 1 cached by the first open would answer instead of the new 0.
        RewardNetwork.clearAdStatusCache();
        Recorder listener = new Recorder();
        RewardNetwork.openAdScreen(main, "wall1", listener);
        Host.waitFor(() -> !listener.events.isEmpty());
        // No view opens, so the listener hears only the error, recorded by number.
        assertEquals("closedWithError " + ErrorCode.VALDELIX_NO_AD_CONTENT.getValue(), listener.events.get(0));
        assertTrue(find(content(), ValdelixAdViewScreen.class).isEmpty());
    }

    /** The recommend list (L-2 page) over the content; opened, then its close link; a failed load closes it. */
    @Test
    public void recommendList() throws Exception {
        ApplinkReward reward = init(server, "rl1");
        server.serveApp("rl1-ad", "jp.ad.rl1", "jp.ad.rl1.Main", "c-rl1ad", "JP");
        server.addAd("ad-rl1", "rl1-ad", "1", "list1");
        // Model 1 is LIST in ValdelixConsts.AdModel, matching the ad added for list1.
        server.setBanner("1", 1, 60);
        reward.ApplinkReward_OpenRecommendAppList("list1");
        ValdelixAdViewScreen screen = opened(content(), ValdelixAdViewScreen.class);
        // Recommend pages log in under /ad/ rather than /reward/.
        assertTrue(url(screen).startsWith(server.url() + "/ad/auth/login.php?"));
        assertTrue(rturl(screen).startsWith(server.url() + "/ad/external/index.php?"));
        Uri page = Uri.parse(rturl(screen));
        assertEquals("1", page.getQueryParameter("is_sdk"));
        assertEquals("1", page.getQueryParameter("ad_model"));
        assertEquals("list1", page.getQueryParameter("ad_location"));
        List<String> links = links(url(screen));
        // The ad's link carries ad_id_from, the value Adid later stores as a referral.
        assertTrue(link(links, "default_package=jp.ad.rl1").contains("ad_id_from=ad-rl1"));
        finishAndTap(screen, link(links, "/close"));
        Host.waitFor(() -> find(content(), ValdelixAdViewScreen.class).isEmpty());

        // openAdScreen(model): the listener hears opened, then a network error while loading closes the view
        Recorder listener = new Recorder();
        RecommendNetwork.openAdScreen(main, AdModel.LIST, "list1", listener);
        screen = opened(content(), ValdelixAdViewScreen.class);
        // A connection error arrives between two page finishes. The listener must hear opened,
        // then failedOpen with the error's description, and nothing else.
        client(screen).onPageFinished(screen, url(screen));
        client(screen).onReceivedError(screen, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url(screen));
        client(screen).onPageFinished(screen, url(screen));
        Host.waitFor(() -> find(content(), ValdelixAdViewScreen.class).isEmpty());
        assertEquals(List.of("opened", "failedOpen net::ERR_CONNECTION_REFUSED"), listener.events);

        // no ad (status 0): NO_AD_CONTENT
        server.setBanner("1", 0, 60);
        // Clears the cached status so the new 0 is fetched.
        RecommendNetwork.clearAdStatusCache();
        Recorder none = new Recorder();
        RecommendNetwork.openAdScreen(main, AdModel.LIST, "list1", none);
        Host.waitFor(() -> !none.events.isEmpty());
        // Only the error and no opened event, showing that nothing was displayed.
        assertEquals(List.of("closedWithError " + ErrorCode.VALDELIX_NO_AD_CONTENT.getValue()), none.events);
    }

    /** Opens an area in the parent, shows it, hides and shows it, closes it; the listener hears opened and closed. */
    private void area(ViewGroup parent, Runnable open, Runnable hide, Runnable show, Runnable close, Recorder listener,
            String page) throws Exception {
        open.run();
        ValdelixAdViewArea area = opened(parent, ValdelixAdViewArea.class);
        // The area loads its login URL, whose rturl must point at the given page.
        assertTrue(rturl(area), rturl(area).startsWith(server.url() + page));
        client(area).onPageFinished(area, url(area));
        // The area is expected to be visible once its page has finished.
        Host.waitFor(() -> area.getVisibility() == View.VISIBLE);
        // Hide and show are posted to the UI thread by the SDK, so each is followed by a wait.
        hide.run();
        Host.waitFor(() -> area.getVisibility() == View.GONE);
        show.run();
        Host.waitFor(() -> area.getVisibility() == View.VISIBLE);
        close.run();
        Host.waitFor(() -> find(parent, ValdelixAdViewArea.class).isEmpty());
        // Closing removes the view from parent; the listener must have heard exactly opened, then
        // closed.
        assertEquals(List.of("opened", "closed"), listener.events);
    }

    /** Reward and recommend ad areas in a parent view: open, hide, show, close. */
    @Test
    public void adAreas() throws Exception {
        init(server, "aa1");
        FrameLayout parent = new FrameLayout(main);
        ((ViewGroup) content()).addView(parent);
        server.setBanner(ValdelixAdServer.REWARD, 1, 60);
        Recorder reward = new Recorder();
        area(parent, () -> RewardNetwork.openAdArea(main, parent, new Rect(0, 10, 0, 0), "area1", reward),
                () -> RewardNetwork.setAdAreaVisible(main, parent, false), () -> RewardNetwork.setAdAreaVisible(main, parent, true),
                () -> RewardNetwork.closeAdArea(main, parent), reward, "/reward/app/index.php?");

        // Makes the list model displayable for the recommend area.
        server.setBanner("1", 1, 60);
        Recorder recommend = new Recorder();
        area(parent, () -> RecommendNetwork.openAdArea(main, parent, null, AdModel.LIST, "area2", AdVerticalAlign.BOTTOM, recommend),
                () -> RecommendNetwork.setAdAreaVisible(main, parent, false), () -> RecommendNetwork.setAdAreaVisible(main, parent, true),
                () -> RecommendNetwork.closeAdArea(main, parent), recommend, "/ad/external/index.php?");

        // a missing parameter (no activity): PARAMETER_ERROR, nothing opened
        Recorder missing = new Recorder();
        RecommendNetwork.openAdArea(null, parent, null, AdModel.LIST, "area2", null, missing);
        // Asserted with no wait: a null activity is refused during the call, with the error's
        // message as failedOpen.
        assertEquals(List.of("failedOpen " + ErrorCode.VALDELIX_PARAMETER_ERROR.getMessage()), missing.events);
    }

    /** NETWORK_TIMEOUT with no answer in time; the interstitial when L-2 lists an ad; NO_AD_CONTENT for none. */
    @Test
    public void interstitial() throws Exception {
        init(server, "is1");
        // a server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0)) {
            // Environment.getURL prefers this property for every environment, which sends every
            // SDK request to the silent socket.
            System.setProperty("valdelix.api.url", "http://127.0.0.1:" + silent.getLocalPort());
            Recorder late = new Recorder();
            RecommendNetwork.openInterstitial(main, "inter1", late);
            Host.waitFor(() -> !late.events.isEmpty());
            assertEquals("failedOpen " + ErrorCode.VALDELIX_NETWORK_TIMEOUT.getMessage(), late.events.get(0));
        } finally {
            // Points the property back at the server rather than clearing it, so the rest of this
            // test still reaches it.
            System.setProperty("valdelix.api.url", server.url());
        }

        server.serveApp("is1-ad", "jp.ad.is1", "jp.ad.is1.Main", "c-is1ad", "JP");
        server.addAd("ad-is1", "is1-ad", "5", "inter1");
        // Model 5 is INTERSTITIAL in AdModel.
        server.setBanner("5", 1, 60);
        Recorder listener = new Recorder();
        RecommendNetwork.openInterstitial(main, "inter1", listener);
        ValdelixAdViewInterstitial view = opened(content(), ValdelixAdViewInterstitial.class);
        List<Request> checks = server.received("/ad/external/index.php");
        // The latest ad check the server received asked for JSON and was not flagged as a test
        // request.
        assertEquals("json", checks.get(checks.size() - 1).param("format"));
        assertFalse("1".equals(checks.get(checks.size() - 1).param("test_flg"))); // not a test request
        // The view's return URL carries the interstitial model and the location.
        assertEquals("5", Uri.parse(rturl(view)).getQueryParameter("ad_model"));
        assertEquals("inter1", Uri.parse(rturl(view)).getQueryParameter("ad_location"));
        finishAndTap(view, link(links(url(view)), "/close"));
        Host.waitFor(() -> find(content(), ValdelixAdViewInterstitial.class).isEmpty());
        assertEquals(List.of("opened", "closed"), listener.events);

        Recorder empty = new Recorder();
        // A location with no ad gives NO_AD_CONTENT and adds no view.
        RecommendNetwork.openInterstitial(main, "inter-none", empty);
        Host.waitFor(() -> !empty.events.isEmpty());
        assertEquals(List.of("failedOpen " + ErrorCode.VALDELIX_NO_AD_CONTENT.getMessage()), empty.events);
        assertTrue(find(content(), ValdelixAdViewInterstitial.class).isEmpty());
    }

    /** An interstitial whose status request fails answers its listener once, not again at the timeout. */
    @Test
    public void interstitialAnswersOnce() throws Exception {
        init(server, "is2");
        // With no banner status set for model 5, the status request fails at once.
        server.clearBanner("5"); // the status request fails at once
        RecommendNetwork.clearAdStatusCache();
        Recorder failed = new Recorder();
        RecommendNetwork.openInterstitial(main, "inter2", failed);
        Host.waitFor(() -> !failed.events.isEmpty());
        // Sleeps past the SDK's timeout to show that no second event arrives.
        Thread.sleep(3500); // past the timeout
        assertEquals(List.of("failedOpen " + ErrorCode.VALDELIX_UNEXPECTED_ERROR.getMessage()), failed.events);
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers the package with Robolectric's package manager, so the app counts as
        // installed.
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    /** Opens the recommend list and gives it with its links. */
    private ValdelixAdViewScreen list(ApplinkReward reward, List<String> links) throws Exception {
        reward.ApplinkReward_OpenRecommendAppList("links1");
        ValdelixAdViewScreen screen = opened(content(), ValdelixAdViewScreen.class);
        // Adds the page's links to the caller's list, so a second call adds to the same list.
        links.addAll(links(url(screen)));
        return screen;
    }

    /** An installed app's link launches it; another's records the referral and opens the store; L-1 reports it. */
    @Test
    public void adPageLinks() throws Exception {
        // Marks external storage as mounted so that the referral file can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ApplinkReward reward = init(server, "lk1");
        server.serveApp("lk1-to", "jp.ad.lk1", "jp.ad.lk1.Main", "c-lk1-to", "JP");
        server.serveApp("lk1-in", "jp.ad.lk1in", "jp.ad.lk1in.Main", "c-lk1in", "JP");
        server.addAd("ad-lk1", "lk1-to", "1", "links1");
        server.addAd("ad-lk1in", "lk1-in", "1", "links1");
        server.setBanner("1", 1, 60);
        List<String> links = new ArrayList<String>();
        ValdelixAdViewScreen screen = list(reward, links);
        // Installed after the list loaded, so the check that the app is present must happen at tap
        // time.
        install("jp.ad.lk1in"); // installed while the list is shown
        finishAndTap(screen, link(links, "default_package=jp.ad.lk1in"));
        Host.waitFor(() -> find(content(), ValdelixAdViewScreen.class).isEmpty());
        // The installed app is started with ACTION_MAIN at its launch class.
        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertEquals("jp.ad.lk1in.Main", launch.getComponent().getClassName());

        screen = list(reward, links);
        // The trailing & keeps this from matching the link for jp.ad.lk1in, which shares the
        // prefix.
        finishAndTap(screen, link(links, "default_package=jp.ad.lk1&"));
        Host.waitFor(() -> find(content(), ValdelixAdViewScreen.class).isEmpty());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The uninstalled app's link opens the store page for its package.
        assertEquals("market://details?id=jp.ad.lk1", store.getDataString());
        // Adid's path: the recommend package's directory, then adid_ followed by the target app's
        // category.
        File referral = new File(Environment.getExternalStorageDirectory(), "jp.valdelix.sdk.recommend/adid_c-lk1-to");
        assertTrue(referral.exists());

        // the advertised app starts for the first time (its recommend SDK has not registered its install yet)
        main.getSharedPreferences("RecommendNetwork", Context.MODE_PRIVATE).edit().clear().commit();
        // Initialising as lk1-to loads category c-lk1-to, the name of the referral file written
        // above.
        init(server, "lk1-to");
        List<Request> installs = server.received("/ad/external/app/install/regist.php");
        Request l1 = installs.get(installs.size() - 1);
        assertEquals("c-lk1-to", l1.param("category_id"));
        // The registration carries the file's two lines as ad_id_from and ad_type.
        assertEquals("ad-lk1", l1.param("ad_id_from"));
        assertEquals("1", l1.param("ad_type"));
        // The registration reports the same UDID the reward SDK gives.
        assertEquals(reward.ApplinkReward_GetUdid(), l1.param("udid"));
        // The referral file is deleted once it has been reported.
        assertFalse(referral.exists());
    }

    /** Another Valdelix app's provider is read at initialisation (R-1 old_udid); this app's provider answers. */
    @Test
    public void udidProvider() throws Exception {
        // the other app's SDK keeps its own UDID in its own preferences and serves it through its provider
        Context other = new ContextWrapper(main.getApplicationContext()) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                return super.getSharedPreferences("other." + name, mode);
            }
        };
        // createUdid reads its context from ValdelixSettings, so this makes it create the other
        // app's UDID.
        ValdelixSettings.setContext(other);
        // A null handler is accepted, because the send helpers skip null.
        Udid.createUdid(null);
        String oldUdid = ValdelixSettings.getUdid();
        ApplinkNetworkProvider provider = new ApplinkNetworkProvider();
        provider.attachInfo(other, null);
        // Registers the provider under the authority that getUdidfromContentProvider builds for
        // app id ud1-other.
        ShadowContentResolver.registerProviderInternal("jp.valdelix.sdk.provider.ud1-other", provider);
        install("jp.other.ud1");
        // Serves that app under package jp.other.ud1, which is now installed.
        server.serveApp("ud1-other", "jp.other.ud1", "jp.other.ud1.Main", "c-ud1o", "JP");

        ApplinkReward reward = init(server, "ud1");
        String udid = reward.ApplinkReward_GetUdid();
        // This app's UDID comes from main's own preferences, so it differs from the other app's.
        assertFalse(udid.equals(oldUdid));
        Request r1 = null;
        for (Request request : server.received("/reward/app/install/regist.php")) {
            // Keeps the last registration whose old_udid is the other app's UDID.
            r1 = oldUdid.equals(request.param("old_udid")) ? request : r1;
        }
        assertNotNull(r1);
        // That request names the other app and carries this app's UDID.
        assertEquals("ud1-other", r1.param("appli_id"));
        assertEquals(udid, r1.param("udid"));

        // This app's own provider, at the authority for its app id, answers with the current UDID.
        Cursor cursor = main.getContentResolver().query(Uri.parse("content://jp.valdelix.sdk.provider.pesm"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(udid, cursor.getString(cursor.getColumnIndex("udid")));
        cursor.close();
    }
}
