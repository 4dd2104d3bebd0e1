/*
 * Handles the GCM lifecycle callbacks, and each one logs and broadcasts a localized status line
 * through CommonUtilities.displayMessage before acting. Registration forwards the new id to
 * ServerUtilities.register, and unregistration undoes the server side only if it was recorded as
 * done. An incoming message is broadcast as-is and may become a system notification when no
 * activity is visible and its bundle carries numeric msg_id and acct values.
 */
package com.MIVEVEX.nl.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.Utils;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
	private static final boolean DEBUG = false;

    public GCMIntentService() {
        // The base class registers and filters messages under this sender id.
        super(CommonUtilities.SENDER_ID);
    }

    /* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBaseIntentService#onRegistered(android.content.Context, java.lang.String)
	 */
	@Override
    protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_registered));
        // Runs the server retry loop, which can sleep between attempts before returning.
        ServerUtilities.register(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	Log.i(TAG, "Device unregistered");
        CommonUtilities.displayMessage(context, getString(R.string.gcm_unregistered));
        // The server flag is set only after a successful POST, so an unregister that follows a
        // failed server registration skips the server call.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            ServerUtilities.unregister(context, registrationId);
        } else {
            // This callback results from the call to unregister made on
            // ServerUtilities when the registration to the server failed.
        	Log.i(TAG, "Ignoring unregister callback");
        }
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	Log.i(TAG, "Received message");
        String message = getString(R.string.gcm_message);
        Bundle b = intent.getExtras();
        // The raw alert extra is broadcast, not the localized gcm_message text.
        CommonUtilities.displayMessage(context, b.getString(CommonUtilities.EXTRA_MESSAGE));
        generateNotification(context, b);
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
    	Log.i(TAG, "Received deleted messages notification");
        // The total from GCM is formatted into the localized string.
        String message = getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);
  
    }

    @Override
    public void onError(Context context, String errorId) {
    	Log.i(TAG, "Received error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	Log.i(TAG, "Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context, getString(R.string.gcm_recoverable_error, errorId));
        // Leaves the decision to retry to the base class.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     * The bundle carries the "alert", "msg_id" and "acct" extras.
     */
    private static void generateNotification(Context context, Bundle b) {	
    	
    	// If the app is in foreground already don't create a notification
        if (MyApplication.isActivityVisible()) { return; }
    	String appName = context.getString(R.string.app_name);
        String message = b.getString(CommonUtilities.EXTRA_MESSAGE);
        String msgID = b.getString("msg_id");
        // Minus one marks a value that was not parsed, and it blocks the notification below.
        int msgIDint = -1;
        String session = b.getString("acct");
        int sessionInt = -1;

        UserProfile userProfile = AppData.getInstance().userProfile;

        try {

        	// Session is parsed first, so a null or non-numeric acct throws before msg_id is read;
        	// Integer.parseInt(null) also throws NumberFormatException.
        	sessionInt = Integer.parseInt(session);
        	msgIDint = Integer.parseInt(msgID);
        }
        catch ( NumberFormatException e ) {
        	// Only sessionInt is reset, but that is enough to block the notification: with acct
        	// "7" and msg_id "abc", sessionInt becomes 7, msgIDint stays -1, and then sessionInt
        	// is reset to -1.
        	sessionInt = -1;
        }
        	
        // Both ids must be non-negative; for example acct "3" with msg_id "42" passes and 42 is
        // handed on.
        if ( msgIDint > -1 && sessionInt > -1 ) {
    		// The app name is passed as the title and the alert text as the body.
    		Utils.sendPushNotification(context, msgIDint, null, appName, message, 5);
        }
    }

}
