/*
 * Bridges a status broadcast to StatusService. It copies the four extras unchanged into an
 * explicit service intent and starts the service. On O and later it uses startForegroundService,
 * which obliges StatusService to call startForeground; StatusService does that in onCreate.
 */
package com.MIVEVEX.nl.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Receive status service intent and invoke StatusService in the background.
 *
 */
public class StatusServiceReceiver extends BroadcastReceiver {

	private static final String TAG = "StatusServiceReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String accountId = intent.getStringExtra("accountID");
		String password = intent.getStringExtra("password");
		String connectionId = intent.getStringExtra("connID");
		String connectionAuth = intent.getStringExtra("connAuth");
		// Only the account id is written to the log; the other extras are passed on without
		// logging.
		Log.i(TAG, "StatusServiceReceiver invoked, starting StatusService in background [" + accountId + "]");

		Intent statusServiceIntent = new Intent(context, StatusService.class);
		statusServiceIntent.putExtra("accountID", accountId);
		statusServiceIntent.putExtra("password", password);
		statusServiceIntent.putExtra("connID", connectionId);
		statusServiceIntent.putExtra("connAuth", connectionAuth);

		// Below O, a plain startService is enough and the service needs no foreground
		// notification.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(statusServiceIntent);
		} else {
			context.startService(statusServiceIntent);
		}

	}

}
