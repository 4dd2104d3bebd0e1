package com.MIVEVEX.chatapp.activities;

import android.support.v4.app.FragmentActivity;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.nl.services.AnnouncementReceiver;
import com.MIVEVEX.nl.services.TouchReceiver;

/**
 * Base of the main screens. While one of them is in view the /info poll (AnnouncementReceiver)
 * and the keep-alive (TouchReceiver) run. When the screen leaves, the time is marked, so both
 * services end their loops once no screen is in view for the profile's timeout.
 */
public class HardlineChatBaseActivity extends FragmentActivity {

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication.activityResumed();
		AnnouncementReceiver.start(this);
		TouchReceiver.start(this, TouchReceiver.ALARM_START);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyApplication.activityPaused();
		UserProfile userProfile = AppData.getInstance().userProfile;
		if (userProfile != null) {
			userProfile.markLastActivityTime();
		}
	}

	public void announcementStop() {
		AnnouncementReceiver.stop(this);
	}

	public void touchStop() {
		TouchReceiver.stop(this);
	}
}
