/*
 * Pushes changed profile fields to the server. Each property of the given JsonObject becomes a
 * form pair in an HTTPS PUT to "/account". A null or empty object skips both the dialog and the
 * request, and the result is null. A reply containing "Invalid Credentials" forces a sign-out from
 * the background thread. While the activity is alive, onPostExecute shows a success toast on an OK
 * reply, writes the JSON into the local profile and dismisses the dialog. It then forwards the
 * response to the listener.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.helpers.SignOutMultiple;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateMyInfo extends BaseTask<Void, Void, Response> {
  private static final String TAG = "UpdateMyInfo";
  /**
   * The shared profile is captured when the task is created.
   */
  private final UserProfile userProfile = AppData.getInstance().userProfile;

  private NetConnection netConnection = NetConnection.getInstance();

  private final WeakReference<Activity> weakActivity;

  private JsonObject updateMyInfoJSON;

  private Dialog refreshDialog;
  private DialogParams dialogParams;

  public UpdateMyInfo(final JsonObject updateMyInfoJSON, final Activity activity) {
    weakActivity = new WeakReference<>(activity);
    dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_updating_info));
    refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());

    this.updateMyInfoJSON = updateMyInfoJSON;
    Log.d("updateMyInfoJson", "" + updateMyInfoJSON.toString());
  }

  protected void onPreExecute() {
    // This test mirrors the early return in doInBackground, so a skipped request never shows a
    // dialog.
    if (updateMyInfoJSON != null && !updateMyInfoJSON.entrySet().isEmpty()) {
      refreshDialog.show();
    }
  }

  @Override
  protected Response doInBackground(final Void... params) {
    Response response = null;

    if (updateMyInfoJSON == null || updateMyInfoJSON.entrySet().isEmpty()) {
      return response;
    }

    // Post/Put Params
    List<NameValuePair> values = new ArrayList<>();

    for (Map.Entry<String, JsonElement> entry : updateMyInfoJSON.entrySet()) {
      // Values are expected to be primitives; {"age":25} becomes the pair age="25".
      values.add(new BasicNameValuePair(entry.getKey(), entry.getValue().getAsString()));
    }

    // Post and get back response; sign out on invalid credentials
    try {
      response = netConnection.putHttps("/account", values);
      // The check matches on the response's text, and forceSignOut(true) runs here on the worker
      // thread.
      if (response.toString().contains("Invalid Credentials")) {
        new SignOutMultiple(weakActivity.get()).forceSignOut(true);
      }
    } catch (Exception e) {
    }

    return response;
  }

  @Override
  protected void onPostExecute(final Response response) {
    Activity activity = weakActivity.get();
    if (activity == null) {
      return;
    }

    if (response != null && response.isOK()) {
      Utils.toast(activity.getResources().getString(R.string.my_profile_success),activity);
    }

    // The JSON is stored locally whatever the server answered, including a null response.
    userProfile.write(updateMyInfoJSON);

    // Clean up
    if (refreshDialog != null && refreshDialog.isShowing()) {
      try {
        refreshDialog.dismiss();
      } catch (final Exception e) {
        // When dismiss throws, the dialog reference is dropped instead.
        refreshDialog = null;
      }
    }

    // Handle the response if necessary
    if (onPostExecuteListener != null) {
      // The listener gets null when the request was skipped or threw.
      onPostExecuteListener.onFinish(response);
    } else {
      Log.e("UpdateMyInfo", "Must Implement OnFinish Interface");
    }
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void executeParallel(Void... params) {
    // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool executor lets
    // this run alongside other tasks.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    } else {
      this.execute(params);
    }
  }

}
