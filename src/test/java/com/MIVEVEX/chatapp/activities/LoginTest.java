/*
 * Logs in through the login screen against the test server and checks both outcomes, then the
 * forgotten-password request, then a login check that finishes with no screen to report to. typeIn
 * builds a set-up LoginActivity with both fields filled. shownMessage waits for the first alert
 * that is not a progress dialog and returns its text, and it is static so that other tests can
 * call it.
 */
package com.MIVEVEX.chatapp.activities;

import static com.MIVEVEX.chatapp.activities.StartTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.ServerTestCase;
import com.MIVEVEX.chatapp.serverUtilities.CheckLoginTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 and 3: log in with e-mail and password, and ask for a forgotten password. */
public class LoginTest extends ServerTestCase {

	private LoginActivity typeIn(String email, String password) {
		// Each call builds a new screen, so the tests share no field state.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_email)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		return login;
	}

	@Test
	public void rightPasswordOpensHomeWithUsersFromServer() throws Exception {
		LoginActivity login = typeIn("bella@example.com", "secret2");
		login.findViewById(R.id.login_sign_in_button).performClick();
		Intent splash = nextStarted(login);
		// The account is set by the time the splash screen is started, before the splash and home
		// screens run.
		assertEquals("2", AppData.getInstance().userProfile.accountID());

		// Follows the chain login → splash → home, handing each started intent to the next screen.
		Intent home = nextStarted(Robolectric.buildActivity(SplashActivity.class, splash).setup().get());
		final ListingsActivity listings = Robolectric.buildActivity(ListingsActivity.class, home).setup().get();
		final GridView grid = listings.mainGridView.getRefreshableView();
		// The grid is filled from the server asynchronously, so the test waits for at least one
		// item.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
	}

	@Test
	public void wrongPasswordShowsServerErrorAndLogsNoOneIn() throws Exception {
		LoginActivity login = typeIn("bella@example.com", "wrong");
		login.findViewById(R.id.login_sign_in_button).performClick();
		String shown = shownMessage();
		assertTrue(shown, shown.toLowerCase().contains("password"));
		// An empty account id means no one is signed in.
		assertEquals("", AppData.getInstance().userProfile.accountID());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordShowsServerAnswer() throws Exception {
		// The password field may stay empty, since the forgotten-password request uses only the
		// e-mail.
		LoginActivity login = typeIn("bella@example.com", "");
		login.findViewById(R.id.login_forgot_password_button).performClick();
		String known = shownMessage();
		assertTrue(known, known.contains("bella@example.com"));

		// Clears the latest dialog so that shownMessage waits for the new answer instead of
		// returning the first one again.
		ShadowDialog.reset();
		((EditText) login.findViewById(R.id.login_email)).setText("nobody@example.com");
		login.findViewById(R.id.login_forgot_password_button).performClick();
		String unknown = shownMessage();
		assertTrue(unknown, unknown.toLowerCase().contains("no account"));
	}

	/** Waits for an alert (not a progress dialog) and returns its message. */
	static String shownMessage() throws Exception {
		// ProgressDialog extends AlertDialog, so the progress dialog shown during the request has
		// to be excluded explicitly.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void loginCheckThatEndsAfterItsScreenIsGoneKeepsTheAccount() throws Exception {
		new CheckLoginTask("bella@example.com", "secret2", null).execute(); // the screen that asked is gone
		// The account still changes to 2 even though no screen receives the result.
		waitFor(() -> "2".equals(AppData.getInstance().userProfile.accountID()));
	}
}
