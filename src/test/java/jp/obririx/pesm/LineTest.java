/*
 * Checks how LineTracker handles the install referrer and its events against LineFreeCoinServer.
 * Referrers arrive through Host.broadcastReferrer and are read back from the referrer_pref
 * preferences. Each event's state is stored in sdk_pref under its action name, as
 * LineTracker.RETRY or LineTracker.DONE. The server is shared through Host, so actionsSent() keeps
 * only the posts whose digest equals the test's own referrer.
 */
package jp.obririx.pesm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.quatenex.line.freecoin.sdk.LineTracker;
import standin.LineFreeCoinServer;

@RunWith(RobolectricTestRunner.class)
public class LineTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopTracker() {
        LineTracker.getInstance();
        LineTracker.stopTracker();
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static List<String> actionsSent(LineFreeCoinServer server, String referrer) {
        List<String> actions = new ArrayList<String>();
        // Reads under the list's own monitor, so posts added meanwhile cannot disturb the loop.
        synchronized (server.received) {
            for (Map<String, String> post : server.received) {
                // Comparing referrer.equals(...) with the referrer as receiver also skips posts
                // that have no digest.
                if (referrer.equals(post.get("digest"))) {
                    actions.add(post.get("action"));
                }
            }
        }
        return actions;
    }

    /** The Play Store's referrer reaches both the LINE receiver and PartyTrack's. */
    @Test
    public void referrerBroadcastIsKeptAndHandedOn() {
        Host.broadcastReferrer(context, "LINE_ref4");
        assertEquals("LINE_ref4", prefs("referrer_pref").getString("referrer", null));
        // The same broadcast reaches a second receiver, which logs the referrer under its own tag.
        assertEquals("referrer LINE_ref4", ShadowLog.getLogsForTag("PartyTrack").get(0).msg);
    }

    /** An empty or non-LINE referrer is kept as no_referrer, and then nothing is sent. */
    @Test
    public void nonLineReferrerSendsNothing() throws Exception {
        // Both "" and "utm_source=google" end up stored as no_referrer.
        Host.broadcastReferrer(context, "");
        assertEquals("no_referrer", prefs("referrer_pref").getString("referrer", null));
        Host.broadcastReferrer(context, "utm_source=google");
        assertEquals("no_referrer", prefs("referrer_pref").getString("referrer", null));

        LineFreeCoinServer server = Host.lineServer();
        Robolectric.buildActivity(Main.class).setup();
        // With no_referrer, no install state is written at all, and no post with that digest
        // reaches the server.
        assertFalse(prefs("sdk_pref").contains(LineTracker.ACTION_INSTALL));
        assertTrue(actionsSent(server, "no_referrer").isEmpty());
    }

    /** A status 0 answer is kept and the event sent again until the server takes it. */
    @Test
    public void statusZeroIsRetried() throws Exception {
        LineFreeCoinServer server = Host.lineServer();
        Host.broadcastReferrer(context, "LINE_retry");
        // setBusy(1) makes the server answer status 0 once. The tracker keeps the event and posts
        // it again, so install is posted twice before it reaches DONE.
        server.setBusy(1);
        Robolectric.buildActivity(Main.class).setup();
        Host.waitFor(() -> prefs("sdk_pref").getInt(LineTracker.ACTION_INSTALL, -1) == LineTracker.DONE);
        assertEquals(List.of("install", "install"), actionsSent(server, "LINE_retry"));
    }

    /** An event left undone (no referrer yet) goes at the next start; action events go with the referrer. */
    @Test
    public void undoneEventSentAtNextStart() throws Exception {
        LineFreeCoinServer server = Host.lineServer();
        Robolectric.buildActivity(Main.class).setup();
        // With no referrer broadcast yet, the install event is left as RETRY.
        assertEquals(LineTracker.RETRY, prefs("sdk_pref").getInt(LineTracker.ACTION_INSTALL, -1));
        // Stopping the tracker lets the next setup start a new one, as at a new app start.
        LineTracker.stopTracker();

        Host.broadcastReferrer(context, "LINE_next");
        Robolectric.buildActivity(Main.class).setup();
        // The action event goes out with the stored referrer, after the pending install: the posts
        // come in the order install, levelup.
        LineTracker.getInstance().sendActionEvent("levelup");
        Host.waitFor(() -> prefs("sdk_pref").getInt("levelup", -1) == LineTracker.DONE);
        assertEquals(LineTracker.DONE, prefs("sdk_pref").getInt(LineTracker.ACTION_INSTALL, -1));
        assertEquals(List.of("install", "levelup"), actionsSent(server, "LINE_next"));
    }
}
