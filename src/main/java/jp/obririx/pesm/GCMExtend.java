/*
 * Bridges remote push messages and scheduled local notifications to native code, keeping all state
 * in static fields. Initialize checks Play services and starts the registration service. That
 * service later calls setRegistId, which fires the native init callback and sets the initialized
 * flag, so initialization finishes asynchronously. Local notifications are alarms whose broadcasts
 * reach GCMExtendReceiver, and both it and the push listener post through pushNotify. Tapping a
 * notification relaunches the entry activity with boot-type extras that setup reads, and receive
 * callbacks reach native code only after setup has run.
 */
package jp.obririx.pesm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ideaworks3d.ixvitia.LoaderActivity;

public class GCMExtend {
    /**
     * Latest token from the registration service; null until one arrives and again after unregist.
     */
    private static String smRegistId = null;
    private static boolean smInitialized = false;
    
    /**
     * Set by setup and cleared by Terminate; while false, receive callbacks are dropped.
     */
    private static boolean smIsBoot = false;
    /**
     * Cleared only when Initialize throws, and nothing sets it back to true.
     */
    private static boolean smIsValid = true;
    /**
     * Starts at 0, the same value as BOOT_FROM_MANUAL, so without a boot intent the app counts as
     * manually launched.
     */
    private static int smBootType = GCMExtendConst.NOTIFY_TYPE_INVALID;
    private static int smBootNotifyId = 0;
    // 予約中のローカル通知ID（アラームは通知IDごとに登録する）
    private static final String LOCAL_NOTIFY_PREF = GCMExtendConst.PACKAGE + ".localNotify";

    /**
     * Payload for native_RECV_CALLBACK; only message is filled.
     */
    public static class RecvResult
    {
        String message;
	};

    /**
     * Payload for native_INIT_CALLBACK; on failure registId is null and errMsg holds the exception
     * text.
     */
    public static class InitResult
    {
        String errMsg;
        boolean isSuccess;
        String registId;
    };

    /**
     * @param intent 起動時のIntent
     */
    public static void setup(Intent intent) {
        // Call with the activity's start intent so receive callbacks are enabled; a null intent
        // keeps the previous boot type and ID.
        smIsBoot = true;
        if(intent != null)
        {
            // A missing extra means a normal launch; a tapped local alarm notification carries 1
            // (BOOT_FROM_LOCAL), a push carries 2.
            smBootType = intent.getIntExtra(GCMExtendConst.PACKAGE + GCMExtendConst.BOOT_TYPE, GCMExtendConst.BOOT_FROM_MANUAL);
            smBootNotifyId = intent.getIntExtra(GCMExtendConst.PACKAGE + GCMExtendConst.BOOT_NOTIFY_ID, 0);
        }
    }
    
    /**
     * Returns true once the token request is started, not when a token arrives; a user-resolvable
     * Play services error still proceeds. Completion is reported later through setRegistId or
     * safe_CBInit.
     */
    public boolean GCMExtend_Initialize() {
        boolean isOk = true;
        try
        {
        	Context context = LoaderActivity.m_Activity.getApplicationContext();
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int errorCode = apiAvailability.isGooglePlayServicesAvailable(context);
            if (errorCode == ConnectionResult.SUCCESS || apiAvailability.isUserResolvableError(errorCode))
            {
                getDeviceToken();
            }
            else
            {
                isOk = false;
            }
        }
        catch(Exception ex)
        {
        	// Makes GCMExtend_IsSupported report false from now on.
        	smIsValid = false;
        	isOk = false;
        }

        return isOk;
    }

    /**
     * Resets boot state but keeps the token and smBootType; clearing smIsBoot silences receive
     * callbacks until setup runs again.
     */
    public boolean GCMExtend_Terminate() {
        smIsBoot = false;
        smInitialized = false;
        smBootNotifyId = 0;
        
        return true;
    }

    public boolean GCMExtend_IsInitialized(){
    	return smInitialized;
    }
    
    public boolean GCMExtend_IsSupported(){
    	return smIsValid;    	
    }
    
    public String GCMExtend_GetRegistrationID(){
    	return smRegistId;
    }
    
    public boolean GCMExtend_IsBootFromNotify(){
    	// Any other boot type, local (1) or remote (2), counts as a notification launch.
    	return smBootType == GCMExtendConst.BOOT_FROM_MANUAL ? false : true;
    }
    
    public int GCMExtend_GetBootType(){
    	return smBootType;
    }
    
    /**
     * startTime is wall-clock milliseconds (RTC_WAKEUP). notifyId doubles as the request code, so
     * scheduling the same ID again replaces the earlier alarm while distinct IDs coexist.
     */
    public void GCMExtend_AddLocalNotify(String msg, long startTime, int notifyId){
		Context context = LoaderActivity.m_Activity.getApplicationContext();
	    AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

	    Intent targetIntent = new Intent(context, GCMExtendReceiver.class);
	    targetIntent.putExtra(GCMExtendConst.PACKAGE + GCMExtendConst.NOTIFY_MSG, msg);
	    targetIntent.putExtra(GCMExtendConst.PACKAGE + GCMExtendConst.NOTIFY_ID, notifyId);
	    targetIntent.putExtra(GCMExtendConst.PACKAGE + GCMExtendConst.BOOT_TYPE, GCMExtendConst.BOOT_FROM_LOCAL);

	    PendingIntent pendingIntent = PendingIntent.getBroadcast(
	            context,
	            notifyId,
	            targetIntent,
	            PendingIntent.FLAG_CANCEL_CURRENT);
	    
	    mgr.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
	    // Stores the ID under its decimal string, e.g. 7 under key "7", so DeleteAll can find
	    // every scheduled alarm.
	    context.getSharedPreferences(LOCAL_NOTIFY_PREF, Context.MODE_PRIVATE).edit().putInt(String.valueOf(notifyId), notifyId).commit();
    }
    
    public void GCMExtend_DeletelLocalNotify(int notifyId){
		Context context = LoaderActivity.m_Activity.getApplicationContext();
	    AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

	    Intent targetIntent = new Intent(context, GCMExtendReceiver.class);

	    // Extras are left out because PendingIntent matching ignores them; the same receiver class
	    // and request code identify the scheduled alarm.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(
	            context,
	            notifyId,
	            targetIntent,
	            PendingIntent.FLAG_CANCEL_CURRENT);
	    
	    mgr.cancel(pendingIntent);
	    context.getSharedPreferences(LOCAL_NOTIFY_PREF, Context.MODE_PRIVATE).edit().remove(String.valueOf(notifyId)).commit();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Also removes a notification with this ID that is already showing.
		manager.cancel(notifyId);
    }
    
    public void GCMExtend_DeleteAllNotify(){
		Context context = LoaderActivity.m_Activity.getApplicationContext();
	    AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

	    Intent targetIntent = new Intent(context, GCMExtendReceiver.class);
	    SharedPreferences pref = context.getSharedPreferences(LOCAL_NOTIFY_PREF, Context.MODE_PRIVATE);

	    // Each key is parsed back to its request code; key "7" cancels the alarm for ID 7.
	    for (String notifyId : pref.getAll().keySet()) {
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(
	                context,
	                Integer.parseInt(notifyId),
	                targetIntent,
	                PendingIntent.FLAG_CANCEL_CURRENT);
	    
	        mgr.cancel(pendingIntent);
	    }
	    pref.edit().clear().commit();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification of the app, push ones included.
		manager.cancelAll();
    }
    
    public int GCMExtend_GetNotifyId(){
    	return smBootNotifyId;
    }

    public void GCMExtend_Unregist(){
    	unregist(smRegistId);
    }

    
    public static native void native_INIT_CALLBACK(InitResult result);
    public static native void native_RECV_CALLBACK(RecvResult result);
    public static native void native_RECV_LOCAL_CALLBACK();
    public static native void native_UNREGIST_CALLBACK(String regID);
    
    /**
     * Called by the registration service; a null token fires no callback and leaves the
     * initialized flag as it was.
     */
    protected static void setRegistId(String registId){
		GCMExtend.smRegistId = registId;
    	if(GCMExtend.smRegistId != null){
    		safe_CBInit(true, GCMExtend.smRegistId, "init success");
    		smInitialized = true;
    	}
    }

    protected static void unregist(String regId)
    {
		// Reports the stored token, not the argument, before clearing it.
		safe_CBUnregist(smRegistId);
		smRegistId = null;
    	smInitialized = false;
    }

    /**
     * notifyId is both the notification ID and the activity request code. With FLAG_UPDATE_CURRENT
     * a later notification with the same ID refreshes the extras of the earlier PendingIntent, and
     * FLAG_ONE_SHOT lets it fire once.
     */
    protected static void pushNotify(Context context, CharSequence msgText, int notifyId, int resId, int bootType) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		long when = System.currentTimeMillis();
		Intent notificationIntent = new Intent();
	    // Resolves to jp.obririx.pesm.Main; CLEAR_TOP with SINGLE_TOP reuses an existing instance
	    // in the task rather than creating another.
	    notificationIntent.setClassName(GCMExtendConst.PACKAGE, GCMExtendConst.PACKAGE + GCMExtendConst.CLASS_NAME);
	    notificationIntent.setAction(Intent.ACTION_MAIN);
	    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    notificationIntent.putExtra(GCMExtendConst.PACKAGE + GCMExtendConst.BOOT_TYPE, bootType);
	    notificationIntent.putExtra(GCMExtendConst.PACKAGE + GCMExtendConst.BOOT_NOTIFY_ID, notifyId);
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
	                                Intent.FLAG_ACTIVITY_SINGLE_TOP);


	    PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId,
	    		notificationIntent,
	                                 PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
	    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification notification = new NotificationCompat.Builder(context)
           .setSmallIcon(resId)
           .setContentTitle(GCMExtendConst.TITLE)
           .setContentText(msgText)
           .setTicker(msgText)
           .setWhen(when)
           .setAutoCancel(true)
           .setSound(soundUri)
           .setContentIntent(pendingIntent).build();

        manager.notify(notifyId, notification);
    }
    
    public static void getDeviceToken() {
    	Context context = LoaderActivity.m_Activity.getApplicationContext();
        Intent intent = new Intent(context, GCMExtendRegistrationIntentService.class);
        context.startService(intent);
    }
    
    /**
     * UnsatisfiedLinkError is swallowed so Java code keeps running when the native library is not
     * loaded.
     */
    protected static void safe_CBInit(boolean isSuccess, String registId, String errMsg) {
    	try {
    		InitResult initResult = new InitResult();
    		initResult.isSuccess = isSuccess;
    		initResult.errMsg = errMsg;
    		initResult.registId = registId;
    		native_INIT_CALLBACK(initResult);
    	} catch (java.lang.UnsatisfiedLinkError e) { }
    }
    
    private static void safe_CBUnregist(String registId) {
    	try {
    		native_UNREGIST_CALLBACK(registId);
    	} catch (java.lang.UnsatisfiedLinkError e) { }
    }
    
    /**
     * Messages arriving before setup or after Terminate are dropped, not queued.
     */
    protected static void safe_CBRecv(String str) {
        if(smIsBoot){
        	try {
	    		RecvResult recvResult = new RecvResult();
	    		recvResult.message = str;
	    		native_RECV_CALLBACK(recvResult);
        	}	catch (java.lang.UnsatisfiedLinkError e) { }
        }
    }
    
    protected static void safe_CBRecvLocal(){
    	if(smIsBoot){
        	try {
        		native_RECV_LOCAL_CALLBACK();
        	} catch (java.lang.UnsatisfiedLinkError e) { }
    	}
    }    
}
