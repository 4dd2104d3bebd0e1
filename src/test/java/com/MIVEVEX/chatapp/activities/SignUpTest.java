/*
 * Runs the sign-up path under Robolectric against the test server of ServerTestCase, from the
 * login screen through the three pager pages to Live Chat. requiredFields builds the login
 * activity and presses sign-up. It then builds RegistrationActivity from the intent the login
 * started, picks a gender and returns the required-fields page. The registration field it sets is
 * read by page and recordAndSave, so each test calls requiredFields first. fill submits the form,
 * and recordAndSave drives the greeting page to Save.
 */
package com.MIVEVEX.chatapp.activities;

import static com.MIVEVEX.chatapp.activities.StartTest.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.ServerTestCase;
import com.MIVEVEX.chatapp.activities.liveChatActivity.AudioRecorder;
import com.MIVEVEX.chatapp.registrationActivity.Gender;
import com.MIVEVEX.chatapp.registrationActivity.RequiredFields;
import com.MIVEVEX.chatapp.registrationActivity.VoiceGreetingRecorderFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: sign up from the login screen (gender, required fields, voice greeting, then Live Chat). */
public class SignUpTest extends ServerTestCase {

	private RegistrationActivity registration;

	/** Opens sign-up from the login screen and chooses a gender. */
	private View requiredFields() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_sign_up_button).performClick();
		// nextStarted polls until the login activity has started its next screen, so the
		// registration activity gets exactly that intent and its extras.
		registration = Robolectric.buildActivity(RegistrationActivity.class, nextStarted(login)).setup().get();
		// Picking female is expected to move the pager to page 1, and the first test later expects
		// this choice stored as gender 2.
		page(0).findViewById(R.id.gender_female).performClick();
		assertEquals(1, registration.mPager.getCurrentItem());
		return page(1);
	}

	/** The view of the pager's page (0 gender, 1 required fields, 2 greeting). */
	private View page(int index) throws Exception {
		// Idling the main looper lets pending fragment transactions and pager moves finish, so the
		// fragment manager already lists the wanted page.
		shadowOf(Looper.getMainLooper()).idle();
		// Any index other than 0 or 1 maps to the greeting fragment, so page(5) also returns page
		// 2.
		Class<?> type = index == 0 ? Gender.class : index == 1 ? RequiredFields.class : VoiceGreetingRecorderFragment.class;
		for (Fragment f : registration.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		// Reached when no attached fragment has the wanted type, for example before the pager has
		// created that page.
		throw new AssertionError("no page " + index);
	}

	/**
	 * Every call overwrites all five inputs and the checkbox, so a later call in the same test
	 * replaces earlier values. Pressing sign-up then runs the form's checks.
	 */
	private static void fill(View page, String email, String password, String confirm, String name, boolean casl) {
		((EditText) page.findViewById(R.id.email)).setText(email);
		((EditText) page.findViewById(R.id.password)).setText(password);
		((EditText) page.findViewById(R.id.password_confirm)).setText(confirm);
		((EditText) page.findViewById(R.id.profile_name)).setText(name);
		((CheckBox) page.findViewById(R.id.casl_checkbox)).setChecked(casl);
		page.findViewById(R.id.sign_up_button).performClick();
	}

	/** Records a greeting on the greeting page and presses Save. */
	private void recordAndSave() throws Exception {
		View greeting = page(2);
		View save = greeting.findViewById(R.id.button_save);
		assertFalse(save.isEnabled());
		// re-recording would finish the whole sign-up: hidden here
		assertEquals(View.GONE, greeting.findViewById(R.id.button_goto_record).getVisibility());
		// Four bytes are written to the recorder's audio file between the start and stop clicks,
		// so the file is not empty when recording stops; Save is asserted enabled only after that.
		greeting.findViewById(R.id.button_record_or_stop).performClick();
		FileOutputStream out = new FileOutputStream(AudioRecorder.getInstance().getAudioFile());
		out.write(new byte[]{1, 2, 3, 4});
		out.close();
		greeting.findViewById(R.id.button_record_or_stop).performClick();
		assertTrue(save.isEnabled());
		save.performClick();
	}

	@Test
	public void signUpMakesAccountUploadsGreetingAndOpensLiveChat() throws Exception {
		// These inputs pass every check: the e-mail has an @, both passwords are the same four
		// characters, a name is set and the CASL box is ticked.
		fill(requiredFields(), "nora@example.com", "abcd", "abcd", "Nora", true);
		assertEquals(2, registration.mPager.getCurrentItem());
		recordAndSave();

		Intent liveChat = nextStarted(registration);
		assertEquals(LiveChatActivity.class.getName(), liveChat.getComponent().getClassName());
		assertEquals("nora@example.com", AppData.getInstance().userProfile.email());
		// The stored greeting URL must come from the test server, which shows the uploaded file's
		// returned URL was kept in the profile.
		assertTrue(AppData.getInstance().userProfile.getVoiceGreeting().startsWith(server.getBaseUrl()));
		assertEquals(2, AppData.getInstance().userProfile.getGender());
	}

	@Test
	public void eachFailedCheckShowsItsMessageAndStays() throws Exception {
		View page = requiredFields();
		EditText email = (EditText) page.findViewById(R.id.email);
		EditText password = (EditText) page.findViewById(R.id.password);
		EditText confirm = (EditText) page.findViewById(R.id.password_confirm);
		EditText name = (EditText) page.findViewById(R.id.profile_name);

		// With all four inputs empty, each field is expected to show the same required-field
		// error.
		fill(page, "", "", "", "", true);
		String required = registration.getString(R.string.error_field_required);
		assertEquals(required, email.getError().toString());
		assertEquals(required, password.getError().toString());
		assertEquals(required, confirm.getError().toString());
		assertEquals(required, name.getError().toString());

		// The e-mail has no @, and both passwords are three characters. Both password fields get
		// the invalid-password error rather than a mismatch, and the valid name keeps no error.
		fill(page, "nora.example.com", "abc", "abd", "Nora", true);
		assertEquals(registration.getString(R.string.error_invalid_email), email.getError().toString());
		assertEquals(registration.getString(R.string.error_invalid_password), password.getError().toString());
		assertEquals(registration.getString(R.string.error_invalid_password), confirm.getError().toString());
		assertNull(name.getError());

		// Both passwords are four characters but differ in the last one, so only the mismatch
		// error applies and the pager stays on page 1.
		fill(page, "nora@example.com", "abcd", "abce", "Nora", true);
		assertEquals(registration.getString(R.string.error_password_confirm_mismatch), confirm.getError().toString());
		assertEquals(1, registration.mPager.getCurrentItem());

		fill(page, "nora@example.com", "abcd", "abcd", "Nora", false);
		assertEquals(registration.getString(R.string.casl_agree), LoginTest.shownMessage());
		assertEquals(1, registration.mPager.getCurrentItem());

		// the CASL text carries its two links
		Spanned casl = (Spanned) ((TextView) page.findViewById(R.id.casl)).getText();
		// Assumes at least two URL spans in text order; with fewer, links[1] throws.
		URLSpan[] links = casl.getSpans(0, casl.length(), URLSpan.class);
		assertEquals("Privacy Policy", casl.subSequence(casl.getSpanStart(links[0]), casl.getSpanEnd(links[0])).toString());
		assertEquals("Terms of Use", casl.subSequence(casl.getSpanStart(links[1]), casl.getSpanEnd(links[1])).toString());

		// an e-mail already taken: the server's error, and no account
		ShadowDialog.reset();
		fill(page, "bella@example.com", "abcd", "abcd", "Bella", true);
		recordAndSave();
		assertTrue(LoginTest.shownMessage().contains("already"));
		// An empty account ID shows that no account was stored in the app after the server refused
		// the e-mail.
		assertEquals("", AppData.getInstance().userProfile.accountID());
		assertNull(shadowOf(registration).getNextStartedActivity());
	}
}
