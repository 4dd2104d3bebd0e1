package com.MIVEVEX.chatapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.ServerTestCase;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.nl.services.AnnouncementReceiver;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 23 and 24: Alex (1) asks Bella (2) for a live connection, Bella's /info poll opens the screen that
 * answers it. One device plays both: requests carry the token of the one signed in last.
 */
public class LiveConnectionTest extends ServerTestCase {

	/** Alex opens the screen as Live Chat, a profile or the chat do; it sends ADD. */
	private static LiveConnectionActivity ask() throws Exception {
		final LiveConnectionActivity caller = open(1);
		waitFor(() -> caller.isSendingRequest);
		return caller;
	}

	/** The screen of the signed-in user asking Bella, as Live Chat, a profile or the chat start it. */
	private static LiveConnectionActivity open(int me) {
		signIn(me);
		AccountParcelable bella = new Gson().fromJson("{\"user_id\":\"2\",\"type\":\"app\",\"profile_name\":\"Bella\",\"pictures\":\"\"}", AccountParcelable.class);
		Intent intent = new Intent(app(), LiveConnectionActivity.class).putExtra("accountParcelable", bella).putExtra("requestor", true);
		return Robolectric.buildActivity(LiveConnectionActivity.class, intent).setup().get();
	}

	/** Bella's /info poll (the alarm's broadcast) brings the request and opens the screen that answers it. */
	private static LiveConnectionActivity answer() throws Exception {
		signIn(2);
		app().sendBroadcast(new Intent(app(), AnnouncementReceiver.class));
		final Intent[] opened = new Intent[1];
		waitPolling(() -> (opened[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return Robolectric.buildActivity(LiveConnectionActivity.class, opened[0]).setup().get();
	}

	@Test
	public void requestAcceptedConnectsTheCallUntilHungUp() throws Exception {
		final LiveConnectionActivity caller = ask();
		int left = Integer.parseInt(text(caller, R.id.live_connection_countdown));
		assertTrue("countdown " + left, left > 50 && left <= 60);

		final LiveConnectionActivity callee = answer();
		assertEquals("Alex asks you for a live connection", text(callee, R.id.live_connection_message));
		waitPolling(() -> text(caller, R.id.live_connection_message).equals(caller.getString(R.string.live_connection_received)));

		callee.findViewById(R.id.live_connection_accept).performClick();
		waitPolling(() -> text(caller, R.id.live_connection_message).equals("Connected with Bella")
				&& text(callee, R.id.live_connection_message).equals("Connected with Alex"));
		assertEquals(View.GONE, caller.findViewById(R.id.live_connection_countdown).getVisibility());
		caller.findViewById(R.id.live_connection_speaker).performClick();
		assertTrue(((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		signIn(1);
		caller.findViewById(R.id.live_connection_disconnect).performClick();
		waitFor(caller::isFinishing);
		assertFalse(((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
		assertEquals(callee.getString(R.string.live_connection_ended), confirm(callee));
	}

	@Test
	public void rejectedRequestIsToldToTheAsker() throws Exception {
		LiveConnectionActivity caller = ask();
		final LiveConnectionActivity callee = answer();
		callee.findViewById(R.id.live_connection_reject).performClick();
		waitFor(callee::isFinishing);
		assertEquals(caller.getString(R.string.live_connection_declined), confirm(caller));
	}

	@Test
	public void cancelledRequestClosesBothScreensAndABusyOneIsRefused() throws Exception {
		final LiveConnectionActivity caller = ask();
		LiveConnectionActivity callee = answer();

		// a third user asks Bella, who has a request open
		assertTrue(confirm(open(3)).contains("busy"));

		signIn(1);
		caller.findViewById(R.id.live_connection_cancel).performClick();
		waitFor(caller::isFinishing);
		assertEquals(callee.getString(R.string.live_connection_ended), confirm(callee));
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static String text(LiveConnectionActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits for the screen's alert, confirms it and returns its message; confirming closes the screen. */
	private static String confirm(final LiveConnectionActivity activity) throws Exception {
		waitPolling(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		String message = String.valueOf(shadowOf(alert).getMessage());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		return message;
	}

	/**
	 * As waitFor, with the clock going on, so that the screens poll (every 3 s), and with the host running the
	 * services they start. Bound by rounds of the clock rather than by time: the polls' answers come in time.
	 */
	private static void waitPolling(Callable<Boolean> condition) throws Exception {
		boolean met = condition.call();
		for (int round = 0; round < 300 && !met; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			runServices();
			Thread.sleep(50);
			met = condition.call();
		}
		assertTrue("condition not met in time", met);
	}
}
