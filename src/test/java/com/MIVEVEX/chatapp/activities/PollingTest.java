/*
 * Drives the app's background work under Robolectric against the test server. Each test signs a
 * user in and lets the app arm alarms through its screens or broadcasts. It then fires those
 * alarms by hand with fire(), which also idles the main looper and runs any services they started.
 * The shadow AlarmManager is the shared state: alarm() finds the pending alarm for a receiver
 * class, so a null result shows the app stopped re-arming. The tests cover the announcement poll,
 * the keep-alive, the location re-poll and its battery switch, push handling and the logo's web
 * page.
 */
package com.MIVEVEX.chatapp.activities;

import static com.MIVEVEX.chatapp.activities.InboxTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.ServerTestCase;
import com.MIVEVEX.chatapp.lists.MainMenuArrayAdapter;
import com.MIVEVEX.chatapp.lists.MainMenuItem;
import com.MIVEVEX.chatapp.lists.MainMenuItem.Position;
import com.MIVEVEX.nl.gcm.CommonUtilities;
import com.MIVEVEX.nl.gcm.GCMBroadcastReceiver;
import com.MIVEVEX.nl.gcm.ServerUtilities;
import com.MIVEVEX.nl.services.AnnouncementReceiver;
import com.MIVEVEX.nl.services.AnnouncementService;
import com.MIVEVEX.nl.services.LocationPollingBroadcastReceiver;
import com.MIVEVEX.nl.services.LocationPollingService;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse.Account;
import com.MIVEVEX.nl.services.TouchReceiver;
import com.google.android.gcm.GCMRegistrar;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Jobs 29-33: the /info poll and the keep-alive while a screen is in view, the location re-poll, push, the web page. */
public class PollingTest extends ServerTestCase {

	/**
	 * The Robolectric application, whose shadowed system services let alarms, notifications and
	 * started intents be inspected.
	 */
	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The alarm armed for the receiver, or null. */
	private static ScheduledAlarm alarm(Class<?> receiver) {
		// Walks the alarms still scheduled in the shadow AlarmManager and matches on the class
		// name of the component in each PendingIntent's saved intent; the first match is returned.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm;
			}
		}
		// Null means nothing is pending for that receiver, which the tests use to show that a loop
		// has stopped.
		return null;
	}

	/** Fires the receiver's alarm, the host running the services it starts; returns the delay it was armed with. */
	private static long fire(Class<?> receiver) throws Exception {
		// fire() needs the alarm already armed: a null here ends in a NullPointerException on the
		// next line.
		ScheduledAlarm alarm = alarm(receiver);
		// Measured before firing, against elapsed realtime; for example, a trigger at 3 605 000
		// with the clock at 3 600 000 gives 5000. The wall-clock location alarm is therefore fired
		// directly rather than through this helper.
		long delay = alarm.triggerAtTime - SystemClock.elapsedRealtime();
		shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		// Idling delivers the broadcast to the receiver, which may start services; the base class
		// then runs them.
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
		return delay;
	}

	/** The listings screen of user 1, in view, once its first page is shown. */
	private static ActivityController<ListingsActivity> screen() throws Exception {
		signIn(1);
		final ActivityController<ListingsActivity> listings = Robolectric.buildActivity(ListingsActivity.class).setup();
		// setup() returns before the listings arrive, so the screen counts as ready once the fetch
		// task has cleared its field and at least one row is listed.
		waitFor(() -> listings.get().getAccountListingsTask == null && !listings.get().listItems.isEmpty());
		return listings;
	}

	@Test
	public void infoPollWhileInViewRaisesTheBadgeRefreshesTheInboxAndOpensTheAnnouncement() throws Exception {
		ShadowSystemClock.advanceBy(Duration.ofHours(1)); // the device has been up for a while
		final ListingsActivity listings = screen().get();
		ListingsActivity.newMessageCount = 0; // static: earlier tests may have left a count
		MyApplication.appMsgsInt = 0;
		final MainMenuItem liveChat = MainMenuArrayAdapter.findByMenuPosition(Position.CHAT); // static as well
		liveChat.setBadge(null);
		// Server-side events for the poll to find: an unread message for user 1 and a hot-list
		// entry naming user 1. signIn(1) afterwards makes sure the poll runs with user 1's
		// session.
		send(2, 1, "Hi Alex");
		MultipartEntity hot = new MultipartEntity();
		hot.addPart("user_id", new StringBody("1"));
		assertTrue(NetConnection.getInstance().postX("/list/hotlist", hot, "http://api.chatservice.example").isOK());
		signIn(1);

		// The first poll is armed about five seconds out, within 1 s; firing it runs the
		// announcement service, whose reply drives every check below.
		assertEquals(5000, fire(AnnouncementReceiver.class), 1000);
		final TextView badge = (TextView) listings.findViewById(R.id.new_messages_badge);
		// The badge updates asynchronously, so the test waits until it shows one unread message.
		waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
		assertEquals(1, MyApplication.appMsgsInt);
		assertTrue(liveChat.getBadge().matches("[1-9][0-9]*")); // the users online, in the menu's Live Chat row
		final List<Account> inbox = ((MyApplication) app()).getInboxItems();
		// The inbox refresh fills the list held by the application with the single conversation.
		waitFor(() -> inbox.size() == 1 && inbox.get(0).getProfile_name().equals("Bella"));
		assertEquals(5000, alarm(AnnouncementReceiver.class).triggerAtTime - SystemClock.elapsedRealtime(), 1000); // the next poll

		// Started activities are queued, and earlier launches are skipped until the announcement
		// activity is found; an exhausted queue would end in a NullPointerException.
		Intent opened;
		do {
			opened = shadowOf(app()).getNextStartedActivity();
		} while (!opened.getComponent().getClassName().equals(AnnouncementActivity.class.getName()));
		Robolectric.buildActivity(AnnouncementActivity.class, opened).setup();
		assertEquals("Bella has added you to his Hot List", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// With the server property pointing nowhere reachable, the next poll fails; the following
		// checks require a failed poll to still re-arm the alarm.
		System.setProperty("nightline.server", "http://127.0.0.1:1"); // the network fails
		fire(AnnouncementReceiver.class);
		assertNotNull(alarm(AnnouncementReceiver.class)); // the poll is tried again
		// A newly created announcement service must post a foreground notification that has an
		// icon.
		assertNotNull(shadowOf(Robolectric.buildService(AnnouncementService.class).create().get()).getLastForegroundNotification().getSmallIcon());
	}

	@Test
	public void keepAliveRunsWhileInViewAndEndsAfterTheTimeout() throws Exception {
		ActivityController<ListingsActivity> listings = screen();
		// While the screen is resumed, the keep-alive is armed about 20 s out.
		assertEquals(20000, fire(TouchReceiver.class), 1000);
		assertEquals(20000, fire(TouchReceiver.class), 1000); // armed again after PUT /touch

		// Pausing takes the screen out of view, but the alarm stays until the clock passes the
		// timeout, so one more firing is needed before the alarm disappears.
		listings.pause();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31)); // past the profile's timeout, 30 s
		fire(TouchReceiver.class);
		assertNull(alarm(TouchReceiver.class));
	}

	@Test
	public void savedLocationIsPolledAgainIn30MinutesAndLowBatteryTurnsThatOff() throws Exception {
		signIn(1);
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// An explicit broadcast to the polling receiver, with the network provider enabled, makes
		// it start the location service. That service's intent is replayed into a controller so
		// its lifecycle can be driven.
		app().sendBroadcast(new Intent(app(), LocationPollingBroadcastReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app()).getNextStartedService();
		final ServiceController<LocationPollingService> service =
				Robolectric.buildService(LocationPollingService.class, started).create().startCommand(0, 1);
		assertNotNull(shadowOf(service.get()).getLastForegroundNotification().getSmallIcon());
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(40.7);
		fix.setLongitude(-74.0);
		// A network fix lets the service save the position to the profile and stop itself;
		// destroy() then finishes its lifecycle.
		shadowOf(locations).simulateLocation(fix);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertEquals("40.7", AppData.getInstance().userProfile.latitude());

		ScheduledAlarm next = alarm(LocationPollingBroadcastReceiver.class);
		// The re-poll is a wall-clock alarm, so its delay is measured against currentTimeMillis:
		// 30 × 60 × 1000 = 1 800 000 ms, within 5 s.
		assertEquals(AlarmManager.RTC, next.type);
		assertEquals(30 * 60 * 1000, next.triggerAtTime - System.currentTimeMillis(), 5000);

		ComponentName receiver = new ComponentName(app(), LocationPollingBroadcastReceiver.class);
		// Low battery switches the receiver component off in the package manager, and connecting
		// power switches it back on.
		app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app().getPackageManager().getComponentEnabledSetting(receiver));
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app().getPackageManager().getComponentEnabledSetting(receiver));

		// Firing the saved alarm after the switch back on still starts the location service.
		shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(next);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LocationPollingService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void pushRegistersAndNotifiesOnlyWhenNoScreenIsInView() throws Exception {
		ActivityController<ListingsActivity> listings = screen();
		runServices(); // the registration id reaches GCMIntentService, which sends it to POST /push
		assertTrue(GCMRegistrar.isRegisteredOnServer(app()));

		// The extras mirror a server push: the alert text, the message id and the sender's
		// account.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app(), GCMBroadcastReceiver.class)
				.putExtra("alert", "Bella: Hi").putExtra("msg_id", "7").putExtra("acct", "2");
		app().sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(notifications).getNotification(7)); // a push is told by the message id
		boolean told = false;
		// While a screen is in view, the push is passed on as a DISPLAY_MESSAGE_ACTION broadcast
		// carrying the alert, instead of a notification.
		for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
			told |= CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(sent.getAction()) && "Bella: Hi".equals(sent.getStringExtra("alert"));
		}
		assertTrue(told);

		// With the screen paused, the same push becomes a notification posted under the message
		// id, 7, with the alert as its text.
		listings.pause();
		app().sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
		assertEquals("Bella: Hi", shadowOf(notifications).getNotification(7).extras.getString(Notification.EXTRA_TEXT));

		HttpServer empty = emptyReplies(); // a success with no body and no Content-Type
		try {
			// Registration must count an empty success as done rather than failing on the missing
			// body.
			assertTrue(ServerUtilities.register(app(), "token"));
		} finally {
			// Stopped in finally so that a failed assertion still releases the server.
			empty.stop(0);
		}
	}

	@Test
	public void logoButtonOpensTheWebPage() throws Exception {
		ListingsActivity listings = screen().get();
		// The logo tap starts the web view activity; its intent is replayed to build that
		// activity.
		listings.findViewById(R.id.nav_bar_logo_button).performClick();
		Intent intent = shadowOf(listings).getNextStartedActivity();
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The page loaded is the test server's root, and a real request to it must return HTML
		// with status 200.
		assertEquals(server.getBaseUrl() + "/", url);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, connection.getResponseCode());
		assertTrue(connection.getContentType().startsWith("text/html"));
	}
}
