/*
 * Handles alarms scheduled by GCMExtend_AddLocalNotify, posting the stored message and then
 * notifying native code.
 */
package jp.obririx.pesm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMExtendReceiver extends BroadcastReceiver {
	private static int INVALID_ID = -1;
    @Override
    public void onReceive(Context context, Intent intent) {
	    // A missing ID extra falls back to -1; the boot type from the alarm intent, 1, is carried
	    // into the tap intent.
	    GCMExtend.pushNotify(
	    			context, 
	    			intent.getStringExtra(GCMExtendConst.PACKAGE + GCMExtendConst.NOTIFY_MSG), 
	    			intent.getIntExtra(GCMExtendConst.PACKAGE + GCMExtendConst.NOTIFY_ID, INVALID_ID), 
	    			GCMExtendConst.NOTIFY_ICON, 
	    			intent.getIntExtra(GCMExtendConst.PACKAGE + GCMExtendConst.BOOT_TYPE, GCMExtendConst.BOOT_FROM_MANUAL));
	    GCMExtend.safe_CBRecvLocal();
    }
}
