/*
 * Drives a repeating "touch" cycle. Each start overload arms a one-shot alarm ALARM_INTERVAL ahead
 * that carries the current profile's account id and password. When the alarm fires, onReceive
 * starts TouchService with those extras, and TouchService calls start again to arm the next alarm.
 * Every PendingIntent here uses request code 1 and this receiver class, so start, stop and
 * TouchService all refer to the same alarm.
 */
package com.MIVEVEX.nl.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.repository.UserProfile;

/**
 * Receive touch alarm intent and invoke TouchService in the background.
 *
 */
public class TouchReceiver extends BroadcastReceiver {

	private static final String TAG = "TouchReceiver";
    /**
     * Delay between touches in milliseconds: 20000 ms is 20 s.
     */
    public static final long ALARM_INTERVAL = 20000;
    /**
     * Computed once when the class is initialised, so it is a fixed boot-relative time rather than
     * one computed on each call.
     */
    public static final long ALARM_START = SystemClock.elapsedRealtime() + 2000;  // 2 sec
	private static final boolean DEBUG=false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String accountId = intent.getStringExtra("accountID");
		String password = intent.getStringExtra("password");
   	    Intent touchServiceIntent = new Intent(context, TouchService.class);
        touchServiceIntent.putExtra("accountID", accountId);
        touchServiceIntent.putExtra("password", password);
       	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(touchServiceIntent);
		} else {
       		context.startService(touchServiceIntent);
		}
    }
	
	/**
	 * The delay comes from ALARM_INTERVAL, not from time.
	 */
	public static void start(Activity mainActivity, Long time) {
        UserProfile u = AppData.getInstance().userProfile;
    	AlarmManager alarms = (AlarmManager)mainActivity.getSystemService(Activity.ALARM_SERVICE);
        Intent touchReceiverIntent = new Intent(mainActivity, TouchReceiver.class);

       	// With no profile loaded, nothing is scheduled and any existing alarm is left as it is.
       	if (u != null) {
       		try {
	            touchReceiverIntent.putExtra("accountID", u.accountID());
	            touchReceiverIntent.putExtra("password", u.password());
				PendingIntent pending = null;
	            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this receiver and
	            // request code, so the new extras take effect and only one touch alarm stays
	            // armed.
	            pending = PendingIntent.getBroadcast(mainActivity, 1, touchReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);     
	            // ELAPSED_REALTIME does not wake the device, so the alarm fires at the next wake
	            // if the device is asleep. For example, at elapsedRealtime 100000 it is due at
	            // about 120000.
	            alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ALARM_INTERVAL, pending);
       		}
       		catch (RuntimeException e) {
	    		Log.e(TAG, "runtimeexception", e);
	       	}
       	}   
    }	
	
	/**
	 * Same behaviour as the Activity overload, for callers that only have a Context, such as
	 * TouchService.
	 */
	public static void start(Context context, Long time) {
        UserProfile u = AppData.getInstance().userProfile;
    	AlarmManager alarms = (AlarmManager)context.getSystemService(Activity.ALARM_SERVICE);
        Intent touchReceiverIntent = new Intent(context, TouchReceiver.class);

       	if (u != null) {
       		try {
	            touchReceiverIntent.putExtra("accountID", u.accountID());
	            touchReceiverIntent.putExtra("password", u.password());
				PendingIntent pending = null;
	            pending = PendingIntent.getBroadcast(context, 1, touchReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);     
	            alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ALARM_INTERVAL, pending);
       		}
       		catch (RuntimeException e) {
	    		Log.e(TAG, "runtimeexception", e);
	       	}
       	}  
    }
	
	/**
	 * Same scheduling without the time argument.
	 */
	public static void start(Context context) {
		UserProfile u = AppData.getInstance().userProfile;	
    	AlarmManager alarms = (AlarmManager)context.getSystemService(Activity.ALARM_SERVICE);
        Intent touchReceiverIntent = new Intent(context, TouchReceiver.class);
     
       	if (u != null) {
       		try {
	            touchReceiverIntent.putExtra("accountID", u.accountID());
	            touchReceiverIntent.putExtra("password", u.password());          
	            PendingIntent pending = null;
	            pending = PendingIntent.getBroadcast(context, 1, touchReceiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	            alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + ALARM_INTERVAL, pending);
       		}
       		catch (RuntimeException e) {
	    		Log.e(TAG, "runtimeexception", e);
	       	}
       	}
    }
	
	public static void stop(Context context) {
		if(context == null) return;
		Intent intent = new Intent(context, TouchReceiver.class);
        // Intent matching ignores extras, so this intent with request code 1 matches the
        // PendingIntent built by start, and cancel removes that alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context, 1, intent , 0);
        AlarmManager alarms = (AlarmManager)context.getSystemService(Activity.ALARM_SERVICE);
        alarms.cancel(pending);
    }

}
