/*
 * Each postAPICall starts a new AsyncTask. onPreExecute may show a dialog, and doInBackground
 * builds a multipart body from params and posts it through NetConnection to the legacy host.
 * onPostExecute dismisses the dialog and dispatches the result. The background step returns either
 * the parsed JSONObject or the caught Exception, and onPostExecute picks the callback by that
 * type.
 */
package com.MIVEVEX.chatapp.utils;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.nl.services.NetConnection;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Runs a legacy command call, POST /<command>/<accountID>/<pass>/json, off the UI thread and
 * reports the JSON reply on the UI thread: onLoadFinished on success, onError when there is no
 * reply, it is not JSON, or it carries an "error".
 */
public class JSONLoaderImpl {

	private static final String TAG = "JSONLoaderImpl";
	private static final String LEGACY_HOST = "http://api.chatservice.example";

	/**
	 * Held weakly so a running call does not keep a finished activity alive; with the activity
	 * gone no dialog is shown.
	 */
	private final WeakReference<Activity> weakActivity;
	private String message;

	public JSONLoaderImpl(Activity activity) {
		weakActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * With a message, a progress dialog shows it while the call runs.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * These two defaults only log the outcome.
	 */
	public void onLoadFinished(JSONObject result) {
		Log.d(TAG, "onLoadFinished: " + result);
	}

	public void onError(Throwable e) {
		Log.e(TAG, "onError", e);
	}

	public void postAPICall(final String command, final Map<String, String> params) {
		new AsyncTask<Void, Void, Object>() {
			private Dialog dialog;

			@Override
			protected void onPreExecute() {
				Activity activity = weakActivity.get();
				// message is read as the task starts, so it must be set before postAPICall.
				if (message != null && activity != null) {
					dialog = Utils.customDialog(new DialogParams(message), activity);
					dialog.show();
				}
			}

			@Override
			protected Object doInBackground(Void... voids) {
				try {
					// A missing profile makes the format call below throw NullPointerException,
					// which the catch turns into onError.
					UserProfile userProfile = AppData.getInstance().userProfile;
					MultipartEntity entity = new MultipartEntity();
					if (params != null) {
						for (Map.Entry<String, String> param : params.entrySet()) {
							entity.addPart(param.getKey(), new StringBody(param.getValue()));
						}
					}
					// For command "login" and account 42 the path is /login/42/<pass>/json.
					String path = String.format("/%s/%s/%s/json", command, userProfile.accountID(), userProfile.password());
					String reply = NetConnection.getInstance().post(path, entity, LEGACY_HOST);
					if (reply == null) {
						throw new IOException("no reply to " + command);
					}
					JSONObject result = new JSONObject(reply);
					// With a null fallback, optString yields null when the key is absent.
					String error = result.optString("error", null);
					if (!Utils.isEmptyResult(error)) {
						throw new IOException(error);
					}
					return result;
				} catch (Exception e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (dialog != null && dialog.isShowing()) {
					// A failing dismiss is only logged, so the callback below still runs.
					try {
						dialog.dismiss();
					} catch (Exception e) {
						Log.e(TAG, "Exception", e);
					}
				}
				if (result instanceof JSONObject) {
					onLoadFinished((JSONObject) result);
				} else {
					onError((Throwable) result);
				}
			}
		}.execute();
	}
}
