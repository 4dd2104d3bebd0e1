/*
 * Checks the credits store screen against the test server and a billing service whose paid answer
 * each test can switch. openStore signs in account 1 and lets the splash screen start its next
 * screen. It then sends the given number of messages and opens the store, waiting until the
 * package list has rows. balance reads the figure on screen, and serverBalance reads it from the
 * server's /account reply.
 */
package com.MIVEVEX.chatapp.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.ServerTestCase;
import com.MIVEVEX.chatapp.activities.InboxTest;
import com.MIVEVEX.chatapp.activities.SplashActivity;
import com.MIVEVEX.nl.services.NetConnection;
import com.android.vending.billing.InAppBillingService;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 22: the credits store lists the server's packages; a purchase is credited only when paid and verified. */
public class CreditsStoreTest extends ServerTestCase {

	/**
	 * InAppBillingService.getInstance is shared between tests, so resetting it to unpaid keeps one
	 * test's paid purchase from reaching the next.
	 */
	@After
	public void storeAnswersUnpaidAgain() {
		InAppBillingService.getInstance().setPaid(false);
	}

	/** alex (20 credits), signed in as the launcher leaves him, in the store, after sending messages elsewhere. */
	private MainActivity openStore(int sentElsewhere) throws Exception {
		signIn(1);
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Waiting for the splash screen to hand off keeps its account refresh from overlapping the
		// messages sent below.
		waitFor(() -> shadowOf(splash).getNextStartedActivity() != null);
		for (int i = 0; i < sentElsewhere; i++) {
			InboxTest.send(1, 2, "Hi"); // a credit each
		}
		final MainActivity store = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> packages(store).getAdapter().getCount() > 0);
		return store;
	}

	private static ListView packages(MainActivity store) {
		return (ListView) store.findViewById(R.id.credits_packages);
	}

	private static String balance(MainActivity store) {
		return ((TextView) store.findViewById(R.id.credits_balance)).getText().toString();
	}

	private static int serverBalance() throws Exception {
		return new Gson().fromJson(NetConnection.getInstance().get("/account", "https://api.example"), com.google.gson.JsonObject.class).get("balance").getAsInt();
	}

	@Test
	public void listsThePackagesAndRefusesAnUnpaidPurchase() throws Exception {
		MainActivity store = openStore(1);
		// The account starts with 20 credits and one message costs one, giving 19.
		assertEquals("Your balance: 19 credits", balance(store)); // the server's, not the figure from before
		assertEquals(6, packages(store).getAdapter().getCount());
		assertEquals("40 credits for 3.99", packages(store).getAdapter().getItem(0));

		packages(store).performItemClick(null, 0, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(store.getString(R.string.credits_not_paid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(19, Credit.INSTANCE.balance());
		assertEquals(19, serverBalance());

		// The property is not restored in this test. Here an empty package list is the expected
		// answer when the request fails.
		System.setProperty("nightline.server", "http://127.0.0.1:1"); // the network fails
		assertTrue(NetConnection.getInstance().getBillingPackages().isEmpty());
	}

	@Test
	public void aPaidPurchaseIsVerifiedAndCredited() throws Exception {
		MainActivity store = openStore(0);
		InAppBillingService.getInstance().setPaid(true);
		// Row 1 is the 180-credit package, so the balance goes from 20 to 200 once the purchase is
		// verified.
		packages(store).performItemClick(null, 1, 1); // 180 credits
		waitFor(() -> Credit.INSTANCE.balance() == 200);
		// Idling the main looper lets the balance text update before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Your balance: 200 credits", balance(store));
		assertEquals(200, serverBalance());
		assertTrue(com.MIVEVEX.chatapp.AppData.getInstance().userProfile.hasMadePurchase());
	}
}
