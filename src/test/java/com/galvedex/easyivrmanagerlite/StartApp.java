/*
 * Plays one call from launch to notification. It fills and submits the launcher screen and grants
 * what that screen requested. It then sends RINGING, OFFHOOK and IDLE, advancing the looper by the
 * ring delay and the record time. The printed lines come in the order the steps run.
 */
package com.galvedex.easyivrmanagerlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The README's start command: runs the app in Robolectric, its host here, and plays one incoming
 * call as the phone would. Settings come from -Dnumber, -Dringtonetime, -Drecordtime and -Dgreeting.
 * It prints what the app did and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Telecom.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Default values are used when a property is absent. A non-numeric time makes parseInt
        // throw, ending the run before the app starts.
        String number = System.getProperty("number", "5550100");
        int ringtonetime = Integer.parseInt(System.getProperty("ringtonetime", "3"));
        int recordtime = Integer.parseInt(System.getProperty("recordtime", "10"));
        boolean greeting = Boolean.parseBoolean(System.getProperty("greeting", "false"));
        Application app = RuntimeEnvironment.getApplication();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Takes its class from the launch intent instead of naming the settings screen. The view
        // casts that follow expect that screen's layout ids.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("Started " + screen.getClass().getSimpleName());
        ((EditText) screen.findViewById(R.id.editText1)).setText("" + ringtonetime);
        ((EditText) screen.findViewById(R.id.editText2)).setText("" + recordtime);
        ((ToggleButton) screen.findViewById(R.id.skydrivetoggleGreeting)).setChecked(greeting);
        screen.findViewById(R.id.button1).performClick();
        System.out.println("Stored settings: " + screen.getSharedPreferences("EasyIVR_Settings", Context.MODE_PRIVATE).getAll());
        // Grants the exact set that start() requested, in place of the user accepting the dialog.
        shadowOf(app).grantPermissions(shadowOf(screen).getLastRequestedPermission().requestedPermissions);

        System.out.println("Incoming call from " + number);
        Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, number);
        // Advances exactly the ring delay, the time the answer takes in EasyVoicemailReceiverTest.
        Phone.advanceSeconds(ringtonetime);
        System.out.println("Answered: " + (Phone.Telecom.accepted > 0));
        // Null when no foreground-service alarm was set, for example when the call was not
        // answered; then no recorder is awaited.
        ServiceController<EasyVoicemailRecordingService> service = Phone.fireServiceAlarm();
        MediaRecorder recorder = service == null ? null : Phone.awaitRecorder();
        System.out.println("Recording to: " + (recorder == null ? "nothing" : shadowOf(recorder).getOutputPath()));
        // The record time counts from OFFHOOK, so advancing by it reaches the app's hang-up.
        Phone.callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Phone.advanceSeconds(recordtime);
        System.out.println("Ended by the app: " + (Phone.Telecom.ended > 0));
        Phone.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // destroy() runs only after a stop request, so onDestroy and stopRecording run in step
        // with the call ending, as they would on a device.
        Intent stopped = shadowOf(app).getNextStoppedService();
        if (service != null && stopped != null) {
            service.destroy();
        }
        // The voicemail notification from stopRecording uses id 4.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
        System.out.println("Notification: " + (notification == null ? "none" : notification.extras.getString(Notification.EXTRA_TEXT)));
    }
}
