/*
 * Checks that a DetectSysClockChanged made after Main is set up gets Main's pause and resume calls
 * until Term(), and that DSCC_GetSystemClock returns both the wall-clock epoch and the elapsed
 * realtime.
 */
package jp.obririx.detectSysClockChanged.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import jp.obririx.pesm.Main;
import jp.quatenex.line.freecoin.sdk.LineTracker;

@RunWith(RobolectricTestRunner.class)
public class DetectSysClockChangedTest {

    /** Created by the engine, it gets the clock on every pause and resume of Main until Term(). */
    @Test
    public void clockOnPauseAndResumeUntilTerm() {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        List<String> calls = new ArrayList<String>();
        // The subclass records each call and then runs the real handler, so the object behaves as
        // before apart from the record.
        DetectSysClockChanged dscc = new DetectSysClockChanged() {
            @Override
            public void handleOnPause() {
                calls.add("pause");
                super.handleOnPause();
            }

            @Override
            public void handleOnResume() {
                calls.add("resume");
                super.handleOnResume();
            }
        };
        // One pause and resume happens before Term() and one after; only the first pair may be
        // recorded.
        main.pause().resume();
        dscc.Term();
        main.pause().resume();
        assertEquals(List.of("pause", "resume"), calls);

        long before = System.currentTimeMillis();
        DetectSysClockChanged.SysClock clock = dscc.DSCC_GetSystemClock();
        // epoch is bracketed by two currentTimeMillis readings. elapsed can be compared exactly
        // because Robolectric's SystemClock moves only when the test advances it.
        assertTrue(clock.epoch >= before && clock.epoch <= System.currentTimeMillis());
        assertEquals(SystemClock.elapsedRealtime(), clock.elapsed);
        LineTracker.stopTracker();
    }
}
