package com.MIVEVEX.chatapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.ServerTestCase;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.nl.services.NetConnection;

import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the launcher sends a user with no saved account to login, else refreshes the account and opens the home screen. */
public class StartTest extends ServerTestCase {

	@Test
	public void noSavedAccountOpensLogin() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void savedAccountIsRefreshedThenHomeOpens() throws Exception {
		signIn(1);
		UserProfile me = AppData.getInstance().userProfile;
		NetConnection.getInstance().putHttps("/account", Arrays.<NameValuePair>asList(new BasicNameValuePair("status_message", "100% sure+")));
		me.setPicture(2, "/files/2.jpg"); // a picture since deleted on another phone
		Intent home = nextStarted(Robolectric.buildActivity(SplashActivity.class).setup().get());
		assertEquals(ListingsActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("Alex", me.profileName());
		assertEquals("100% sure+", me.statusMessage());
		assertNull(me.getPicture(2));
		assertEquals("Alex", NetConnection.getInstance().get("https://api.service.example/account").getString("profile_name"));
	}

	/** Waits until the activity starts the next screen and returns its intent. */
	static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}
}
