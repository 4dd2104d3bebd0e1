/*
 * Shows a cancellable "Getting Location" dialog, reads the device's latitude and longitude from
 * GPSTracker on the background thread, and sends them as form pairs in an HTTPS PUT to "/account".
 * onPostExecute then dismisses the dialog. It passes a non-null Response to the listener inherited
 * from BaseTask, or shows the wait-before-update toast. The activity, dialog and updateNeeded
 * fields carry state from the constructor and doInBackground into onPostExecute.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.lists.MainMenuItem;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.GPSTracker;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateLocationAndTimeStamp extends BaseTask<Void, Void, Response> {
    private static final String TAG = "UpdateLocationTimeStamp";
    Activity activity;
    NetConnection netConnection;
    ProgressDialog loadingDialog;
    UserProfile userProfile;
    double latitude, longitude;
    GPSTracker gps;
    boolean updateNeeded;
    MainMenuItem locationMenuItem;
    private WeakReference<Activity> weakActivity;

    public UpdateLocationAndTimeStamp(Activity activity) {
        weakActivity = new WeakReference<Activity>(activity);
        // A direct reference to the same activity is kept here; GPSTracker and the final toast use
        // it.
        this.activity = weakActivity.get();
        netConnection = NetConnection.getInstance();
        // The dialog is built on the caller's thread before execute, so onPreExecute can show it
        // at once.
        loadingDialog = new ProgressDialog(weakActivity.get());
        Log.i("updateLocationAndTimeStamp", "Constructer finished");
    }

    protected void onPreExecute() {
        // Being cancellable lets the user close it early, which is why onPostExecute checks
        // isShowing before dismissing.
        loadingDialog.setMessage("Getting Location");
        // show the dialog
        loadingDialog.setCancelable(true);
        loadingDialog.setTitle("");
        loadingDialog.show();
        super.onPreExecute();
    }

    @Override
    protected Response doInBackground(Void... params) {

        this.userProfile = AppData.getInstance().userProfile;

        // The flag is set true before any work can fail, so the outcome in onPostExecute turns
        // only on whether the response is null.
        updateNeeded = true;

        gps = new GPSTracker(activity);
        // Coordinates are sampled once, whatever the tracker reports at this moment.
        latitude = gps.getLatitude();
        longitude = gps.getLongitude();

        List<NameValuePair> values = new ArrayList<>();
        values.add(new BasicNameValuePair("latitude", Double.toString(latitude)));
        values.add(new BasicNameValuePair("longitude", Double.toString(longitude)));

        Response response = null;

        Log.i(TAG, values.toString());

        try {
            Log.i(TAG, "Sending put with: " + values.toString());
            // Any exception leaves response null, which onPostExecute reports with the
            // wait_before_location_update toast.
            response = netConnection.putHttps("/account", values);
        } catch (Exception e) {
        }

        return response;
    }

    @Override
    protected void onPostExecute(final Response response) {


        if (activity != null && loadingDialog != null && loadingDialog.isShowing()) {
            try {
                loadingDialog.dismiss();
                // The reference is cleared so a repeated call skips the dismiss.
                loadingDialog = null;
            } catch (Exception e) {
            }
        }

        if (response != null && updateNeeded) {
            if (onPostExecuteListener != null) {
                onPostExecuteListener.onFinish(response);
            }
        } else {
            Utils.toast(activity.getResources().getString(R.string.wait_before_location_update),activity);
        }
    }
}
