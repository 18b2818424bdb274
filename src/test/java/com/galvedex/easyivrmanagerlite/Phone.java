package com.galvedex.easyivrmanagerlite;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaRecorder;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelecomManager;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Test helper: plays the phone's part around the app in Robolectric, which keeps one object of the
 * manifest's receiver for all broadcasts, and neither fires alarms nor creates services by itself.
 */
public class Phone {

    /** Counts the calls that the app answers and ends, which Robolectric's TelecomManager ignores. */
    @Implements(TelecomManager.class)
    public static class Telecom extends ShadowTelecomManager {
        static int accepted;
        static int ended;

        @Implementation
        protected void acceptRingingCall() {
            accepted++;
        }

        @Implementation
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    /**
     * Sends PHONE_STATE with the given state, and the number when there is one, as Android does to a
     * manifest receiver: each receiver that the manifest declares for it gets a new instance.
     */
    static void callState(String state, String number) throws Exception {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        Context app = RuntimeEnvironment.getApplication();
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
        }
        shadowOf(getMainLooper()).idle();
    }

    static void advanceSeconds(int seconds) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Fires the app's next alarm, a foreground-service PendingIntent, by creating and starting that service. */
    static ServiceController<EasyVoicemailRecordingService> fireServiceAlarm() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        if (alarm == null || !shadowOf(alarm.operation).isForegroundService()) {
            return null;
        }
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        return Robolectric.buildService(EasyVoicemailRecordingService.class, intent).create().startCommand(0, 1);
    }

    /** The receiver's recorder, which its recording thread sets after its start delay; null after 10 s. */
    static MediaRecorder awaitRecorder() throws Exception {
        Field field = EasyVoicemailReceiver.class.getDeclaredField("recorder");
        field.setAccessible(true);
        for (int i = 0; i < 100 && field.get(null) == null; i++) {
            Thread.sleep(100);
        }
        return (MediaRecorder) field.get(null);
    }
}
