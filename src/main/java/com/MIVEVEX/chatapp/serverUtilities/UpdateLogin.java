/*
 * Changes the account's email and password on the server. It shows a custom dialog, builds a JSON
 * object with the new password and email, Base64-encodes it, and posts it as the multipart field
 * "data". The target URL is built from the account ID and password already stored in the profile.
 * A reply whose response_code is 200 counts as success. Then the new values are saved in the
 * profile and MyProfileActivity is opened. The dialog is dismissed only while the activity is
 * still reachable.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.MyProfileActivity;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class UpdateLogin extends AsyncTask<Void, Void, Boolean> {
  /**
   * One static connection object is shared by every instance of this task.
   */
  static NetConnection netConnection = NetConnection.getInstance();
  private final Dialog refreshDialog;
  private final DialogParams dialogParams;
  private final String userEmail;
  private final String userPassword;
  private final WeakReference<Activity> weakActivity;
  private UserProfile userProfile;

  public UpdateLogin(final String userEmail, final String userPassword, final Activity activity) {
    this.userEmail = userEmail;
    // The password is replaced by the result of Utils.md5 here, so that same value is both sent
    // and later saved under "pass".
    this.userPassword = Utils.md5(userPassword);

    weakActivity = new WeakReference<>(activity);

    // weakActivity.get() is dereferenced directly, so the task must be constructed while the
    // activity is alive.
    dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_setting_up_profile));
    refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
    // The profile is read now; its current account ID and password go into the URL, not the new
    // ones.
    userProfile = AppData.getInstance().userProfile;
  }

  @Override
  protected void onPreExecute() {
    refreshDialog.show();
  }

  @Override
  protected Boolean doInBackground(final Void... params) {
    Boolean success = false;
    // Update the self info
    String url = "/update_my_info/" + userProfile.accountID() + "/" + userProfile.password() + "/json";
    JsonObject updateMyInfoJSON = new JsonObject();
    updateMyInfoJSON.addProperty("password", userPassword);
    updateMyInfoJSON.addProperty("email", userEmail);
    String updateMyInfoJSONString = updateMyInfoJSON.toString();
    Log.i("SignUpActivity", "[2] updateMyInfoJSON json prepared");

    byte[] data = updateMyInfoJSONString.getBytes();
    // Base64.DEFAULT wraps output with line breaks, so the encoded string may contain newlines.
    String encodedString = Base64.encodeToString(data, Base64.DEFAULT);
    MultipartEntity multipartEntity = new MultipartEntity();
    try {
      // If the body cannot be created, the entity is still posted, just without the data part.
      multipartEntity.addPart("data", new StringBody(encodedString));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    try {
      Log.i("SignUpActivity", "[2] updateMyInfoJSON url:" + url);
      String jsonResultString = netConnection.post(url, multipartEntity, "https://api.chatservice.example");
      Log.i("SignUpActivity", "[2] updateMyInfoJSON jsonResultString: " + jsonResultString);
      JSONObject updateMyInfoJSONResult = new JSONObject(jsonResultString);
      // Success needs both the key and the value 200; a non-JSON reply or any exception leaves
      // success false.
      if (updateMyInfoJSONResult.has("response_code") && updateMyInfoJSONResult.getInt("response_code") == 200) {
        success = true;
      }
    } catch (Exception e) {
      //NO-OP
    }
    return success;
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    Activity activity = weakActivity.get();

    if (success) {
      Log.i("SignUpActivity", "[2] Success: loading MyProfileActivity");
      // Local credentials change only after the server confirms, so a failed request keeps the old
      // ones.
      userProfile.setStringForKey("pass", userPassword);
      userProfile.setStringForKey("email", userEmail);
      if (activity != null) {
        Intent myProfileIntent = new Intent(activity, MyProfileActivity.class);
        // Request code 100 is what the launching activity's onActivityResult will receive.
        activity.startActivityForResult(myProfileIntent, 100);
      }
    } else {
      // On failure nothing beyond this log line happens.
      Log.i("SignUpActivity", "[2] Failed: do something here");
    }

    // Dismissing is skipped when the activity has been collected.
    if (activity != null) {
      refreshDialog.dismiss();
    }
  }
}
