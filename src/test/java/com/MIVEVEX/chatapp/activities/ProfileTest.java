/*
 * Drives the profile screens end to end against the test server. Tests set up server data by
 * signing in as other accounts and posting media, messages or blocks. They then open
 * ProfileActivity as the app would: from a listings row, an inbox row, an announcement or an
 * account id. Static helpers share the work: openFromListings replays the started intent, page
 * waits for a pager page to fill, choose answers the latest alert and idles the looper, and
 * pictures gathers a profile's picture fragments. Most steps are asynchronous, so waitFor polls
 * for each result, while static state such as AppData's signed-in profile carries between steps.
 */
package com.MIVEVEX.chatapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Launcher;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.ServerTestCase;
import com.MIVEVEX.chatapp.activities.profileActivity.ProfileViewFragment;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse.Account;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 12-15: a profile and its pages, block and unblock, the blocked users, private photos. */
public class ProfileTest extends ServerTestCase {

	@Before
	public void greetingsPlay() {
		// The shadow media player cannot read real files, so every source is described as 1000 ms
		// long with no preparation delay; this lets the greeting's player be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Media of an account, uploaded as the app does: each file with its form field, plus the text parts. */
	static void upload(int accountId, String field, String... orders) throws Exception {
		// Signs in as the owner so the upload lands on that account; that session is still active
		// when the helper returns.
		signIn(accountId);
		MultipartEntity entity = new MultipartEntity();
		// With no orders, a single file with order "1" is sent. Each order adds a three-byte file
		// part named field plus order, then its "order" part; orders "1" and "6" give files
		// profile_picture1 and profile_picture6.
		for (String order : orders.length > 0 ? orders : new String[] { "1" }) {
			entity.addPart(field, new ByteArrayBody(new byte[] { 1, 2, 3 }, field + order));
			entity.addPart("order", new StringBody(order));
		}
		// Goes through the app's own network client with the signed-in session, and the post must
		// succeed.
		assertTrue(NetConnection.getInstance().postX("/media", entity, "http://api.chatservice.example").isOK());
	}

	/** A tap on the photo of the listings row opens the profile. */
	static ActivityController<ProfileActivity> openFromListings(ListingsActivity listings, int position) {
		// Builds the row view for the position straight from the adapter, so a row that is not on
		// screen can still be tapped.
		View row = listings.listingsArrayAdapter.getView(position, null, listings.mainListView.getRefreshableView());
		row.findViewById(R.id.profileImageButton).performClick();
		// The tap starts the profile for a result, and its intent is replayed so that the built
		// activity sees what the app passed.
		IntentForResult next = shadowOf(listings).getNextStartedActivityForResult();
		return Robolectric.buildActivity(ProfileActivity.class, next.intent).setup();
	}

	/** The page at the position, once filled. */
	static ProfileViewFragment page(final ProfileActivity profile, int position) throws Exception {
		// instantiateItem creates or returns the fragment for the position; its views and options
		// button are filled later, so the test waits for both.
		final ProfileViewFragment page = (ProfileViewFragment) profile.profileViewAdapter.instantiateItem(profile.profileViewPager, position);
		waitFor(() -> page.root != null && page.profileMore != null);
		return page;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Picks an item of the latest alert, or presses one of its buttons (item -1: positive). */
	static void choose(int item) {
		// Non-negative values are list items; negative ones are button constants, so -1, which is
		// AlertDialog.BUTTON_POSITIVE, reaches getButton.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (item >= 0) {
			shadowOf(dialog).clickOnItem(item);
		} else {
			dialog.getButton(item).performClick();
		}
		// Idling runs what the click posted, such as the next dialog or the start of a task.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void profileShowsTheUserSwipesPlaysTheGreetingAndOffersChatVoiceAndVideo() throws Exception {
		// Account 2 gets a video and account 7 gets two pictures, so one profile shows a video and
		// the next can be paged through its pictures.
		upload(2, "profile_video");
		upload(7, "profile_picture", "1", "2"); // Gina, listed next
		ListingsActivity listings = ListingsTest.open(1);
		AppData.getInstance().userProfile.setStringForKey(UserProfile.VOICE_GREETING, "/files/1.wav"); // Alex has a greeting
		int bella = ListingsTest.indexOf(listings, "Bella");
		// The next user must sit directly after, so that one swipe reaches them.
		assertEquals(bella + 1, ListingsTest.indexOf(listings, "Gina"));
		ProfileActivity profile = openFromListings(listings, bella).get();
		final ProfileViewFragment page = page(profile, bella);

		assertEquals("Bella", profile.profileName.getText().toString());
		// The values come from account 2's profile on the server, as the page formats them.
		assertEquals("27yrs", text(page.root, R.id.profile_top_info3));
		assertEquals("Versatile", text(page.root, R.id.profile_top_info4));
		assertEquals("Let's talk", page.profileStatusMessage.getText().toString());
		assertEquals("College Guys", text(page.root, R.id.profile_categories_value)); // category 64
		assertEquals("Dates", text(page.root, R.id.profile_open_to_value));
		assertEquals("132 lbs", text(page.root, R.id.profile_weight_value)); // 60 kg
		assertEquals(View.VISIBLE, page.video.getVisibility());
		assertEquals(View.VISIBLE, page.profilePicture.getVisibility()); // the default picture: none uploaded

		// the greeting plays
		waitFor(() -> page.voiceGreeting.isPrepared());
		page.voiceGreeting.performClick();
		assertTrue(page.mediaPlayer.isPlaying());
		profile.setVoiceGreetingeEnabled(false); // as a voice message starts
		assertFalse(page.voiceGreeting.isEnabled());
		profile.setVoiceGreetingeEnabled(true);
		// A plain Canvas is enough, because its shadow records every arc drawn on it.
		Canvas screen = new Canvas();
		page.voiceGreeting.draw(screen); // its progress shows
		assertTrue(shadowOf(screen).getDrawnArc(0).sweepAngle > 0);

		// chat, voice message and video
		page.profileChat.performClick();
		// The chat opens for a result with request code 4.
		IntentForResult chat = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(ChatScreenActivity.class.getName(), chat.intent.getComponent().getClassName());
		assertEquals(4, chat.requestCode);
		// Cleared so that the next lookup returns the voice message screen rather than the chat.
		shadowOf(profile).clearNextStartedActivities();
		page.profileIVRVoiceMessage.performClick();
		Intent voice = shadowOf(profile).getNextStartedActivity();
		assertEquals(VoiceMessageActivity.class.getName(), voice.getComponent().getClassName());
		// The voice screen receives the account as a parcelable, and its id must be the viewed
		// account's, "2".
		assertEquals("2", ((AccountParcelable) voice.getParcelableExtra("accountParcelable")).getAccountID());
		page.video.performClick();
		// The video opens through an intent typed video/mp4.
		assertEquals("video/mp4", shadowOf(profile).getNextStartedActivity().getType());

		// a swipe to the next user, and on over that user's two pictures
		swipe(profile.profileViewPager);
		assertEquals(listings.listItems.get(bella + 1).getProfile_name(), profile.profileName.getText().toString());
		final ProfileViewFragment next = page(profile, bella + 1);
		// The second user's pictures load into a vertical pager, whose count reaches 2 once both
		// uploads are listed.
		waitFor(() -> next.picturesVerticalViewPager.getAdapter() != null && next.picturesVerticalViewPager.getAdapter().getCount() == 2);
		// A further swipe, started over the two-picture page, must still move the outer pager on
		// by one user.
		swipe(profile.profileViewPager);
		assertEquals(bella + 2, profile.profileViewPager.getCurrentItem());
	}

	/** A finger from right to left across the pager (over the page's pictures, which fill it). */
	static void swipe(View pager) {
		Launcher.swipe(pager);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the page settles
	}

	@Test
	public void nearTheEndTheListingsLoadMoreAndThePagerFollows() throws Exception {
		final ListingsActivity listings = ListingsTest.open(1);
		final int size = listings.listItems.size();
		// Opening a row three from the end makes the listings load their next page, so the test
		// waits for the list to grow.
		final ProfileActivity profile = openFromListings(listings, size - 3).get();
		waitFor(() -> listings.listItems.size() > size);

		// Position size + 1 exists only in the new page, so the pager must have taken up the added
		// rows, and the header name follows.
		profile.profileViewPager.setCurrentItem(size + 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(size + 1, profile.profileViewPager.getCurrentItem());
		assertEquals(listings.listItems.get(size + 1).getProfile_name(), profile.profileName.getText().toString());
	}

	@Test
	public void blockThenUnblockFromTheProfile() throws Exception {
		ListingsActivity listings = ListingsTest.open(1);
		int bella = ListingsTest.indexOf(listings, "Bella");
		ProfileActivity profile = openFromListings(listings, bella).get();
		ProfileViewFragment page = page(profile, bella);

		// The options menu's first item is Block; a second alert asks for a reason, which is
		// confirmed with the positive button.
		page.profileMore.performClick();
		choose(0); // Block
		choose(AlertDialog.BUTTON_POSITIVE); // the reason
		waitFor(() -> "Profile blocked".equals(ShadowToast.getTextOfLatestToast()));
		// The page records the block in its flag, and the server's blocked list now names the
		// profile.
		assertTrue(page.thisProfileIsBlocked);
		assertTrue(NetConnection.getInstance().get("/list/blocked/0/20", "https://api.example").contains("\"Bella\""));

		page.profileMore.performClick();
		// Once the profile is blocked, the same menu's first item becomes Unblock, which needs no
		// reason.
		assertEquals("Unblock", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		choose(0);
		waitFor(() -> "Profile unblocked".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(page.thisProfileIsBlocked);
		// An empty JSON array shows that no block remains.
		assertEquals("[]", NetConnection.getInstance().get("/list/blocked/0/20", "https://api.example").trim());
	}

	@Test
	public void aBlockFromTheInboxIsToldAndTheInboxCleaned() throws Exception {
		// Two conversations for user 1, from accounts 2 and 4.
		InboxTest.send(2, 1, "Hi Alex");
		InboxTest.send(4, 1, "Hello from Boston");
		ListingsActivity listings = ListingsTest.open(1);
		// Any row will do, because the profile is used only for its nav bar, which opens the
		// inbox.
		final ProfileActivity profile = openFromListings(listings, 0).get();
		profile.findViewById(R.id.nav_bar_chat_button).performClick();
		final MyApplication app = (MyApplication) profile.getApplication();
		waitFor(() -> app.getInboxItems().size() == 2);
		ListView inbox = ((com.handmark.pulltorefresh.library.PullToRefreshListView) profile.findViewById(R.id.inbox_list)).getRefreshableView();
		InboxTest.scrollOn(inbox); // on to the end: the next page, empty here, keeps the rows
		// The scroll must have started a fetch; once the fetch ends, both rows must still be
		// there.
		assertNotNull(profile.getNewMessagesTask);
		waitFor(() -> profile.getNewMessagesTask == null);
		assertEquals(2, app.getInboxItems().size());
		// Inbox order is not fixed, so account 2's row is found by name.
		int bella = "Bella".equals(app.getInboxItems().get(0).getProfile_name()) ? 0 : 1;
		// Header rows shift adapter positions, so their count is added before the row is built.
		inbox.getAdapter().getView(bella + inbox.getHeaderViewsCount(), null, inbox).findViewById(R.id.inbox_item).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The long press shows a dialog fragment; its list item at position 2 leads to a
		// confirmation dialog whose OK button blocks.
		DialogFragment options = (DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("inbox_long_click");
		((ListView) options.getDialog().findViewById(R.id.dialog_media_listview)).performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_media_ok).performClick();

		waitFor(() -> "Profile blocked".equals(ShadowToast.getTextOfLatestToast()));
		// The blocked conversation leaves the application's inbox list, and only the other one
		// remains.
		assertEquals(1, app.getInboxItems().size());
		assertEquals("Dana", app.getInboxItems().get(0).getProfile_name());
	}

	@Test
	public void aBlockFromAProfileOpenedFromTheInboxClosesItAndTheListingsInboxFollows() throws Exception {
		InboxTest.send(2, 1, "Hi Alex");
		InboxTest.send(4, 1, "Hello from Boston");
		signIn(1);
		// Built by hand rather than with ListingsTest.open, so the controller can pause and later
		// resume it.
		ActivityController<ListingsActivity> controller = Robolectric.buildActivity(ListingsActivity.class).setup();
		final ListingsActivity listings = controller.get();
		final MyApplication app = (MyApplication) listings.getApplication();
		final ListView inbox = ((com.handmark.pulltorefresh.library.PullToRefreshListView) listings.findViewById(R.id.inbox_list)).getRefreshableView();
		listings.findViewById(R.id.nav_bar_chat_button).performClick();
		// Waits until the list view shows as many rows as its adapter, so the count read next is
		// current.
		waitFor(() -> app.getInboxItems().size() == 2 && inbox.getCount() == inbox.getAdapter().getCount());
		final int rows = inbox.getCount();
		int bella = "Bella".equals(app.getInboxItems().get(0).getProfile_name()) ? 0 : 1;
		// Tapping the row's image, not the row itself, opens the profile as a plain start.
		inbox.getAdapter().getView(bella + inbox.getHeaderViewsCount(), null, inbox).findViewById(R.id.inboxListItemImage).performClick();
		Intent next = shadowOf(listings).getNextStartedActivity();
		// Pausing the listings as the profile opens lets the resume below take up the change.
		controller.pause();
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
		ProfileViewFragment page = page(profile, profile.profileViewPager.getCurrentItem());
		page.profileMore.performClick();
		choose(0); // Block
		choose(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "Profile blocked".equals(ShadowToast.getTextOfLatestToast()));
		// A profile opened from the inbox closes itself after the block.
		assertTrue(profile.isFinishing());

		controller.resume();
		// On resume the blocked row is gone, so there is one row fewer than before.
		assertEquals(rows - 1, inbox.getCount());
	}

	@Test
	public void backFromTheChatTheConversationWithThatUserIsRead() throws Exception {
		ListingsActivity listings = ListingsTest.open(1);
		int bella = ListingsTest.indexOf(listings, "Bella");
		ActivityController<ProfileActivity> controller = openFromListings(listings, bella);
		ProfileActivity profile = controller.get();
		final MyApplication app = (MyApplication) profile.getApplication();

		// an empty inbox
		backFromChat(controller, page(profile, bella));

		InboxTest.send(4, 1, "Hello from Boston");
		InboxTest.send(2, 1, "Hi Alex");
		// Restores user 1's session after the messages are sent, before the inbox is opened.
		signIn(1);
		profile.findViewById(R.id.nav_bar_chat_button).performClick();
		waitFor(() -> app.getInboxItems().size() == 2);
		backFromChat(controller, page(profile, bella));
		// Only the conversation with account 2, the one chatted with, is marked read: its new
		// count is "0", while the other keeps "1".
		for (Account conversation : app.getInboxItems()) {
			assertEquals("2".equals(conversation.getAccount_id()) ? "0" : "1", conversation.getNew_msg_count());
		}
	}

	/** The chat opened from the page ends and hands its partner back. */
	static void backFromChat(ActivityController<ProfileActivity> controller, ProfileViewFragment page) {
		page.profileChat.performClick();
		IntentForResult chat = shadowOf(controller.get()).getNextStartedActivityForResult();
		// Pause and stop take the profile out of view while the chat runs.
		controller.pause().stop();
		// The result carries back the same account parcelable; restart and resume then let the
		// profile act on it once idled.
		shadowOf(controller.get()).receiveResult(chat.intent, Activity.RESULT_OK,
				new Intent().putExtra("accountParcelable", (AccountParcelable) chat.intent.getParcelableExtra("accountParcelable")));
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void blockedUsersFromSettingsPageAndUnblockByLongPress() throws Exception {
		// Signed in as user 1, ids 2 through 24 are blocked: 23 accounts, so a first page of 20
		// leaves 3 for the next page.
		signIn(1);
		for (int id = 2; id <= 24; id++) {
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("user_id", new StringBody(Integer.toString(id)));
			NetConnection.getInstance().postX("/list/blocked", entity, "http://api.example");
		}
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		ListView preferences = settings.getListView();
		for (int i = 0; i < preferences.getAdapter().getCount(); i++) {
			// The blocked-users entry is found by comparing each adapter item with the preference
			// object itself.
			if (settings.findPreference("show_blocked_users") == preferences.getAdapter().getItem(i)) {
				preferences.performItemClick(null, i, i);
			}
		}
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(BlockedUsersActivity.class.getName(), next.getComponent().getClassName());
		final BlockedUsersActivity blocked = Robolectric.buildActivity(BlockedUsersActivity.class, next).setup().get();
		// listItems is static, so the test reads it from the class; the first page holds 20 rows.
		waitFor(() -> BlockedUsersActivity.listItems.size() == 20);

		// the end of the list brings the next page
		com.handmark.pulltorefresh.library.PullToRefreshListView pull = (com.handmark.pulltorefresh.library.PullToRefreshListView) blocked.findViewById(R.id.blocked_list);
		// A scroll showing items 0 to 19 of 20, followed by the idle scroll state, reaches the end
		// of the list, so the next page is asked for: 20 + 3 = 23.
		pull.onScroll(pull.getRefreshableView(), 0, 20, 20);
		pull.onScrollStateChanged(pull.getRefreshableView(), 0);
		waitFor(() -> BlockedUsersActivity.listItems.size() == 23);
		// The last row, index 22, carries a blocked flag of "1".
		assertEquals("1", BlockedUsersActivity.listItems.get(22).getBlocked());

		// a long press unblocks
		ListView list = pull.getRefreshableView();
		String name = BlockedUsersActivity.listItems.get(0).getProfile_name();
		// A long press on the first row opens a menu whose item 1 unblocks. The row leaves the
		// local list at once, 23 - 1 = 22, while the server is polled until the name is gone.
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.listRowView).performLongClick();
		choose(1);
		assertEquals(22, BlockedUsersActivity.listItems.size());
		waitFor(() -> !NetConnection.getInstance().get("/list/blocked/0/40", "https://api.example").contains("\"" + name + "\""));
	}

	@Test
	public void privatePicturesShowOnlyOnceTheUnlockRequestIsAnswered() throws Exception {
		// Account 2 uploads two pictures, with orders 1 and 6, and the test expects the second to
		// be private.
		upload(2, "profile_picture", "1", "6");

		Fragment[] pictures = pictures(1, 2);
		// Viewer 1 sees the first picture but not the second before any unlock.
		assertNotNull(image(pictures[0]).getDrawable());
		assertNull(image(pictures[1]).getDrawable());

		// Bella gets Alex's request and unlocks
		signIn(2);
		// Account 2 answers the unlock request by opening it as an announcement and pressing the
		// positive button.
		Intent announcement = new Intent().putExtra("msg", "Alex has asked you to unlock your private photos")
				.putExtra("msgurl", "chatapp://unlock-me?account_id=1&profile_name=Alex");
		Robolectric.buildActivity(AnnouncementActivity.class, announcement).setup();
		choose(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "Your private photos are now unlocked for this user".equals(ShadowToast.getTextOfLatestToast()));

		// A fresh profile for viewer 1 now loads the second picture too.
		assertNotNull(image(pictures(1, 2)[1]).getDrawable());
	}

	/** The picture pages of the account's profile, opened by id as an announcement's "View Profile" does, in order. */
	static Fragment[] pictures(int viewer, int accountId) throws Exception {
		signIn(viewer);
		Intent intent = new Intent().putExtra("accountID", Integer.toString(accountId)).putExtra("accountType", "users");
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		final ProfileViewFragment page = page(profile, 0);
		// The page's child fragment manager holds one fragment per picture, so the test waits
		// until there are two.
		waitFor(() -> page.getChildFragmentManager().getFragments() != null && page.getChildFragmentManager().getFragments().size() == 2);
		Fragment[] pictures = new Fragment[2];
		for (Fragment picture : page.getChildFragmentManager().getFragments()) {
			// Fragments come in no fixed order, so each one is slotted by its content argument:
			// above 5 goes second, and any other value goes first.
			pictures[picture.getArguments().getInt("content") > 5 ? 1 : 0] = picture;
		}
		return pictures;
	}

	static ImageView image(Fragment picture) {
		return (ImageView) picture.getView().findViewById(R.id.profile_picture_fragment_picture);
	}
}
