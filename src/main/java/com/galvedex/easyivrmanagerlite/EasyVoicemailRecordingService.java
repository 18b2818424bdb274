package com.galvedex.easyivrmanagerlite;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Records an auto-answered call on API 28 and above, as a foreground service. EasyVoicemailReceiver
 * starts it once the call is answered and stops it when the call ends; the recording itself runs
 * through the receiver's own startRecording and stopRecording.
 */
public class EasyVoicemailRecordingService extends Service {
    static EasyVoicemailRecordingService instance;
    // The voicemail notification of stopRecording uses id 4.
    static final int FOREGROUND_NOTIFICATION_ID = 5;
    private final EasyVoicemailReceiver recording = new EasyVoicemailReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        doForegroundThings(this, this);
        boolean isAllowGreeting = getSharedPreferences("EasyIVR_Settings", Context.MODE_PRIVATE).getBoolean("isAllowGreeting", false);
        recording.startRecording(recording.getFilename(this, EasyVoicemailReceiver.phonenumber), this, isAllowGreeting);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        recording.stopRecording(this);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Puts the given service in the foreground with a notification of its own, on the channel that
     * the voicemail notification uses.
     */
    static void doForegroundThings(Context context, EasyVoicemailRecordingService service) {
        String channelId = "EasyVoiceMail_channel_01";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, "EasyVoiceMail", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.gcmeasyvoicemail)
                .setContentTitle("EasyVoiceMail")
                .setContentText("Recording a voicemail");
        service.startForeground(FOREGROUND_NOTIFICATION_ID, builder.build());
    }
}
