/*
 * Schedules delayed actions on the current phone call from extras sent to the service. A connect
 * request opens AcceptCallActivity at once and, after the stored ring time, simulates a headset
 * hook press to pick up the call. A disconnect request ends the call after the stored record time,
 * through the telephony interface that TelephonyManager does not expose publicly. Both delays come
 * from the EasyIVR_Settings preferences and run on two Timer fields, one for each kind of request,
 * and onDestroy cancels both. The hook press is tried first as a shell key event, with simulated
 * headset broadcasts as the fallback.
 */
package com.galvedex.easyivrmanagerlite;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class EasyVoicemailService extends Service {

	/**
	 * Each Timer owns its own background thread, so connect and disconnect tasks never wait on
	 * each other, while tasks queued on the same Timer run one after another.
	 */
	Timer TimerConnect= new Timer();
	Timer TimerdisConnect= new Timer();
	TimerTask ConnectTask;
	TimerTask DisconnectTask;
	@Override
    public void onCreate() {
		
	}
	
	@Override
	public void onDestroy() {
		// Cancelling discards tasks that have not run yet, so no call is answered or ended after
		// the service stops; a cancelled Timer accepts no new schedules.
		TimerConnect.cancel();
		TimerdisConnect.cancel();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
    public void onStart(Intent intent, int startId) {
         
		String numberstr = intent.getStringExtra("number");
		String callType = intent.getStringExtra("type");
		
		// The type extra must be present. Any value other than connect or disconnect, compared
		// ignoring case, schedules nothing.
		if(callType.equalsIgnoreCase("connect")){
    		try{
      		  Intent into=new Intent(this.getApplicationContext(),AcceptCallActivity.class);
          		// NEW_TASK is needed to start an activity from a service context. The activity is
          		// shown before the delay begins.
          		into.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
          				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
          				Intent.FLAG_ACTIVITY_CLEAR_TASK);
          		getApplicationContext().startActivity(into);
              }catch(Exception ex){}
    		
    		ConnectTask=new TimerTask() {
				
				@Override
				public void run() {
					try{
						System.out.println("EasyIVR:connect");
						sendHeadsetHookLollipop(getApplicationContext());
		        	}catch(Exception ex){
		        		System.out.println("EasyIVR::-Hold Exception "+ex.toString());
		        	}
				}
			};
    		SharedPreferences settings = getSharedPreferences("EasyIVR_Settings", Context.MODE_PRIVATE);
            String RingTime=settings.getString("ringtonetime", "15");
            // The ring time is stored as a string of seconds, so the default "15" gives 15 * 1000
            // = 15000 ms before the hook press. A non-numeric setting throws NumberFormatException
            // here.
            TimerConnect.schedule(ConnectTask, Integer.parseInt(RingTime)*1000);
    		
    	}else if(callType.equalsIgnoreCase("disconnect")){
    		DisconnectTask=new TimerTask() {
				
				@Override
				public void run() {
					try{
						System.out.println("EasyIVR:disconnect");
						disconnectPhoneItelephony(getApplicationContext(),false);
		        	}catch(Exception ex){
		        		System.out.println("EasyIVR::-Hold Exception "+ex.toString());
		        	}
				}
			};
			SharedPreferences settings = getSharedPreferences("EasyIVR_Settings", Context.MODE_PRIVATE);
            String RecordTime=settings.getString("recordtime", "300");
            // The default "300" gives 300 * 1000 = 300000 ms, five minutes after the request,
            // before the call is ended.
            TimerdisConnect.schedule(DisconnectTask, Integer.parseInt(RecordTime)*1000);
    		
    	}
    	
    }
    
    // Sends a headset hook key press through the shell; falls back to simulated broadcasts on failure
    private void sendHeadsetHookLollipop(final Context context){
    	// The work runs on a fresh thread because waitFor blocks until the shell command exits.
    	new Thread(new Runnable() {
    		public void run() {
    			try {
    				Process process = Runtime.getRuntime().exec("input keyevent " +  
    						KeyEvent.KEYCODE_HEADSETHOOK); 
    				process.waitFor();
    				process.destroy();
    			} catch (Exception e) {
    				// Only an exception triggers the fallback; a command that runs but exits with
    				// an error status does not.
    				answerRingingCallwithIntentLollipop(context);
    			}
    		}
    	}).start();
    	
    	
    }
    
    public void answerRingingCallwithIntentLollipop(Context context) {
   	 try{
            // simulate a press of the headset button to pick up the call
            Intent headSetPluggedintent = new Intent(Intent.ACTION_HEADSET_PLUG);
            // This flag limits delivery to receivers registered at runtime.
            headSetPluggedintent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetPluggedintent.putExtra("state", 1); // 0 for unplugged 1 for plugged.
            headSetPluggedintent.putExtra("microphone", 1);
            headSetPluggedintent.putExtra("name", "Headset");
            // The sequence plug, button down, button up, unplug mimics a headset being attached,
            // pressed and removed. Each ordered broadcast reaches only receivers holding
            // CALL_PRIVILEGED, and an exception at any step skips the remaining ones.
            context.sendOrderedBroadcast(headSetPluggedintent,"android.permission.CALL_PRIVILEGED");

            Intent headSetbuttonDownintent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            headSetbuttonDownintent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN,
                                KeyEvent.KEYCODE_HEADSETHOOK));
            context.sendOrderedBroadcast(headSetbuttonDownintent,"android.permission.CALL_PRIVILEGED");

            Intent headSetbuttonUpintent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            headSetbuttonUpintent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_HEADSETHOOK));
            context.sendOrderedBroadcast(headSetbuttonUpintent,"android.permission.CALL_PRIVILEGED");

            Intent headSetUnPluggedintent = new Intent(Intent.ACTION_HEADSET_PLUG);
            headSetUnPluggedintent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetUnPluggedintent.putExtra("state", 0); // 0 for unplugged 1 for plugged.
            headSetUnPluggedintent.putExtra("microphone", 1);
            headSetUnPluggedintent.putExtra("name", "Headset");
            context.sendOrderedBroadcast(headSetUnPluggedintent,"android.permission.CALL_PRIVILEGED");

            System.out.println("EasyIVR:answerRingingCallwithIntentLollipop");
       } catch (Exception e) {
    	   System.out.println("EasyIVR:answerRingingCallwithIntentLollipop excep "+e.toString());
      }

     }
    
    public void answerRingingCallwithIntent(Context context) {
		Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
		buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,KeyEvent.KEYCODE_HEADSETHOOK));

		// Each broadcast has its own try, so if the button event fails the plug event is still
		// sent.
		try {
			context.sendOrderedBroadcast(buttonUp,"android.permission.CALL_PRIVILEGED");
			System.out.println("EasyIVR:ACTION_MEDIA_BUTTON broadcasted...");
		} catch (Exception e) {
			System.out.println("EasyIVR:Catch block of ACTION_MEDIA_BUTTON broadcast !"+e.toString());
		}
		Intent headSetPluggedintent = new Intent(Intent.ACTION_HEADSET_PLUG);
		headSetPluggedintent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		headSetPluggedintent.putExtra("state", 1); // 0 for unplugged 1 for plugged. 
		headSetPluggedintent.putExtra("name", "Headset");
		try {
			// A null permission lets any matching receiver get this broadcast.
			context.sendOrderedBroadcast(headSetPluggedintent, null);
			System.out.println("EasyIVR:ACTION_HEADSET_PLUG broadcasted ...");
		} catch (Exception e) {
			System.out.println("EasyIVR:all Answered From Catch Block !!!"+e.toString());
		}
		System.out.println("EasyIVR:Answered incoming call ");
		System.out.println("EasyIVR:Call Answered using headsethook");

	}
	 /**
     * Ends the current call through the hidden ITelephony interface,
     * obtained from the TelephonyManager by reflection.
     */
    public static void disconnectPhoneItelephony(Context context, boolean now) {
        System.out.println("EasyIVR:Now disconnecting using ITelephony....");
		
		TelephonyManager tm = (TelephonyManager)	context.getSystemService(Context.TELEPHONY_SERVICE);
		ITelephony telephonyService;
				try {
					System.out.println("EasyIVR:Get getTeleService...");
					// Reflection looks up getITelephony on the runtime class of the manager, and
					// setAccessible lets it be invoked even though it is not public. Any failure
					// along the way, including a missing method, is caught and only logged.
					Class c = Class.forName(tm.getClass().getName());
					Method m = c.getDeclaredMethod("getITelephony");
					m.setAccessible(true);
					telephonyService = (ITelephony) m.invoke(tm);

					System.out.println("EasyIVR:Disconnecting Call now...");
					System.out.println("EasyIVR: Call disconnected...");
					telephonyService.endCall();
				} catch (Exception e) {
					System.out.println("EasyIVR: error in call disconnection..."+e.toString());
				}
	}
    
}
