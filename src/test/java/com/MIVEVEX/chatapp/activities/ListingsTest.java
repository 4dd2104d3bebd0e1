/*
 * Drives the listings screen against the test server. open signs in and waits until the first page
 * is loaded and no listing task is running, and most checks then wait on that task field or on
 * listItems. drag, choose, menu and dialogList turn touches and row clicks into paging, filter
 * drawer, main menu and dialog fragment actions; the fragment helpers idle the main looper first
 * so pending fragment work is done. Search by name reads the application's searchResults, while
 * search by city reloads listItems around the chosen place. Location updates are checked in the
 * user profile, on the server account and in the menu's time text.
 */
package com.MIVEVEX.chatapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.ServerTestCase;
import com.MIVEVEX.chatapp.lists.MainMenuArrayAdapter;
import com.MIVEVEX.chatapp.lists.MainMenuItem.Position;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.GetAccountListingsTask;
import com.MIVEVEX.nl.services.LocationPollingService;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse.Account;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6, 7, 8 and 10: the listings after login, the filter drawer, the search box, and my location. */
public class ListingsTest extends ServerTestCase {

	static ListingsActivity open(int accountId) throws Exception {
		signIn(accountId);
		final ListingsActivity listings = Robolectric.buildActivity(ListingsActivity.class).setup().get();
		// Waits until the task is cleared and at least one item is present, so each test starts
		// from a loaded first page.
		waitFor(() -> listings.getAccountListingsTask == null && !listings.listItems.isEmpty());
		return listings;
	}

	/** A slow finger drag over the view by dy pixels: up scrolls on, down from the top pulls. */
	public static void drag(View view, int dy) {
		// A drag up starts 5 px above the bottom edge and a drag down 5 px below the top edge; for
		// example, dy = -250 on a 400 px view starts at 395 and ends at 145.
		int y0 = dy < 0 ? view.getHeight() - 5 : 5;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y0, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves, 200 ms apart and each a tenth of dy further, keep the gesture slow;
			// integer division truncates, so step 3 of -250 is -750 / 10 = -75.
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 200, MotionEvent.ACTION_MOVE, 5, y0 + dy * i / 10, 0));
		}
		// The lift lands exactly at y0 + dy, whatever rounding the steps had.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 2400, MotionEvent.ACTION_UP, 5, y0 + dy, 0));
	}

	static Set<String> names(ListingsActivity listings) {
		// A set drops duplicate names, so its size counts distinct profiles only.
		Set<String> names = new HashSet<String>();
		for (Account account : listings.listItems) {
			names.add(account.getProfile_name());
		}
		return names;
	}

	static int indexOf(ListingsActivity listings, String name) {
		for (int i = 0; i < listings.listItems.size(); i++) {
			if (name.equals(listings.listItems.get(i).getProfile_name())) return i;
		}
		// Throws instead of returning -1, so a missing name fails with its own message.
		throw new AssertionError(name + " not listed");
	}

	/** Chooses a row of the dialog fragment's list (LongClickOptions, LocationCity). */
	static ListView dialogList(ListingsActivity listings, String tag, int id) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The fragment under the tag must be a showing DialogFragment; a null or another type
		// makes this line throw.
		return (ListView) ((DialogFragment) listings.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id);
	}

	static Fragment fragment(ListingsActivity listings, int containerId) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return listings.getSupportFragmentManager().findFragmentById(containerId);
	}

	/** Taps a row of a filter list (FilterListFragment, or the options of one filter). */
	static void choose(ListingsActivity listings, int containerId, int position) {
		ListFragment list = (ListFragment) fragment(listings, containerId);
		// The row view is built from the adapter, so the click passes a real view together with
		// its position and id.
		list.getListView().performItemClick(list.getListAdapter().getView(position, null, list.getListView()), position, position);
	}

	@Test
	public void listingsPageRefreshSwitchAndOpenAUser() throws Exception {
		InboxTest.send(2, 1, "Hi Alex");
		InboxTest.send(4, 1, "Hello from Boston"); // the newest conversation: the inbox's first row
		final ListingsActivity listings = open(1);
		// page is the screen's own page size, so the counts below follow the layout and not a
		// fixed number.
		final int page = listings.getGridItemPerPage();
		assertEquals(page, listings.listItems.size());
		// The signed-in account's own name is absent from its listing.
		assertFalse(names(listings).contains("Alex"));

		// the next page at the end of the grid, then pull to refresh
		drag(listings.mainGridView, -250);
		// A drag up at the end of the grid loads the next page, doubling the count; the size of
		// the name set shows the second page repeats nobody.
		waitFor(() -> listings.listItems.size() == 2 * page);
		assertEquals(2 * page, names(listings).size());
		drag(listings.mainGridView, 400);
		// A pull down from the top refreshes the grid back to a single page.
		waitFor(() -> listings.listItems.size() == page);

		// the list/grid switch in the filter drawer
		listings.findViewById(R.id.filter_list).performClick();
		waitFor(() -> listings.mainListView.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, listings.mainGridView.getVisibility());
		// The mode is stored in the user profile as well as shown on screen.
		assertEquals("LIST", AppData.getInstance().userProfile.listViewMode());
		// The list button is disabled while list mode is active.
		assertFalse(listings.list.isEnabled());

		// a tap on the photo of a list row opens that profile
		int bella = indexOf(listings, "Bella");
		// The row is built from the list adapter at the index found by name, and its photo button
		// opens the profile with account id 2.
		View row = listings.listingsArrayAdapter.getView(bella, null, listings.mainListView.getRefreshableView());
		row.findViewById(R.id.profileImageButton).performClick();
		IntentForResult profile = shadowOf(listings).getNextStartedActivityForResult();
		assertEquals(ProfileActivity.class.getName(), profile.intent.getComponent().getClassName());
		assertEquals("2", ((AccountParcelable) profile.intent.getParcelableExtra("accountParcelable")).getAccountID());

		// the inbox, on to its end: its next page, empty here, keeps the rows
		waitFor(() -> ((MyApplication) listings.getApplication()).getInboxItems().size() >= 2);
		listings.findViewById(R.id.nav_bar_chat_button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Here the inbox's inner list is reached through android.R.id.list inside its container.
		InboxTest.scrollOn((ListView) listings.findViewById(R.id.inbox_list).findViewById(android.R.id.list));
		assertNotNull(listings.getNewMessagesTask);
		waitFor(() -> listings.getNewMessagesTask == null);
		assertEquals(2, ((MyApplication) listings.getApplication()).getInboxItems().size());

		// a long press offers chat and profile; back from the chat, that conversation reads as read
		row.findViewById(R.id.profileImageButton).performLongClick();
		// The long-press options dialog is tagged long_click, and its row 0 opens the chat.
		dialogList(listings, "long_click", R.id.dialog_media_listview).performItemClick(null, 0, 0);
		IntentForResult chat = shadowOf(listings).getNextStartedActivityForResult();
		assertEquals(ChatScreenActivity.class.getName(), chat.intent.getComponent().getClassName());
		assertEquals(4, chat.requestCode);
		// Feeding back RESULT_OK with the same account extra marks that conversation read: its
		// count drops to 0 while the other stays at 1.
		shadowOf(listings).receiveResult(chat.intent, Activity.RESULT_OK,
				new Intent().putExtra("accountParcelable", (AccountParcelable) chat.intent.getParcelableExtra("accountParcelable")));
		for (Account conversation : ((MyApplication) listings.getApplication()).getInboxItems()) {
			if ("2".equals(conversation.getAccount_id())) assertEquals("0", conversation.getNew_msg_count());
			if ("4".equals(conversation.getAccount_id())) assertEquals("1", conversation.getNew_msg_count());
		}
	}

	@Test
	public void filtersReachTheServerAndResetClearsThem() throws Exception {
		final ListingsActivity listings = open(1);
		assertTrue(names(listings).contains("Bella")); // Versatile, 60 kg

		// Position: Top, and a weight up to about 80 kg on the range bar
		choose(listings, R.id.filter_list_container, 4);
		choose(listings, R.id.filter_list_options, 0);
		listings.findViewById(R.id.filter_list_done).performClick();
		// Waits until the reload ends and the excluded account is gone, then every remaining row
		// must match the position.
		waitFor(() -> listings.getAccountListingsTask == null && !names(listings).contains("Bella"));
		for (Account account : listings.listItems) {
			assertEquals("Top", account.getPosition());
		}

		// the weight range bar: its upper thumb dragged to about a third (of 0 to 250 kg)
		choose(listings, R.id.filter_list_container, 9);
		// Pending transactions run now, without idling the looper, so the slide-in animation is
		// still attached when it is checked.
		listings.getSupportFragmentManager().executePendingTransactions();
		assertNotNull(listings.getSupportFragmentManager().findFragmentById(R.id.filter_list_options).getView().getAnimation()); // it slides in (seen before the looper runs the slide to its end)
		View range = fragment(listings, R.id.filter_list_options).getView();
		View bar = ((ViewGroup) range.findViewById(R.id.filter_range_seekbar)).getChildAt(0);
		// The upper thumb is grabbed at the bar's right edge and dropped at a third of its width,
		// which is about 83 on a 0 to 250 scale.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, bar.getWidth() / 3, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, bar.getWidth() / 3, 5, 0));
		// The maximum is read back from the label with every non-digit removed, so the check does
		// not depend on the exact drop point.
		final int maxKg = Integer.parseInt(((TextView) range.findViewById(R.id.filter_range_max)).getText().toString().replaceAll("\\D", ""));
		listings.findViewById(R.id.filter_list_done).performClick();
		// The filters combine: every row must satisfy both the position and the weight limit.
		waitFor(() -> listings.getAccountListingsTask == null && !names(listings).contains("Hugo")); // Top, 101 kg
		assertTrue(listings.listItems.size() > 0);
		for (Account account : listings.listItems) {
			assertEquals("Top", account.getPosition());
			assertTrue(Double.parseDouble(account.getWeight()) <= maxKg);
		}

		// Reset All Filters
		choose(listings, R.id.filter_list_container, 2);
		waitFor(() -> names(listings).contains("Bella") && names(listings).contains("Hugo"));
	}

	@Test
	public void searchByNameAndByCity() throws Exception {
		final ListingsActivity listings = open(1);
		final EditText search = (EditText) listings.findViewById(R.id.search);
		final TabHost tabs = (TabHost) listings.findViewById(android.R.id.tabhost);
		// Typing shows the tab host at once; name results arrive asynchronously in the
		// application's searchResults.
		search.setText("el");
		assertEquals(View.VISIBLE, tabs.getVisibility());
		final MyApplication app = (MyApplication) listings.getApplication();
		waitFor(() -> !app.searchResults.isEmpty());
		for (Account account : app.searchResults) {
			// The match is checked case-insensitively on the profile name.
			assertTrue(account.getProfile_name().toLowerCase().contains("el"));
		}

		// by city: the listings around Boston, and the search closes
		tabs.setCurrentTab(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		search.setText("Bos");
		final ListView cities = (ListView) listings.findViewById(R.id.search_results_by_city);
		waitFor(() -> cities.getCount() == 1);
		// Before a city is chosen, someone else is first in the list, so the later wait cannot
		// pass early.
		assertNotEquals("Leo", listings.listItems.get(0).getProfile_name());
		cities.performItemClick(cities.getAdapter().getView(0, null, cities), 0, 0);
		waitFor(() -> "Leo".equals(listings.listItems.get(0).getProfile_name())); // the nearest online user
		// clat holds the chosen city's latitude, which is used for the reload.
		assertEquals(42.3601, listings.clat, 0.0001);
		assertEquals(View.GONE, tabs.getVisibility());
		// Choosing a city also hides the tabs and clears the query.
		assertEquals("", search.getText().toString());

		// a second city: the listings around it, not around the one before
		search.setText("Phil");
		// This time the tab is switched after typing, the reverse of the first order.
		tabs.setCurrentTab(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		waitFor(() -> cities.getCount() == 1);
		cities.performItemClick(cities.getAdapter().getView(0, null, cities), 0, 0);
		waitFor(() -> "Eric".equals(listings.listItems.get(0).getProfile_name())); // in Philadelphia
	}
	@Test
	public void sortAgeAndPlaceParametersShapeTheListing() throws Exception {
		final ListingsActivity listings = open(1);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sort_by", "DISTANCE");
		params.put("age_from", "25");
		params.put("age_to", "35");
		// Runs the listing task directly, with hand-made params and coordinates instead of the
		// filter drawer.
		GetAccountListingsTask task = new GetAccountListingsTask(true, listings);
		task.setParams(params);
		task.setLatLong(38.9072, -77.0369); // Washington
		task.execute(0, 30);
		waitFor(() -> listings.getAccountListingsTask == null && !names(listings).contains("Hugo")); // 36
		// Distances must not decrease down the list, as DISTANCE sorting requires; last starts at
		// 0, so the first row only needs a distance of at least 0.
		double last = 0;
		for (Account account : listings.listItems) {
			assertTrue(account.getAge() >= 25 && account.getAge() <= 35);
			assertTrue(Double.parseDouble(account.getDistance()) >= last);
			last = Double.parseDouble(account.getDistance());
		}
		assertTrue(Double.parseDouble(listings.listItems.get(0).getDistance()) > 200); // from Washington, not New York
	}

	/** Picks an item of the main menu. */
	static void menu(ListingsActivity listings, Position item) {
		ListView menu = (ListView) listings.findViewById(R.id.menu_list);
		for (int i = 0; i < menu.getCount(); i++) {
			// The loop clicks every row whose item has the given position; it does not stop at the
			// first one.
			if (((MainMenuArrayAdapter) menu.getAdapter()).getItem(i).getPosition() == item) menu.performItemClick(null, i, i);
		}
	}

	/** The time under Update Location, as the open menu shows it. */
	static String locationTime(ListingsActivity listings) {
		// The menu is opened so its rows exist as child views; only those children are searched.
		listings.menu.showMenu();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView menu = (ListView) listings.findViewById(R.id.menu_list);
		for (int i = 0; i < menu.getChildCount(); i++) {
			TextView label = (TextView) menu.getChildAt(i).findViewById(R.id.label);
			// The row is found by a label containing Location, and its extra message holds the
			// last-update time.
			if (label != null && label.getText().toString().contains("Location"))
				return ((TextView) menu.getChildAt(i).findViewById(R.id.main_menu_extra_message)).getText().toString();
		}
		throw new AssertionError("no location row");
	}

	static String myAccountOnTheServer() throws Exception {
		return NetConnection.getInstance().get("/account/1", "https://api.example");
	}

	@Test
	public void updateMyLocationByCity() throws Exception {
		final ListingsActivity listings = open(1);
		final UserProfile me = AppData.getInstance().userProfile;
		// Resetting the stored update time to 0 gives a known starting value for the menu text
		// compared later.
		me.setLongForKey(UserProfile.LASTLOCATIONUPDATETIME, 0);
		final String before = locationTime(listings);
		menu(listings, Position.LOCATION);
		// Option 1 of the location dialog opens the city dialog, whose search box sits beside its
		// result list.
		dialogList(listings, "location_update", R.id.dialog_media_listview).performItemClick(null, 1, 1);
		ListView cities = dialogList(listings, "city_dialog", R.id.search_results_by_city);
		((EditText) ((View) cities.getParent()).findViewById(R.id.search)).setText("Boston");
		waitFor(() -> cities.getCount() == 1);
		cities.performItemClick(null, 0, 0);
		// The profile stores the latitude as a string, and the same value must appear on the
		// server account.
		waitFor(() -> "42.3601".equals(me.latitude()));
		assertTrue(myAccountOnTheServer().contains("\"latitude\":\"42.3601\""));
		// The menu time changes only after the save finishes, so it is polled.
		waitFor(() -> !locationTime(listings).equals(before));
	}

	@Test
	public void updateMyLocationNowSendsANewUsersFirstFix() throws Exception {
		final ListingsActivity listings = open(1);
		final UserProfile me = AppData.getInstance().userProfile;
		// An empty latitude means the user has no stored location yet.
		assertEquals("", me.latitude()); // no location stored yet
		me.setLongForKey(UserProfile.LASTLOCATIONUPDATETIME, 0);
		final String before = locationTime(listings);
		menu(listings, Position.LOCATION);
		// Option 0 requests a fix now and shows the finding-location toast.
		dialogList(listings, "location_update", R.id.dialog_media_listview).performItemClick(null, 0, 0);
		assertEquals(listings.getString(R.string.finding_location), ShadowToast.getTextOfLatestToast());

		Intent poll = null;
		// Drains the started-service queue and keeps the last intent, which must be the manual
		// location poll.
		for (Intent started; (started = shadowOf(listings.getApplication()).getNextStartedService()) != null; ) poll = started;
		assertTrue(poll.getBooleanExtra("locationPollManually", false));
		LocationManager locations = (LocationManager) listings.getSystemService(Context.LOCATION_SERVICE);
		// The network provider is enabled on the shadow so the service can take a fix from it.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		final ServiceController<LocationPollingService> service =
				Robolectric.buildService(LocationPollingService.class, poll).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(40.7);
		fix.setLongitude(-74.0);
		fix.setAccuracy(500);
		fix.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(fix);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		// Destroying the stopped service runs its teardown before the checks below.
		service.destroy();
		assertEquals("40.7", me.latitude());
		assertTrue(myAccountOnTheServer().contains("\"latitude\":\"40.7\""));
		assertNotEquals(before, locationTime(listings));
		assertEquals(listings.getString(R.string.location_save_successful), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedRefreshKeepsTheListAndAFailedLoadIsShown() throws Exception {
		final ListingsActivity listings = open(1);
		int shown = listings.listItems.size();
		// Points the server property at an unreachable port, so every request from here on fails.
		System.setProperty("nightline.server", "http://127.0.0.1:1"); // the network fails
		drag(listings.mainGridView, 400);
		// The pull starts a refresh; once it ends, the list keeps its earlier size.
		assertTrue(listings.mainGridView.isRefreshing());
		waitFor(() -> !listings.mainGridView.isRefreshing());
		assertEquals(shown, listings.listItems.size());
		// A new listings screen set up against the failing server shows the communication error,
		// read through the login test's message helper.
		Robolectric.buildActivity(ListingsActivity.class).setup();
		assertTrue(LoginTest.shownMessage().contains("problem communicating with the server"));
	}
}
