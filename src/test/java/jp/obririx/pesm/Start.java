package jp.obririx.pesm;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import jp.quatenex.line.freecoin.sdk.LineTracker;
import standin.LineFreeCoinServer;

/**
 * The start (README): Robolectric, the Android host, installs the game from the Play Store with a LINE referrer
 * and runs Main through create, start, resume, pause and stop, with the LINE stand-in server on this machine.
 * Not one of the tests: run it with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Sends Android Log output, including what the stubbed SDKs log, to the console so the run
        // can be followed.
        ShadowLog.stream = System.out;
        LineFreeCoinServer server = Host.lineServer();
        Context context = RuntimeEnvironment.getApplication();
        // The referrer is broadcast before Main is built, as a Play Store install comes before the
        // first launch.
        Host.broadcastReferrer(context, "LINE_start");

        ActivityController<Main> main = Robolectric.buildActivity(Main.class).create().start().resume();
        System.out.println("Main started: " + main.get());
        // Waits until the install action's entry in sdk_pref is no longer RETRY. An absent entry
        // reads -1, which ends the wait at once unless RETRY is -1.
        Host.waitFor(() -> context.getSharedPreferences("sdk_pref", Context.MODE_PRIVATE)
                .getInt(LineTracker.ACTION_INSTALL, -1) != LineTracker.RETRY);
        main.pause().stop();
        System.out.println("LINE stand-in server received: " + server.received);
        System.out.println("sdk_pref: " + context.getSharedPreferences("sdk_pref", Context.MODE_PRIVATE).getAll());
        LineTracker.stopTracker();
        server.stop();
    }
}
