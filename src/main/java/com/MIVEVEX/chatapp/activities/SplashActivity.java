/*
 * Routes the app at launch. Without a saved account id and password it goes to login. Offline, it
 * opens home with the stored profile. Otherwise it refreshes the account behind a loading dialog,
 * then opens home unless the saved token was rejected and a sign-out began.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.helpers.SignOutMultiple;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.GetAccountTask;
import com.MIVEVEX.chatapp.utils.Utils;

/**
 * The launcher. Without a saved account it opens the login screen; otherwise it refreshes the own
 * account (GET /account) and opens the home screen, handing on the extras it was started with.
 */
public class SplashActivity extends Activity {

	private Dialog refreshDialog;
	/**
	 * This is set when a sign-out starts, so the task's completion does not open home over the
	 * login screen.
	 */
	private boolean signedOut = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppData.getInstance().userProfile == null) {
			AppData.setup(this);
		}
		final UserProfile userProfile = AppData.getInstance().userProfile;

		// An empty account id or an empty password each sends the user to login.
		if (userProfile == null || TextUtils.isEmpty(userProfile.accountID()) || TextUtils.isEmpty(userProfile.password())) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}

		// Offline, home opens at once with the stored profile, skipping the refresh.
		if (!Utils.isOnline(this)) {
			openHome();
			return;
		}

		refreshDialog = Utils.customDialog(new DialogParams(getString(R.string.dialog_loading)), this);

		GetAccountTask getAccountTask = new GetAccountTask() {
			@Override
			protected void onPostExecute(Response response) {
				super.onPostExecute(response);
				if (refreshDialog != null && refreshDialog.isShowing()) {
					refreshDialog.dismiss();
				}
				// Home opens whether the refresh succeeded or failed, unless a sign-out was
				// started.
				if (!signedOut) {
					openHome();
				}
			}
		};
		getAccountTask.setOnPreExecuteListener(new BaseTask.OnPreExecuteListener() {
			@Override
			public void onFinish() {
				refreshDialog.show();
			}
		});
		getAccountTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
			@Override
			public void onFinish(Response response) {
				// Only an OK response replaces the stored profile; other failures keep it
				// unchanged.
				if (response.isOK()) {
					userProfile.loadResponse(response);
				} else if (response.toString().contains("Invalid Credentials")) {
					// the saved token is no longer valid: sign out, which opens the login screen
					signedOut = true;
					new SignOutMultiple(SplashActivity.this).forceSignOut(false);
				}
			}
		});
		getAccountTask.execute();
	}

	private void openHome() {
		Intent home = new Intent(this, ListingsActivity.class);
		// The launch extras are copied to the home screen so it can act on whatever the splash
		// screen was started with.
		home.putExtras(getIntent());
		startActivity(home);
		finish();
	}
}
