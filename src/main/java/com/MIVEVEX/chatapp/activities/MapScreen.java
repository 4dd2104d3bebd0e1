/*
 * Shows one pinned location on a Google map. When the map fragment delivers its map
 * asynchronously, the title and coordinates are read from the launching intent, a titled marker is
 * placed there and the camera animates to it. All of this runs inside onMapReady, so mMap is unset
 * until that callback fires.
 */
package com.MIVEVEX.chatapp.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapScreen extends FragmentActivity {
    private GoogleMap mMap;
    LatLng p;
    private double latitude = 0;
    private double longitude = 0;
    /**
     * Default used for both the screen title and the marker, replaced by the intent's mapTitle
     * extra when present.
     */
    private String title = "My Location";
    private static final int OPT_VIEW_MAP = Menu.FIRST;
    private static final int OPT_VIEW_SATELLITE = Menu.FIRST + 1;
    private int currentView = GoogleMap.MAP_TYPE_NORMAL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_screen);

        ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                mMap = map;

                // A null map is treated as the device lacking map support: the user gets a toast
                // and the screen closes before any extras are read.
                if (mMap == null) {
                    Utils.toast(getResources().getString(R.string.device_no_support), MapScreen.this);
                    finish();
                    return;
                }

                // With no extras bundle, or none under "mapTitle", the title stays "My Location".
                try {
                    Bundle b = getIntent().getExtras();
                    title = b.getString("mapTitle", title);
                } catch (Exception e) {
                }

                try {
                    Bundle b = getIntent().getExtras();
                    // getDouble yields 0 for a missing key, and a null bundle throws into the
                    // empty catch with the fields still 0, so in both cases the pin lands at 0,0.
                    latitude = b.getDouble("latitude");
                    longitude = b.getDouble("longitude");
                } catch (Exception e) {
                }

                Log.i("MapScreen", "dropping pin at %.5f,%.5f : " + latitude + ":" + longitude);

                // The screen title and the marker title share the same value.
                setTitle(title);

                p = new LatLng((int) (latitude * 1E6), (int) (longitude * 1E6));
                // The marker uses the raw degree values read above.
                mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .title(title));

                // Create a CameraPosition object.
                CameraPosition newCamPos = new CameraPosition.Builder()
                        .target(new LatLng(latitude, longitude)) // Sets the center of
                        // the map to the pin
                        .zoom(17)                   // Sets the zoom
                        .bearing(0)                // Sets the orientation of the camera
                        // to north
                        .tilt(30)                   // Sets the tilt of the camera to 30
                        // degrees
                        .build();                   // Creates a CameraPosition from the
                // builder
                mMap.animateCamera(CameraUpdateFactory
                        .newCameraPosition(newCamPos));
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


}
