/*
 * Builds the custom window the map shows for a tapped marker, treating the marker's snippet as an
 * account ID. The snippet is compared with the signed-in profile to choose a default icon, then
 * parsed as an integer key into the account map filled by FilterMapTask to get the profile name
 * and thumbnail. Thumbnails are taken from the image loader's memory cache first and its disc
 * cache second. The activity is held only weakly, so no window is built once it has been
 * collected.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.FilterMapTask;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetResponse;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;

public class GoogleMapInfoWindow implements GoogleMap.InfoWindowAdapter {
	private static final String TAG = "GoogleMapInfoWindow";
	private ImageLoader imageLoader;
	private static final boolean DEBUG = true;
    private WeakReference<ListingsActivity> weakActivity;	

	public GoogleMapInfoWindow(ListingsActivity activity, ImageLoader imageLoader) {
    	weakActivity = new WeakReference<ListingsActivity>(activity);
		this.imageLoader = imageLoader;
	}

    @Override
    public View getInfoContents(Marker marker) {
        // The Maps API asks for contents only when getInfoWindow returns null, and null here then
        // leaves the map's default window.
        return null;
    }

	@Override
	public View getInfoWindow(Marker marker) {
		// Getting view from the layout file
        UserProfile userProfile = AppData.getInstance().userProfile;
        ListingsActivity activity = weakActivity.get();
		// A collected activity makes this method return null, which hands the choice back to the
		// map.
		if (activity != null) {
			View view = activity.getLayoutInflater().inflate(
					R.layout.map_info_window, null);
			TextView profileName = (TextView) view
					.findViewById(R.id.map_info_window_profile_name);
			ImageView image = (ImageView) view
					.findViewById(R.id.map_info_window_image);
			SparseArray<NetResponse.Account> accounts = FilterMapTask.accounts;
			// The user's own marker gets the regular default icon, and every other marker gets the
			// reversed one. A thumbnail found below replaces either.
			if (userProfile != null && marker.getSnippet() != null && marker.getSnippet().equals(userProfile.accountID()))
				image.setImageResource(Utils.loadDefaultUserIcon());
			else
				image.setImageResource(Utils.loadDefaultUserIconReverse());
			if (accounts != null) {
				String key_s = marker.getSnippet();
				Log.e(TAG, "[map] snippet: " + key_s);
				// Stays null for a missing or non-numeric snippet. The parse failure is logged,
				// and the window keeps its default icon and the layout's own name text.
				Integer key = null;
				try {
					if (key_s != null) {
						key = Integer.parseInt(key_s);
						Log.e(TAG, "[map] key: " + key);
					}
				} catch (Exception e) {
					Log.e(TAG, "[map] Exception: ", e);
				}
				if (key != null) {
					NetResponse.Account acc = accounts.get(key);
					if (acc != null) {
						if (DEBUG)
							Log.e(TAG, "[map] account: " + acc.getProfile_name());
						profileName.setText(acc.getProfile_name());
						if (DEBUG)
							Log.d(TAG, "[map] profileThumbURL: " + acc.getProfileThumbURL());
						if (acc.getProfileThumbURL() != null) {
							// Both caches are keyed by the thumbnail URL. On a memory miss, the
							// cached file for the same URL is decoded from disc.
							Bitmap thumb = imageLoader.getMemoryCache().get(acc.getProfileThumbURL());
							if (thumb == null) {
								Log.d(TAG, "[map] thumbURL == null");
								File thumbFile = imageLoader.getDiscCache().get(acc.getProfileThumbURL());
								if (DEBUG) {
									Log.d(TAG, "[map] thumb.exists(): " + thumbFile.exists());
									Log.d(TAG, "[map] thumb.getAbsolutePath(): " + thumbFile.getAbsolutePath());
								}
								thumb = Utils.decodeFile(thumbFile);
							}
							// Decoding can still give null, in which case the default icon chosen
							// above remains.
							if (thumb != null) {
								Log.d(TAG, "[map] profileThumbURL: thumbURL != null");
								image.setImageBitmap(thumb);
							}
						}
					}
				}
			}
		    return view;	//return info window contents
		}
		return null;
	}
}
