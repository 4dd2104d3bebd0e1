/*
 * Presents the app's preference screen, built in code, and routes each toggle or list choice into
 * either the user profile or the local settings store. onCreate caches the shared profile and
 * settings objects from AppData. onStart rebuilds the whole screen from their current values.
 * onPreferenceChange maps each preference key to a store write, turning checkbox booleans into
 * "0"/"1" strings. Leaving through back or up first sends the notifications value to the server
 * with UpdateMyInfo and only closes when that task calls onFinish; dialog builders cover clearing
 * the image cache and deleting the account.
 */
package com.MIVEVEX.chatapp.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.model.NotificationValues;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.UpdateMyInfo;
import com.MIVEVEX.chatapp.utils.FileCache;
import com.MIVEVEX.chatapp.utils.JSONLoaderImpl;
import com.MIVEVEX.chatapp.utils.MultiSelectListPreference;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetURL;
import com.flurry.android.FlurryAgent;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

/**
 * Acts as the change listener for every preference that calls setOnPreferenceChangeListener(this);
 * onPreferenceChange dispatches on the preference key, so a new preference needs a matching key
 * branch there.
 */
public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private static final String TAG = "Settings";
    /**
     * Key of the auto-play checkbox itself; the value it shows and writes lives under the separate
     * "autoPlayGreeting" store key.
     */
    private static final String SETTINGS_AUTO_GREETING = "settingsAutoGreeting";
    /**
     * Public, non-final key shared by the play-next checkbox and its onPreferenceChange branch;
     * the stored value goes under PreferencesSettings.PLAY_NEXT_GREETING instead.
     */
    public static String PLAY_NEXT_GREETING = "playNextGreeting";

    /**
     * Created in onCreate so the clear-cache dialog can write the remaining cache size into its
     * summary.
     */
    private Preference clearImageCache;
    /**
     * Created on the UI thread in onCreate, so runnables posted to it run on that thread.
     */
    private Handler handler;
    private CheckBoxPreference autoPlayGreeting;
    private CheckBoxPreference playNextGreeting;
    private MultiSelectListPreference debugLevel;
    String timeoutSummary;
    String metricString;
    String showBlockedUsersSummary;
    /**
     * One shared NetConnection instance, used by UpdateSettings for its post.
     */
    public static NetConnection netConnection = NetConnection.getInstance();
    private ListPreference timeout;
    private ListPreference metric;
    /**
     * Task started by onBackPressed, kept in a field so onDestroy can cancel it if the screen goes
     * away first.
     */
    private UpdateMyInfo updateSettings;
    private String noInternet;
    private ImageLoader imageLoader;
    private UserProfile userProfile;

    private PreferencesSettings preferencesSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userProfile = AppData.getInstance().userProfile;
        preferencesSettings = AppData.getInstance().preferencesSettings;
        timeoutSummary = getResources().getString(R.string.settings_timeout_summary);
        showBlockedUsersSummary = getResources().getString(R.string.settings_show_blocked_users_summary);
        // A profile metric of "0" gives "mi" and any other value gives "km"; the profile value
        // must be non-null because equals is called on it.
        metricString = userProfile.metric().equals("0") ? "mi" : "km";
        noInternet = getResources().getString(R.string.no_internet);
        // A standalone Preference; the clear-cache dialog is the only code that changes it.
        clearImageCache = new Preference(this);
        handler = new Handler();
        // The up arrow's android.R.id.home click is routed to onBackPressed, so up and back share
        // the save-then-close path.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        imageLoader = ((MyApplication) getApplication()).getImageLoader();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            // Goes through onBackPressed rather than finish so the notifications value is sent
            // before the screen closes.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        // Rebuilt on every start, not only in onCreate, so checkboxes and summaries show the
        // stores' current values each time the screen becomes visible; the rebuild also re-saves
        // the version text.
        setPreferenceScreen(createPreferenceHierarchy());
        super.onStart();
        // Start FlurryAgent Session
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("Preference Time", true);
    }

    @Override
    public void onBackPressed() {
        // Sends only the notifications value. The screen stays open until the task's onFinish
        // runs, which performs the normal back handling and the slide-right transition.
        JsonObject json = new JsonObject();
        json.addProperty("notifications", userProfile.notifications());
        updateSettings = new UpdateMyInfo(json, this);
        updateSettings.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
            @Override
            public void onFinish(Response result) {
                // Settings.super is required so the inherited back handling runs; calling this
                // override again would start another upload.
                Settings.super.onBackPressed();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        // The back press returns at once; the screen closes later from onFinish.
        updateSettings.executeParallel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when back was never pressed; otherwise the pending upload is cancelled with
        // interruption.
        if (updateSettings != null) {
            updateSettings.cancel(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // End FlurryAgent Session and end timer
        FlurryAgent.endTimedEvent("Preference Time");
        FlurryAgent.onEndSession(this);
    }

    /**
     * Builds two titled categories, a third, empty category and a version row under a new root.
     * Every checkbox and list is non-persistent, so Android keeps nothing in its own
     * SharedPreferences. The shown state comes only from the stores read here, and every change
     * flows through onPreferenceChange.
     */
    private PreferenceScreen createPreferenceHierarchy() {

        // Load titles and summaries
        String myProfileNotSet = getResources().getString(R.string.my_profile_not_set);
        String appSettingsTitle = getResources().getString(R.string.app_settings);
        String updateMyLocationTitle = getResources().getString(R.string.update_my_location);
        String updateMyLocationSummary = getResources().getString(R.string.update_my_location_summary);
        String autoPlayGreetingTitle = getResources().getString(R.string.auto_greeting);
        String playNextGreetingTitle = getResources().getString(R.string.play_next_greeting);
        String autoPlayGreetingSummary = getResources().getString(R.string.auto_greeting_summary);
        String playNextGreetingSummary = getResources().getString(R.string.play_next_summary);
        String measuringSystemTitle = getResources().getString(R.string.measuring_system);
        String imperialTitle = getResources().getString(R.string.imperial);
        String metricTitle = getResources().getString(R.string.metric);

        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        // App Settings
        // ----------------------------------------------------------

        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle(appSettingsTitle);
        root.addPreference(category);

        // auto play greeting
        autoPlayGreeting = new CheckBoxPreference(this);
        autoPlayGreeting.setKey(SETTINGS_AUTO_GREETING);
        autoPlayGreeting.setTitle(autoPlayGreetingTitle);
        autoPlayGreeting.setPersistent(false);
        // Reads the "autoPlayGreeting" store key, which differs from the preference key;
        // onPreferenceChange writes the same store key.
        autoPlayGreeting.setChecked(preferencesSettings.getBoolForKey("autoPlayGreeting"));
        autoPlayGreeting.setSummary(autoPlayGreetingSummary);
        autoPlayGreeting.setOnPreferenceChangeListener(this);
        category.addPreference(autoPlayGreeting);

        playNextGreeting = new CheckBoxPreference(this);
        playNextGreeting.setKey(PLAY_NEXT_GREETING);
        playNextGreeting.setTitle(playNextGreetingTitle);
        playNextGreeting.setPersistent(false);
        playNextGreeting.setChecked(preferencesSettings.getBoolForKey(PreferencesSettings.PLAY_NEXT_GREETING));
        playNextGreeting.setSummary(playNextGreetingSummary);
        playNextGreeting.setOnPreferenceChangeListener(this);
        category.addPreference(playNextGreeting);

        // update my location
        CheckBoxPreference updateMyLocation = new CheckBoxPreference(this);
        updateMyLocation.setKey("toggle_update_location");
        updateMyLocation.setTitle(updateMyLocationTitle);
        updateMyLocation.setPersistent(false);
        // Stored as a string flag: only "1" shows as checked, and the stored value must be
        // non-null since equals is called on it.
        updateMyLocation.setChecked(preferencesSettings.getStringForKey(PreferencesSettings.UPDATE_MY_LOCATION).equals("1"));
        updateMyLocation.setSummary(updateMyLocationSummary);
        updateMyLocation.setOnPreferenceChangeListener(this);
        category.addPreference(updateMyLocation);

        // Measuring System
        String[] metric_entries = {imperialTitle, metricTitle};
        // Entry values match the profile metric codes, so setValue with the profile value
        // preselects the current system.
        String[] metric_entry_values = {"0", "1"};

        metric = new ListPreference(this);
        metric.setEntries(metric_entries);
        metric.setEntryValues(metric_entry_values);
        metric.setPersistent(false);
        metric.setValue(userProfile.metric());
        metric.setDialogTitle(measuringSystemTitle);
        metric.setKey("list_metric");
        metric.setTitle(measuringSystemTitle);
        // Taken from metricString rather than from the list value: a profile value of "0" gives
        // "mi" and therefore the imperial title.
        metric.setSummary(metricString.equals("mi") ? imperialTitle : metricTitle);
        metric.setOnPreferenceChangeListener(this);
        category.addPreference(metric);

        // blocked users
        Preference showBlockedUsers = new Preference(this);
        showBlockedUsers.setKey("show_blocked_users");
        showBlockedUsers.setTitle(getResources().getString(R.string.settings_show_blocked_users));
        showBlockedUsers.setSummary(showBlockedUsersSummary);
        // Tapping launches BlockedUsersActivity through the attached intent; no change listener is
        // set because nothing is stored.
        showBlockedUsers.setIntent(new Intent(this, BlockedUsersActivity.class));
        category.addPreference(showBlockedUsers);

        // -----------------------------------------------------------

        PreferenceCategory preferenceCategory = new PreferenceCategory(this);
        preferenceCategory.setTitle(" ");
        root.addPreference(preferenceCategory);

        // How did you hear about us
        // ----------------------------------------------------------
        String[] how_did_you_hear_options = MyApplication.getRes().getStringArray(
                R.array.how_did_you_hear_array);
        String heard = userProfile.heard();

        ListPreference how_did_you_hear = new ListPreference(this);
        how_did_you_hear.setEntries(how_did_you_hear_options);
        // Entries double as values, so the chosen display text itself becomes the stored "heard"
        // value and the new summary.
        how_did_you_hear.setEntryValues(how_did_you_hear_options);
        how_did_you_hear.setPersistent(false);
        how_did_you_hear.setDialogTitle(MyApplication
                .getResString(R.string.how_did_you_hear_dialog_title));
        how_did_you_hear.setKey("list_hear");
        how_did_you_hear.setTitle(MyApplication.getResString(R.string.how_did_you_hear));
        // With no saved answer the summary shows the prompt string; otherwise it shows the saved
        // option text.
        how_did_you_hear
                .setSummary(Utils.isEmptyResult(heard) ? MyApplication
                        .getResString(R.string.how_did_you_hear_summary) : heard);
        how_did_you_hear.setOnPreferenceChangeListener(this);
        // Preselects only when an answer exists, leaving the list without a selection otherwise.
        if (!Utils.isEmptyResult(heard)) {
            how_did_you_hear.setValue(heard);
            how_did_you_hear.setDefaultValue(heard);
        }
        preferenceCategory.addPreference(how_did_you_hear);

        // Receive promotional messages
        CheckBoxPreference optIn = new CheckBoxPreference(this);
        optIn.setKey("toggle_promos");
        optIn.setTitle(MyApplication.getResString(R.string.receive_promotions));
        optIn.setPersistent(false);
        // The profile stores opt-in as "0"/"1"; only "1" checks the box.
        optIn.setChecked(userProfile.optIn().equals("1"));
        optIn.setOnPreferenceChangeListener(this);
        preferenceCategory.addPreference(optIn);

        // -----------------------------------------------------------

        PreferenceCategory preferenceCategory1 = new PreferenceCategory(this);
        preferenceCategory1.setTitle("");
        root.addPreference(preferenceCategory1);

        // Change Debug Level
        String[] debug_level_entries = MyApplication.getRes().getStringArray(
                R.array.debug_level_array);
        // Values "0" to "3" also serve as indexes into the summary array that onPreferenceChange
        // reads.
        String[] debug_level_entry_values = {"0", "1", "2", "3"};

        ListPreference debug_level = new ListPreference(this);
        debug_level.setEntries(debug_level_entries);
        debug_level.setEntryValues(debug_level_entry_values);
        debug_level.setPersistent(false);
        debug_level.setDialogTitle(MyApplication.getResString(R.string.debug_dialog_title));
        debug_level.setTitle(MyApplication.getResString(R.string.debug_level));
        debug_level.setSummary(MyApplication.getResString(R.string.debug_level_summary));
        // Because the list is non-persistent and setValue is never called, this default is applied
        // on attach, so the list opens on "0" after each rebuild.
        debug_level.setDefaultValue("0");
        debug_level.setKey("debug_level");
        debug_level.setOnPreferenceChangeListener(this);
        preferenceCategory.addPreference(debug_level);

        Preference emailDev = new Preference(this);
        emailDev.setTitle(MyApplication.getResString(R.string.email_dev));
        emailDev.setSummary(MyApplication.getResString(R.string.email_dev_summary));
        emailDev.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Hands Utils.sendDebugEmail a WeakReference to this activity; returning false
                // leaves the click unconsumed.
                Utils.sendDebugEmail(new WeakReference<Activity>(Settings.this));
                return false;
            }
        });
        preferenceCategory.addPreference(emailDev);

        // Stays empty if the package lookup throws.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        String accountID = userProfile.accountID();
        // Shows the account ID times 1024, or 0 when the ID is null or empty; for example "12"
        // becomes 12288. Any other ID must be a decimal integer for parseInt.
        int a = (accountID == null || accountID.equals("")) ? 0 : (Integer.parseInt(accountID) * 1024);

        Preference versionPref = new Preference(this);
        // The version_field format receives the version name and that number.
        String versionAccountId = String.format(getResources().getString(R.string.version_field), version, a);

        versionPref.setSummary(versionAccountId);
        // Also saved to the settings store; updateSettings writes and logs only when the text
        // differs from what is already stored.
        updateSettings("versionAccountId", versionAccountId);

        root.addPreference(versionPref);

        return root;
    }

    /**
     * Builds a share chooser that lists the two social packages first, each with its own text,
     * followed by other plain-text ACTION_SEND handlers with the email subject and body.
     */
    private void shareHardlineChat() {
        final String facebookText = getResources().getString(R.string.share_on_facebook);
        final String twitterText = getResources().getString(R.string.share_on_twitter);
        final String emailSubject = getResources().getString(R.string.share_on_email_subject);
        final String emailText = getResources().getString(R.string.share_on_email_text);

        String pkgFacebook = "com.facebook.katana";
        String pkgTwitter = "com.twitter.android";

        // Holds the two social package names, in the order their intents are added.
        final List<String> emailApps = new ArrayList<String>();
        emailApps.add(pkgFacebook);
        emailApps.add(pkgTwitter);

        final List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");

        // Every activity that accepts plain-text ACTION_SEND; when none exist, nothing is shown.
        final List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);

        if (!resInfo.isEmpty()) {
            // Looping over packages on the outside fixes the social order whatever the resolver
            // order is: a match on the first package gets facebookText and a match on the second
            // gets twitterText.
            for (String emailApp : emailApps) {
                for (ResolveInfo info : resInfo) {
                    String packageName = info.activityInfo.packageName;

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");

                    if (StringUtils.equals(packageName, emailApp) && StringUtils.equals(emailApp, pkgFacebook)) {
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, facebookText);
                        intent.setPackage(packageName);
                        targetedShareIntents.add(intent);
                        continue;
                    } else if (StringUtils.equals(packageName, emailApp)) {
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, twitterText);
                        intent.setPackage(packageName);
                        targetedShareIntents.add(intent);
                        continue;
                    }
                }
            }

            // add gmail and other email clients after the above social apps
            for (ResolveInfo info : resInfo) {
                String packageName = info.activityInfo.packageName;

                // Stops at the first resolver that belongs to a social package, so only handlers
                // listed before it get an email intent.
                if (emailApps.contains(packageName))
                    break;

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
                intent.setPackage(packageName);
                targetedShareIntents.add(intent);
            }

            // then, let user choose
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents
                    .size() - 1), "Share Hardline Chat using..");
            // The last collected intent became the chooser's base and the rest go in as initial
            // intents. The list is never empty here: the first resolver is either a social
            // package, which the first loop added, or a handler the second loop adds.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
            startActivity(chooserIntent);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Checkbox values arrive as Boolean, so "true"/"false" become "1"/"0" to match the string
        // flags in the stores; list values pass through unchanged.
        String val = String.valueOf(newValue);
        if (val.equals("false"))
            val = "0";
        else if (val.equals("true"))
            val = "1";

        String pref = preference.getKey();
        Log.i(TAG, "[settings] pref: " + pref + " val: " + val + "newValue: " + newValue);
        // The location toggle writes to the settings store; the string branches below write to the
        // user profile.
        if (pref.equals("toggle_update_location")) {
            updateSettings("updateMyLocation", val);
            if ("0".equals(val))
                FlurryAgent.logEvent("Disable update location");
            else
                FlurryAgent.logEvent("enable update location");
        } else if (pref.equals("toggle_stealth_mode")) {
            updateAccountInfo("stealth", val);
            if ("1".equals(val)) {

            }
        } else if (pref.equals("list_metric")) {
            updateAccountInfo("metric", val);
            // Uses fixed English words here, unlike the resource titles used when the screen is
            // built.
            preference.setSummary(val.equals("0") ? "Imperial" : "Metric");
        } else if (pref.equals("list_hear")) {
            updateAccountInfo("heard", val);
            preference.setSummary(val);
        } else if (pref.equals("toggle_promos")) {
            updateAccountInfo("optIn", val);
        } else if (pref.equals("notifications")) {
            // Expects a Set of strings for this key; NotificationValues folds it into one int,
            // which is stored as its decimal string.
            Set<String> set = (Set<String>) newValue;
            int value = NotificationValues.getIntFromString(set);
            preference.setSummary(NotificationValues.getHuman(value));
            updateAccountInfo("notifications", Integer.toString(value));
        } else if (pref.equals("debug_level")) {
            updateAccountInfo("debug_level", val);
            // The chosen value indexes the summary array, so "2" selects its third entry; the
            // value must be one of the list's numeric entry values.
            preference.setSummary(MyApplication.getRes()
                    .getStringArray(R.array.debug_level_array_summary)[Integer.valueOf(val)]);
            // Runs after the profile write for the new level.
            NetConnection.setDebugLevel();
        } else if (pref.equals(SETTINGS_AUTO_GREETING)) {
            // Keeps the raw boolean rather than the "0"/"1" form because these keys go through the
            // boolean setter.
            boolean value = Boolean.parseBoolean(String.valueOf(newValue));
            updateSettings("autoPlayGreeting", value);

            // Turning auto-play off also clears play-next and unchecks its box, so play-next is
            // not left on without auto-play.
            if (!value) {
                updateSettings(PreferencesSettings.PLAY_NEXT_GREETING, value);
                playNextGreeting.setChecked(value);
            }

        } else if (pref.equals(Settings.PLAY_NEXT_GREETING)) {
            boolean value = Boolean.parseBoolean(String.valueOf(newValue));
            updateSettings(PreferencesSettings.PLAY_NEXT_GREETING, value);

            // Mirror rule: turning play-next on also turns auto-play on and checks its box.
            // Through this screen, play-next is therefore only on together with auto-play.
            if (value) {
                updateSettings("autoPlayGreeting", value);
                autoPlayGreeting.setChecked(true);
            }
        }

        // Returning true accepts every change, so each preference updates its own checked state or
        // value.
        return true;
    }

    /**
     * Only stores the value in the user profile if it changed
     */
    private void updateAccountInfo(final String key, final String value) {
        // Skips unchanged values; the stored string must be non-null because equals is called on
        // it.
        if (!userProfile.getStringForKey(key).equals(value)) {
            Log.d(TAG, "[settings] updateAccountInfo: " + key + " " + value);
            userProfile.setStringForKey(key, value);
        }
    }

    // stores a setting if its value changed
    private void updateSettings(final String key, final String value) {
        // A changed value is written and also logged as a "Save Settings" event; an unchanged one
        // is neither. The stored value must be non-null for equals.
        if (!preferencesSettings.getStringForKey(key).equals(value)) {
            FlurryAgent.logEvent("Save Settings");
            preferencesSettings.setStringForKey(key, value);
        }
    }

    // stores a boolean setting
    private void updateSettings(String key, boolean value) {
        // Writes unconditionally, with no change check and no analytics event.
        preferencesSettings.setBooleanForKey(key, value);
    }

    /**
     * Clear the image cache
     */
    public Dialog clearImageCacheDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Clear image cache?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both the disk and memory caches are cleared before the size is read.
                        imageLoader.clearDiscCache();
                        imageLoader.clearMemoryCache();
                        // Posted to the UI-thread handler, so the directory size is measured after
                        // this click handler returns; the summary then shows the remaining size as
                        // readable text.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                long cacheSize = FileCache.dirSize(StorageUtils
                                        .getCacheDirectory(getApplication()));
                                clearImageCache.setSummary(Utils.humanReadableByteCount(cacheSize,
                                        true));
                            }
                        });
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel
                    }
                });

        return builder.create();
    }

    /**
     * Delete the users account from the system
     */
    public Dialog deleteMyAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.delete_account))
                .setMessage(getResources().getString(R.string.delete_account_confirm))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK starts the server-side deletion; Cancel only closes the dialog.
                        deleteMyAccount();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel
                    }
                });


        return builder.create();
    }

    public void deleteMyAccount() {
        // Anonymous loader subclass whose callbacks decide what happens after the "ea" API call.
        JSONLoaderImpl loader = new JSONLoaderImpl(this) {
            @Override
            public void onLoadFinished(JSONObject response) {
                AppData appData = AppData.getInstance();
                // Both local stores are wiped only in the success callback; a failed request
                // leaves them untouched.
                appData.userProfile.clearAll();
                appData.preferencesSettings.clearAll();

                // Deletes the file behind the media URI that Utils builds for 101.
                Uri photoUri = Utils.getOutputMediaFileUri(101, Settings.this);
                new File(photoUri.getPath()).delete();

                // Result code 601 is set before finish so the launching activity receives it; the
                // login screen is started afterwards.
                Settings.this.setResult(601);
                Settings.this.finish();

                Intent intent = new Intent(Settings.this, LoginActivity.class);
                Settings.this.startActivity(intent);
            }

            @Override
            public void onError(Throwable error) {
                // On failure nothing is cleared and this screen stays open with an error popup.
                Utils.errorPopup(Settings.this.getResources().getString(R.string.delete_account_error), Settings.this);
            }

        };

        loader.setMessage("Deleting your account..");
        // Posts the "ea" call with a null second argument; the message above is set on the loader
        // before the call.
        loader.postAPICall("ea", null);
    }

    /**
     * Non-static inner task that reads the outer userProfile, uploads six profile fields and then
     * finishes the given activity. The constructor needs a live activity because it builds the
     * progress dialog from it straight away.
     */
    @SuppressWarnings("deprecation")
    public class UpdateSettings extends AsyncTask<Void, Void, Void> {

        private final WeakReference<Activity> weakActivity;
        private final Dialog refreshDialog;
        private DialogParams dialogParams;

        public UpdateSettings(Activity myActivity) {
            weakActivity = new WeakReference<Activity>(myActivity);
            this.dialogParams = new DialogParams(weakActivity.get().getString(
                    R.string.dialog_updating_settings));
            refreshDialog = Utils.customDialog(dialogParams, weakActivity.get());
        }

        @Override
        protected void onPreExecute() {
            refreshDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // The URL is built from the account ID and password stored in the profile.
            String updateUrl = NetURL.updateMyInfo(userProfile.accountID(), userProfile.password());

            JsonObject encodedObjects = new JsonObject();
            encodedObjects.addProperty("timeout", userProfile.timeout());
            encodedObjects.addProperty("stealth", userProfile.stealth());
            encodedObjects.addProperty("metric", userProfile.metric());
            encodedObjects.addProperty("heard", userProfile.heard());
            encodedObjects.addProperty("opt_in", userProfile.optIn());
            encodedObjects.addProperty("notifications", userProfile.notifications());

            String updateMyInfoJSON = encodedObjects.toString();

            Log.i(TAG, "[settings] updateMyInfoJSON: " + updateMyInfoJSON);

            // The JSON text is Base64-encoded from its bytes in the platform default charset and
            // sent as the single multipart part "data".
            String data = Base64.encodeToString(updateMyInfoJSON.getBytes(), Base64.DEFAULT);

            MultipartEntity entity = new MultipartEntity();
            try {
                entity.addPart("data", new StringBody(data));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                // Any exception, including a missing network, leads to the no-internet toast; a
                // response is only logged.
                String jsonResult = netConnection.post(updateUrl, entity,
                        "http://api.service.example");
                Log.i(TAG, "[settings] updateMyInfoJSON jsonResultString: " + jsonResult);
            } catch (Exception e) {
                Utils.toast(noInternet, Settings.this);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            Activity myActivity = weakActivity.get();
            // Dismisses only while the activity is still referenced and the dialog is showing.
            if (myActivity != null && refreshDialog.isShowing()) {
                refreshDialog.dismiss();
            }


            // Finishes the activity whether or not the post succeeded.
            if (myActivity != null) {
                myActivity.finish();
            }

            // Called on the outer Settings instance, not on the weakly held activity.
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void executeParallel(Void... params) {
            // From Honeycomb onward plain execute runs tasks one at a time, so the thread pool
            // executor is chosen explicitly to run alongside other tasks; earlier versions use
            // execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            else
                execute(params);
        }

    }
}
