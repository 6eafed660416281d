/*
 * Receives push messages and turns each into a system notification plus a native receive callback.
 */
package jp.obririx.pesm;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class GCMExtendListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String notifyTypeText = data.getString("notifyType");
        int notifyType = GCMExtendConst.NOTIFY_TYPE_INVALID;
        if (notifyTypeText != null) {
            // notifyType must be a decimal string, or Integer.parseInt throws; when absent it
            // stays 0.
            notifyType = Integer.parseInt(notifyTypeText);
        }
        generateNotification(this, message, notifyType);
    }
    
    @Override
    public void onDeletedMessages() {
    }

    private static void generateNotification(Context context, String message,int notifyType) {
        // The type is passed as the notification ID, so pushes of the same type replace each other
        // and the type becomes the boot notify ID.
        GCMExtend.pushNotify(context, message, notifyType, GCMExtendConst.NOTIFY_ICON, GCMExtendConst.BOOT_FROM_REMOTE);
        GCMExtend.safe_CBRecv("" + message);
    }
}
