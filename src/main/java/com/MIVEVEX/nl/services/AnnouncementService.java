/*
 * Performs one poll of the /info endpoint for each alarm-triggered intent, running as a foreground
 * IntentService, and decides how the AnnouncementReceiver alarm goes on. Polling stops when the
 * app is in the background and the profile reports an online timeout, or when the server answers
 * not OK; it retries after 10 s when offline or when the request throws, and after 5 s on success.
 * A response is rebroadcast as ACTION_RESP and may open LiveConnectionActivity for the first
 * account, guarded by a static flag, and AnnouncementActivity for the first announcement that has
 * text.
 */
package com.MIVEVEX.nl.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.AnnouncementActivity;
import com.MIVEVEX.chatapp.activities.LiveConnectionActivity;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Announcement;
import com.MIVEVEX.chatapp.netResponse.Info;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.LiveConnection;
import com.MIVEVEX.chatapp.utils.Utils;

import java.util.List;

public class AnnouncementService extends IntentService {

    private static final String TAG = "AnnouncementService";
    private static final boolean DEBUG = false;

    /**
     * Read once for each service instance; a profile that AppData gets later is not seen by this
     * instance.
     */
    private UserProfile userProfile = AppData.getInstance().userProfile;
    public static NetConnection netConnection = NetConnection.getInstance();

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            channelId = "announceService";
            NotificationChannel chan = new NotificationChannel(channelId, "MyAnnounceService", NotificationManager.IMPORTANCE_NONE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        // Called in onCreate so it comes soon enough after the receiver's startForegroundService
        // on Android 8.0 and later.
        startForeground(101, notification);
    }

    public AnnouncementService() {
        super("AnnouncementService");
    }

    // keep track of whether this service is already processing in receivingLiveConnection
    private static volatile boolean receivingLiveConnection = false;

    @Override
    protected void onHandleIntent(Intent intent) {

        // The flag changes only when the extra is present, and the receiver forwards it only as
        // false, so this path clears the guard and allows a later live connection.
        if (intent.hasExtra("receivingLiveConnection")) {
            receivingLiveConnection = intent.getBooleanExtra("receivingLiveConnection", false);
        }

        // the online timeout is only checked while the app is in the background
        if (!MyApplication.isActivityVisible()) {

            // do a check if user is Online Timed Out
            if (userProfile != null && userProfile.isOnlineTimedOut()) {
                // > terminate the AnnouncementService
                // > which thereby stops making /info calls
                // > and saves battery life
                PendingIntent pIntent = null;

                // Equal by filter to the receiver's alarm intent, so cancel removes the pending
                // poll and the loop ends.
                Intent alarmIntent = new Intent(this, AnnouncementReceiver.class);
                pIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
                AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                alarmMgr.cancel(pIntent);
                return;
            }
        }

        if (!Utils.isOnline(getApplicationContext())) {

            long ten_seconds = 10000;
            // Re-arms in ten seconds with credentials read again from the profile.
            AnnouncementReceiver.start(this, intent, ten_seconds);
            return;
        }

        Info response = null;
        try {
            response = netConnection.getXInfo("/info");
            if (!response.isOK()) {
                // A not-OK answer ends the loop, but the broadcast and launches below still run.
                AnnouncementReceiver.stop(this);
            } else {
                long mInitialDelay = 5000;
                // A successful poll re-arms five seconds later.
                AnnouncementReceiver.start(this, intent, mInitialDelay);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // a failed or unreadable request is tried again, as when offline
            AnnouncementReceiver.start(this, intent, 10000L);
        }

        // Response is null only when getXInfo threw, and then nothing is broadcast or launched.
        if (response != null) {

            Intent resultIntent = new Intent();
            resultIntent.setAction(AnnouncementReceiver.ACTION_RESP);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

            resultIntent.putExtra("responseParcelable", response);
            sendBroadcast(resultIntent);

            List<AccountParcelable> dataList = response.getData();
            AccountParcelable ap = null;
            if (dataList != null && !dataList.isEmpty()) {
                ap = dataList.get(0);
            }

            // The guard stops a new LiveConnectionActivity from opening on every five-second poll
            // until a false extra clears it.
            if (ap != null && !receivingLiveConnection) {

                Intent liveConnectionIntent = new Intent(this, LiveConnectionActivity.class);
                liveConnectionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                liveConnectionIntent.putExtra("accountParcelable", ap);
                liveConnectionIntent.putExtra("noSwipeForInboxMessages", true);
                liveConnectionIntent.putExtra("receivingLiveConnection", true);
                startActivity(liveConnectionIntent);
                // Static and volatile, so the guard outlives this service instance for as long as
                // the process lives.
                receivingLiveConnection = true;
                LiveConnection sendLC = new LiveConnection(null, ap);
                // Acknowledges the same account that was handed to the activity.
                sendLC.execute(LiveConnection.Action.ACK);
            }

            List<Announcement> announcementList = response.getMessage();
            if (announcementList != null && !announcementList.isEmpty()) {
                Announcement a = announcementList.get(0);
                // Only the first announcement is shown, and only when its text is non-empty.
                if (a != null && !TextUtils.isEmpty(a.getMsg())) {
                    // an announcement exists
                    Intent i = new Intent(this, AnnouncementActivity.class);
                    // NEW_TASK is required to start an activity from a service context.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("msg", a.getMsg());
                    i.putExtra("msgurl", a.getMsgurl());
                    startActivity(i);
                }
            }
        }
    }

}
