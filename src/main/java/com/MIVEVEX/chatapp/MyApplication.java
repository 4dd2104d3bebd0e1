package com.MIVEVEX.chatapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.os.Build;

import com.MIVEVEX.chatapp.activities.PhotoManagerActivity.PhotoManagerThumb;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.MIVEVEX.nl.services.PowerStateReceiver;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The application: sets up the repositories, the image loader and the battery state, and holds
 * what the screens share (whether one is in view, the listings, the inbox, the unread count,
 * the push events and the photo manager's slots).
 */
public class MyApplication extends Application {

	private static Context context;
	private static volatile boolean activityVisible;

	public static volatile int appMsgsInt;

	/**
	 * Battery state, kept by PowerStateReceiver; location re-polling runs while either is true.
	 */
	public static volatile boolean batteryIsOkay = true;
	public static volatile boolean deviceIsCharging = false;

	/**
	 * The photo manager's slots: five public (order 1, the main picture, to 5), then five
	 * private (order 6 to 10).
	 */
	public static List<PhotoManagerThumb> publicThumbs = new ArrayList<PhotoManagerThumb>(Arrays.asList(
			new PhotoManagerThumb(1, Utils.loadDefaultUserIcon(), true),
			new PhotoManagerThumb(2, Utils.loadDefaultUserIcon(), false),
			new PhotoManagerThumb(3, Utils.loadDefaultUserIcon(), false),
			new PhotoManagerThumb(4, Utils.loadDefaultUserIcon(), false),
			new PhotoManagerThumb(5, Utils.loadDefaultUserIcon(), false)));
	public static List<PhotoManagerThumb> privateThumbs = new ArrayList<PhotoManagerThumb>(Arrays.asList(
			new PhotoManagerThumb(6, Utils.loadDefaultUserIcon(), false, false),
			new PhotoManagerThumb(7, Utils.loadDefaultUserIcon(), false, false),
			new PhotoManagerThumb(8, Utils.loadDefaultUserIcon(), false, false),
			new PhotoManagerThumb(9, Utils.loadDefaultUserIcon(), false, false),
			new PhotoManagerThumb(10, Utils.loadDefaultUserIcon(), false, false)));

	public ArrayList<NetResponse.Account> listItems = new ArrayList<NetResponse.Account>();
	public ArrayList<NetResponse.Account> searchResults = new ArrayList<NetResponse.Account>();
	/**
	 * One instance for the whole run: the inbox adapters keep the list they were built with.
	 */
	public final LinkedList<NetResponse.Account> inboxItems = new LinkedList<NetResponse.Account>();
	/**
	 * Push messages received since the home screen was last opened from a notification.
	 */
	public final List<String> notificationEvents = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		AppData.setup(this);
		NetConnection.getInstance().setUserAgent(this);

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new TokenImageDownloader(this))
				.defaultDisplayImageOptions(defaultOptions)
				.build();
		ImageLoader.getInstance().init(config);

		Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery != null) {
			deviceIsCharging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
			batteryIsOkay = !battery.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false);
		}
		// These broadcasts no longer reach receivers declared in the manifest, so the receiver is
		// registered here for the whole run.
		IntentFilter powerFilter = new IntentFilter();
		powerFilter.addAction(Intent.ACTION_BATTERY_LOW);
		powerFilter.addAction(Intent.ACTION_BATTERY_OKAY);
		powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(new PowerStateReceiver(), powerFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(new PowerStateReceiver(), powerFilter);
		}
	}

	public static Context getContext() {
		return context;
	}

	public static Resources getRes() {
		return context.getResources();
	}

	public static String getResString(int id) {
		return context.getString(id);
	}

	public static boolean isApiLevelSupported(int level) {
		return Build.VERSION.SDK_INT >= level;
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}

	public ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}

	public LinkedList<NetResponse.Account> getInboxItems() {
		return inboxItems;
	}

	public void setListItems(ArrayList<NetResponse.Account> listItems) {
		this.listItems = listItems;
	}

	/**
	 * Image requests carry the X-Access-Token: the headers a caller put in
	 * extraForDownloader, else the current user's token. The server setting applies to them too.
	 */
	private static class TokenImageDownloader extends BaseImageDownloader {

		public TokenImageDownloader(Context context) {
			super(context);
		}

		@Override
		protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
			HttpURLConnection connection = super.createConnection(NetConnection.serverUrl(url), extra);
			UserProfile userProfile = AppData.getInstance().userProfile;
			if (userProfile != null) {
				connection.setRequestProperty(NetConnection.X_ACCESS_TOKEN, userProfile.password());
			}
			if (extra instanceof Map) {
				for (Map.Entry<?, ?> header : ((Map<?, ?>) extra).entrySet()) {
					connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
				}
			}
			return connection;
		}
	}
}
