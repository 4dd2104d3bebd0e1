// Stand-in for the Facebook Android SDK 3.x settings (no network): the install report is accepted and only logged.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {
    public static void publishInstallAsync(Context context, String applicationId) {
        Log.d("Settings", "publishInstallAsync " + applicationId);
    }
}
