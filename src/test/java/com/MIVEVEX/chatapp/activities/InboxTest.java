/*
 * Checks the inbox list inside Live Chat against the test server. Conversations are seeded with
 * send, which posts multipart text messages as the sender, and then the screen is opened as the
 * recipient. rows unwraps the header adapter that the list may add, so counts cover conversations
 * only, while scrollOn and raw touch events drive paging and pull to refresh. Because signIn
 * switches the session, a test that seeds after opening must sign the reader in again before
 * refreshing. The last test checks the inbox sort comparator directly, without a screen.
 */
package com.MIVEVEX.chatapp.activities;

import static com.MIVEVEX.chatapp.activities.LiveChatTest.openLiveChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.ServerTestCase;
import com.MIVEVEX.chatapp.lists.InboxArrayAdapter;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.serverUtilities.GetNewMessagesTask.Comparators;
import com.MIVEVEX.nl.services.AnnouncementService;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the inbox (right sliding menu): conversations from the server, badge, pull to refresh, open, delete. */
public class InboxTest extends ServerTestCase {

	/** A text message through the server, as the app sends it. */
	public static void send(int from, int to, String text) throws Exception {
		// Signs in as the sender, and that session stays current after the call returns.
		signIn(from);
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("type", new StringBody("text"));
		// Only the text part gets UTF-8 explicitly; the type and recipient parts hold only ASCII
		// characters.
		entity.addPart("data", new StringBody(text, Charset.forName("UTF-8")));
		entity.addPart("to", new StringBody(Integer.toString(to)));
		// The response must report OK, so a failed seed fails the test right away.
		assertTrue(NetConnection.getInstance().postX("/message", entity, "http://api.chatservice.example").isOK());
	}

	static ListView inboxList(LiveChatActivity liveChat) {
		// getRefreshableView returns the ListView inside the pull-to-refresh wrapper; scrolling
		// and adapter calls go to that inner list.
		return ((PullToRefreshListView) liveChat.findViewById(R.id.inbox_list)).getRefreshableView();
	}

	static InboxArrayAdapter rows(LiveChatActivity liveChat) {
		ListAdapter adapter = inboxList(liveChat).getAdapter();
		// A list with headers or footers wraps its adapter in a HeaderViewListAdapter; unwrapping
		// it keeps getCount to the conversations alone.
		return (InboxArrayAdapter) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter);
	}

	/** A finger up over the inbox's last row: at its end, the inbox asks for its next page. */
	static void scrollOn(ListView inbox) {
		View row = inbox.getChildAt(inbox.getChildCount() - 2); // the footer follows
		// The touch starts at the row's middle, moves 100 px up at 100 ms and lifts at 2000 ms, so
		// the list scrolls on instead of taking a tap.
		int y = row.getTop() + row.getHeight() / 2;
		inbox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		inbox.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 5, y - 100, 0));
		inbox.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 5, y - 100, 0));
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void inboxShowsConversationsWithBadgeRefreshesAndOpensChat() throws Exception {
		// Two senders, one of them writing twice: this gives two conversations with unread counts
		// 2 and 1, and 3 in total.
		send(2, 1, "Hi Alex");
		send(4, 1, "Hello from Boston");
		send(4, 1, "Still there?");
		final LiveChatActivity liveChat = openLiveChat(1).get();
		// The nav bar's chat button opens the inbox pane before its rows are awaited.
		liveChat.findViewById(R.id.nav_bar_chat_button).performClick();
		waitFor(() -> rows(liveChat).getCount() == 2);
		scrollOn(inboxList(liveChat)); // on to the end: the next page, empty here, keeps the rows
		assertNotNull(liveChat.getNewMessagesTask);
		// The task field is set while a page loads and cleared at the end, so null marks the fetch
		// as finished.
		waitFor(() -> liveChat.getNewMessagesTask == null);
		assertEquals(2, rows(liveChat).getCount());

		View dana = rows(liveChat).getView(0, null, inboxList(liveChat));
		assertEquals("Dana", text(dana, R.id.profileNameView));
		assertEquals("Still there?", text(dana, R.id.profileLastMessage));
		assertEquals("2", text(dana, R.id.inboxItemNewMessage));
		assertTrue(text(dana, R.id.profileLastMessageTimeStamp).length() > 0);
		View bella = rows(liveChat).getView(1, null, inboxList(liveChat));
		assertEquals("Bella", text(bella, R.id.profileNameView));
		assertEquals("1", text(bella, R.id.inboxItemNewMessage));

		// the /info poll brings the badge
		Robolectric.buildIntentService(AnnouncementService.class, new Intent()).create().handleIntent();
		final TextView badge = (TextView) liveChat.findViewById(R.id.new_messages_badge);
		waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("3"));

		// pulling the list down fetches it again
		send(7, 1, "Gina here");
		// send left the new sender signed in, so the reader signs in again before the refresh.
		signIn(1);
		PullToRefreshListView pull = (PullToRefreshListView) liveChat.findViewById(R.id.inbox_list);
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// The finger moves down in 40 px steps up to 800 px, then lifts, which triggers a pull to
		// refresh.
		for (int y = 40; y <= 800; y += 40) {
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
		waitFor(() -> rows(liveChat).getCount() == 3);
		// The newest conversation sorts to the top.
		assertEquals("Gina", text(rows(liveChat).getView(0, null, inboxList(liveChat)), R.id.profileNameView));

		// a row opens the chat with that user
		rows(liveChat).getView(2, null, inboxList(liveChat)).findViewById(R.id.inbox_item).performClick();
		// Row 2, the oldest conversation after the refresh, opens a chat whose account extra
		// carries id 2.
		Intent chat = shadowOf(liveChat).getNextStartedActivity();
		assertEquals(ChatScreenActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("2", ((AccountParcelable) chat.getParcelableExtra("accountParcelable")).getAccountID());

		// an adapter given the activity as its context alone offers the same options on a long press
		InboxArrayAdapter plain = new InboxArrayAdapter(liveChat, R.id.InboxlistItem, ((MyApplication) liveChat.getApplication()).getInboxItems());
		assertTrue(plain.getView(0, null, inboxList(liveChat)).findViewById(R.id.inbox_item).performLongClick());
	}

	@Test
	public void longPressDeletesTheConversation() throws Exception {
		send(2, 1, "Hi Alex");
		final LiveChatActivity liveChat = openLiveChat(1).get();
		waitFor(() -> rows(liveChat).getCount() == 1);
		// Position 1 in the long-press options is the delete entry; the row leaves the adapter at
		// once.
		rows(liveChat).getView(0, null, inboxList(liveChat)).findViewById(R.id.inbox_item).performLongClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DialogFragment options = (DialogFragment) liveChat.getSupportFragmentManager().findFragmentByTag("inbox_long_click");
		((ListView) options.getDialog().findViewById(R.id.dialog_media_listview)).performItemClick(null, 1, 1);
		assertEquals(0, rows(liveChat).getCount());

		// The toast comes later than the local removal, so it is awaited before the server's inbox
		// is checked for emptiness.
		waitFor(() -> "Message removed from Inbox".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[]", NetConnection.getInstance().get("/list/inbox/0/40", "https://api.example").trim());
	}

	@Test
	public void conversationsWithoutATimeGoLast() {
		// One account has a timestamp given as a string; the other JSON has no such field, so Gson
		// leaves it unset.
		NetResponse.Account timed = new Gson().fromJson("{\"last_message_timestamp\":\"5\"}", NetResponse.Account.class);
		NetResponse.Account untimed = new Gson().fromJson("{}", NetResponse.Account.class);
		// The account with a time sorts first, which gives -1 in one order and 1 in the reverse
		// order.
		assertEquals(-1, Comparators.LAST_MESSAGE_TIMESTAMP.compare(timed, untimed));
		assertEquals(1, Comparators.LAST_MESSAGE_TIMESTAMP.compare(untimed, timed));
	}
}
