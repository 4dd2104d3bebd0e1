/*
 * Fetches the current user's account from the server on an AsyncTask background thread, parses the
 * JSON with Gson into an AccountParcelable and copies twelve fields into the app-wide UserProfile
 * held by AppData. onPostExecute then runs the optional runnable set through onPostExecuteRunnable
 * and dismisses the refresh dialog if an activity is still held and the dialog is showing. Network
 * or parsing errors are logged and the task still finishes normally, so the runnable runs whether
 * or not the profile changed.
 */
package com.MIVEVEX.chatapp.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.nl.services.NetConnection;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Update the local user profile info
 */
public class UpdateLocalUserProfile extends AsyncTask<String, Void, Void> {

    private Dialog refreshDialog;
    private Runnable postExecuteRunnable;
    private WeakReference<Activity> weakActivity;
    private NetConnection netConnection;
    private static final String TAG = "UpdateLocalUserProfile";
    private DialogParams dialogParams;

    /**
     * With this constructor weakActivity stays null, so onPostExecute skips the dialog step.
     */
    public UpdateLocalUserProfile(){
        this.netConnection= NetConnection.getInstance();
    }

    public UpdateLocalUserProfile(Activity activity) {
        this.netConnection = NetConnection.getInstance();
        this.weakActivity = new WeakReference<Activity>(activity);
    }

    @Override
    protected void onPreExecute() {
        Activity activity;
        if (weakActivity != null && ((activity = weakActivity.get()) != null)) {
        }
    }

    @Override
    protected Void doInBackground(String... params) {
        // The profile comes from the AppData singleton rather than a caller, so parsed values land
        // in the shared profile.
        final UserProfile userProfile = AppData.getInstance().userProfile;

        MultipartEntity entity = new MultipartEntity();
        try {
            String result = netConnection.getUserProfile();
            Gson g = new Gson();
            final AccountParcelable account;
            Log.d("JsonResultString", result);
            // Gson returns null for a null or empty string, which the check below turns into
            // "leave the profile as it was".
            account = g.fromJson(result, AccountParcelable.class);
            if(account!=null) {
                // Fields are copied in order, so an exception partway leaves earlier keys updated
                // and later ones unchanged.
                userProfile.setStringForKey("position", account.getPosition());
                userProfile.setStringForKey("categories", account.getCategory());
                userProfile.setStringForKey("open_to", account.getOpen_to());
                userProfile.setStringForKey("height", account.getHeight());
                userProfile.setStringForKey("weight", account.getWeight());
                userProfile.setStringForKey("ethnicity", account.getEthnicity());
                userProfile.setStringForKey("body_hair", account.getBody_hair());
                userProfile.setStringForKey("relationship_status", account.getRelationship_status());
                userProfile.setStringForKey("what_i_do", account.getWhat_i_do());
                userProfile.setStringForKey("interests", account.getInterests());
                userProfile.setStringForKey("looking_for", account.getLooking_for());
                userProfile.setStringForKey("pictures", account.getPictures());
            }

        } catch (Exception e) {
            // Any failure ends here and doInBackground still returns null, so onPostExecute runs
            // as on success.
            e.printStackTrace();
            Log.e("Caught", Log.getStackTraceString(e));
        }
        // Logs the whole profile after the update, or after the failure that skipped it.
        Log.i(TAG,"userProfile: " + userProfile.toString());
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The runnable runs on the UI thread before the dialog is dismissed.
        if(postExecuteRunnable != null)
        {
            postExecuteRunnable.run();
        }

        // dismiss the progress dialog after receiving data from API
        if (weakActivity != null && weakActivity.get() != null) {
            // Any exception from dismiss is caught so it does not escape onPostExecute; the field
            // is cleared only when dismiss succeeds.
            if (refreshDialog != null && (refreshDialog.isShowing())) {
                try {
                    refreshDialog.dismiss();
                    refreshDialog = null;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Read only in onPostExecute, so it must be set before the task finishes.
     */
    public void onPostExecuteRunnable(Runnable runnable) {
        postExecuteRunnable = runnable;
    }

}
