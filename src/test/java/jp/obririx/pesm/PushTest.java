/*
 * Checks GCMExtend's push and local notifications through Robolectric's shadows of the alarm,
 * notification and service APIs. Every test starts with Main set up and ends with
 * GCMExtend.unregist(null) and a stopped tracker. Services run through start(), which creates the
 * service with the intent, calls onStartCommand and polls with Host.waitFor until a condition
 * holds. A notification is posted under the id given to AddLocalNotify or the notifyType extra of
 * a push, and tapIntent() reads the intent its tap would send.
 */
package jp.obririx.pesm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import com.google.android.gms.iid.InstanceID;

import jp.quatenex.line.freecoin.sdk.LineTracker;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private final GCMExtend gcm = new GCMExtend();

    @Before
    public void launch() {
        Robolectric.buildActivity(Main.class).setup();
    }

    @After
    public void stop() {
        GCMExtend.unregist(null);
        LineTracker.stopTracker();
    }

    /** Hands the intent to the service as Android does, and runs the main looper until the condition holds. */
    private static void start(Class<? extends Service> service, Intent intent, java.util.function.BooleanSupplier until)
            throws Exception {
        // startCommand(0, 1) passes flags 0 and start id 1.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        Host.waitFor(until);
    }

    /** The service that GCMExtend asked Android to start. */
    private Intent startedService() {
        // getNextStartedService removes the intent it returns from the shadow's queue, so each
        // call yields the next service start.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static Intent tapIntent(Notification notification) {
        // getSavedIntent gives the intent the PendingIntent was made from, so its component and
        // extras are checked without firing it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Initialize starts the registration service, whose InstanceID token becomes the registration id. */
    @Test
    public void registration() throws Exception {
        // Initialize only asks Android to start the registration service; the test then runs that
        // service itself and waits for IsInitialized.
        assertTrue(gcm.GCMExtend_Initialize());
        Intent service = startedService();
        assertEquals(GCMExtendRegistrationIntentService.class.getName(), service.getComponent().getClassName());
        start(GCMExtendRegistrationIntentService.class, service, gcm::GCMExtend_IsInitialized);
        // The token is fetched again with these arguments and must equal the stored registration
        // id.
        String token = InstanceID.getInstance(context).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        assertEquals(token, gcm.GCMExtend_GetRegistrationID());
        assertTrue(gcm.GCMExtend_IsSupported());

        gcm.GCMExtend_Unregist();
        assertNull(gcm.GCMExtend_GetRegistrationID());
        assertFalse(gcm.GCMExtend_IsInitialized());

        // a token refresh registers again
        Robolectric.buildService(GCMExtendInstanceIDListenerService.class,
                new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        // The token refresh queues another start of the registration service, which is run the
        // same way; the token comes back unchanged.
        start(GCMExtendRegistrationIntentService.class, startedService(), gcm::GCMExtend_IsInitialized);
        assertEquals(token, gcm.GCMExtend_GetRegistrationID());
        assertTrue(gcm.GCMExtend_Terminate());
        assertFalse(gcm.GCMExtend_IsInitialized());
    }

    /** The local notification's alarm fires into GCMExtendReceiver, which posts it; its tap opens Main. */
    @Test
    public void localNotification() throws Exception {
        // Sixty seconds ahead; the alarm must be scheduled for exactly this time.
        long at = System.currentTimeMillis() + 60000;
        gcm.GCMExtend_AddLocalNotify("stamina full", at, 7);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        // Firing the alarm delivers its broadcast, and notification 7 is posted once the looper
        // has run.
        shadowOf(alarms).fireAlarm(alarm);
        Host.waitFor(() -> shadowOf(notifications).getNotification(7) != null);

        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("PES COLLECTION", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("stamina full", notification.extras.getString(Notification.EXTRA_TEXT));
        // The small icon must be the app's own notify drawable.
        assertEquals(R.drawable.a0_notify_icon, notification.getSmallIcon().getResId());
        Intent tap = tapIntent(notification);
        assertEquals(new ComponentName(context, Main.class), tap.getComponent());
        // A local notification's tap carries bootType 1, where a remote one carries 2, together
        // with its id in bootNotifyId.
        assertEquals(1, tap.getIntExtra("jp.obririx.pesm.bootType", -1));
        assertEquals(7, tap.getIntExtra("jp.obririx.pesm.bootNotifyId", -1));
    }

    /** Two local notifications keep their own alarms and taps; DeleteAllNotify cancels every alarm. */
    @Test
    public void twoLocalNotifications() throws Exception {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        gcm.GCMExtend_AddLocalNotify("first", System.currentTimeMillis() + 60000, 5);
        gcm.GCMExtend_AddLocalNotify("second", System.currentTimeMillis() + 120000, 6);
        // Different ids give two separate alarms, not one replacing the other.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Host.waitFor(() -> shadowOf(notifications).size() == 2);
        Notification first = shadowOf(notifications).getNotification(5);
        // After the first tap is sent, the second's PendingIntent is still live and each keeps its
        // own bootNotifyId, so the two do not share one PendingIntent.
        first.contentIntent.send();
        assertEquals(5, tapIntent(first).getIntExtra("jp.obririx.pesm.bootNotifyId", -1));
        Notification second = shadowOf(notifications).getNotification(6);
        assertFalse(shadowOf(second.contentIntent).isCanceled());
        assertEquals(6, tapIntent(second).getIntExtra("jp.obririx.pesm.bootNotifyId", -1));

        // Both are added again so that DeleteAllNotify has two pending alarms to cancel.
        gcm.GCMExtend_AddLocalNotify("first", System.currentTimeMillis() + 60000, 5);
        gcm.GCMExtend_AddLocalNotify("second", System.currentTimeMillis() + 120000, 6);
        gcm.GCMExtend_DeleteAllNotify();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    /** A local notification deleted before it fires leaves no alarm; DeleteAllNotify clears those posted. */
    @Test
    public void localNotificationDeletedBeforeItFires() throws Exception {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        gcm.GCMExtend_AddLocalNotify("gone", System.currentTimeMillis() + 60000, 8);
        // Deleting by the same id 8 cancels the scheduled alarm, so no alarm is left.
        gcm.GCMExtend_DeletelLocalNotify(8);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        gcm.GCMExtend_AddLocalNotify("posted", System.currentTimeMillis() + 60000, 9);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Host.waitFor(() -> shadowOf(notifications).size() == 1);
        // DeleteAllNotify also removes notifications already posted, not only pending alarms.
        gcm.GCMExtend_DeleteAllNotify();
        assertEquals(0, shadowOf(notifications).size());
    }

    /** A push message becomes a notification whose tap starts Main booted from a remote notification. */
    @Test
    public void remotePushOpensMain() throws Exception {
        // The listener service gets a RECEIVE intent with from, message and notifyType.
        // Notification 3 is read right after startCommand, with no wait.
        Robolectric.buildService(GCMExtendListenerService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "YOUR_GCM_SENDER_ID").putExtra("message", "gift").putExtra("notifyType", "3"))
                .create().startCommand(0, 1);
        Notification notification = shadowOf(notifications).getNotification(3);
        assertEquals("gift", notification.extras.getString(Notification.EXTRA_TEXT));

        // Launching Main with the tap intent sets the boot state: booted from a notification,
        // bootType 2, notify id 3.
        Robolectric.buildActivity(Main.class, tapIntent(notification)).setup();
        assertTrue(gcm.GCMExtend_IsBootFromNotify());
        assertEquals(2, gcm.GCMExtend_GetBootType());
        assertEquals(3, gcm.GCMExtend_GetNotifyId());
    }

    /** The legacy GCM service registers, shows a message, and unregisters. */
    @Test
    public void legacyGcmService() throws Exception {
        // The older REGISTRATION intent sets the registration id straight from its registration_id
        // extra.
        start(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "legacy-id"), gcm::GCMExtend_IsInitialized);
        assertEquals("legacy-id", gcm.GCMExtend_GetRegistrationID());

        // A RECEIVE intent posts notification 4 with the message, the app icon, and a tap marked
        // bootType 2.
        start(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("message", "news").putExtra("notifyType", "4"),
                () -> shadowOf(notifications).getNotification(4) != null);
        Notification notification = shadowOf(notifications).getNotification(4);
        assertEquals("news", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.a0_notify_icon, notification.getSmallIcon().getResId());
        assertEquals(2, tapIntent(notification).getIntExtra("jp.obririx.pesm.bootType", -1));

        // A REGISTRATION intent with an unregistered extra clears the id and the initialized flag.
        start(GCMIntentService.class, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("unregistered", "jp.obririx.pesm"), () -> !gcm.GCMExtend_IsInitialized());
        assertNull(gcm.GCMExtend_GetRegistrationID());
    }
}
