package com.MIVEVEX.chatapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.MIVEVEX.chatapp.activities.ListingsTest;
import com.MIVEVEX.chatapp.activities.SplashActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * Starts the app from its launcher activity against stubs/server and plays the host's part: it starts the
 * activities the app asks for, hands them the user's input read from standard input, and shows the screen.
 * Commands: screen | click ID | tap ID | drag ID DY | swipe ID | type ID TEXT | item ID POSITION |
 * longitem ID POSITION | tab ID POSITION | menu TITLE | back | dialog [BUTTON] | grant PERMISSION | answer FILE |
 * fix LATITUDE LONGITUDE | wait SECONDS | shot FILE.png | quit. (tap: a touch down and up; tab: Robolectric's TabHost
 * shows no TabWidget to touch; menu: the options-menu item picked from the action bar's overflow; answer: the file
 * picked in the other app, e.g. the gallery, that the app asked for; fix: where the device finds itself.) Run it
 * with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends ServerTestCase {

	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	private final Deque<Integer> requestCodes = new ArrayDeque<Integer>();
	private IntentForResult asked;
	private int toasts;

	@Override
	public void startServer() throws Exception {
		server = StubServer.start(Integer.getInteger("port", 0), null);
		System.setProperty("nightline.server", server.getBaseUrl());
		System.out.println("stub server on " + server.getBaseUrl());
		// the device's player: every sound it is given plays for three seconds
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
		// the device's alarms (the /info poll, the keep-alive) go off as the clock goes on
		org.robolectric.shadows.ShadowAlarmManager.setAutoSchedule(true);
	}

	@Test
	public void launch() throws Exception {
		locations().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true); // the device's location is on
		screens.push(Robolectric.buildActivity(SplashActivity.class).setup());
		requestCodes.push(-1);
		settle(2);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		print();
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
			String[] w = line.trim().split(" ", 3);
			try {
				Activity a = screens.peek().get();
				Dialog d = ShadowDialog.getLatestDialog();
				View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
				switch (w[0]) {
				case "click": find(root, w[1]).performClick(); break;
				case "fix": // the device's location: fix LATITUDE LONGITUDE
					Location fix = new Location(LocationManager.NETWORK_PROVIDER);
					fix.setLatitude(Double.parseDouble(w[1]));
					fix.setLongitude(Double.parseDouble(w[2]));
					fix.setAccuracy(20);
					fix.setTime(System.currentTimeMillis());
					locations().simulateLocation(fix);
					break;
				case "tap":
					find(root, w[1]).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
					find(root, w[1]).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
					break;
				case "tab": ((TabHost) find(root, w[1])).setCurrentTab(Integer.parseInt(w[2])); break;
				case "drag": ListingsTest.drag(find(root, w[1]), Integer.parseInt(w[2])); break; // up (negative) scrolls on, down at the top pulls
				case "swipe": swipe(find(root, w[1])); break;
				case "type": ((EditText) find(root, w[1])).setText(w.length > 2 ? w[2] : ""); break;
				case "item": case "longitem":
					String[] p = w[2].split(" ");
					AdapterView<?> list = (AdapterView<?>) find(root, w[1]);
					int pos = Integer.parseInt(p[0]);
					View row = list.getChildAt(pos - list.getFirstVisiblePosition());
					if (w[0].equals("item")) {
						if (!list.performItemClick(row, pos, list.getItemIdAtPosition(pos))) press(row, false);
					} else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, row, pos, pos);
					else press(row, true);
					break;
				case "back": a.onBackPressed(); break;
				case "menu": // a finger on the action bar's overflow, then on the item with the title
					if (a.getActionBar() == null || !a.getActionBar().isShowing()) throw new IllegalStateException("no action bar");
					Menu options = shadowOf(a).getOptionsMenu();
					a.onMenuOpened(Window.FEATURE_ACTION_BAR, options);
					for (int i = 0; i < options.size(); i++) {
						MenuItem item = options.getItem(i);
						if (item.getTitle().toString().equals(line.trim().substring(5)) && item.isEnabled()) a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
					}
					break;
				case "dialog":
					if (w.length > 1) ((AlertDialog) d).getButton(Integer.parseInt(w[1])).performClick();
					break;
				case "grant": shadowOf(a.getApplication()).grantPermissions(w[1]); break; // as in the phone's settings
				case "answer": // the other app's answer: the file picked
					shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(new java.io.File(w[1]))));
					break;
				case "wait": settle(Double.parseDouble(w[1])); break;
				case "shot": shot(root, w[1]); break;
				case "screen": break;
				default: System.out.println("? " + line);
				}
				settle(1);
			} catch (Exception e) {
				System.out.println("! " + e);
			}
			print();
		}
	}

	/**
	 * Lets the app run for a while, with its clock going on, starting the screens and services it asks for and
	 * dropping the screens it finishes.
	 */
	private void settle(double seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				runServices();
			} catch (Exception e) {
				System.out.println("! " + e);
			}
			IntentForResult next;
			while ((next = shadowOf(screens.peek().get()).getNextStartedActivityForResult()) != null) {
				if (next.intent.getComponent() == null) { // another app's screen, e.g. the gallery: see "answer"
					asked = next;
					System.out.println("== asks for " + next.intent.getAction());
					continue;
				}
				Class<? extends Activity> type = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
				screens.peek().pause().stop();
				screens.push(Robolectric.buildActivity(type, next.intent).setup());
				requestCodes.push(next.requestCode);
			}
			while (screens.size() > 1 && screens.peek().get().isFinishing()) {
				ActivityController<? extends Activity> done = screens.pop();
				int requestCode = requestCodes.pop();
				done.pause().stop().destroy();
				if (requestCode >= 0) {
					shadowOf(screens.peek().get()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
				}
				screens.peek().restart().resume();
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	/** A finger from the right edge to the left one, across the middle of the view. */
	public static void swipe(View view) {
		for (int i = 0; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, view.getWidth() * (0.9f - 0.08f * i), view.getHeight() / 2f, 0));
		}
	}

	private static ShadowLocationManager locations() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	private View find(View root, String name) {
		Activity a = screens.peek().get();
		int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
		if (id == 0) id = a.getResources().getIdentifier(name, "id", "android");
		View v = shown(root, id);
		if (v == null) v = root.findViewById(id);
		if (v == null) throw new IllegalArgumentException("no view " + name);
		return v;
	}

	/** A finger on a row presses the first shown view in it that takes the (long) click. */
	private static boolean press(View v, boolean longPress) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (longPress ? v.isLongClickable() : v.isClickable()) return longPress ? v.performLongClick() : v.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (press(((ViewGroup) v).getChildAt(i), longPress)) return true;
		}
		return false;
	}

	/** The first shown view with the id, so that a hidden list doesn't hide the one on the screen. */
	private static View shown(View v, int id) {
		if (v.getId() == id && v.isShown()) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), id);
			if (found != null) return found;
		}
		return null;
	}

	private void print() {
		Activity a = screens.peek().get();
		System.out.println("== " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : ""));
		print(a.getWindow().getDecorView(), "  ");
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("== dialog" + (d instanceof AlertDialog ? ": " + shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage() : ""));
			print(d.getWindow().getDecorView(), "  ");
		}
	}

	private void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String id = v.getId() > 0xffffff ? v.getResources().getResourceEntryName(v.getId()) : null;
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			System.out.println(indent + "[" + id + ": " + list.getCount() + " items]");
		} else if (id != null || (text != null && !text.isEmpty())) {
			System.out.println(indent + v.getClass().getSimpleName() + (id != null ? " #" + id : "") + (text != null ? " \"" + text + "\"" : "") + (v instanceof Checkable ? (((Checkable) v).isChecked() ? " [x]" : " [ ]") : ""));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + (v instanceof AdapterView ? "  | " : ""));
		}
	}

	private void shot(View root, String file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
