package com.MIVEVEX.nl.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Target of the location re-poll alarm (AlarmSetup); PowerStateReceiver enables and disables it.
 * Starts LocationPollingService for a background poll.
 */
public class LocationPollingBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent locationPollingIntent = new Intent(context, LocationPollingService.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(locationPollingIntent);
		} else {
			context.startService(locationPollingIntent);
		}
	}
}
