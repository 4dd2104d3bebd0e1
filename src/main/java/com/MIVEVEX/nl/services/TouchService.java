/*
 * IntentService that the touch alarm starts. It puts itself in the foreground and then does one
 * touch step. If the app is hidden and the profile's online state has timed out, it cancels the
 * alarm, which ends the cycle. Otherwise, if the network is reachable, it sends a PUT to /touch
 * and re-arms the alarm through TouchReceiver.start, so the next touch comes about 20 s later.
 * With no network it stops the alarm until something calls start again.
 */
package com.MIVEVEX.nl.services;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;

/**
 * Foreground service that sends a touch request to the server and re-arms the touch alarm.
 *
 */
public class TouchService extends IntentService {

    private static final String TAG = "TouchService";   
	private static final boolean DEBUG=false;

	private UserProfile userProfile;

    public static NetConnection netConnection = NetConnection.getInstance();
  
	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		super.onCreate();

		// Id 101 keeps this notification separate from StatusService's 102.
		int notificationId = 101;
		String channelId="";
      	NotificationManager manager = null;
      	NotificationCompat.Builder builder;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			channelId = "touchService";
			NotificationChannel chan = new NotificationChannel(channelId, "MyTouchService",
			NotificationManager.IMPORTANCE_NONE);
			chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);
		}

		builder = new NotificationCompat.Builder(this)
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.setPriority(NotificationCompat.PRIORITY_HIGH);

		Notification notification = builder.build();
		startForeground(notificationId, notification);
	}
	
	public TouchService() {
		super(TAG);
        // The profile is read once, when the service is constructed. A profile set in AppData
        // after this is not seen by this instance.
        userProfile = AppData.getInstance().userProfile;

	}

	@SuppressLint("NewApi")
	@Override
	protected void onHandleIntent(Intent intent) {
        // All three conditions must hold to end the cycle. A visible activity or a missing profile
        // always leads to the touch branch.
        if(!MyApplication.isActivityVisible() && userProfile != null && userProfile.isOnlineTimedOut()) {
			Intent touchReceiverIntent = new Intent(this, TouchReceiver.class);
			// Request code 1 and flags 0 match the PendingIntent built by TouchReceiver.start, so
			// this cancels that alarm exactly as TouchReceiver.stop does.
			PendingIntent pending = PendingIntent.getBroadcast(this, 1, touchReceiverIntent , 0);
			AlarmManager  alarms = (AlarmManager)getSystemService(ALARM_SERVICE);
			alarms.cancel(pending);
        } else {
			boolean available = false;

			if (!Utils.isOnline(this.getApplicationContext())) {
				// Puts a check here to see if we have internet or not
				TouchReceiver.stop(this);
			} else {
				try {
					netConnection.setUserAgent(getApplicationContext());
					if (netConnection.putX("/touch").isOK()) {
						available = true;
             		}
 					// This cancels the pending alarm, but the start call below then arms a new
 					// one. The cycle therefore continues whether or not the touch succeeded.
 					if (!available) {
						TouchReceiver.stop(TouchService.this);
					}
	
	               	TouchReceiver.start(this, TouchReceiver.ALARM_INTERVAL);				
				}

				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

}
