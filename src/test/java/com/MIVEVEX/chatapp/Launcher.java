package com.MIVEVEX.chatapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.MIVEVEX.chatapp.activities.SplashActivity;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Starts the app from its launcher activity against stubs/server and plays the host's part: it starts the
 * activities the app asks for, hands them the user's input read from standard input, and shows the screen.
 * Commands: screen | click ID | type ID TEXT | item ID POSITION | longitem ID POSITION | back | dialog [BUTTON] |
 * wait SECONDS | shot FILE.png | quit. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends ServerTestCase {

	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	private final Deque<Integer> requestCodes = new ArrayDeque<Integer>();

	@Override
	public void startServer() throws Exception {
		server = StubServer.start(Integer.getInteger("port", 0), null);
		System.setProperty("nightline.server", server.getBaseUrl());
		System.out.println("stub server on " + server.getBaseUrl());
	}

	@Test
	public void launch() throws Exception {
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
				case "type": ((EditText) find(root, w[1])).setText(w.length > 2 ? w[2] : ""); break;
				case "item": case "longitem":
					String[] p = w[2].split(" ");
					AdapterView<?> list = (AdapterView<?>) find(root, w[1]);
					int pos = Integer.parseInt(p[0]);
					View row = list.getChildAt(pos - list.getFirstVisiblePosition());
					if (w[0].equals("item")) list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
					else if (list.getOnItemLongClickListener() != null) list.getOnItemLongClickListener().onItemLongClick(list, row, pos, pos);
					else row.performLongClick();
					break;
				case "back": a.onBackPressed(); break;
				case "dialog":
					if (w.length > 1) ((AlertDialog) d).getButton(Integer.parseInt(w[1])).performClick();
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

	/** Lets the app run for a while, starting the screens it asks for and dropping the ones it finishes. */
	private void settle(double seconds) throws Exception {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			IntentForResult next;
			while ((next = shadowOf(screens.peek().get()).getNextStartedActivityForResult()) != null) {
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

	private View find(View root, String name) {
		Activity a = screens.peek().get();
		int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
		if (id == 0) id = a.getResources().getIdentifier(name, "id", "android");
		View v = root.findViewById(id);
		if (v == null) throw new IllegalArgumentException("no view " + name);
		return v;
	}

	private void print() {
		Activity a = screens.peek().get();
		System.out.println("== " + a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : ""));
		print(a.getWindow().getDecorView(), "  ");
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("== dialog" + (d instanceof AlertDialog ? ": " + shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage() : ""));
			print(d.getWindow().getDecorView(), "  ");
		}
	}

	private void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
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
