/*
 * Sends a chosen city's coordinates to the server on a new thread and, only when the reply is OK,
 * saves them in the user profile and calls the listener. saveNewLocation sends latitude and
 * longitude through putHttps on "/account", then writes "lat" and "long", stamps the location time
 * and calls onFinish. The listener is read when the reply arrives, so set it before calling
 * saveNewLocation.
 */
package com.MIVEVEX.chatapp.helpers;

import android.app.Activity;

import com.MIVEVEX.chatapp.activities.listingsActivity.SearchByCity;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.nl.services.NetConnection;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * UPDATE PROFILE LOACTION BY CITY NAME AND NOT GPS
 */
public class UpdateCityTask {


    private final UserProfile userProfile;
    private WeakReference<Activity> weakActivity;
    Thread backgroundThread;
    private OnPostExecuteListener listener;
    private boolean updateSuccessful;
    private NetConnection netConnection;


    public UpdateCityTask(Activity activity, UserProfile userProfile) {
        this.userProfile = userProfile;
        weakActivity = new WeakReference<Activity>(activity);
        netConnection = NetConnection.getInstance();
    }


    /**
     * Each call starts its own thread and replaces backgroundThread, so two quick calls run side
     * by side and either may write the profile last.
     */
    public void saveNewLocation(final SearchByCity.City city) {

        backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<NameValuePair> params1 = new ArrayList<NameValuePair>();
                params1.add(new BasicNameValuePair("latitude", String.valueOf(city.getClat())));
                params1.add(new BasicNameValuePair("longitude", String.valueOf(city.getClong())));
                Response response = null;
                try {
                    response = netConnection.putHttps("/account", params1);
                } catch (Exception e) {
                }


                // An exception from putHttps leaves response null, so the profile stays unchanged
                // and the listener is not called.
                if (response != null && response.isOK()) {

                    // Values are stored as Double.toString text, so a latitude of 52.5 is saved as
                    // "52.5".
                    userProfile.setStringForKey("lat", Double.toString(city.getClat()));
                    userProfile.setStringForKey("long", Double.toString(city.getClong()));
                    userProfile.markLocationTimeStamp();
                    updateSuccessful = true;
                    // onFinish runs on the background thread, so any UI work in it has to be
                    // posted to the UI thread.
                    if (listener != null) {
                        listener.onFinish();
                    }
                }
            }
        });
        backgroundThread.start();

    }

    public void setOnPostExecuteListener(OnPostExecuteListener listener) {
        this.listener = listener;
    }

    public interface OnPostExecuteListener {
        void onFinish();
    }

}
