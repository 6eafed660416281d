/*
 * Each server is created on first request and its URL is written to the system property that
 * points the app at it (line.freecoin.url or valdelix.api.url). Later calls return that same
 * server, so its received requests build up across tests. broadcastReferrer delivers the install
 * referrer to this app's receivers before returning, and waitFor polls a condition while running
 * main-looper work.
 */
package jp.obririx.pesm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import standin.LineFreeCoinServer;
import standin.ValdelixAdServer;

/** What a test does in the place of the phone: the stand-in servers, the Play Store's broadcast, waiting. */
public final class Host {
    private static LineFreeCoinServer lineServer;
    private static ValdelixAdServer adServer;

    /**
     * synchronized so that two threads asking at once cannot create two servers.
     */
    public static synchronized LineFreeCoinServer lineServer() throws Exception {
        if (lineServer == null) {
            lineServer = new LineFreeCoinServer();
            System.setProperty("line.freecoin.url", lineServer.url());
        }
        return lineServer;
    }

    public static synchronized ValdelixAdServer adServer() throws Exception {
        if (adServer == null) {
            adServer = new ValdelixAdServer();
            System.setProperty("valdelix.api.url", adServer.url());
        }
        return adServer;
    }

    public static void broadcastReferrer(Context context, String referrer) {
        // setPackage limits delivery to this app's own receivers.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName());
        // A null referrer sends the broadcast with no referrer extra at all, which differs from an
        // empty string.
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        context.sendBroadcast(intent);
        // Idling the main looper runs the receivers before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, 20 seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 20000 ms from now. Each pass runs pending main-looper work, then sleeps
        // 20 ms so work on other threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
