/*
 * Subclasses the GCM library receiver only to name the intent service that incoming GCM intents
 * are handed to.
 */
package com.MIVEVEX.nl.gcm;

import android.content.Context;

/**
 * Hiding the {@link com.google.android.gcm.GCMBroadcastReceiver} class.
 */
public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

	/* (non-Javadoc)
	 * @see com.google.android.gcm.GCMBroadcastReceiver#getGCMIntentServiceClassName(android.content.Context)
	 */
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// Must equal GCMIntentService's fully qualified class name, which the compiler does not
		// check.
		return "com.MIVEVEX.nl.gcm.GCMIntentService";
	}

}
