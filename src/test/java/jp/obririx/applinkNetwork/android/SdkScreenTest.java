/*
 * Drives the SDK's web view and video activities under Robolectric against a local ad server. The
 * tests check session cookies, store and close links, video play reports, error handling and the
 * video player's parts cache. Before each test, launch() takes the shared server from Host, builds
 * the recommend page URL on it and sets up Main; after each test, stop() stops LineTracker.
 * Screens open through start(): video() builds the video screen's query, and shown() waits until
 * all its images appear. View lookups, page links and access to the web view client come from
 * AdViewTest's static helpers.
 */
package jp.obririx.applinkNetwork.android;

import static jp.obririx.applinkNetwork.android.AdViewTest.client;
import static jp.obririx.applinkNetwork.android.AdViewTest.find;
import static jp.obririx.applinkNetwork.android.AdViewTest.link;
import static jp.obririx.applinkNetwork.android.AdViewTest.links;
import static jp.obririx.applinkNetwork.android.AdViewTest.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import jp.obririx.pesm.Host;
import jp.obririx.pesm.Main;
import jp.quatenex.line.freecoin.sdk.LineTracker;
import jp.valdelix.sdk.common.ValdelixConsts.AdModel;
import jp.valdelix.sdk.common.ValdelixConstsForSDK.SdkType;
import jp.valdelix.sdk.common.ValdelixVideoViewActivity;
import jp.valdelix.sdk.common.ValdelixWebViewActivity;
import jp.valdelix.sdk.common.adview.ValdelixAdViewCore;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.adview.ValdelixAdViewVideo;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import standin.ValdelixAdServer;
import standin.ValdelixAdServer.Request;

/** The SDK's own screens, started as activities. */
@RunWith(RobolectricTestRunner.class)
public class SdkScreenTest {
    /**
     * Host.adServer() creates this on first use and returns the same instance afterwards, so
     * requests from earlier tests may already be in its received lists.
     */
    private ValdelixAdServer server;
    /**
     * The recommend page for ad_location wv1, used as the url extra of the web view screen in two
     * tests.
     */
    private String l2Page;

    @Before
    public void launch() throws Exception {
        server = Host.adServer();
        l2Page = server.url() + "/ad/external/index.php?is_sdk=1&ad_model=1&ad_location=wv1";
        // Main is created, started and resumed before every test, so each screen opens with Main
        // already set up.
        Robolectric.buildActivity(Main.class).setup();
    }

    @After
    public void stop() {
        LineTracker.stopTracker();
    }

    /**
     * setup() creates, starts and resumes the activity with an intent carrying the given extra,
     * plus sdktype (the recommend SDK's type name) and requestCode 7. For example,
     * start(ValdelixWebViewActivity.class, "url", l2Page) opens the web view screen on the
     * recommend page.
     */
    private static Activity start(Class<? extends Activity> type, String name, String value) {
        Intent intent = new Intent().putExtra(name, value).putExtra("sdktype", SdkType.SDK_RECOMMEND.getTypeName())
                .putExtra("requestCode", 7);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The page loaded with the session cookie; its store link opens the store; back closes it. */
    @Test
    public void webViewActivity() throws Exception {
        AdViewTest.init(server, "wv1");
        // the recommend session that resume logs in to
        Host.waitFor(() -> ValdelixHttpClient.getCookieString(SdkType.SDK_RECOMMEND, "127.0.0.1").contains("vdx_ad="));
        String session = ValdelixHttpClient.getCookieString(SdkType.SDK_RECOMMEND, "127.0.0.1");
        // a login of the same SDK on another host (the stand-in as localhost) keeps this host's session
        try {
            // Points the API at the same server under the name localhost, so the next request
            // stores its cookies for a different host.
            System.setProperty("valdelix.api.url", server.url().replace("127.0.0.1", "localhost"));
            RecommendNetwork.getUnreadCount(AdModel.LIST, "wv1", null);
            Host.waitFor(() -> ValdelixHttpClient.getCookieString(SdkType.SDK_RECOMMEND, "localhost").contains("vdx_ad="));
        } finally {
            System.setProperty("valdelix.api.url", server.url());
        }
        assertEquals(session, ValdelixHttpClient.getCookieString(SdkType.SDK_RECOMMEND, "127.0.0.1"));
        // Registers app wv1-ad and ad ad-wv1 at location wv1 before the screen opens; the store
        // link picked below carries that app's package, jp.ad.wv1.
        server.serveApp("wv1-ad", "jp.ad.wv1", "jp.ad.wv1.Main", "c-wv1ad", "JP");
        server.addAd("ad-wv1", "wv1-ad", "1", "wv1");
        Activity activity = start(ValdelixWebViewActivity.class, "url", l2Page);
        ValdelixAdViewCore view = find(activity.findViewById(android.R.id.content), ValdelixAdViewCore.class).get(0);
        assertEquals(l2Page, url(view));
        String cookie = CookieManager.getInstance().getCookie("127.0.0.1");
        // The web view's cookie store must hold the session's first name=value pair. split(";")[0]
        // keeps only that pair: "vdx_ad=abc; x=1" gives "vdx_ad=abc".
        assertTrue(cookie, cookie.contains(session.split(";")[0].trim()));
        // Robolectric's web view loads no page itself, so the page-finished callback is called by
        // hand.
        client(view).onPageFinished(view, l2Page);
        // The client takes over the store link and returns true. It starts an activity whose data
        // is the store URL for jp.ad.wv1, then finishes the screen.
        assertTrue(client(view).shouldOverrideUrlLoading(view, link(links(l2Page), "default_package=jp.ad.wv1")));
        assertEquals("market://details?id=jp.ad.wv1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());

        // A new screen is opened because the first one is already finishing.
        activity = start(ValdelixWebViewActivity.class, "url", l2Page);
        // A back key-up alone is enough to finish the screen.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /** The video screen with this poster (a player part's file name). */
    private Activity video(String poster) {
        // The query is one string extra. The poster file name goes at the end of the media_player
        // path, so the poster is one of the player's own part images. The other fields fix ad vd1
        // and impression imp-vd1, which the play report is later checked against.
        return start(ValdelixVideoViewActivity.class, "videoQuery", "movie_url=" + server.url() + "/movie/vd1.mp4"
                + "&poster_url_rect=" + server.url() + "/img/assets/media_player/" + poster
                + "&store_url=market://details?id=jp.ad.vd1&impression_id=imp-vd1"
                + "&ad_model=1&ad_type=1&ad_location=vd1&appli_id_to=vd1-ad&creative_id=cr-vd1&display_number=1"
                + "&incentive_type=0&install_flg=0&ad_id_to=ad-vd1&ad_id_from=ad-vd0&movie_voice_flg=0");
    }

    /** The video screen with all six of its images shown. */
    private Activity shown(String poster) throws Exception {
        Activity activity = video(poster);
        // Six images appear here; screenErrors shows five when the poster does not download.
        Host.waitFor(() -> find(activity.findViewById(android.R.id.content), ImageView.class).size() == 6);
        return activity;
    }

    /** Player parts downloaded, play reported (AN-4 status 1), the L-16 end page at completion, its close link. */
    @Test
    public void videoViewActivity() throws Exception {
        AdViewTest.init(server, "vd1");
        ValdelixAdViewOwn.deleteAllAdFile(); // the first run: no part in the cache
        server.partsHeld = new CountDownLatch(1); // the parts come late: the video is prepared before them
        Activity activity = video("back_en.png");
        ValdelixAdViewVideo video = find(activity.findViewById(android.R.id.content), ValdelixAdViewVideo.class).get(0);
        // Robolectric's video view never prepares by itself, so the prepared listener is fired by
        // hand with a bare MediaPlayer while the part downloads are still held.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        // Releases the held downloads; the wait below then needs all six images to be on screen.
        server.partsHeld.countDown();
        Host.waitFor(() -> find(activity.findViewById(android.R.id.content), ImageView.class).size() == 6);
        // Each of these six part files must have been requested from the server at least once.
        for (String part : new String[] { "back_en", "back_ja", "dl_ja", "play", "stop", "sound_off" }) {
            assertFalse(part, server.received("/img/assets/media_player/" + part + ".png").isEmpty());
        }
        // the play button shows: of the parts only the stop button is hidden
        assertEquals(1, find(activity.findViewById(android.R.id.content), ImageView.class).stream()
                .filter(part -> part.getVisibility() != View.VISIBLE).count());
        // The view plays the movie_url taken from the query.
        assertEquals(server.url() + "/movie/vd1.mp4", shadowOf(video).getVideoURIString());

        video.play();
        // The report is not checked at once; the test polls until the server has received it.
        Host.waitFor(() -> !server.received("/analysis/movie/regist.php").isEmpty());
        Request play = server.received("/analysis/movie/regist.php").get(0);
        assertEquals("1", play.param("status"));
        assertEquals("imp-vd1", play.param("impression_id"));

        // Completion is fired by hand with a null player, after which the screen holds an end page
        // in a web view.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        ValdelixAdViewCore end = find(activity.findViewById(android.R.id.content), ValdelixAdViewCore.class).get(0);
        assertTrue(url(end), url(end).startsWith(server.url() + "/ad/external/movie/end.php?"));
        // The end page URL carries the ad_id_to and ad_id_from pair from the query, in that order.
        assertTrue(url(end).contains("ad_id_to=ad-vd1&ad_id_from=ad-vd0"));
        assertFalse(client(end).shouldOverrideUrlLoading(end, "mailto:info@example.com")); // left to the web view
        // The close link on the end page is taken over, and the screen finishes.
        assertTrue(client(end).shouldOverrideUrlLoading(end, link(links(url(end)), "/close")));
        assertTrue(activity.isFinishing());
    }

    /** A network error while the web view screen loads finishes it; the video screen without its query finishes at once. */
    @Test
    public void screenErrors() throws Exception {
        AdViewTest.init(server, "se1");
        Activity activity = start(ValdelixWebViewActivity.class, "url", l2Page);
        ValdelixAdViewCore view = find(activity.findViewById(android.R.id.content), ValdelixAdViewCore.class).get(0);
        // A host-lookup error by itself leaves the screen open; it finishes only when the
        // page-finished callback follows.
        client(view).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", l2Page);
        assertFalse(activity.isFinishing());
        client(view).onPageFinished(view, l2Page);
        assertTrue(activity.isFinishing());

        // The video screen given a url extra and no videoQuery is already finishing when setup()
        // returns.
        assertTrue(start(ValdelixVideoViewActivity.class, "url", l2Page).isFinishing());

        // a poster that does not download: the controls come all the same (play, stop, back, download, sound)
        Activity video = start(ValdelixVideoViewActivity.class, "videoQuery", "movie_url=" + server.url() + "/movie/se1.mp4"
                + "&poster_url_rect=" + server.url() + "/img/none.png");
        // With the poster missing, five images still appear: the controls, without the poster.
        Host.waitFor(() -> find(video.findViewById(android.R.id.content), ImageView.class).size() == 5);
    }

    /** The video player's parts cache: a deleted part is fetched once again, an expired one's file removed, one not written not cached. */
    @Test
    public void playerPartsCache() throws Exception {
        AdViewTest.init(server, "pc1");
        String assets = server.url() + "/img/assets/media_player/";
        // The first show fills the cache with the player parts.
        shown("back_en.png");
        // delete() must return true, which shows play.png was cached under media_player.
        assertTrue(new File(StorageFileManager.getCacheDirPath(), "media_player/play.png").delete());
        // The request count so far is kept. Two more shows must add exactly one request: the first
        // show fetches play.png again, and the second finds it cached.
        int fetched = server.received("/img/assets/media_player/play.png").size();
        shown("back_en.png");
        shown("back_en.png");
        assertEquals(fetched + 1, server.received("/img/assets/media_player/play.png").size());

        // cacheFileExists returns the cache entry for a URL, or null when there is none. Changing
        // this entry's expirationTime makes the next show find back_en.png expired and remove its
        // file under res.
        StorageFileManager.cacheFileExists(assets + "back_en.png").expirationTime = 1; // ten days on
        shown("dl_en.png");
        assertFalse(new File(StorageFileManager.getCacheDirPath(), "res/back_en.png").exists());

        // A directory at the part's file path makes writing sound_on.png fail. The failure is
        // logged under the Valdelix tag with the I/O message, and no cache entry is left for its
        // URL.
        assertTrue(new File(StorageFileManager.getCacheDirPath(), "res/sound_on.png").mkdirs());
        video("sound_on.png");
        Host.waitFor(() -> ShadowLog.getLogsForTag("Valdelix").stream()
                .anyMatch(log -> String.valueOf(log.msg).contains("sound_on.png (Is a directory)")));
        assertNull(StorageFileManager.cacheFileExists(assets + "sound_on.png"));
    }
}
