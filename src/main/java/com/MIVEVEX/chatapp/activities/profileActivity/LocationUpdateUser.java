/*
 * Offers the user a choice of ways to refresh their location and tells an optional listener once a
 * choice has been handled. updateLocation builds a LongClickOptions dialog only while the device
 * is online and wires three callbacks into it: one that only notifies, one that starts
 * LocationPollingService for a manual poll, and one that opens the shared LocationCity dialog. The
 * city callback notifies once that dialog reports an update. The other two notify straight away.
 * setMyProfile must be called before updateLocation, because its value is copied into the dialog
 * at that point.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.listingsActivity.LocationCity;
import com.MIVEVEX.chatapp.activities.listingsActivity.LongClickOptions;
import com.MIVEVEX.chatapp.activities.listingsActivity.SearchByCity;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.LocationPollingService;

public class LocationUpdateUser {

    private Context context;
    private FragmentManager fragmentManager;
    private UserProfile userProfile;
    private Activity activity;
    /**
     * One city dialog per instance, reused for every by-city request; its finish listener is
     * replaced each time it is shown.
     */
    private LocationCity cityDialog;
    private Intent locationPollingIntent;
    private OnLocationUpdatedListener onLocationUpdatedListener;

    /**
     * These messages are resolved once in the constructor, so the callbacks can toast them later
     * without reading resources again.
     */
    private String noInternet;
    private String findingLocation;
    private String currentlyFindingLocation;
    private String pleaseWaitBeforeRepolling;

    /**
     * Passed to the options dialog as its launched-from-my-profile flag; defaults to false.
     */
    private boolean myProfile = false;

    public interface OnLocationUpdatedListener {
        void updated();
    }

    public LocationUpdateUser(Context c, FragmentManager fm) {
        this.context = c;
        this.fragmentManager = fm;
        // The app-wide profile is read once here; the update callback later asks it whether a new
        // poll is allowed.
        this.userProfile = AppData.getInstance().userProfile;
        cityDialog = new LocationCity();

        noInternet                = context.getResources().getString(R.string.no_internet);
        findingLocation           = context.getResources().getString(R.string.finding_location);
        currentlyFindingLocation  = context.getResources().getString(R.string.currently_finding_location);
        pleaseWaitBeforeRepolling = context.getResources().getString(R.string.please_wait_before_retrying);
    }

    public void setOnLocationUpdateListener(OnLocationUpdatedListener onLocationUpdatedListener) {
        this.onLocationUpdatedListener = onLocationUpdatedListener;
    }

    public void setMyProfile(boolean myProfile) {
        this.myProfile = myProfile;
    }

    public void updateLocation() {
        // When offline, no dialog is shown and no listener is called.
        if (Utils.isOnline(context)) {
            LongClickOptions longClick = new LongClickOptions();
            longClick.setLocationUpdate(true);
            longClick.setLauncedFromMyProfile(myProfile);
            longClick.setOpenChatListener(new LongClickOptions.OpenChatListener() {
                @Override
                public void onClick() {
                    if (onLocationUpdatedListener != null) {
                        onLocationUpdatedListener.updated();
                    }
                }
            });
            longClick.setUpdateListener(new LongClickOptions.UpdateListener() {
                @Override
                public void onClick() {
                    // Connectivity is checked again because the device may have gone offline while
                    // the dialog was open.
                    if (Utils.isOnline(context)) {
                        // isLocationUpdateRequired gates re-polling; when it is false the user is
                        // told to wait and no service is started.
                        if (userProfile.isLocationUpdateRequired()) {
                            boolean isRunning = false;
                            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                            // Scans the running services for LocationPollingService by class name,
                            // so a second manual poll is not started while one is in progress;
                            // isRunning stays true once any match is found.
                            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                                if (LocationPollingService.class.getName().equals(service.service.getClassName())) {
                                    isRunning = true;
                                }
                            }
                            if (!isRunning) {
                                Utils.toast(findingLocation, context);
                                locationPollingIntent = new Intent(context, LocationPollingService.class);
                                // The locationPollManually extra marks this start as
                                // user-requested.
                                locationPollingIntent.putExtra("locationPollManually", true);
                                // From Android 8 the platform requires startForegroundService for
                                // this start, and the started service must then put itself in the
                                // foreground; older versions use startService.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    context.startForegroundService(locationPollingIntent);
                                } else {
                                    context.startService(locationPollingIntent);
                                }
                                Log.d("ServiceLocationPolling", "Starting Service");
                            } else {
                                Utils.toast(currentlyFindingLocation, context);
                            }
                        } else {
                            Utils.toast(pleaseWaitBeforeRepolling, context);
                        }
                    } else {
                        Utils.toast(noInternet, context);
                    }
                    // Runs after every branch above, including the offline and please-wait cases,
                    // so the owner is notified even when no poll was started.
                    if (onLocationUpdatedListener != null) {
                        onLocationUpdatedListener.updated();
                    }
                }
            });
            longClick.setUpdateByCityListener(new LongClickOptions.UpdateByCityListener() {
                @Override
                public void onClick() {
                    // The finish listener is attached right after show and only notifies the
                    // owner; the chosen city itself is not used here.
                    cityDialog.show(fragmentManager, "city_dialog");
                    cityDialog.setOnFinishListener(new LocationCity.OnFinishListener() {
                        @Override
                        public void onLocationUpdate(SearchByCity.City city) {
                            if (onLocationUpdatedListener != null) {
                                onLocationUpdatedListener.updated();
                            }
                        }
                    });
                }
            });
            longClick.show(fragmentManager, "location_update");
        }
    }
}
