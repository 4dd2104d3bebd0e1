/*
 * Drives a polling loop built from one-shot alarms. The start variants arm an elapsed-realtime
 * wakeup alarm that broadcasts back to this receiver with the profile's account id and password,
 * and onReceive passes them on to AnnouncementService, which re-arms or stops the alarm after each
 * poll. Every start variant uses request code 0 and FLAG_CANCEL_CURRENT, so each arming replaces
 * the previous one, and stop cancels through an intent that matches.
 */
package com.MIVEVEX.nl.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.repository.UserProfile;

public class AnnouncementReceiver extends BroadcastReceiver {

    private static final boolean DEBUG = false;
    private static final String TAG = "AnnouncentmentReceiver";

    public static final String ACTION_RESP = "com.MIVEVEX.nl.intent.action.ANNOUNCEMENT_PROCESSED";

    // elapsedRealtime() + 1000 = 1 second
    public static final long ANNOUNCEMENT_START = SystemClock.elapsedRealtime() + 1000L;
    /**
     * Delay in milliseconds used by the start overloads that take no explicit delay, which matches
     * the 5 s re-arm in AnnouncementService.
     */
    public static final long ANNOUNCEMENT_INTERVAL = 5000L;

    @Override
    public void onReceive(Context context, Intent intent) {

        String accountID = intent.getStringExtra("accountID");
        String password = intent.getStringExtra("password");

        Intent aIntent = new Intent(context, AnnouncementService.class);
        aIntent.putExtra("accountID", accountID);
        aIntent.putExtra("password", password);

        // A boxed Boolean keeps "extra absent" apart from "extra false".
        Boolean receivingLiveConnection = null;
        if (intent.hasExtra("receivingLiveConnection")) {
            receivingLiveConnection = intent.getBooleanExtra("receivingLiveConnection", false);
        }

        // Only an explicit false is forwarded; when the extra is true or absent it is left off, so
        // the service keeps its static flag unchanged.
        if (receivingLiveConnection != null && !receivingLiveConnection) {
            aIntent.putExtra("receivingLiveConnection", receivingLiveConnection);
        }

        // From Android 8.0 a background start must go through startForegroundService, and
        // AnnouncementService calls startForeground in onCreate to honour it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(aIntent);
        } else {
            context.startService(aIntent);
        }
    }

    public static void stop(final Context context) {

        if (context == null) {
            return;
        }

        // Intent matching ignores extras, so this bare intent with request code 0 finds the alarm
        // that start armed with credentials.
        Intent alarmIntent = new Intent(context, AnnouncementReceiver.class);

        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pIntent);
    }

    public static void start(Activity activity, Long announcementStart) {

        UserProfile up = AppData.getInstance().userProfile;

        AlarmManager alarmMgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, AnnouncementReceiver.class);

        // With no profile nothing is armed, which ends the polling loop.
        boolean isUserProfileReady = (up != null);
        if (isUserProfileReady) {

            try {
                // Create a PendingIntent to be triggered by the alarm
                intent.putExtra("accountID", up.accountID());
                intent.putExtra("password", up.password());
                // FLAG_CANCEL_CURRENT drops any earlier PendingIntent so the alarm carries the
                // current credentials.
                PendingIntent pIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // The device wakes up to deliver the broadcast ANNOUNCEMENT_INTERVAL (5000 ms)
                // from now.
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ANNOUNCEMENT_INTERVAL, pIntent);
            } catch (RuntimeException re) {
                // Errors from the profile getters or the alarm service are logged and swallowed,
                // so the caller is not told that no alarm may be armed.
                Log.e(TAG, "RuntimeException", re);
            }
        }
    }

    /**
     * Same arming as the Activity variant, but callable from any Context such as a service.
     */
    public static void start(Context context) {

        UserProfile up = AppData.getInstance().userProfile;

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AnnouncementReceiver.class);

        boolean isUserProfileReady = (up != null);
        if (isUserProfileReady) {

            try {
                // Create a PendingIntent to be triggered by the alarm
                intent.putExtra("accountID", up.accountID());
                intent.putExtra("password", up.password());
                PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ANNOUNCEMENT_INTERVAL, pIntent);
            } catch (RuntimeException re) {
                Log.e(TAG, "RuntimeException", re);
            }
        }
    }

    /**
     * The delay comes from announcementStart in milliseconds; for example AnnouncementService
     * passes 10000 when offline, so the next poll fires ten seconds later.
     */
    public static void start(Context context, Intent intent, Long announcementStart) {

        UserProfile up = AppData.getInstance().userProfile;

        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent aIntent = new Intent(context, AnnouncementReceiver.class);

        boolean isUserProfileReady = (up != null);
        if (isUserProfileReady) {

            try {
                // Create a PendingIntent to be triggered by the alarm
                aIntent.putExtra("accountID", up.accountID());
                aIntent.putExtra("password", up.password());
                PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, aIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                // A null announcementStart fails while unboxing and is caught below, leaving no
                // alarm armed.
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + announcementStart, pIntent);
            } catch (RuntimeException re) {
                Log.e(TAG, "RuntimeException", re);
            }
        }
    }

    /**
     * Entry point for activities that forwards ANNOUNCEMENT_START, a value fixed when the class
     * was loaded.
     */
    public static void start(Activity activity) {
        AnnouncementReceiver.start(activity, ANNOUNCEMENT_START);

    }

}
