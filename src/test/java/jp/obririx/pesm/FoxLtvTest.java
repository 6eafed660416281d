/*
 * Checks the FOX wrapper and the LtvBridge AIR functions by the messages they log. sent() reads
 * these messages back in order, and each expected string shows the call's values as they arrive: a
 * null argument drops out or becomes an empty value, and LTV parameters print as a map. Both tests
 * compare the whole list, so any extra or missing log line fails them.
 */
package jp.obririx.pesm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.adobe.fre.FREObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import jp.obririx.FOX.android.FOX;
import jp.peldeVan.android.ane.PeldeVanContext;
import jp.peldeVan.android.ane.ltv.AdManagerHolder;
import jp.peldeVan.android.ane.ltv.LtvBridge;
import jp.quatenex.line.freecoin.sdk.LineTracker;

@RunWith(RobolectricTestRunner.class)
public class FoxLtvTest {

    /**
     * ShadowLog keeps the entries logged during the test, so this returns every message under that
     * tag since the test began, oldest first.
     */
    private static List<String> sent() {
        List<String> sent = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("F.O.X")) {
            sent.add(item.msg);
        }
        return sent;
    }

    /** Each FOX call, made by the engine inside Main, reaches F.O.X with its values. */
    @Test
    public void foxCalls() {
        Robolectric.buildActivity(Main.class).setup();
        FOX fox = new FOX();
        fox.InstallNotify("cv1", "pes");
        // With a null second argument the message has no app= part: "conversion cv2".
        fox.InstallNotify("cv2", null);
        // The item and gold arguments come out as params={item=gold}, and the null adds nothing.
        fox.LTVConversion(120, null, "item", "gold");
        // Null action and label come out as empty values, and value 3 is passed through.
        fox.AnalyticsEvent("battle", null, null, 3);
        fox.AnalycsBoot();
        // The intent's data URI is logged as given.
        fox.NotifyFromUrlScheme(new Intent(Intent.ACTION_VIEW, Uri.parse("pesm://campaign")));
        assertEquals(List.of("conversion cv1 app=pes", "conversion cv2", "ltv 120 params={item=gold}",
                "event category=battle action= label= value=3", "start session", "reengagement pesm://campaign"), sent());
        LineTracker.stopTracker();
    }

    /** The AIR functions add a parameter and send LTV conversions; a conversion clears the parameters. */
    @Test
    public void ltvBridgeFunctions() {
        PeldeVanContext context = new PeldeVanContext(Robolectric.buildActivity(Activity.class).setup().get());
        LtvBridge bridge = new LtvBridge();
        // The functions are inner classes bound to this bridge. The added parameter goes with the
        // next conversion only: 500 carries {item=gold}, and 300 with key pes then has params={}.
        bridge.new AddParamFunction().call(context, new FREObject[] {new FREObject("item"), new FREObject("gold")});
        bridge.new LtvConversionFunction().call(context, new FREObject[] {new FREObject(500)});
        bridge.new LtvConversionWithKeyFunction().call(context, new FREObject[] {new FREObject(300), new FREObject("pes")});
        assertNotNull(AdManagerHolder.adManager);
        assertEquals(List.of("ltv 500 params={item=gold}", "ltv 300 app=pes params={}"), sent());
    }
}
