/*
 * Posts an email and hashed password to the login endpoint off the UI thread, then acts on the UI
 * thread. doInBackground returns the login_ok value, or 0 on an error key or exception, and
 * records an account id in mUserId. On a result of 1, onPostExecute saves the id and hash to the
 * user profile, starts a profile refresh and opens the splash screen. Otherwise, if some account
 * id came back, it shows a dismissible dialog built from signup string resources.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.SplashActivity;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;

import java.lang.ref.WeakReference;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class CheckLoginTask extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = "CheckLoginTask";

	/**
	 * Static, so it is shared by every instance.
	 */
	static NetConnection netConnection = NetConnection.getInstance();
	/**
	 * Written on the background thread and read in onPostExecute, which AsyncTask runs only after
	 * doInBackground returns.
	 */
	private String mUserId = "";

	private final String userEmail;
	private final String userPassword;
	/**
	 * Held weakly so a pending task does not keep the activity alive. Each use re-reads the
	 * reference and checks it for null.
	 */
	private final WeakReference<Activity> weakActivity;

	public CheckLoginTask(String userEmail, String userPassword,
			Activity activity) {
		this.userEmail = userEmail;
		this.userPassword = userPassword;
		weakActivity = new WeakReference<Activity>(activity);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int ret = 0;

		try {
			MultipartEntity entity = new MultipartEntity();

			Log.d(TAG, "Check Logging In");

			// A null email or password is sent as "-1" rather than omitted. Otherwise the password
			// goes out as its Utils.md5 hash.
			String email = (userEmail == null) ? "-1" : userEmail;
			String pw = (userPassword == null) ? "-1" : Utils
					.md5(userPassword);
			entity.addPart("email", new StringBody(email));
			entity.addPart("password", new StringBody(pw));
			entity.addPart("action", new StringBody("CHECK"));

			String response = netConnection.post("/login/0/0/json", entity,
					"http://api.example");

			JSONObject temp = new JSONObject(response);
			Log.d("SignUpActivity", temp.toString());

			// Field priority: an error key forces ret to 0 whatever login_ok said. Otherwise
			// success, and failing that acct, overrides account_id. For example, {login_ok:1,
			// account_id:"7", acct:"9"} gives ret 1 and mUserId "9".
			if (temp.has("login_ok")) {
				ret = temp.getInt("login_ok");
			}
			if (temp.has("account_id")) {
				mUserId = temp.getString("account_id");
			}

			if (temp.has("error")) {
				ret = 0;
			} else if (temp.has("success")) {
				mUserId = temp.getString("success");
			} else if (temp.has("acct")) {
				mUserId = temp.getString("acct");
			}
		} catch (Exception e) {
			Log.d("SignUpActivity", "Exception: " + e.toString());
		}

		return new Integer(ret);
	}

	@Override
	protected void onPostExecute(final Integer success) {
		Log.d(TAG, "UserLoginTask onPostExecute");

		// Only exactly 1 counts as success.
		if (success.intValue() == 1) {
			Log.d(TAG, "CheckUserLoginTask onPostExecute S");

			UserProfile userProfile = AppData.getInstance().userProfile;
			userProfile
					.setStringForKey("userProfileAccountID", mUserId);
			// Stores the same md5 hash that was sent in the request.
			userProfile.setStringForKey("pass", Utils.md5(userPassword));

			// The profile refresh starts only while the activity still exists and the device is
			// online.
			if (weakActivity.get() != null && Utils.isOnline(weakActivity.get()))
				new UpdateLocalUserProfile(weakActivity.get())
						.execute(new String[] { mUserId });

			Activity activity = weakActivity.get();
			if (activity != null) {
				activity.startActivity(new Intent(activity,
						SplashActivity.class));
				activity.finish();
			}

		} else {
			Log.d("SignUpActivity", "UserLoginTask onPostExecute F");

			// The dialog appears only when a non-1 result came with some account id and the
			// activity is still alive.
			if (!Utils.isEmptyResult(mUserId) && weakActivity.get() != null) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						weakActivity.get());
				dialog.setCancelable(true);
				dialog.setTitle(R.string.action_signup);
				dialog.setMessage(R.string.signup_with_existing_email);
				dialog.setInverseBackgroundForced(true);
				dialog.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	
				dialog.create().show();
			}
		}
	}

	@Override
	protected void onCancelled() {
		Log.d(TAG, "CheckLoginTask onCancelled");
	}

}
