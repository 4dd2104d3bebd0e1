/*
 * Gets one location fix per start and uploads it to the user's account, running as a foreground
 * service. onCreate arms a 30-second timeout. onStartCommand checks whether an update is due and
 * calls grabLocation, which registers a listener on one provider. Each fix passes through
 * newLocationIsSufficient and, if accepted, saveNewLocation sends it with a PUT on a background
 * thread. Every outcome ends in stopSelf, and onDestroy then unregisters listeners, reschedules
 * the next poll after a success and broadcasts the result.
 */
package com.MIVEVEX.nl.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LocationPollingService extends Service {
	public static final String TAG = "ServiceLocationPoll";

	UserProfile userProfile;
	NetConnection netConnection;

	ConnectivityManager connectivityManager;
	WifiManager wifiManager;
	LocationManager locationManager;
	LocationListener gpsListener, networkListener;

	Handler timeoutHandler;
	Runnable timeoutRunnable;
	/**
	 * The provider flags record which listener was registered, so onDestroy removes only that one.
	 * updateSuccessful and broadcastToast decide what onDestroy does.
	 */
	boolean gpsEnabled, networkEnabled, broadcastToast, updateSuccessful;
	/**
	 * Set by whichever path ends the service; it is left unset when the service stops because no
	 * provider is enabled.
	 */
	String broadcastResponseMessage;

	Thread backgroundThread;
	Location bestCurrentLocation;

	@Override
	public void onCreate() {
		super.onCreate();
		// Its callers start it with startForegroundService, so it must enter the foreground.
		startForeground(102, new NotificationCompat.Builder(this).setSmallIcon(android.R.drawable.stat_notify_sync).build());
		userProfile = AppData.getInstance().userProfile;
		netConnection = NetConnection.getInstance();

		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		broadcastToast = false;
		updateSuccessful = false;

		// Fires 30 seconds after creation unless saveNewLocation or onDestroy removes it first,
		// stopping the service with a not-found message while updateSuccessful stays false.
		timeoutRunnable = new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "Location timed out");
				broadcastResponseMessage = getResources().getString(R.string.location_could_not_be_found);
				stopSelf();
			}

		};
		timeoutHandler = new Handler();
		timeoutHandler.postDelayed(timeoutRunnable, 1000 * 30);

	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Only manual polls set this extra, and only then does onDestroy broadcast failures as
			// well as successes.
			broadcastToast = intent.getBooleanExtra("locationPollManually", false);
			// With no profile, or no update due yet, the service stops at once with a please-wait
			// message.
			if (userProfile != null && userProfile.isLocationUpdateRequired()) {
				grabLocation();
			} else {
				broadcastResponseMessage = getResources().getString(R.string.please_wait_before_retrying);
				stopSelf();
			}
		}
		// A null intent skips all work, leaving only the 30-second timeout to stop the service.
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public void grabLocation() {

		//Check whether the network or gps provider is enabled; stop if neither is
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			networkEnabled = true;
		}else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			gpsEnabled = true;
		}
		// Stopping here sets no message and leaves updateSuccessful false.
		if ((!networkEnabled) && (!gpsEnabled)) {
			stopSelf();
		} else {
			setUpLocationListeners();
		}
	}

	public void setUpLocationListeners() {
		if (gpsEnabled) {
			gpsListener = new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {
					if (newLocationIsSufficient(location)) {
						saveNewLocation(location);
					}
				}

				@Override
				public void onProviderDisabled(String arg0) {
				}

				@Override
				public void onProviderEnabled(String arg0) {
				}

				@Override
				public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
				}

			};
			// A minimum time and distance of zero deliver every fix until onDestroy removes the
			// listener.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,  0,  0,  gpsListener);
		}
		if (networkEnabled) {
			networkListener = new LocationListener() {

				@Override
				public void onLocationChanged(Location location) {
					if (newLocationIsSufficient(location)) {
						saveNewLocation(location);
					}
				}

				@Override
				public void onProviderDisabled(String arg0) {
				}

				@Override
				public void onProviderEnabled(String arg0) {
				}

				@Override
				public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
				}

			};
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,  0,  0,  networkListener);
		}
	}

	/**
	 * Returns true when the fix should be uploaded. For example, a fix with 80 m accuracy is
	 * rejected and listening goes on; a 30 m fix 800 m from the stored point is uploaded; a 30 m
	 * fix 200 m away ends the service without an upload.
	 */
	public boolean newLocationIsSufficient(Location location) {
		float[] distance = new float[3];
		try {
			// A stored latitude or longitude of exactly zero counts as no stored position, and the
			// method falls through to return true.
			if (Double.parseDouble(userProfile.latitude()) != 0 && Double.parseDouble(userProfile.longitude()) != 0) {
				if (location.getAccuracy() <= 50) {
					Location.distanceBetween(location.getLatitude(), location.getLongitude(), Double.parseDouble(userProfile.latitude()), Double.parseDouble(userProfile.longitude()), distance);
					// Within 500 m the stored position counts as current. Its timestamp is
					// refreshed and the service stops; returning false means nothing is sent.
					if (distance[0] < 500) {
						broadcastResponseMessage = getResources().getString(R.string.location_save_successful);
						updateSuccessful = true;
						userProfile.markLocationTimeStamp();
						stopSelf();
						return false;
					} else {
						return true;
					}
				} else {
					return false;
				}
			}
		} catch (NumberFormatException e) {
			// No stored position yet (a new user) or an unparsable one: any fix is accepted.
			return true;
		}
		return true;
	}

	private void saveNewLocation(final Location location) {
		// The upload result now ends the service, so the timeout must not also fire.
		timeoutHandler.removeCallbacks(timeoutRunnable);

		backgroundThread =new Thread(new Runnable() {
			@Override
			public void run() {

				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("latitude", String.valueOf(location.getLatitude())));
				pairs.add(new BasicNameValuePair("longitude", String.valueOf(location.getLongitude())));
				Log.i(TAG, pairs.toString());
				Log.d("pairs", "" + pairs.toString());

				Response response = null;

				try {
					Log.i(TAG, "Sending put with: " + pairs.toString());
					// Any exception leaves response null, which reports an online-save error
					// below.
					response = netConnection.putHttps("/account", pairs);

				} catch (Exception e) {
				}

				if (response != null && response.isOK()) {
					// The profile takes the new position and timestamp only after the server
					// accepts it.
					userProfile.markLocation(location);
					userProfile.markLocationTimeStamp();
					broadcastResponseMessage = getResources().getString(R.string.location_save_successful);
					updateSuccessful = true;
					Log.d(TAG, "Location Saved");

				} else {
					broadcastResponseMessage = getResources().getString(R.string.error_saving_location_online);
				}
				// Whatever the upload result, the service stops here, which runs onDestroy.
				stopSelf();

			}

		});
		backgroundThread.start();
		}

	@Override
		public void onDestroy() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
		if (gpsEnabled) {
			locationManager.removeUpdates(gpsListener);
			gpsEnabled = false;
		}
		if(networkEnabled) {
			locationManager.removeUpdates(networkListener);
			networkEnabled = false;
		}
		if (updateSuccessful) {
			// The next poll is scheduled only after a success, whether from an upload or from the
			// within-500 m path.
			AlarmSetup.ScheduleLocationUpdate(getApplicationContext());
		}
		if (updateSuccessful || broadcastToast) {
			sendResponseBroadcast();
		}
		super.onDestroy();
		}

	
	private void sendResponseBroadcast() {
		Intent intent = new Intent();
		// The toast message is added only for manual polls, and the success flag only after a
		// successful update.
		intent.setAction("com.MIVEVEX.NightlineApp.showLocationToast");
		if (broadcastToast) {
			intent.putExtra("locationPollServiceToastMessage", broadcastResponseMessage);
		}
		if (updateSuccessful) {
			intent.putExtra("locationPollSuccessful", true);	
		}
		sendBroadcast(intent);
	}
	
	
}
