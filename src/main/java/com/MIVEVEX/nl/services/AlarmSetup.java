/*
 * Schedules a one-shot alarm that broadcasts to LocationPollingBroadcastReceiver thirty minutes
 * from now.
 */
package com.MIVEVEX.nl.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmSetup {
	
private static final String TAG = "AlarmSetup";
	
	public static void ScheduleLocationUpdate(Context context) {
		AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		int locationUpdateInterval_m = 30; // 30 minutes
		// 30 * 60 * 1000 = 1,800,000 ms, well inside int range.
		int locationUpdateInterval_ms = locationUpdateInterval_m * 60 * 1000; // need to convert to milliseconds
		Intent intent = new Intent(context, LocationPollingBroadcastReceiver.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so calling this
		// again replaces the pending alarm rather than adding one.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
		PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC does not wake the device; the broadcast arrives when it is next awake.
		alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + locationUpdateInterval_ms,alarmIntent);
	}
}
