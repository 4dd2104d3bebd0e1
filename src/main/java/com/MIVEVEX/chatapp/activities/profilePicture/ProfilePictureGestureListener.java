/*
 * Turns a confirmed single tap into a click on the fragment's profilePicture view, so that view's
 * click handler runs. Returning false reports the tap as not consumed.
 */
package com.MIVEVEX.chatapp.activities.profilePicture;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.MIVEVEX.chatapp.activities.profileActivity.ProfileViewFragment;

public class ProfilePictureGestureListener extends GestureDetector.SimpleOnGestureListener {
	private static final String TAG = "ProfilePictureGestureListener";
	
	private ProfileViewFragment fragment;

	public ProfilePictureGestureListener(ProfileViewFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent evt) {
		Log.d(TAG, "clickity click click");
		this.fragment.profilePicture.performClick();
		return false;
	}
}
