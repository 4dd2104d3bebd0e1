/*
 * Creates a new account by posting a sign-up form over HTTPS to /account, then stores the returned
 * credentials in the shared UserProfile. onPreExecute shows a progress dialog. doInBackground
 * builds the form from the constructor's email, password, profile name and gender, plus fixed
 * values and a generated device ID. onPostExecute either saves the account and calls the greeting
 * listener or shows an error popup. The dialog is dismissed at the end of both branches while the
 * activity is still reachable.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Account;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;

import java.lang.ref.WeakReference;
import java.util.Random;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class SignUp extends AsyncTask<Void, Void, Response> {

    private static final String TAG = "serverUtilities.SignUp";
    private final String profileName;
    private final String userEmail;
    private final String userPassword;
    private NetConnection netConnection;
    private final DialogParams dialogParams;
    private final Dialog refreshDialog;
    private final WeakReference<Activity> weakActivity;
    private final int gender;
    private OnGreetingListener onGreetingListener;

    public SignUp(String username, String password, String profileName, int gender, Activity activity) {
        netConnection = NetConnection.getInstance();
        // The username argument is the email and is sent as the email field.
        this.userEmail = username;
        this.userPassword = password;
        this.profileName = profileName;
        this.gender = gender;
        weakActivity = new WeakReference<>(activity);
        dialogParams = new DialogParams(weakActivity.get().getString(R.string.dialog_signing_up));
        // The dialog is built from the activity at once, so the activity must be non-null when the
        // task is made.
        refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
    }

    public interface OnGreetingListener {
        public void onFinish();
    }

    public void setOnGreetingListener(OnGreetingListener onGreetingListener) {
        this.onGreetingListener = onGreetingListener;
    }

    @Override
    protected void onPreExecute() {
        refreshDialog.show();
    }

    @Override
    protected Response doInBackground(Void... p1) {

        // Read on the background thread only to get the application context for the device ID
        // below.
        Activity    activity = weakActivity.get();

        String.format("%d", (new Random()).nextInt());
        Log.d("SignUpActivity", "[1] SignUp: Starting..");
        try {
            // START SIGN UP

            MultipartEntity multipartEntity = new MultipartEntity();

            // Besides the user's own values, product, login_type, dob and platform are always the
            // same fixed strings.
            multipartEntity.addPart("product", new StringBody("9"));
            multipartEntity.addPart("password", new StringBody(userPassword));
            multipartEntity.addPart("email", new StringBody(userEmail));
            multipartEntity.addPart("login_type", new StringBody("app"));
            multipartEntity.addPart("profile_name", new StringBody(profileName));
            multipartEntity.addPart("gender", new StringBody(Integer.toString(gender)));
            multipartEntity.addPart("dob", new StringBody("1971-01-01"));
            // The device ID comes from the activity's application context; if the activity is gone
            // by now, the exception is caught below and the task returns null.
            multipartEntity.addPart("device_uid", new StringBody(Utils.generateDeviceId(activity.getApplicationContext())));
            multipartEntity.addPart("platform", new StringBody("android"));

            // An error reply is still returned; onPostExecute decides from isOK whether it
            // succeeded.
            Response response = netConnection.postHttps("/account", multipartEntity);
            Log.d("SignUpActivity", "[1] SignUp account: " + response.toString());
            if (response.hasError()) {
                Log.e("SignUpActivity", "[1] SignUp error: " + response.getError());
            }
            // FINISH SIGN UP
            return response;
        } catch (Exception e) {
            // Any exception returns null, which onPostExecute shows to the user as a failed
            // sign-up.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Response response) {

        Activity activity = weakActivity.get();

        // Success needs both a reply and isOK; an error reply or null falls through to the popup
        // branch.
        if (response != null && response.isOK()) {

            UserProfile userProfile = AppData.getInstance().userProfile;
            try {
                // START SIGN UP
                Account account = response.getAccount();

                // The access token from the reply is stored under the pass key, and the numeric
                // user ID is stored as text; for example, 1234 becomes "1234".
                String passWord = account.getAccessToken();
                String accountID = Integer.toString(account.getUserId());

                userProfile.setStringForKey("pass", passWord);
                userProfile.setStringForKey("userProfileAccountID", accountID);
                userProfile.setStringForKey("email", userEmail);
                userProfile.setStringForKey("name", profileName);
                userProfile.setIntegerForKey("gender", gender);

                Log.i(TAG, "[1] SignUp success: " + userProfile.toString());

                // finish SIGN UP

                Log.i(TAG, "[2] Success: loading MyProfileActivity");
                // The greeting listener runs only after every key is stored; an exception while
                // storing skips it and is only logged.
                if (onGreetingListener != null) {
                    onGreetingListener.onFinish();
                }

            } catch (Exception e) {
                Log.e("SignUpActivity", "[1] SignUp failed (1)");
                e.printStackTrace();
            }
        } else {
            // The popup gets the server's error text when there is one, otherwise null.
            String error = (response != null && response.hasError()) ? response.getError() : null;
            Utils.errorPopup(error, activity);
            Log.e(TAG, "[1] SignUp failed (2): response == null");
        }
        // Runs after either branch; with the activity gone, the dialog is left as is.
        if (activity != null) {
            refreshDialog.dismiss();
        }
    }

}
