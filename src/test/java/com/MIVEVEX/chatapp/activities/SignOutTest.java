package com.MIVEVEX.chatapp.activities;

import static com.MIVEVEX.chatapp.activities.StartTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.ServerTestCase;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 5: sign out from the menus of Listings and Live Chat, and the forced sign-out on "Invalid Credentials". */
public class SignOutTest extends ServerTestCase {

	private static final String TOKEN = Utils.md5("secret2");

	/** Bella signed in, as a login leaves her. */
	private static void signInBella() {
		signIn(2);
		AppData.getInstance().userProfile.setStringForKey(UserProfile.EMAIL, "bella@example.com");
	}

	/**
	 * Taps the menu's last item, Sign Out, and confirms; the background tasks that this starts wait until the tap is
	 * handled, so that a wipe done by the tap itself is seen.
	 */
	private static void signOut(Activity activity, boolean dialog) {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ListView menu = (ListView) activity.findViewById(R.id.menu_list);
		menu.performItemClick(null, menu.getAdapter().getCount() - 1, 0);
		if (dialog) {
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		} else {
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_media_ok).performClick();
		}
		shadowOf(Looper.getMainLooper()).idle();
		ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable task : held) {
			new Thread(task).start();
		}
	}

	/** Waits for the login screen; the local data is gone and the e-mail is filled in. */
	private void loginOpensWithEmail(Activity from) throws Exception {
		Intent next = nextStarted(from);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(from.isFinishing());
		assertEquals("", AppData.getInstance().userProfile.accountID());
		assertEquals("", AppData.getInstance().userProfile.password());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("bella@example.com", ((EditText) login.findViewById(R.id.login_email)).getText().toString());
	}

	/** The HTTP status of GET /account with Bella's token: the server has ended the session when it is 401. */
	private int accountStatus() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/account").openConnection();
		c.setRequestProperty("X-Access-Token", TOKEN);
		return c.getResponseCode();
	}

	@Test
	public void signOutFromListingsEndsSessionThenOpensLogin() throws Exception {
		signInBella();
		ListingsActivity listings = Robolectric.buildActivity(ListingsActivity.class).setup().get();
		signOut(listings, true);
		loginOpensWithEmail(listings);
		assertEquals(401, accountStatus());
	}

	@Test
	public void signOutFromLiveChatEndsSessionThenOpensLogin() throws Exception {
		signInBella();
		LiveChatActivity liveChat = Robolectric.buildActivity(LiveChatActivity.class).setup().get();
		waitFor(() -> liveChat.pager.getAdapter() != null);
		signOut(liveChat, false);
		loginOpensWithEmail(liveChat);
		assertEquals(401, accountStatus());
	}

	@Test
	public void invalidCredentialsSignOut() throws Exception {
		signInBella();
		// the session was ended elsewhere
		AppData.getInstance().userProfile.setStringForKey(UserProfile.PASSWORD, "ended");
		ListingsActivity listings = Robolectric.buildActivity(ListingsActivity.class).setup().get();
		loginOpensWithEmail(listings);
	}
}
