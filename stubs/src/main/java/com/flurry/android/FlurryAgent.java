// Stand-in for the Flurry Analytics SDK (no network): sessions and events are accepted and only logged.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session start: " + context);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session end: " + context);
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "event: " + eventId);
    }

    public static void logEvent(String eventId, boolean timed) {
        Log.d(TAG, "event: " + eventId + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventId) {
        Log.d(TAG, "timed event end: " + eventId);
    }
}
