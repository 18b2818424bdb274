/*
 * Auto-answers incoming calls as a voicemail and records them while the runstate setting is on. A
 * RINGING broadcast posts a runnable that fires after the configured ring delay. It answers
 * through TelecomManager on API 26 and above, or through a headset-hook key sent to the telecom
 * media session below that. It then stamps autoattend with a GMT time in the EasyIVR_Settings
 * preferences and calls a start method. That method accepts the answer only if the stamp is fresh,
 * optionally plays a bundled greeting, records through a service or an in-process MediaRecorder,
 * and schedules a hang-up. An IDLE broadcast, delivered to another receiver object, stops
 * recording, cancels the static runnables and clears autoattend.
 */
package com.galvedex.easyivrmanagerlite;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.internal.telephony.ITelephony;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * When runstate is set, answers ringing calls after a delay, optionally plays a greeting, records
 * the call and hangs up after recordtime seconds. Call flags, the recorder, the player, the
 * handlers and their runnables are static so they outlive one onReceive call, since each broadcast
 * reaches a new receiver object.
 */
public class EasyVoicemailReceiver extends BroadcastReceiver {
    /**
     * The single recorder shared by the recording thread in startRecording and by stopRecording.
     * Null means no recording is active, and startRecording refuses to create a second one while
     * it is set.
     */
    private static MediaRecorder recorder ;
    static final int FOR_MEDIA=1;
    static final int FORCE_NONE = 0;
    static final int FORCE_SPEAKER = 1;
    /**
     * Set by audioPlayer while a greeting plays, and removed by stoploudspeaker or by the IDLE
     * branch of onReceive. They are static because the IDLE broadcast reaches a different receiver
     * object.
     */
    public static Handler handler_loudspeaker;
    public static Runnable loudspeakerRunnable;
    /**
     * Greeting player, null until the first audioPlayer call. stopRecording replaces it with a
     * fresh player that has no source, so the next audioPlayer has something to release.
     */
    private static MediaPlayer mp;
    /**
     * Every voicemail notification uses this id, so each new one replaces the previous one in the
     * shade.
     */
    public static final int NOTIFICATION_ID = 4;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    AudioManager audioManager;
    /**
     * Caller number from the RINGING extra, which can be null. getFilename substitutes Voicemail
     * and stopRecording substitutes Someone. The value stays in the static field until the next
     * RINGING overwrites it.
     */
    static String phonenumber;
    private final static String AUDIO_RECORDER_FOLDER = "EasyIVRRecordings";
    private final static String AUDIO_RECORDER_FILE_EXT_3GP = ".3gp";
    private final static String AUDIO_RECORDER_FILE_EXT_MP4 = ".mp4";
    /**
     * Handler() binds to the Looper of the thread that initializes the class. Runnables posted
     * here therefore run on that thread, not on the recording thread.
     */
    private static Handler handlerAcceptcall = new Handler();
    private static Handler handlerCancelcall = new Handler();
    private static  boolean outgoingacall=false;
    /**
     * Set only on RINGING, so an OFFHOOK from an outgoing call does not count as a manual answer.
     */
    private static boolean incomingcall=false;
    /**
     * Read by racceptcall when it fires, not when it is posted. An OFFHOOK or IDLE during the ring
     * delay therefore stops the auto-answer.
     */
    private static  boolean isCallAttendedManually=false;
    String notificationType="status";
    /**
     * Static so that the IDLE branch, running in another receiver object, can remove whichever
     * answer or hang-up runnable was posted last.
     */
    static Runnable racceptcall;
    static Runnable rcancelcall;
    /**
     * Stays 0, so getFilename always uses the first entry of file_exts: .mp4 on API 10 and above,
     * .3gp below.
     */
    private int currentFormat = 0;

    private int[] output_formats;
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            output_formats = new int[] { MediaRecorder.OutputFormat.MPEG_4,
                    MediaRecorder.OutputFormat.THREE_GPP };
        } else {
            output_formats = new int[] { MediaRecorder.OutputFormat.THREE_GPP };
        }
    }
    /**
     * Extensions chosen per API level in the initializer below; currentFormat indexes into this
     * array.
     */
    private String[] file_exts;
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            file_exts = new String[] { AUDIO_RECORDER_FILE_EXT_MP4, AUDIO_RECORDER_FILE_EXT_3GP };
        } else {
            file_exts = new String[] { AUDIO_RECORDER_FILE_EXT_3GP };
        }
    }
    private int originalVolume=AudioManager.STREAM_RING;
    @Override
    public void onReceive(final Context context, final Intent tempIntent) {

        try
        {
            // When runstate is false, no call state is tracked at all.
            SharedPreferences settings =context.getSharedPreferences("EasyIVR_Settings",Context.MODE_PRIVATE);
            // Both settings are read once per broadcast. isAllowGreeting is captured by the answer
            // runnable, so a change made during the ring delay is not seen by that call.
            boolean runstate = settings.getBoolean("runstate", false);
            boolean isAllowGreeting= settings.getBoolean("isAllowGreeting",false);
            if(Intent.ACTION_NEW_OUTGOING_CALL.equals(tempIntent.getAction()))
            {
                if(runstate){outgoingacall=true;}
            }
            if(tempIntent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
            {
                if(runstate)
                {
                    String state = tempIntent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    if(state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                    {
                        // A new ring resets the per-call flags, so state left over from an earlier
                        // call cannot block or skip this answer.
                        isCallAttendedManually=false;
                        outgoingacall=false;
                        incomingcall=true;
                        // This extra can be null when the app lacks the call-log permission;
                        // phonenumber then stays null until startEasyRecording tries the intent
                        // again.
                        phonenumber = tempIntent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                        // Built fresh for each ring. It captures context, settings,
                        // isAllowGreeting and the ringing intent, which it passes on to the start
                        // methods.
                        racceptcall = new Runnable() {
                            public void run() {
                                try
                                {
                                    Intent answerIntent = new Intent(context, AcceptCallActivity.class);
                                    answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    answerIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    answerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    answerIntent.putExtra("state", true);
                                    Log.d( "EASYVoicemail","Entering answeractivity");
                                    // N_MR1 is API 25, so the TelecomManager path covers API 26
                                    // and above. If ANSWER_PHONE_CALLS is not granted, nothing is
                                    // answered on that path.
                                    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.N_MR1) {
                                        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ANSWER_PHONE_CALLS);
                                        if (permission == PackageManager.PERMISSION_GRANTED) {
                                            if(! isCallAttendedManually ) {
                                                TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                                                telecomManager.acceptRingingCall();
                                                // autoattend and its timestamp must be committed
                                                // before the start method runs. That method reads
                                                // them back and rejects a stamp older than about two
                                                // seconds; commit writes synchronously, so the read
                                                // sees the new values.
                                                SharedPreferences.Editor editor2 = settings.edit();
                                                editor2.putBoolean("autoattend", true);
                                                editor2.putString("autoattendtime", EasyVoicemailReceiver.getCurrentTimeAndroid("GMT"));
                                                editor2.commit();
                                                startEasyRecordingForM(context, settings, isAllowGreeting, tempIntent);
                                                Log.d("EASY","Call attended");
                                            }
                                        }


                                    } else {
                                        if (! isCallAttendedManually){
                                            // Answer via a headset-hook key event sent to the telecom media session
                                            MediaSessionManager msm=(MediaSessionManager)context.getSystemService(Context.MEDIA_SESSION_SERVICE);
                                            // The component must be an enabled notification
                                            // listener, otherwise getActiveSessions throws
                                            // SecurityException. That exception lands in the catch
                                            // below and the call is not answered.
                                            List<MediaController> controllers=msm.getActiveSessions(new ComponentName(context,NotificationCall.class));
                                            for(MediaController controller : controllers){
                                                // Only the telecom session gets the key, and the
                                                // loop breaks after the first match, so one answer
                                                // and one recording start happen per ring.
                                                if("com.android.server.telecom".equals(controller.getPackageName())) {
                                                    controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_HEADSETHOOK));
                                                    SharedPreferences.Editor editor2 = settings.edit();
                                                    editor2.putBoolean("autoattend", true);
                                                    editor2.putString("autoattendtime", EasyVoicemailReceiver.getCurrentTimeAndroid("GMT"));
                                                    editor2.commit();
                                                    startEasyRecording(context, settings, isAllowGreeting, tempIntent);
                                                    break;
                                                }
                                            }
                                        }

                                    }

                                } catch (Exception e) {
                                    Log.e("EasyIVR", "Auto answer error "+e.toString());
                                }
                            }
                        };
                        // Seconds stored as text, default 15, so the answer fires 15000 ms after
                        // RINGING. A non-numeric value makes parseInt throw into the outer catch,
                        // and no answer is scheduled.
                        String ringtonetime = settings.getString("ringtonetime","15");
                        Log.d( "EASYVoice","Ringtone delay is "+ringtonetime);
                        handlerAcceptcall.postDelayed(racceptcall,Integer.parseInt(ringtonetime)*1000);

                    }
                    // After an auto-answer, the OFFHOOK that follows also sets this flag. That is
                    // harmless because the answer runnable has already run by then.
                    if(state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) && incomingcall) {
                        isCallAttendedManually=true;
                    }
                    if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

                        SharedPreferences sharedPreferences = context.getSharedPreferences("EasyIVR_Settings",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // autoattend is true only when this call was answered automatically, so
                        // recording cleanup runs only for those calls.
                        boolean status = sharedPreferences.getBoolean("autoattend", false);
                        if(status) {
                            try {
                                // On API 28 and above the recording lives in
                                // EasyVoicemailRecordingService, so stopping the service ends it.
                                // Below that, the static recorder in this class is stopped
                                // directly, which also posts the voicemail notification.
                                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                                    Intent intent = new Intent(context, EasyVoicemailRecordingService.class);
                                    context.stopService(intent);
                                }
                                else {
                                    stopRecording(context);
                                }

                                setSpeakerPhone(context,false);
                                setSpeakerVolumeOriginal(context);
                                // Removing the pending hang-up keeps it from ending a later call
                                // before recordtime has run out.
                                handlerCancelcall.removeCallbacks(rcancelcall);
                                if(handler_loudspeaker!=null) {
                                    if(loudspeakerRunnable!=null) {
                                        handler_loudspeaker.removeCallbacks(loudspeakerRunnable);
                                    }
                                }
                            } catch (Exception e){}
                        }
                        outgoingacall = false;
                        incomingcall = false;
                        // Cleared on every IDLE, so a still-pending rcancelcall, or the recording
                        // thread that checks this flag after its wait, sees the call as over.
                        editor.putBoolean("autoattend", false);
                        editor.commit();
                        // Setting this to true makes an answer runnable that is still pending,
                        // from a call that ended before the ring delay ran out, skip answering
                        // when it fires; removing it keeps it from answering the next call.
                        isCallAttendedManually=true;
                        handlerAcceptcall.removeCallbacks(racceptcall);
                    }
                }
            }
        } catch(Exception e){}
    }

    /**
     * Runs on its own thread. It waits 1 s, or 8 s (1000 + 7000) when a greeting plays, so the
     * greeting is not captured. Only one recorder exists at a time: when recorder is still set, or
     * the call ended during the wait and autoattend is cleared, no new recording starts. Downlink
     * capture is tried first, and the microphone is the fallback.
     */
    public void startRecording(final String outputfilepath, final Context context, final boolean allowGreeting) {

        new Thread(new Runnable() {
            // A field of the anonymous Runnable rather than a local variable; it is only read on
            // the recording thread.
            public int delayforGreeting = 1000;
            public void run() {
                try {

                    if(allowGreeting) {
                        delayforGreeting = delayforGreeting+7000;
                    }

                    Thread.sleep(delayforGreeting);
                    // Ends the 100 ms speaker loop that audioPlayer started and turns the speaker
                    // off before capture begins.
                    stoploudspeaker(context);

                    if(recorder != null || !context.getSharedPreferences("EasyIVR_Settings",Context.MODE_PRIVATE).getBoolean("autoattend",false))
                        return;
                    try {

                        Log.d("EasyIVR", "Recorder initiated !");
                        recorder = new MediaRecorder();
                        // On devices or apps where this source is not permitted, setAudioSource,
                        // prepare or start throws, and the catch below switches to the microphone.
                        recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

                        recorder.setOutputFile(outputfilepath);
                        recorder.setOnErrorListener(errorListener);
                        recorder.setOnInfoListener(infoListener);
                        recorder.prepare();
                        recorder.start();
                        System.out.println("EasyIVR: Voicemail recorded with Downlink");
                        // With downlink capture the far end is recorded directly, so the speaker
                        // is turned off.
                        setSpeakerPhone(context,false);
                        setSpeakerMute(context, true);
                    } catch (Exception e) {
                        // Downlink capture failed, fall back to the microphone with the speaker on
                        Log.d("EasyIVR", "Recorder excep on "+e.toString()+" so mic rec initiated !");
                        // The microphone only hears the caller through the handset audio, so the
                        // speaker is forced on for this path.
                        setSpeakerPhone(context,true);
                        recorder = new MediaRecorder();
                        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                        recorder.setOutputFile(outputfilepath);
                        recorder.setOnErrorListener(errorListener);
                        recorder.setOnInfoListener(infoListener);
                        recorder.prepare();
                        Log.d("EasyIVR", "Recorder prepared");
                        recorder.start();
                        System.out.println("EasyIVR: Voicemail recorded with MIC");
                    }
                } catch (Exception e) {
                    Log.e("EasyIVR", "Mic recording error "+e.toString());
                }
            }
        }).start();
    }

    /**
     * Releases the recorder the error refers to, but the static recorder field still points at it.
     * stopRecording's stop then throws, and its inner catch sets the field to null.
     */
    private MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            Log.d("EasyIVR","Recorder error is "+what);
            mr.release();
        }};

    private MediaRecorder.OnInfoListener infoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {

        }};

    /**
     * Nulls recorder, after a clean stop or a failed one, so the next startRecording can create one.
     * The notification goes out before mp is touched. When no greeting was ever played, mp is null,
     * mp.stop throws, and the outer catch clears recorder.
     */
    public void stopRecording(Context context) {
        try
        {
            try
            {
                // The order stop, reset, release follows the MediaRecorder state rules. If stop
                // throws, for example because nothing was captured or recorder is null, the catch
                // below releases the recorder if it can and always nulls it.
                recorder.stop();
                recorder.reset();
                recorder.release();
                recorder = new MediaRecorder();
                recorder = null;
            }catch (Exception e)
            {
                try {
                    recorder.release();
                    recorder = null;
                }catch (Exception e2) {
                    recorder = null;
                }
            }
            // The fallback text is kept in the static field, so it also names any file created
            // before the next ring overwrites it.
            if(phonenumber==null) {phonenumber="Someone";}
            Calendar cal = Calendar.getInstance();
            // Day first with a 12-hour clock and an AM/PM marker; the same pattern names the
            // recording file in getFilename.
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy-hh_mm_ss a");
            String date = sdf.format(cal.getTime());
            sendNotification(context,"You have got a New Voicemail from " +phonenumber+" at "+date);
            // Runs only after the notification has been sent, so a failure here cannot suppress
            // the notice.
            mp.stop();
            mp.release();
            mp=new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);

        }catch(Exception e)
        {
            recorder=null;
            System.out.println("EasyIVR :close Excep"+e.toString());
        }

    }
    /**
     * The speaker route is switched while in call mode, then the mode goes back to normal.
     */
    public void setSpeakerPhone(Context context,boolean flag){
        try {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            audioManager.setSpeakerphoneOn(flag);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            }catch (Exception e2) {
            }
        }
    }
    public void setSpeakerMute(Context context, boolean enable_mute){
        try{
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_IN_CALL);

        }catch (Exception e){}
    }
    public void setSpeakerVolumeOriginal(Context context){
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
    /**
     * Builds <app external Music dir>/EasyIVRRecordings/<number or Voicemail>_<dd-MM-yyyy-hh_mm_ss
     * a><ext>. If getExternalFilesDir returns null, the NullPointerException propagates to the
     * caller; from racceptcall, its catch logs it.
     */
    String getFilename(Context context,String callerNumber){
        String filepath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath();
        File file = new File(filepath,AUDIO_RECORDER_FOLDER);

        if(!file.exists()){
            file.mkdirs();
        }
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy-hh_mm_ss a");
        String date = sdf.format(cal.getTime());
        if(callerNumber==null) {callerNumber = "Voicemail";}
        return (file.getAbsolutePath() + "/" + callerNumber+"_"+date+file_exts[currentFormat]);
    }

    /**
     * Copies the raw resource to external storage once, then plays that file asynchronously
     * through mp. While it plays, the speaker is forced on every 100 ms until the playback
     * completes or stoploudspeaker removes the loop.
     */
    public void audioPlayer(final Context context,String fileName,int raw_id){
        try
        {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Noise suppression and echo cancelling are turned off while the greeting plays, and
            // the completion listener turns them back on.
            NoiseCancellationToggle(context, false);
            handler_loudspeaker = new Handler();
            // Keeps forcing the speaker on while the greeting plays
            loudspeakerRunnable = new Runnable() {
                public void run() {
                    setSpeakerPhone(context,true);
                    // Reposts itself, so the loop runs until someone removes loudspeakerRunnable
                    // from handler_loudspeaker.
                    handler_loudspeaker.postDelayed( this, 100 );
                }
            };
            handler_loudspeaker.post(loudspeakerRunnable);
        }catch (Exception e){

        }
        try {
            String filepath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath();
            File file = new File(filepath,"EasyIVRGreeting");
            if(!file.exists()){
                file.mkdirs();
            }
            file = new File(file.getPath() + "/" + fileName );
            // The copy happens only when the file is missing; later calls reuse the file already
            // on storage.
            if(!file.exists()) {
                InputStream in = context.getResources().openRawResource(raw_id);
                OutputStream out = new FileOutputStream(file);
                byte[] buff = new byte[1024];
                int read = 0;
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
                out.close();
                in.close();
            }
        } catch (Exception e) {}
        try {
            // Releases the previous player. When mp is still null on the first call, the
            // NullPointerException is swallowed.
            mp.release();
        }catch(Exception e){}
        try{
            mp=new MediaPlayer();
            String filepath = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath();
            // The path must match the file written above. If setDataSource fails, prepareAsync on
            // the source-less player throws into the next catch and nothing plays.
            mp.setDataSource(filepath+"/EasyIVRGreeting/"+fileName) ;
        }catch(Exception e){
            System.out.println("EasyIVR:error while playing welcome.mp3-"+e.toString());
        }
        try {

            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setVolume(1.0f, 1.0f);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer arg0) {
                    stoploudspeaker(context);
                    NoiseCancellationToggle(context, true);
                }
            });
            // start is called only after the asynchronous prepare finishes, so the calling thread
            // is not blocked while the file loads.
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    try
                    {
                        mp.start();
                    }catch (Exception e){}
                }
            });
            mp.prepareAsync();
        }catch(Exception e){
            System.out.println("EasyIVR:error while started welcome.mp3-"+e.toString());
        }


    }

    /**
     * Produces dd-MM-yyyy HH:mm:ss text, the layout getDifferenceFromDatesInMillis parses.
     */
    public static String getCurrentTimeAndroid(String timezone) {
        // The start methods pass GMT for both the stored stamp and the current time, so the two
        // readings are in the same zone.
        Time now = new Time(timezone);
        now.setToNow();
        return now.format("%d-%m-%Y %H:%M:%S");
    }

    /**
     * Returns secondDate minus firstDate in milliseconds, or -1 when either string fails to parse.
     * A difference of 2 s gives 2000. The result can be negative when secondDate is earlier.
     * Both strings must match dd-MM-yyyy HH:mm:ss, the layout getCurrentTimeAndroid produces.
     */
    public static long getDifferenceFromDatesInMillis(String firstDate, String secondDate) {

        // Both strings are parsed in the default zone. The same offset applies to each, so it
        // cancels in the subtraction apart from a daylight-saving change between the two.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date d1 = null;
        Date d2 = null;
        long diffInMillis = -1;
        try {
            d1 = dateFormat.parse(firstDate);
            d2 = dateFormat.parse(secondDate);

            diffInMillis = d2.getTime() - d1.getTime();

        } catch (Exception e) {
            return -1;
        }
        return diffInMillis;
    }

    /**
     * Gets the hidden ITelephony binder from TelephonyManager by reflection and ends the call
     * through it. If the reflection or the binder call fails, the error is printed and the call
     * stays connected.
     */
    public static void disconnectPhoneItelephony(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ITelephony telephonyService;
        try {
            Class<?> c = Class.forName(telephonyManager.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            telephonyService = (ITelephony) m.invoke(telephonyManager);
            System.out.println("EasyIVR: Call disconnected...");
            telephonyService.endCall();
        } catch (Exception e) {
            System.out.println("EasyIVR: error in call disconnection..." + e.toString());
        }
    }

    /**
     * Posts or replaces notification NOTIFICATION_ID. On API 26 and above the app is opened
     * through an Open App action; below that, tapping the notification opens it. All failures are
     * swallowed, so stopRecording continues even if nothing is shown.
     */
    private void sendNotification(Context context,String msg) {
        try
        {

            mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(context, EasyIVRActivityLite.class);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder mBuilder;
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                String channelId = "EasyVoiceMail_channel_01";
                mBuilder = new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(R.drawable.gcmeasyvoicemail)
                        .setContentTitle("EasyVoiceMail Notification")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .addAction(R.drawable.ic_launcher, "Open App", contentIntent)
                        .setChannelId(channelId);
                Notification notification = mBuilder.build();

                // Created on every call; creating a channel with an id that already exists does
                // not add a second channel.
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "EasyVoiceMail", NotificationManager.IMPORTANCE_DEFAULT);
                mNotificationManager.createNotificationChannel(notificationChannel);
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
            else
            {
                mBuilder = new NotificationCompat.Builder(context, "EasyVoiceMail_channel_01")
                        .setSmallIcon(R.drawable.gcmeasyvoicemail)
                        .setContentTitle("Easy Voicemail Notification")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg);
                mBuilder.setContentIntent(contentIntent);
                mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            }
        }catch (Exception e){}
    }
    /**
     * Runs on pre-API 26 devices right after the headset-hook answer. Its checks, recording start
     * and hang-up timer follow the same path as startEasyRecordingForM, differing only where that
     * method's comment says.
     */
    public void startEasyRecording(final Context context,final  SharedPreferences settings,final  boolean playgreeting,final  Intent intent) {
        boolean status = settings.getBoolean("autoattend",false);
        String storedTime = settings.getString("autoattendtime","0");
        String currentTime = getCurrentTimeAndroid("GMT");
        long diffInMillis= -1;
        // The default "0" means no stamp was stored; diffInMillis then stays -1 and the answer is
        // rejected.
        if(!storedTime.equalsIgnoreCase("0")) {
            diffInMillis=getDifferenceFromDatesInMillis(storedTime,currentTime);
        }
        Log.d("EasyIVR", "Difftime is "+diffInMillis);
        // The auto-attend only counts if it was stored moments ago
        if(diffInMillis>-1 && diffInMillis<2001) {
            status=true;
        }else {
            SharedPreferences sharedPreferences1 = context.getSharedPreferences("EasyIVR_Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences1.edit();
            editor.putBoolean("autoattend", false);
            editor.commit();
            status=false;
        }
        System.out.println("EasyIVR: Auto attend status is "+status);
        if(status) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if(playgreeting)
            {
                // The greeting starts before recording; startRecording waits 8 s when playgreeting
                // is true, so its capture begins after that wait.
                audioPlayer(context,"greeting.wav",R.raw.greeting);
            }
            // Second chance to fill phonenumber, from the ringing intent this answer was scheduled
            // for.
            try{if(phonenumber==null){phonenumber=intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);}}catch (Exception e){}
            // From API 28 the recording is done by EasyVoicemailRecordingService. On API 31 and
            // above the service is started through a PendingIntent fired by an RTC_WAKEUP alarm
            // one millisecond ahead, instead of a direct start.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
                try {
                    Intent intent1 = new Intent(context, EasyVoicemailRecordingService.class);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        PendingIntent pendingIntent = PendingIntent.getForegroundService(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE);
                        Calendar startTime = Calendar.getInstance();
                        startTime.setTimeInMillis(System.currentTimeMillis());
                        startTime.add(Calendar.MILLISECOND, 1);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pendingIntent);
                    } else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                        context.startForegroundService(intent1);
                        // Passes the service's static instance, as it stands when this line runs,
                        // to doForegroundThings.
                        EasyVoicemailRecordingService.doForegroundThings(context, EasyVoicemailRecordingService.instance);
                    } else{
                        context.startService(intent1);
                    }

                }catch (Exception e){}
            } else {
                // Below API 28 the recording happens in this process on startRecording's thread.
                startRecording(getFilename(context,phonenumber), context,playgreeting);
            }
            // Reads autoattend again when it fires. IDLE clears the flag and removes this
            // runnable, so a call that has already ended is not hung up.
            rcancelcall = new Runnable() {
                public void run() {
                    boolean status = settings.getBoolean("autoattend",false);
                    if(status) {
                        disconnectPhoneItelephony(context);
                        }
                    }
            };
            // Seconds stored as text, default 60, so the hang-up fires 60000 ms after this point.
            // The greeting time is included in that span.
            String recordtime = settings.getString("recordtime","60");
            handlerCancelcall.postDelayed(rcancelcall,Integer.parseInt(recordtime)*1000);
        } else {
            try {
                Intent intent1 = new Intent(context, AcceptCallActivity.class);
                intent1.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK|
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                );
                intent1.putExtra("state", false);
                setSpeakerMute(context, false);
            }catch (Exception e){
            }
        }
    }
    /**
     * Same freshness check and setup as startEasyRecording, with these differences: hang-up on API
     * 28 and above uses TelecomManager.endCall, and a rejected auto-attend has no else branch.
     */
    public void startEasyRecordingForM(final Context context,final  SharedPreferences settings, final boolean playgreeting, final Intent intent) {
        // The freshness check matches startEasyRecording. Here racceptcall commits the stamp just
        // before calling, so the gap is normally 0 or 1000 ms.
        boolean status = settings.getBoolean("autoattend",false);
        String storedTime = settings.getString("autoattendtime","0");
        String currentTime = getCurrentTimeAndroid("GMT");
        long diffInMillis= -1;
        if(!storedTime.equalsIgnoreCase("0")) {
            diffInMillis=getDifferenceFromDatesInMillis(storedTime,currentTime);
        }
        Log.d("EasyIVR", "Difftime is "+diffInMillis);
        if(diffInMillis>-1 && diffInMillis<2001) {
            status=true;
        }else {
            SharedPreferences sharedPreferences1 = context.getSharedPreferences("EasyIVR_Settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences1.edit();
            editor.putBoolean("autoattend", false);
            editor.commit();
            status=false;
        }
        System.out.println("EasyIVR: Auto attend status is "+status);
        if(status) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if(playgreeting)
            {
                audioPlayer(context,"greeting.wav",R.raw.greeting);
            }
            try{if(phonenumber==null){phonenumber=intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);}}catch (Exception e){}
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
                try {
                    Intent intent1 = new Intent(context, EasyVoicemailRecordingService.class);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        PendingIntent pendingIntent = PendingIntent.getForegroundService(context, 0, intent1, PendingIntent.FLAG_IMMUTABLE);
                        Calendar startTime = Calendar.getInstance();
                        startTime.setTimeInMillis(System.currentTimeMillis());
                        startTime.add(Calendar.MILLISECOND, 1);
                        alarmManager.set(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), pendingIntent);
                    } else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                        context.startForegroundService(intent1);
                        EasyVoicemailRecordingService.doForegroundThings(context, EasyVoicemailRecordingService.instance);
                    } else{
                        context.startService(intent1);
                    }

                }catch (Exception e){}
            } else {
                startRecording(getFilename(context,phonenumber), context,playgreeting);
            }

            rcancelcall = new Runnable() {
                public void run() {
                    boolean status = settings.getBoolean("autoattend",false);
                    if(status) {
                        // TelecomManager.endCall is used from API 28 on; it requires
                        // ANSWER_PHONE_CALLS.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){
                            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                            telecomManager.endCall();
                        }
                        else {
                            disconnectPhoneItelephony(context);
                        }

                    }
                }
            };
            // Same recordtime rule as startEasyRecording: 60 by default, so 60000 ms after the
            // answer.
            String recordtime = settings.getString("recordtime","60");
            handlerCancelcall.postDelayed(rcancelcall,Integer.parseInt(recordtime)*1000);
        }
    }

    /**
     * Called both when the greeting completes and after startRecording's wait; whichever runs
     * second only repeats the speaker-off step.
     */
    public void stoploudspeaker(Context context) {
        try {
            if(handler_loudspeaker!=null) {
                if(loudspeakerRunnable!=null) {
                    handler_loudspeaker.removeCallbacks(loudspeakerRunnable);
                }
            }
        }catch (Exception e) {}
        finally {
            // In finally so the speaker is turned off even when removing the loop throws.
            setSpeakerPhone(context, false);
            setSpeakerMute(context, true);
        }

    }
    public void NoiseCancellationToggle(Context context,boolean onoff){
        try {
            // A temporary recorder, 48 kHz stereo 16-bit with an 8192-byte buffer, exists only to
            // give the effects a session id. Without record permission, construction fails into
            // the catch and no effect is changed.
            final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER,
                    48000,
                    AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    8192);
            // Each effect is created, set to onoff and released right away, and it is skipped when
            // the device does not offer it.
            if (NoiseSuppressor.isAvailable()) {
                NoiseSuppressor noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
                Log.d("EASY", "nc before enable = "+noiseSuppressor.getEnabled());
                noiseSuppressor.setEnabled(onoff);
                Log.d("EASY", "nc before enable = "+noiseSuppressor.getEnabled());
                noiseSuppressor.release();
            }

            if (AcousticEchoCanceler.isAvailable()) {
                AcousticEchoCanceler acousticEchoCancel = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
                Log.w("EASY", "aec before enable = "+acousticEchoCancel.getEnabled());
                    acousticEchoCancel.setEnabled(onoff);
                Log.w("EASY", "aec before enable = "+acousticEchoCancel.getEnabled());
                acousticEchoCancel.release();
            }
            // Released last so the session id stays valid while both effects are toggled.
            audioRecord.release();
            }catch (Exception e) {}
    }

}
