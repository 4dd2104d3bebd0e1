/*
 * Shows one modal dialog built from the launching intent's "msg" and "msgurl" extras. onCreate
 * only reads the extras; onResume builds and shows the dialog each time the activity comes to the
 * front, and onPause dismisses it. A parsed msgurl wins over msg: its host picks a private-photo
 * request, a private-photo grant or a hotlist notice, and the account_id and profile_name query
 * parameters fill in the text and the targets. A plain msg gets a one-button announcement.
 * Anything else finishes the activity straight away, and every dialog button ends by calling
 * finish().
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.MIVEVEX.chatapp.activities.profileActivity.MyPrivatePhotos;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetResponse;

public class AnnouncementActivity extends Activity {
	private AlertDialog alert;
	private static final String TAG = "AnnouncementActivity";

	private String msg;
	private String msgurl;
	private Uri msgUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getIntent().getExtras();
		msg = bundle.getString("msg");
		msgurl = bundle.getString("msgurl");
		// msgUri stays null when msgurl counts as empty, which sends onResume to the plain-message
		// branch.
		if (!Utils.isEmptyResult(msgurl)) {
			msgUri = Uri.parse(msgurl);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (msgUri != null) {

			String host = msgUri.getHost();
			final String accountID = msgUri.getQueryParameter("account_id");
			String profileName = msgUri.getQueryParameter("profile_name");

			// A missing or blank profile_name is shown as "Someone" in every message.
			if (profileName == null || profileName.trim().length() == 0) {
				profileName = "Someone";
			}

			Log.d(TAG, "[announce] msgUri: " + msgUri.toString());
			Log.d(TAG, "[announce] getHost: " + msgUri.getHost());
			Log.d(TAG, "[announce] account_id: " + msgUri.getQueryParameter("account_id"));
			Log.d(TAG, "[announce] profile_name: " + msgUri.getQueryParameter("profile_name"));

			if (host != null) {
				if (host.equals("unlock-me") && accountID != null) {

					// Final copy so the button listeners below can capture the resolved name.
					final String requesterName = profileName;
					String message = String.format("%s has requested access to view your private photos", profileName);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					// Not cancelable, so the back key cannot dismiss it and the activity leaves
					// only through a button that calls finish().
					builder.setCancelable(false);
					builder.setTitle("Private Photos");
					builder.setMessage(message);

					builder.setPositiveButton("Unlock", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Starts the unlock request for this account and requester, then
							// closes the activity without waiting for it.
							new MyPrivatePhotos(AnnouncementActivity.this, MyPrivatePhotos.ActionType.UNLOCK, accountID, requesterName).execute();
							finish();
						}
					});
					builder.setNeutralButton("View Profile", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(AnnouncementActivity.this, ProfileActivity.class);
							i.putExtra("accountID", accountID);
							// Opens the requester's profile as a regular user account.
							i.putExtra("accountType", NetResponse.GetUserDataType.USER.getValue());
							startActivity(i);
							finish();
						}
					});
					builder.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Same request as Unlock but with IGNORE_REQUEST, so the requester is
							// refused.
							new MyPrivatePhotos(AnnouncementActivity.this, MyPrivatePhotos.ActionType.IGNORE_REQUEST, accountID, requesterName).execute();
							finish();
						}
					});
					alert = builder.create();
					alert.show();
				} else if (host.equals("unlocked")) {
					String message = String.format("%s has granted you access to view his private photos", profileName);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					builder.setTitle("Private Photos");
					builder.setMessage(message);

					builder.setPositiveButton("View Profile", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(AnnouncementActivity.this, ProfileActivity.class);
							i.putExtra("accountID", accountID);
							i.putExtra("accountType", NetResponse.GetUserDataType.USER.getValue());
							startActivity(i);
							finish();
						}
					});
					builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					alert = builder.create();
					alert.show();
				} else if (host.equals("hotlisted")) {
					String message = String.format("%s has added you to his Hot List", profileName);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setCancelable(false);
					builder.setTitle("Hotlist");
					builder.setMessage(message);

					builder.setPositiveButton("View Profile", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(AnnouncementActivity.this, ProfileActivity.class);
							i.putExtra("accountID", accountID);
							i.putExtra("accountType", NetResponse.GetUserDataType.USER.getValue());
							startActivity(i);
							finish();
						}
					});
					builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					alert = builder.create();
					alert.show();
				} else {
					// An unrecognised host leaves nothing to show.
					finish();
				}
			} else {
				finish();
			}
		} else if (!Utils.isEmptyResult(msg)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle("Announcement");
			builder.setMessage(msg);
			builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			alert = builder.create();
			alert.show();
		} else {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is rebuilt on every onResume, so dismissing it here means returning to the
		// activity shows a fresh copy instead of two.
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
	}
}
