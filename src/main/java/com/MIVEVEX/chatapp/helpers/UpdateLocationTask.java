/*
 * Reads the device position through GPSTracker on an AsyncTask background thread and posts it to
 * the server as Base64-encoded JSON in a multipart "data" field, reporting the outcome as a
 * numeric code. doInBackground returns 5 when AppData or its preferences are missing or updating
 * is turned off, 4 when the profile says no update is needed, 2 without a GPS fix, 0 when the body
 * cannot be built, 3 when the post throws and 1 on success. onPostExecute shows toasts for codes
 * 0, 1 and 4, stamps the location time only on 1, and then runs the post-execute runnable.
 */
package com.MIVEVEX.chatapp.helpers;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.GPSTracker;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetURL;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * This class will update the user's location in the back end
 */
public class UpdateLocationTask extends AsyncTask<Void, Void, Integer> {

    private final UserProfile userProfile;
    private WeakReference<Activity> weakActivity;
    /**
     * Setting this to false turns off both the no-internet toast in doInBackground and the result
     * toasts in onPostExecute.
     */
    private boolean showToast = true;
    private Runnable preExecuteRunnable;
    private Runnable postExecuteRunnable;
    private final NetConnection netConnection;
    public static final String TAG = "UpdateLocationTask";


    public UpdateLocationTask(Activity activity, UserProfile userProfile) {
        this.userProfile = userProfile;
        this.weakActivity = new WeakReference<Activity>(activity);
        this.netConnection = NetConnection.getInstance();
    }


    /**
     * Sets whether a toast should be shown after an update.
     * @param showToast - true or false
     */
    public void showToast(boolean showToast) {
        this.showToast = showToast;
    }

    @Override
    protected void onPreExecute() {
        if (preExecuteRunnable != null) {
            preExecuteRunnable.run();
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // ERROR RETURN CASES
        if(AppData.getInstance() == null)
            return 5;
        // The order matters: AppData must be non-null before its preferences are read, and the
        // preferences before the setting.
        if(AppData.getInstance().preferencesSettings == null)
            return 5;

        // Only the exact string "0" stops the update; any other value, null included, lets it go
        // on.
        if( "0".equals(AppData.getInstance().preferencesSettings.getStringForKey(PreferencesSettings.UPDATE_MY_LOCATION)) )
            return 5;
            // Code 4 means the profile reports no update is needed, and onPostExecute shows it as
            // a wait message.
            if (!userProfile.isLocationUpdateRequired(false)) {
                return 4;
            }
        // ---------------------
        Activity activity = weakActivity.get();
        // gps stays null when the activity has already been collected, which falls through to code
        // 2.
        GPSTracker gps = null;
        if (activity != null) {
            gps = new GPSTracker(activity);
        }
        if (gps != null && gps.canGetLocation) {

            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();


            Log.i(TAG, "lat: " + latitude + "long: " + longitude);

            String server = NetURL.getUserData(userProfile.accountID(), userProfile.password());
            //create json object
            JsonObject myObject = new JsonObject();
            // Coordinates are sent as strings, e.g. 52.5 and 13.4 give
            // {"latitude":"52.5","longitude":"13.4"}.
            myObject.addProperty("latitude", Double.toString(latitude));
            myObject.addProperty("longitude", Double.toString(longitude));
            String locationJSON = myObject.toString();

            Log.i(TAG, "locationJSON: " + locationJSON);

            // With DEFAULT flags, the encoded text contains line breaks, including a trailing one.
            String myBase64 = Base64.encodeToString(locationJSON.getBytes(), Base64.DEFAULT);

            MultipartEntity entity = new MultipartEntity();
            try {
                entity.addPart("data", new StringBody(myBase64));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Code 0 is shown in onPostExecute with the location_provider_missing message.
                return 0;
            }

            try {
                String result = netConnection.post(server, entity, "http://api.chatbackend.example");
                // Coordinates are stored whenever post returns without throwing, whatever text it
                // returns.
                userProfile.setStringForKey("lat", Double.toString(latitude));
                userProfile.setStringForKey("long", Double.toString(longitude));
                Log.i(TAG, result);

            } catch (Exception e1) {
                // The activity is fetched again because it may have gone during the request, and
                // the toast is posted to the UI thread because this code runs off it.
                final Activity currentActivity = weakActivity.get();
                if (currentActivity != null && showToast) {
                    currentActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Utils.toast(currentActivity.getResources().getString(R.string.no_internet), currentActivity);
                        }
                    });
                }
                // Code 3 has no case in onPostExecute because its toast was already shown here.
                return 3;
            }
            return 1;
        } else {

            Log.e(TAG,"Unable to update location: providerName not found!!");

            return 2;
        }
    }

    @Override
    protected void onPostExecute(final Integer doInBackgroundResult) {

        final Activity myActivity = weakActivity.get();
        // onPostExecute already runs on the UI thread, so runOnUiThread runs the block at once.
        if (myActivity != null && showToast) {
            myActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Codes 2, 3 and 5 have no case, so nothing is shown for them here.
                    switch (doInBackgroundResult) {
                        case 0 : {
                            if(myActivity != null && showToast) {
                                Utils.toast(myActivity.getResources().getString(R.string.location_provider_missing), myActivity);
                            }
                            break;
                        }
                        case 1 : {
                            if(myActivity != null && showToast) {
                                Utils.toast(myActivity.getResources().getString(R.string.location_updated), myActivity);
                            }
                            break;
                        }
                        case 4 : {
                            if(myActivity != null && showToast) {
                                Utils.toast(myActivity.getResources().getString(R.string.wait_before_location_update), myActivity);
                            }
                            break;
                        }
                    }
                }
            });
        }
        // Only success stamps the time, and this happens even when no activity is left; any other
        // code leaves the old stamp.
        if (doInBackgroundResult == 1) {
            userProfile.markLocationTimeStamp();
        }
        Log.i(TAG,"Update Location result:" + doInBackgroundResult);

        // Runs for every result code, after any toast has been shown.
        if(postExecuteRunnable != null)
        {
            postExecuteRunnable.run();
        }
    }

    public void setPostExecuteRunnable(Runnable newPostExecuteRunnable)
    {
        this.postExecuteRunnable = newPostExecuteRunnable;
    }

    /**
     * Read in onPreExecute, so it must be set before the task is executed.
     */
    public void setPreExecuteRunnable(Runnable newPreExecuteRunnable)
    {
        this.preExecuteRunnable = newPreExecuteRunnable;
    }
}
