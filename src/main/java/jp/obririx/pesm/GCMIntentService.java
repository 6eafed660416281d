/*
 * Relays GCM push events to GCMExtend: registration IDs are stored, unregistration is forwarded
 * only after server registration, and each message's text and numeric type, read from intent
 * extras, become a notification and then a string passed to the receive callback.
 */
package jp.obririx.pesm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		GCMExtend.setRegistId(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			GCMExtend.unregist(registrationId);
		}
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
	}

	@Override
	public void onError(Context context, String errorId) {
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// データ受信

		CharSequence message = intent.getCharSequenceExtra("message");
		String notifyTypeText =intent.getStringExtra("notifyType");
		// An absent notifyType keeps the invalid constant; a non-numeric value makes parseInt
		// throw NumberFormatException.
		int notifyType =  GCMExtendConst.NOTIFY_TYPE_INVALID;
		if(notifyTypeText!=null){
			notifyType =  Integer.parseInt(notifyTypeText);
		}
		generateNotification(context, message,notifyType);
	}

	/**
	 * The notification is posted before the callback runs; message + "" turns a null message into
	 * the text "null".
	 */
	private static void generateNotification(Context context, CharSequence message,int notifyType) {
		// PUSH通知
		GCMExtend.pushNotify(context, message, notifyType, GCMExtendConst.NOTIFY_ICON, GCMExtendConst.BOOT_FROM_REMOTE);
		// PUSHコールバック処理
		GCMExtend.safe_CBRecv(message + "");
	}

}
