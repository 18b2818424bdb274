/*
 * Plays calls through Phone against the manifest's PHONE_STATE receiver, on Robolectric's main
 * looper, advancing its clock second by second. Each test starts with runstate on, a 2 s ring
 * delay, a 5 s record time and the answer permission granted. The main test follows one call from
 * ringing to the voicemail notification. Others check calls that must be left alone, that a
 * pending answer or hang-up from one call does not act on a later call, and how the greeting and
 * the speaker are handled. The Telecom counters are static, so setUp zeroes them.
 */
package com.galvedex.easyivrmanagerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Telecom.class)
public class EasyVoicemailReceiverTest {
    private Application app;
    private SharedPreferences settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = app.getSharedPreferences("EasyIVR_Settings", Context.MODE_PRIVATE);
        // Strings, in the form the settings screen stores them.
        settings.edit().putBoolean("runstate", true).putString("ringtonetime", "2").putString("recordtime", "5").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        Phone.Telecom.accepted = 0;
        Phone.Telecom.ended = 0;
    }

    @Test
    public void answersRecordsHangsUpAndNotifies() throws Exception {
        // With the 2 s ring delay there is no answer after 1 s and exactly one after 2 s.
        Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        Phone.advanceSeconds(1);
        assertEquals(0, Phone.Telecom.accepted);
        Phone.advanceSeconds(1);
        assertEquals(1, Phone.Telecom.accepted);

        // The service is reached through the alarm's foreground-service PendingIntent; starting it
        // is what calls startRecording.
        ServiceController<EasyVoicemailRecordingService> service = Phone.fireServiceAlarm();
        assertNotNull("the recording service's alarm is set", service);
        // The recording thread sets the recorder only after a start delay, so this polls for up to
        // 10 s.
        MediaRecorder recorder = Phone.awaitRecorder();
        assertNotNull(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        File file = new File(shadowOf(recorder).getOutputPath());
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "EasyIVRRecordings"), file.getParentFile());
        // Expects the number, an underscore, digit groups of 2-2-4 and then 2_2_2, a space,
        // further text and ".mp4".
        assertTrue(file.getName(), file.getName().matches("5550100_\\d\\d-\\d\\d-\\d{4}-\\d\\d_\\d\\d_\\d\\d .+\\.mp4"));

        // The 5 s record time counts from OFFHOOK: no hang-up at 4 s, one at 5 s.
        Phone.callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Phone.advanceSeconds(4);
        assertEquals(0, Phone.Telecom.ended);
        Phone.advanceSeconds(1);
        assertEquals(1, Phone.Telecom.ended);

        Phone.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Robolectric only records the stop request, so destroy() is called by hand to run
        // onDestroy and stopRecording, which releases the recorder and posts notification 4.
        assertEquals(EasyVoicemailRecordingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("You have got a New Voicemail from 5550100 at "));
        assertEquals(EasyIVRActivityLite.class.getName(), shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        // The read defaults to true, so only a stored false passes.
        assertFalse(settings.getBoolean("autoattend", true));
    }

    /**
     * After the whole 2 s ring delay there must be no answer and no foreground-service alarm.
     */
    private void assertUnansweredAfterRingDelay() {
        Phone.advanceSeconds(2);
        assertEquals(0, Phone.Telecom.accepted);
        assertNull(Phone.fireServiceAlarm());
    }

    @Test
    public void leavesCallPickedUpByHand() throws Exception {
        Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        // OFFHOOK before the ring delay ends stands for the user picking up by hand.
        Phone.callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertUnansweredAfterRingDelay();
    }

    @Test
    public void leavesCallWhenSwitchedOff() throws Exception {
        settings.edit().putBoolean("runstate", false).commit();
        Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        assertUnansweredAfterRingDelay();
    }

    @Test
    public void leavesCallWithoutAnswerPermission() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        assertUnansweredAfterRingDelay();
    }

    @Test
    public void leavesNextCallToItsOwnAnswerAndHangUp() throws Exception {
        // The first call ends while ringing; its pending answer must not pick up the second early.
        Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        // The first call ends 1 s into ringing. The second rings 1 s later, which is when the
        // first call's answer would fall, and no answer comes until its own 2 s have passed.
        Phone.advanceSeconds(1);
        Phone.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5550101");
        Phone.advanceSeconds(1);
        assertEquals(0, Phone.Telecom.accepted);
        Phone.advanceSeconds(1);
        assertEquals(1, Phone.Telecom.accepted);
        // The second call's caller hangs up early; its pending hang-up must not end the third call.
        Phone.callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The second call is idle 1 s after OFFHOOK. Its 5 s hang-up would fall 4 s into the third
        // call; the third call is answered at 2 s and there is still no hang-up at 4 s. One comes
        // by 7 s, that is 5 s after the answer, though the third call never sent OFFHOOK.
        Phone.advanceSeconds(1);
        Phone.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5550102");
        Phone.advanceSeconds(2);
        assertEquals(2, Phone.Telecom.accepted);
        Phone.advanceSeconds(2);
        assertEquals(0, Phone.Telecom.ended);
        Phone.advanceSeconds(3);
        assertEquals(1, Phone.Telecom.ended);
        Phone.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void callEndedBeforeRecordingStartsLeavesNoRecorder() throws Exception {
        // With the greeting on, the call ends just after the service starts, before the recording
        // thread's start delay.
        settings.edit().putBoolean("isAllowGreeting", true).commit();
        Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        Phone.advanceSeconds(2);
        ServiceController<EasyVoicemailRecordingService> service = Phone.fireServiceAlarm();
        Phone.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        service.destroy();
        // Polls the full 10 s, so a recorder that the thread sets after the call has ended would
        // still be caught.
        assertNull("no recorder is left set, or started after the call", Phone.awaitRecorder());
    }

    @Test
    public void copiesGreetingAndTurnsSpeakerOffAtCallEnd() throws Exception {
        settings.edit().putBoolean("isAllowGreeting", true).commit();
        Phone.callState(TelephonyManager.EXTRA_STATE_RINGING, "5550100");
        Phone.advanceSeconds(2);
        // Compares only the length of the copied greeting with the raw resource's available(), not
        // its bytes.
        File greeting = new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "EasyIVRGreeting/greeting.wav");
        assertTrue(greeting.exists());
        try (InputStream raw = app.getResources().openRawResource(R.raw.greeting)) {
            assertEquals(raw.available(), greeting.length());
        }
        Phone.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // One second after IDLE, the speakerphone must be off again.
        Phone.advanceSeconds(1);
        assertFalse(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }
}
