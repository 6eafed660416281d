/*
 * Receives the install referrer broadcast and passes a value to the shared LineTracker.
 */
package jp.quatenex.line.freecoin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LineFreeCoinReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");

        // Only referrers starting with PREFIX are forwarded as is. Anything else, null included,
        // is replaced by NO_REFERRER. ld logs only in debug mode, and d logs only when debug and
        // test are both on.
        if (referrer != null && referrer.startsWith(Constants.PREFIX)) {
            CLog.ld("Referrer received. Valid value:" + referrer);
            CLog.d("ReferrerReceiver.onReceive: setReferrer");
            LineTracker tracker = LineTracker.getInstance();
            tracker.setReferrer(referrer, context);
        } else {
            CLog.ld("Referrer received. Invalid value:" + referrer);
            CLog.d("ReferrerReceiver.onReceive: NO_REFERRER");
            LineTracker tracker = LineTracker.getInstance();
            tracker.setReferrer(Constants.NO_REFERRER, context);
        }
    }
}
