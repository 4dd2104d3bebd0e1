/*
 * Holds the GCM sender id, the broadcast action and the extra key shared by the gcm package, and
 * relays status text to in-app listeners.
 */
package com.MIVEVEX.nl.gcm;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

    public static final String SENDER_ID = "863861249037";
    public static final String EXTRA_MESSAGE = "alert";
    public static final String DISPLAY_MESSAGE_ACTION = "com.MIVEVEX.nl.gcm.DISPLAY_MESSAGE";
    
    static final String TAG = "GCM::Nightline";

    /**
     * Sends an implicit broadcast with the text under EXTRA_MESSAGE, so listeners must filter on
     * DISPLAY_MESSAGE_ACTION and read that same key.
     */
    static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }

}
