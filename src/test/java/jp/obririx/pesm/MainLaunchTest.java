/*
 * Launches Main after a referrer broadcast. It checks that the activity is published in both
 * static m_Activity fields, that a plain launch does not count as booted from a notification, and
 * that the install event reaches the server with the referrer. A second test shows the back key
 * reaching native code on key down only.
 */
package jp.obririx.pesm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;

import com.GalneLin.GalneLin;
import com.ideaworks3d.ixvitia.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import jp.quatenex.line.freecoin.sdk.LineTracker;
import standin.LineFreeCoinServer;

@RunWith(RobolectricTestRunner.class)
public class MainLaunchTest {

    /** The Play Store's referrer broadcast, then Main launched; the LINE install event reaches the server. */
    @Test
    public void launchSendsLineInstallEvent() throws Exception {
        LineFreeCoinServer server = Host.lineServer();
        Context context = RuntimeEnvironment.getApplication();
        Host.broadcastReferrer(context, "LINE_launch");

        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        assertSame(main, LoaderActivity.m_Activity);
        assertSame(main, GalneLin.m_Activity);
        assertEquals(false, new GCMExtend().GCMExtend_IsBootFromNotify());

        Host.waitFor(() -> context.getSharedPreferences("sdk_pref", Context.MODE_PRIVATE)
                .getInt(LineTracker.ACTION_INSTALL, -1) == LineTracker.DONE);
        // Only the last post is read, because the shared server may still hold posts from earlier
        // tests.
        Map<String, String> post = server.received.get(server.received.size() - 1);
        assertEquals("LINE_launch", post.get("digest"));
        assertEquals("install", post.get("action"));
        LineTracker.stopTracker();
    }

    /** One press of the back key reaches the engine once, at key down (its library is not loaded here). */
    @Test
    public void backKeyGoesToTheEngineOnce() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Key down reaches the engine's native method, which throws UnsatisfiedLinkError because
        // no native library is loaded under Robolectric.
        assertThrows(UnsatisfiedLinkError.class, () -> main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Key up returns false without calling native code, and the activity does not finish.
        assertFalse(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(main.isFinishing());
        LineTracker.stopTracker();
    }
}
