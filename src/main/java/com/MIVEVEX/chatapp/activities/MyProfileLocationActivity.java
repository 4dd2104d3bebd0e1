/*
 * Runs a location update for the user's own profile and closes itself as soon as that update
 * reports completion. onCreate takes the support fragment manager and the shared profile from
 * AppData. onResume hands the manager to a new LocationUpdateUser, marks it as a my-profile
 * update, registers the closing listener and starts the update.
 */
package com.MIVEVEX.chatapp.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.profileActivity.LocationUpdateUser;
import com.MIVEVEX.chatapp.repository.UserProfile;

public class MyProfileLocationActivity extends FragmentActivity {
    private UserProfile userProfile;
    private FragmentManager fm;
    private String noInternet;
    private String findingLocation;
    private String currentlyFindingLocation;
    private String pleaseWaitBeforeRepolling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        fm = this.getSupportFragmentManager();

        userProfile = AppData.getInstance().userProfile;

        noInternet = getResources().getString(R.string.no_internet);
        findingLocation = getResources().getString(R.string.finding_location);
        currentlyFindingLocation = getResources().getString(
                R.string.currently_finding_location);
        pleaseWaitBeforeRepolling = getResources().getString(
                R.string.please_wait_before_retrying);


    }


    @Override
    protected void onResume() {
        super.onResume();
        // A new updater is built on every resume, so coming back to this screen before it has
        // finished starts another update.
        LocationUpdateUser lu = new LocationUpdateUser(this, fm);
        lu.setMyProfile(true);
        lu.setOnLocationUpdateListener(new LocationUpdateUser.OnLocationUpdatedListener() {
            @Override
            public void updated() {
                // close once the location has been updated
                finish();
            }
        });
        lu.updateLocation();
    }

}
