/*
 * IntentService that reads the connection id and auth from its intent, posts a multipart STATUS
 * request to /live_conn through the shared NetConnection, and broadcasts the response text to this
 * app's own package. StatusServiceReceiver starts it with startForegroundService on Android O and
 * later, so onCreate must put it in the foreground before work begins. Each listed network or
 * argument failure is logged and ends handling with no broadcast.
 */
package com.MIVEVEX.nl.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Posts a live connection status request and broadcasts the server's response.
 *
 */
public class StatusService extends IntentService {

    private static final String TAG = "StatusService";
    public static NetConnection netConnection = NetConnection.getInstance();
	private static final String ACTION = "STATUS";
	private static final String API_END_POINT = "/live_conn";
	
	public StatusService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// started with startForegroundService, so it goes to the foreground as the other services do
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On O and later a notification needs a registered channel. IMPORTANCE_NONE keeps this
			// one silent.
			NotificationChannel chan = new NotificationChannel("statusService", "MyStatusService", NotificationManager.IMPORTANCE_NONE);
			chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(chan);
		}
		// Notification id 102 differs from TouchService's 101, so the two foreground services show
		// separate notifications.
		startForeground(102, new NotificationCompat.Builder(this).setSmallIcon(android.R.drawable.stat_notify_sync)
				.setPriority(NotificationCompat.PRIORITY_HIGH).build());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String accountId = intent.getStringExtra("accountID");
		String password = intent.getStringExtra("password");
		String connectionId = intent.getStringExtra("connID");
		String connectionAuth = intent.getStringExtra("connAuth");
		// netConnection is set once when the class loads. If it is null, the intent is dropped
		// without a broadcast.
		if( null == netConnection) {
			return;
		}
	    MultipartEntity data = new MultipartEntity();
		String stateResponse;
		try {
			data.addPart("action", new StringBody(ACTION));
			data.addPart("conn_id", new StringBody(connectionId));
			data.addPart("conn_auth", new StringBody(connectionAuth));

			// Only the five exception types below are caught. Any other exception thrown by post
			// leaves this method.
			stateResponse = netConnection.post(API_END_POINT, data, "https://api.service.example");
		} catch (SocketException e) {
			e.printStackTrace();
			Log.e("Exception", "SocketException");
			return;
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.e("Exception", "UnknownHostException");
			return;
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
			Log.e("Exception", "UnsupportedEncodingException");
			return;
		} catch (NullPointerException e) {

			e.printStackTrace();
			Log.e("Exception", "NullPointerException");
			return;
		} catch (IllegalArgumentException e) {

			e.printStackTrace();
			Log.e("Exception", "IllegalArgumentException");
			return;
		}
		// Reached only after post returns. setPackage limits delivery to receivers inside this
		// app, which read the result from the "stateResponse" extra.
		Intent _intent = new Intent();
		_intent.setAction("com.MIVEVEX.chatapp.intent.action.LIVE_CONNECT_PROCESSED");
		_intent.addCategory(Intent.CATEGORY_DEFAULT);
		_intent.setPackage(getPackageName());
		_intent.putExtra("stateResponse", stateResponse);
		sendBroadcast(_intent);
	}
}
