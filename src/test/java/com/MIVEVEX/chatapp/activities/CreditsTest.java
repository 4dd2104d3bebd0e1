/*
 * Drives the chat screen and Live Chat through Robolectric against the test server to check that
 * paid actions depend on the account's credit. Each test first signs in and runs the splash screen
 * through signedIn, so the account is loaded before any screen opens. chatWith then builds the
 * chat from the partner's server row. Actions go through click and press, which idle the main
 * looper so that dialog fragments are attached before shown looks them up by tag. Balances are
 * checked twice, in the local Credit singleton and on the server through serverBalance, and the
 * warning preference is read from the shared user profile.
 */
package com.MIVEVEX.chatapp.activities;

import static com.MIVEVEX.chatapp.activities.StartTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.ServerTestCase;
import com.MIVEVEX.chatapp.billing.ui.CreditEmptyDialog;
import com.MIVEVEX.chatapp.billing.ui.CreditUseWarning;
import com.MIVEVEX.chatapp.billing.ui.MainActivity;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Job 21: paid actions of male users are gated by their credit; the balance follows the server's balance_credit. */
public class CreditsTest extends ServerTestCase {

	/** Signs in as the launcher leaves it: the own account (gender, balance) refreshed from the server. */
	private static void signedIn(int accountId) throws Exception {
		// Order matters here: signIn must come before the splash screen is built, because the
		// splash runs as whichever account is signed in; the set-up splash is then handed to
		// StartTest.nextStarted.
		signIn(accountId);
		nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
	}

	/** Opens the chat with the user as the app does: the partner's row as the server gives it. */
	private static ChatScreenActivity chatWith(int partnerId) throws Exception {
		// The partner's server row is parsed with Gson into NetResponse.Account, then wrapped by
		// Utils.createAccountParcelable with 0 as its second argument, under the extra key the
		// chat activity reads.
		NetResponse.Account row = new Gson().fromJson(NetConnection.getInstance().get("/account/" + partnerId, "https://api.example"), NetResponse.Account.class);
		Intent intent = new Intent().putExtra("accountParcelable", Utils.createAccountParcelable(row, 0));
		final ChatScreenActivity chat = Robolectric.buildActivity(ChatScreenActivity.class, intent).setup().get();
		// Waits until the chat list has an empty view set, which marks the end of setup, so that
		// later clicks do not race the screen.
		waitFor(() -> ((ListView) chat.findViewById(R.id.chat_list_view)).getEmptyView() != null);
		return chat;
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling the main looper runs posted work, such as a dialog fragment commit or a
		// dismissal, so the following shown call sees the new state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The credit dialog (or menu) the screen shows now. */
	private static DialogFragment shown(FragmentActivity activity) {
		// The empty-credit dialog, the use warning and the extras menu are all looked up under
		// this one tag; null means none is shown, and a fragment of another type under the tag
		// makes the cast throw.
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tagExtrasDialog");
	}

	private static void press(DialogFragment dialog, int button) {
		// The button is found inside the fragment's dialog, so the fragment must already be
		// showing; idling afterwards makes any dismissal or started activity visible to later
		// asserts.
		dialog.getDialog().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Live Chat's message button, then its first row: a voice message. */
	private static void voiceMessage(LiveChatActivity liveChat) {
		while (shadowOf(liveChat).getNextStartedActivityForResult() != null); // what started before
		// The row list is taken from the most recent dialog, so it must be read directly after
		// this click opens it.
		liveChat.findViewById(R.id.profile_ivr_voice_message).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_media_listview)).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int serverBalance() throws Exception {
		// Reads the own account and returns its balance field as an int; if the field is missing,
		// get returns null and the call throws.
		return new Gson().fromJson(NetConnection.getInstance().get("/account", "https://api.example"), com.google.gson.JsonObject.class).get("balance").getAsInt();
	}

	@Test
	public void emptyBalanceShowsCreditEmptyDialogWhosePurchaseOpensTheStore() throws Exception {
		signedIn(3); // carl, a man with no credit
		ChatScreenActivity chat = chatWith(2);
		((EditText) chat.findViewById(R.id.chat_edit_text_message_input)).setText("Hi");
		// Each of the three paid entry points (the input field, which otherwise opens the
		// recorder, the extras button and send) must show the empty-credit dialog, and its
		// negative button must close it.
		for (int id : new int[] {R.id.chat_edit_text_message_input, R.id.chat_button_more, R.id.chat_button_send}) {
			click(chat, id);
			assertTrue(shown(chat) instanceof CreditEmptyDialog);
			press(shown(chat), R.id.dialog_negative);
			assertNull(shown(chat));
		}
		// After the three cancelled attempts, nothing was launched and no message reached the
		// list.
		assertNull(shadowOf(chat).getNextStartedActivity());
		assertEquals(0, ((ListView) chat.findViewById(R.id.chat_list_view)).getAdapter().getCount());

		// Only the positive button of the empty-credit dialog leads on, and it leads to the
		// billing MainActivity.
		click(chat, R.id.chat_button_send);
		press(shown(chat), R.id.dialog_positive);
		assertEquals(MainActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());

		// Live Chat's voice message
		LiveChatActivity liveChat = LiveChatTest.openLiveChat(3).get();
		voiceMessage(liveChat);
		assertTrue(shown(liveChat) instanceof CreditEmptyDialog);
		// While the dialog is up, Live Chat does not start the recorder either.
		assertNull(shadowOf(liveChat).getNextStartedActivityForResult());
	}

	@Test
	public void warningComesFirstItsCheckboxTurnsItOffAndTheBalanceFollowsTheServer() throws Exception {
		signedIn(5); // eric, a man with 5 credits
		ChatScreenActivity chat = chatWith(2);
		View banner = chat.findViewById(R.id.credit_container);
		assertEquals(View.GONE, banner.getVisibility()); // it shows after a paid action
		EditText input = (EditText) chat.findViewById(R.id.chat_edit_text_message_input);
		input.setText("Hi Bella");

		// With a positive balance, the first paid action shows the use warning instead of the
		// empty-credit dialog.
		click(chat, R.id.chat_button_send);
		assertTrue(shown(chat) instanceof CreditUseWarning);
		press(shown(chat), R.id.dialog_negative); // cancel sends nothing and keeps the warning
		assertEquals(0, ((ListView) chat.findViewById(R.id.chat_list_view)).getAdapter().getCount());
		assertTrue(AppData.getInstance().userProfile.showCreditUseWarning());

		// The checkbox is ticked before the positive press, so the preference is stored in the
		// same step that spends the credit.
		click(chat, R.id.chat_button_send);
		((CheckBox) shown(chat).getDialog().findViewById(R.id.do_not_show)).setChecked(true);
		press(shown(chat), R.id.dialog_positive);
		// One text message costs one credit here: 5 becomes 4 both locally and on the server, and
		// the banner that was hidden now shows 4.
		waitFor(() -> Credit.INSTANCE.balance() == 4);
		assertEquals(4, serverBalance());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("4", ((TextView) chat.findViewById(R.id.credits)).getText().toString());
		assertFalse(AppData.getInstance().userProfile.showCreditUseWarning());

		// no warning now: the recorder opens at once, and the extras menu too
		click(chat, R.id.chat_edit_text_message_input);
		// With the warning off, the input field goes straight to the voice recorder, started for a
		// result.
		assertEquals(VoiceMessageActivity.class.getName(), shadowOf(chat).getNextStartedActivityForResult().intent.getComponent().getClassName());
		click(chat, R.id.chat_button_more);
		assertTrue(shown(chat) instanceof ChatScreenActivity.ChatScreenExtrasDialog);
	}

	@Test
	public void liveChatVoiceMessageWarnsThenSpendsAndTheMenuShowsTheBalance() throws Exception {
		signedIn(1); // alex, a man with 20 credits
		LiveChatActivity liveChat = LiveChatTest.openLiveChat(1).get();
		voiceMessage(liveChat);
		// The warning comes first, so the recorder has not started yet.
		assertNull(shadowOf(liveChat).getNextStartedActivityForResult());
		press(shown(liveChat), R.id.dialog_positive);
		IntentForResult recorder = shadowOf(liveChat).getNextStartedActivityForResult();
		assertEquals(VoiceMessageActivity.class.getName(), recorder.intent.getComponent().getClassName());

		// A three-byte file in the cache directory is handed back as the recording's path; the
		// credit is spent only once this result arrives, taking 20 to 19.
		File recorded = new File(RuntimeEnvironment.getApplication().getCacheDir(), "recording.mp4");
		try (FileOutputStream out = new FileOutputStream(recorded)) {
			out.write(new byte[] {1, 2, 3});
		}
		shadowOf(liveChat).receiveResult(recorder.intent, Activity.RESULT_OK, new Intent().putExtra("audioFilePath", recorded.getPath()));
		waitFor(() -> Credit.INSTANCE.balance() == 19);
		assertEquals(19, serverBalance());

		ListView menu = (ListView) liveChat.findViewById(R.id.menu_list);
		// Adapter position 5 of the side menu is read as the credits row; its badge shows the new
		// balance.
		View credits = menu.getAdapter().getView(5, null, menu);
		assertEquals("19", ((TextView) credits.findViewById(R.id.main_menu_item_badge)).getText().toString());
	}

	@Test
	public void womenAreNotGated() throws Exception {
		signedIn(2); // bella
		ChatScreenActivity chat = chatWith(1);
		((EditText) chat.findViewById(R.id.chat_edit_text_message_input)).setText("Hi Alex");
		click(chat, R.id.chat_button_send);
		// No credit dialog appears for this account; the send proceeds straight away.
		assertNull(shown(chat));
		// Sending is asynchronous, so the server's message listing is polled until the text shows
		// up.
		waitFor(() -> NetConnection.getInstance().get("/message/40/1", "https://api.example").contains("Hi Alex"));
		click(chat, R.id.chat_edit_text_message_input);
		assertEquals(VoiceMessageActivity.class.getName(), shadowOf(chat).getNextStartedActivityForResult().intent.getComponent().getClassName());
		click(chat, R.id.chat_button_more);
		assertTrue(shown(chat) instanceof ChatScreenActivity.ChatScreenExtrasDialog);
	}
}
