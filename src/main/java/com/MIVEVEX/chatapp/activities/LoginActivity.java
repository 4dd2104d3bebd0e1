/*
 * Drives the login screen. A valid e-mail and password are posted as a multipart form through
 * PostLoginTask. On success the returned access token, the user id and the e-mail are stored in
 * the user profile, and the splash screen opens. Forgot-password validates only the e-mail and
 * posts it on a background ForgotPasswordTask whose answer is shown in an alert. Sign-up runs as a
 * child screen, and its OK result closes this one.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Account;
import com.MIVEVEX.chatapp.netResponse.ForgotPassword;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.PostLoginTask;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetURL;

import java.lang.ref.WeakReference;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * E-mail and password login (POST /login), forgot password and the way to sign up. The e-mail saved
 * at sign-out is filled in.
 */
public class LoginActivity extends Activity {

	private static final String TAG = "LoginActivity";
	private static final int REQUEST_SIGN_UP = 1;

	private EditText email;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// The screen can be the first one started, so the repositories are set up here only when
		// missing, which leaves a live instance untouched.
		if (AppData.getInstance().userProfile == null) {
			AppData.setup(this);
		}

		email = (EditText) findViewById(R.id.login_email);
		password = (EditText) findViewById(R.id.login_password);
		Button signIn = (Button) findViewById(R.id.login_sign_in_button);
		Button forgotPassword = (Button) findViewById(R.id.login_forgot_password_button);
		Button signUp = (Button) findViewById(R.id.login_sign_up_button);

		// the e-mail kept at sign-out
		email.setText(getSharedPreferences(LiveChatActivity.EMAIL, MODE_PRIVATE).getString(LiveChatActivity.EMAIL_LOGIN, ""));

		signIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});
		forgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptForgotPassword();
			}
		});
		signUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request code lets onActivityResult tell the sign-up result apart from any
				// other.
				startActivityForResult(new Intent(LoginActivity.this, RegistrationActivity.class), REQUEST_SIGN_UP);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// a finished sign-up has started the splash screen already
		if (requestCode == REQUEST_SIGN_UP && resultCode == RESULT_OK) {
			finish();
		}
	}

	/**
	 * Returns the e-mail typed, or null after marking the field when it is missing or invalid.
	 */
	private String validEmail() {
		// The check is loose: only an "@" is required, so "a@b" passes while "ab" gets the
		// invalid-email mark.
		String emailString = email.getText().toString().trim();
		// Clearing first means a corrected field loses the earlier error mark.
		email.setError(null);
		if (TextUtils.isEmpty(emailString)) {
			email.setError(getString(R.string.error_field_required));
		} else if (!emailString.contains("@")) {
			email.setError(getString(R.string.error_invalid_email));
		} else {
			return emailString;
		}
		// Focus moves to the marked field, and the null return tells both callers to stop.
		email.requestFocus();
		return null;
	}

	private void attemptLogin() {
		final String emailString = validEmail();
		// The password is sent as typed, without trimming, so leading or trailing spaces count.
		String passwordString = password.getText().toString();
		// The old password mark is cleared even when the e-mail check fails, so only the e-mail
		// stays marked.
		password.setError(null);
		if (emailString == null) {
			return;
		}
		if (TextUtils.isEmpty(passwordString)) {
			password.setError(getString(R.string.error_field_required));
			password.requestFocus();
			return;
		}
		// Offline, only a toast is shown and nothing is sent.
		if (!Utils.isOnline(this)) {
			Utils.toast(getString(R.string.no_internet), this);
			return;
		}

		MultipartEntity multipart = new MultipartEntity();
		try {
			multipart.addPart(PostLoginTask.Field.PLATFORM, new StringBody(PostLoginTask.Platform.ANDROID));
			multipart.addPart(PostLoginTask.Field.PRODUCT, new StringBody("9"));
			multipart.addPart(PostLoginTask.Field.EMAIL, new StringBody(emailString));
			multipart.addPart(PostLoginTask.Field.PASSWORD, new StringBody(passwordString));
			multipart.addPart(PostLoginTask.Field.DEVICE_ID, new StringBody(Utils.generateDeviceId(getApplicationContext())));
		} catch (Exception e) {
			Log.e(TAG, "exception", e);
			return;
		}

		PostLoginTask postLoginTask = new PostLoginTask(this);
		postLoginTask.setParams(multipart);
		postLoginTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
			@Override
			public void onFinish(Response response) {
				if (!response.isOK()) {
					// a wrong password: the server's error is shown and nothing is stored
					Response.errorPopup(response, LoginActivity.this);
					return;
				}
				Account account = response.getAccount();
				UserProfile userProfile = AppData.getInstance().userProfile;
				// The account is stored before the splash screen starts, because that screen reads
				// the saved account id and password to decide between login and refresh.
				userProfile.setStringForKey("pass", account.getAccessToken());
				userProfile.setStringForKey("userProfileAccountID", Integer.toString(account.getUserId()));
				userProfile.setStringForKey("email", emailString);

				startActivity(new Intent(LoginActivity.this, SplashActivity.class));
				// Finishing takes the login screen off the back stack, so Back from home does not
				// return here.
				finish();
			}
		});
		postLoginTask.execute();
	}

	private void attemptForgotPassword() {
		String emailString = validEmail();
		if (emailString == null) {
			return;
		}
		if (!Utils.isOnline(this)) {
			Utils.toast(getString(R.string.no_internet), this);
			return;
		}
		new ForgotPasswordTask(this).execute(emailString);
	}

	/**
	 * Posts the e-mail to the forgot-password service and shows the server's answer.
	 */
	private static class ForgotPasswordTask extends AsyncTask<String, Void, ForgotPassword> {
		/**
		 * The task keeps only a weak reference, so it does not hold a closed screen, and
		 * onPostExecute checks that reference before touching the UI.
		 */
		private final WeakReference<Activity> weakActivity;
		private final Dialog progressDialog;

		ForgotPasswordTask(Activity activity) {
			weakActivity = new WeakReference<Activity>(activity);
			// The dialog is built in the constructor, which runs on the calling UI thread.
			progressDialog = Utils.customDialog(new DialogParams(activity.getString(R.string.dialog_sending_request)), activity);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected ForgotPassword doInBackground(String... params) {
			try {
				MultipartEntity entity = new MultipartEntity();
				entity.addPart("email", new StringBody(params[0]));
				// Any exception in the request becomes a null result, which onPostExecute reports
				// as an unexpected error.
				return NetConnection.getInstance().postXForgotPassword(NetURL.getFpPost(), entity, "http://api.chatservice.example");
			} catch (Exception e) {
				Log.e(TAG, "exception", e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(ForgotPassword response) {
			Activity activity = weakActivity.get();
			// When the screen is gone or closing, no answer is shown.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			progressDialog.dismiss();

			// The server's message is preferred when it is non-empty; otherwise its error text is
			// shown.
			String message;
			if (response == null) {
				message = activity.getString(R.string.unexpected_error);
			} else if (!TextUtils.isEmpty(response.getMessage())) {
				message = response.getMessage();
			} else {
				message = response.getError();
			}
			Utils.alert(activity, activity.getString(R.string.login_forgot_password), message);
		}
	}
}
