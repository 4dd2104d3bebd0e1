/*
 * Drives the Live Chat screen under Robolectric against the test server and compares what it shows
 * with the server's own answers. openLiveChat signs in, opens the screen from the second row of
 * the listings menu and returns its controller once the pager holds pages. serverUsers reads the
 * same user list straight from the server, and page fetches the fragment the pager keeps for a
 * position. The tests cover greeting playback page by page, the message, live-connect and menu
 * actions, loading the next 20 users near the end of the pager, and unregistering receivers when
 * the screen is destroyed.
 */
package com.MIVEVEX.chatapp.activities;

import static com.MIVEVEX.chatapp.activities.StartTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ListView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.ServerTestCase;
import com.MIVEVEX.chatapp.activities.liveChatActivity.ProfileViewFragment;
import com.MIVEVEX.chatapp.billing.ui.MainActivity;
import com.MIVEVEX.chatapp.lists.MainMenuArrayAdapter;
import com.MIVEVEX.chatapp.lists.MainMenuItem;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job 9: Live Chat, the carousel of nearby profiles with their voice greetings, its paging, menu and buttons. */
public class LiveChatTest extends ServerTestCase {

	/**
	 * Runs before every test: a provider covers every data source at once, including greeting URLs
	 * that come from the server and could not be registered one by one.
	 */
	@Before
	public void playableGreetings() {
		// the device plays any greeting as three seconds of sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** Signs in (with a greeting of one's own, which sending needs), then opens Live Chat from the listings menu. */
	static ActivityController<LiveChatActivity> openLiveChat(int accountId) throws Exception {
		signIn(accountId);
		// Only the in-memory profile gets the greeting; nothing here uploads it to the server.
		AppData.getInstance().userProfile.setVoiceGreeting("greeting");
		ListingsActivity listings = Robolectric.buildActivity(ListingsActivity.class).setup().get();
		((ListView) listings.findViewById(R.id.menu_list)).performItemClick(null, 1, 1);
		// The intent the listings screen started after the click is reused as is, so the activity
		// gets whatever extras the menu puts in.
		Intent intent = nextStarted(listings);
		ActivityController<LiveChatActivity> controller = Robolectric.buildActivity(LiveChatActivity.class, intent).setup();
		final LiveChatActivity liveChat = controller.get();
		// The pager's adapter is filled only after the user list arrives, so the condition reads
		// the adapter afresh each time it is checked, and an empty first page would never satisfy
		// it.
		waitFor(() -> liveChat.pager.getAdapter() != null && liveChat.pager.getAdapter().getCount() > 0);
		// The controller is returned rather than the activity so that a caller can drive the rest
		// of the lifecycle, as the receivers test does.
		return controller;
	}

	/**
	 * Reads 20 users from offset start over the same /list/users/<start>/20 path, so the expected
	 * list comes from the server rather than from the screen.
	 */
	static List<NetResponse.Account> serverUsers(int start) throws Exception {
		String json = NetConnection.getInstance().get("/list/users/" + start + "/20", "https://api.example");
		// The TypeToken carries the List's element type, which erasure would otherwise lose, so
		// Gson builds Account objects instead of maps.
		return new Gson().fromJson(json, new com.google.gson.reflect.TypeToken<List<NetResponse.Account>>() {}.getType());
	}

	/**
	 * On a FragmentStatePagerAdapter, instantiateItem returns the fragment already held for a
	 * position, or else creates one. The cast holds only if every page is a ProfileViewFragment.
	 */
	static ProfileViewFragment page(LiveChatActivity liveChat, int position) {
		return (ProfileViewFragment) ((android.support.v4.app.FragmentStatePagerAdapter) liveChat.pager.getAdapter())
				.instantiateItem(liveChat.pager, position);
	}

	@Test
	public void carouselShowsUsersAndPlaysTheirGreetings() throws Exception {
		final LiveChatActivity liveChat = openLiveChat(1).get();
		List<NetResponse.Account> users = serverUsers(0);
		// The first load is exactly one server page, so the page count must equal the size of the
		// list from offset 0.
		assertEquals(users.size(), liveChat.pager.getAdapter().getCount());
		assertEquals(users.get(0).getProfile_name(), page(liveChat, 0).getAccountParcelable().getProfileName());

		// Keeps the first index of each kind, and both a null and an empty greeting count as none.
		// For example, if users 0 and 1 have greetings and user 2 has "", the result is
		// withGreeting 0 and without 2. The test needs the server data to hold both kinds.
		int withGreeting = -1, without = -1;
		for (int i = 0; i < users.size(); i++) {
			if (users.get(i).getGreeting() == null || users.get(i).getGreeting().isEmpty()) without = without < 0 ? i : without;
			else withGreeting = withGreeting < 0 ? i : withGreeting;
		}
		liveChat.pager.setCurrentItem(withGreeting);
		final ProfileViewFragment greeting = page(liveChat, withGreeting);
		// Playback starts only after the selected page's player is prepared, so the test waits
		// instead of asserting at once.
		waitFor(() -> greeting.mediaPlayer != null && greeting.mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, liveChat.voiceGreeting.getVisibility());
		// The seek bar's progress drawable is a LayerDrawable, and its first layer must hold a
		// loaded bitmap.
		assertNotNull(((BitmapDrawable) ((LayerDrawable) liveChat.voiceGreeting.getProgressDrawable()).getDrawable(0)).getBitmap()); // the play image
		assertEquals(View.GONE, liveChat.greetingUnavailable.getVisibility());

		// Paging to a profile with no greeting must stop the player of the page that was left and
		// show the unavailable view instead.
		liveChat.pager.setCurrentItem(without);
		// Runs the tasks posted to the main looper, which include the page-change handling, before
		// the checks.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(greeting.mediaPlayer != null && greeting.mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, liveChat.greetingUnavailable.getVisibility());

		// the message button stops the greeting, which would move on to the next profile at its end, and offers a
		// voice message or a text chat with the profile shown
		liveChat.pager.setCurrentItem(withGreeting);
		waitFor(() -> greeting.mediaPlayer != null && greeting.mediaPlayer.isPlaying());
		String shown = page(liveChat, withGreeting).getAccountParcelable().getAccountID();
		liveChat.findViewById(R.id.profile_ivr_voice_message).performClick();
		// Four seconds outlast the three-second greeting. If the click had not stopped it, its
		// completion would have moved the pager, and the next assertion would fail.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		assertEquals(withGreeting, liveChat.pager.getCurrentItem());
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_media_listview)).performItemClick(null, 1, 1);
		// Row 1 of the dialog opens the text chat, which must receive the parcel of the profile
		// that was on screen.
		Intent chat = shadowOf(liveChat).getNextStartedActivity();
		assertEquals(ChatScreenActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(shown, ((AccountParcelable) chat.getParcelableExtra("accountParcelable")).getAccountID());

		// Live connect starts the screen as the asking side, which the requestor extra marks.
		liveChat.findViewById(R.id.profile_ivr_live_connect).performClick();
		Intent connect = shadowOf(liveChat).getNextStartedActivity();
		assertEquals(LiveConnectionActivity.class.getName(), connect.getComponent().getClassName());
		assertTrue(connect.getBooleanExtra("requestor", false));

		// the menu opens My Profile, Settings and (for men) the credits
		ListView menu = (ListView) liveChat.findViewById(R.id.menu_list);
		// Rows whose position is not mapped are skipped, so the loop passes whether or not the
		// credits row is present.
		for (int i = 0; i < menu.getCount(); i++) {
			MainMenuItem.Position p = ((MainMenuArrayAdapter) menu.getAdapter()).getItem(i).getPosition();
			Class<?> target = p == MainMenuItem.Position.PROFILE ? MyProfileActivity.class : p == MainMenuItem.Position.SETTINGS
					? Settings.class : p == MainMenuItem.Position.CREDITS_BALANCE ? MainActivity.class : null;
			if (target != null) {
				menu.performItemClick(null, i, i);
				assertEquals(target.getName(), shadowOf(liveChat).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}

	@Test
	public void nextPageOfUsersLoadsNearTheEnd() throws Exception {
		final LiveChatActivity liveChat = openLiveChat(1).get();
		// The server's second page, from offset 20, must be non-empty for the paging to be
		// observable.
		List<NetResponse.Account> more = serverUsers(20);
		assertFalse(more.isEmpty());
		// Index 17 is the third page from the end of the first 20, which should trigger the next
		// request.
		liveChat.pager.setCurrentItem(17);
		waitFor(() -> liveChat.pager.getAdapter().getCount() == 20 + more.size());
		// Appending users must keep the current page where it was.
		assertEquals(17, liveChat.pager.getCurrentItem());
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < liveChat.pager.getAdapter().getCount(); i++) {
			ids.add(page(liveChat, i).getAccountParcelable().getAccountID());
		}
		// A page loaded twice would repeat account ids, so the set size would fall below the page
		// count.
		assertEquals(20 + more.size(), ids.size());
		// The last pager index is 19 + n. For n = 20 that is 39, and it must hold the last user of
		// the second page.
		assertEquals(more.get(more.size() - 1).getProfile_name(), page(liveChat, 19 + more.size()).getAccountParcelable().getProfileName());

		// on the third page from the end, with no more users on the server: one request, not a loop
		final String next = "toServer: /list/users/" + (20 + more.size()) + "/";
		// Index 17 + n is the third page from the end of the 20 + n pages.
		liveChat.pager.setCurrentItem(17 + more.size());
		waitFor(() -> requests(next) > 0);
		// About 25 looper rounds over roughly half a second leave time for any repeated request to
		// reach the log before counting.
		for (int i = 0; i < 25; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(1, requests(next));
	}

	static long requests(String path) {
		// Counts every kept log message that contains the path, so any earlier request with the
		// same prefix counts too.
		return ShadowLog.getLogs().stream().filter(log -> log.msg.contains(path)).count();
	}

	@Test
	public void voiceMessageCanBeStartedAgainAndReceiversGoWithTheScreen() throws Exception {
		ActivityController<LiveChatActivity> controller = openLiveChat(2);
		LiveChatActivity liveChat = controller.get();
		// The same choice is made twice to show that a second voice message can start after the
		// first.
		for (int i = 0; i < 2; i++) {
			liveChat.findViewById(R.id.profile_ivr_voice_message).performClick();
			Dialog choice = ShadowDialog.getLatestDialog();
			((ListView) choice.findViewById(R.id.dialog_media_listview)).performItemClick(null, 0, 0);
			assertEquals(VoiceMessageActivity.class.getName(), shadowOf(liveChat).getNextStartedActivityForResult().intent.getComponent().getClassName());
		}
		controller.pause().stop().destroy();
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			BroadcastReceiver r = w.getBroadcastReceiver();
			// Inner and anonymous classes have names that begin with the outer class name, such as
			// LiveChatActivity$1, so this catches any receiver the screen left registered.
			assertFalse(r.getClass().getName(), r.getClass().getName().startsWith(LiveChatActivity.class.getName()));
		}
	}
}
