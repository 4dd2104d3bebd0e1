/*
 * Loads one account's profile and fills a profile fragment's views with it, taking the data either
 * from a server request made on a worker thread or from a parcelable handed to the constructor.
 * The constructor keeps only a weak reference to the fragment and builds the progress dialog from
 * its activity. setAccountID must be called before the task starts for onPreExecute to show that
 * dialog. doInBackground returns the parsed account or null, and onPostExecute turns the result,
 * or else the supplied parcelable, into the fragment's accountParcelable, sets visibility, text
 * and listeners, dismisses the dialog and ends with passData. executeParallel starts the task.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.LiveConnectionActivity;
import com.MIVEVEX.chatapp.activities.ProfileActivity;
import com.MIVEVEX.chatapp.activities.profilePicture.ProfilePictureGestureListener;
import com.MIVEVEX.chatapp.fontedViews.TextViews;
import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The first string argument is the account id and an optional second one is compared with the IVR
 * data type; the result is the parsed account, or null when no request was made or it failed.
 */
public class GetProfileTaskBloated extends AsyncTask<String, Void, NetResponse.Account> {
    NetConnection netConnection;
    /**
     * Parcelable supplied by the caller; when it is non-null, doInBackground skips the request and
     * onPostExecute uses it instead of a server result.
     */
    AccountParcelable ap;
    /**
     * Set by setAccountID and, when a request is made, overwritten with the first task argument; a
     * non-empty value decides both whether the dialog shows and whether the activity's list is
     * reset in onPostExecute.
     */
    private String accountID;
    /**
     * Static and false here, so the debug logging it gates in onPostExecute does not run.
     */
    private static boolean DEBUG = false;
    private static final String TAG = "GetProfileTaskBloated";

    /**
     * Held weakly so the running task does not keep the fragment alive; onPostExecute stops early
     * once it has been cleared.
     */
    private WeakReference<Fragment> weakFragment;
    /**
     * Built in the constructor, shown in onPreExecute and set to null after it is dismissed in
     * onPostExecute.
     */
    private ProgressDialog refreshDialog;
    /**
     * Filled in onPostExecute and read again later by the global layout listener, which runs after
     * onPostExecute has returned.
     */
    private Resources resources;

    /**
     * The fragment must be non-null and attached to an activity when the task is built, because
     * its activity is read at once to create the dialog.
     */
    public GetProfileTaskBloated(Fragment fragment, AccountParcelable ap) {
        this.weakFragment = new WeakReference<Fragment>(fragment);
        this.refreshDialog = new ProgressDialog(weakFragment.get().getActivity());
        this.ap = ap;
        this.netConnection = NetConnection.getInstance();
    }

    /**
     * Runs on the UI thread before doInBackground. The dialog shows only when setAccountID gave a
     * non-empty id, so a null or empty id means no dialog at all. An exception from show is logged
     * and the task goes on.
     */
    @Override
    protected void onPreExecute() {
        refreshDialog.setMessage("Refreshing..");
        refreshDialog.setCancelable(true);
        refreshDialog.setTitle("");
        try {
            if (accountID != null && !TextUtils.isEmpty(accountID)) {
                refreshDialog.show();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: ", ex);
        }
    }

    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    /**
     * Runs on a worker thread. A supplied parcelable returns null at once. Any exception during
     * the request, the parsing or the logging is printed, and the method returns whatever
     * netResponse held at that point, which is null if parsing had not finished.
     */
    @Override
    protected NetResponse.Account doInBackground(String... urls) {
        String toServer;
        String fromServer;
        NetResponse.Account netResponse = null;

        // a provided parcelable needs no server request
        if (ap != null) return null;
        // At least one argument is needed, since this read sits outside the try block and an empty
        // argument list would throw here.
        accountID = urls[0];
        if (urls.length == 2 && urls[1] != null && urls[1].equals(NetResponse.GetUserDataType.IVR.getValue())) {
            NetResponse.GetUserDataType.IVR.getValue();
        } else {
            NetResponse.GetUserDataType.USER.getValue();
        }

        UserProfile userProfile = AppData.getInstance().userProfile;
        try {
            // A null or empty id requests the bare path; an id of "42" turns the path into
            // "/account/42".
            toServer = "/account";
            if (!TextUtils.isEmpty(accountID)) {
                toServer = "/account/" + accountID;
            }
            // Blocking network call, which is why it runs here on the worker thread rather than on
            // the UI thread.
            fromServer = netConnection.get(toServer, "https://api.service.example");
            Gson gson = new Gson();
            // Gson maps the response text straight onto NetResponse.Account; the toString call on
            // the next line throws if the result is null, and the catch below handles that.
            netResponse = gson.fromJson(fromServer, NetResponse.Account.class);
            Log.i(TAG, "[profile] netResponse: " + netResponse.toString());
            Log.i(TAG, "[profile] toServer: " + toServer + " type: USER account_id: " + accountID);
            Log.i(TAG, "[profile] fromServer: " + netResponse);

        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return netResponse;
    }


    /**
     * Runs on the UI thread with doInBackground's result. It returns without touching any view
     * when the fragment is gone, not added, or when neither a result nor a supplied parcelable
     * exists. Otherwise it writes every profile section in order and hands the parcelable to the
     * fragment last.
     */
    @Override
    protected void onPostExecute(final NetResponse.Account account) {
        // The weak reference must hold a ProfileViewFragment, because its fields are used
        // directly; any other fragment type fails this cast.
        final ProfileViewFragment fragment = (ProfileViewFragment) weakFragment.get();
        resources = null;
        if (fragment == null) {
            return;
        }
        // Resources are read only from an added fragment, since a detached fragment cannot supply
        // them; a null result stops the method at the next check.
        if (fragment.isAdded()) {
            resources = fragment.getResources();
        }

        if (resources == null) {
            return;
        }

        final AccountParcelable accountParcelable;
        if (account != null) {
            if (account == null) {
                return;
            }
            // A server result is turned into a parcelable and stored on the fragment, so the
            // fragment's own methods and listeners see the same object used here.
            accountParcelable = Utils.createAccountParcelable(account, -1);
            fragment.accountParcelable = accountParcelable;
        } else {
            // Reached both when a parcelable was supplied and when the request failed; in the
            // second case ap is null, so the check below returns before any view changes.
            accountParcelable = this.ap;
            fragment.accountParcelable = accountParcelable;
        }

        if (accountParcelable == null) {
            return;
        }

        if (DEBUG) {
            Log.i(TAG, "[profileView] GetProfileTask accountParcelable: " + accountParcelable.isPositionEmpty());
        }
        // The blocked flag is copied to the fragment before any listener is built, so handlers
        // that read it see the value for this profile.
        fragment.thisProfileIsBlocked = accountParcelable.getBlocked();
        UserProfile userProfile = AppData.getInstance().userProfile;

        // show profile picture based on the profile type: phone guys vs app guys
        if (accountParcelable.isAppGuys()) {
            // App profiles with one or more pictures hide the single picture view, because those
            // pictures go to the pager set up further down; every other profile keeps the single
            // view visible.
            if (accountParcelable.getProfilePictures() != null && !accountParcelable.getProfilePictures().isEmpty()) {
                fragment.profilePicture.setVisibility(View.GONE);
            } else {
                fragment.profilePicture.setVisibility(View.VISIBLE);
            }
        } else {
            fragment.profilePicture.setVisibility(View.VISIBLE);
        }


        // set status message
        fragment.profileStatusMessage.setText(accountParcelable.getStatusMessage());
        // The status text's height is only known after layout, so the bottom panel is sized in a
        // global layout callback that removes itself after its first run.
        fragment.profileStatusMessage.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {

                        TextViews.RobotoLight statusMessageTextView = (TextViews.RobotoLight) fragment.profileStatusMessage;

                        final float deviceDensity = resources.getDisplayMetrics().density;
                        int statusMessageHeight = statusMessageTextView.getHeight();

                        // Base height is the info row height plus the padding twice. With a row of
                        // 100 px and padding of 10 px, minHeight is 120.
                        int minHeight = (int) fragment.getResources().getDimension(R.dimen.profile_top_info_height) + (int) fragment.getResources().getDimension(R.dimen.profile_top_info_padding) + (int) fragment.getResources().getDimension(R.dimen.profile_top_info_padding);
                        // Converts 17 density units to pixels; at density 2.0 this gives 34 px.
                        int statusMessagePadding = (int) (deviceDensity * 17);
                        ViewGroup.LayoutParams layoutParams = fragment.profileBottomPanel.getLayoutParams();

                        if (accountParcelable.getStatusMessage() == null || accountParcelable.getStatusMessage().equals("")) {
                            fragment.profileBottomPanelMinHeight = minHeight;
                        } else {
                            // With a 40 px status text, the example gives 120 + 40 + 34 = 194 px;
                            // a null or empty message keeps the panel at 120 px.
                            fragment.profileBottomPanelMinHeight = minHeight + statusMessageHeight + statusMessagePadding;
                        }
                        layoutParams.height = fragment.profileBottomPanelMinHeight;
                        fragment.profileBottomPanel.setLayoutParams(layoutParams);

                        // Remove the listener after you are done with the text view.
                        statusMessageTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

        // LIVE CONNECT
       fragment.profileIVRLiveConnect.setVisibility(View.VISIBLE);
        // Phone profiles always go through the recording confirmation, and app profiles do so only
        // when canConnectLive is true; otherwise an incompatible-device popup shows. After
        // confirmation, LiveConnectionActivity opens with the parcelable and requestor set to
        // true. A profile of neither type does nothing on click.
        fragment.profileIVRLiveConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String checkIfOKToRecordTitle = fragment.getResources().getString(R.string.send_live_request);
                String checkIfOKToRecordMsg = fragment.getResources().getString(R.string.live_request_warning);
                String incompatibleDevice = fragment.getResources().getString(R.string.incompatible_device);

                if (accountParcelable.isPhoneGuys()) {
                    fragment.checkIfOKToRecord(checkIfOKToRecordTitle, checkIfOKToRecordMsg, new Runnable() {
                        @Override
                        public void run() {
                            Intent newIntent = new Intent(fragment.getActivity(), LiveConnectionActivity.class);
                            newIntent.putExtra("accountParcelable", accountParcelable);
                            newIntent.putExtra("requestor", true);
                            fragment.startActivity(newIntent);
                        }
                    }, 0x33);
                } else if (accountParcelable.isAppGuys()) {
                    if (accountParcelable.canConnectLive()) {
                        fragment.checkIfOKToRecord(checkIfOKToRecordTitle, checkIfOKToRecordMsg, new Runnable() {
                            @Override
                            public void run() {
                                Intent newIntent = new Intent(fragment.getActivity(), LiveConnectionActivity.class);
                                newIntent.putExtra("accountParcelable", accountParcelable);
                                newIntent.putExtra("requestor", true);
                                fragment.startActivity(newIntent);
                            }
                        }, 0x33);
                    } else {
                        Utils.errorPopup(incompatibleDevice, fragment.getActivity());
                    }
                }
            }
        });

        // VIDEO
        if (accountParcelable.getProfileVideoBoolean()) {
            // The video control is shown or hidden from the profile's video flag on every run, so
            // a reused fragment never keeps the previous profile's state.
            fragment.video.setVisibility(View.VISIBLE);
        } else {
            fragment.video.setVisibility(View.GONE);
        }

        // Called before the greeting widget's visibility is set below, and before prepareAsync is
        // called on the fragment's media player.
        fragment.loadVoiceGreeting(accountParcelable);

        // VOICE MESSAGE
        if (accountParcelable.getHasIVRGreetBoolean()) {
            fragment.voiceGreeting.setVisibility(View.VISIBLE);
            fragment.voiceGreeting.setEnabled(true);
        } else {
            fragment.voiceGreeting.setVisibility(View.GONE);
        }

        // if has voice greeting
        if (accountParcelable.getHasIVRGreetBoolean()) {
            fragment.voiceGreeting.setVisibility(View.VISIBLE);
            fragment.voiceGreeting.setEnabled(true);

            // prepare the greeting unless swiping is off for inbox messages
            if (!fragment.noSwipeForInboxMessages) {
                try {
                    Log.i(TAG, "[onPostExecute] is preparing async");
                    // If preparing fails, a centered toast appears and the method returns at once,
                    // so the status row, info rows, panels, listeners and dialog dismissal further
                    // down are all skipped for this profile.
                    fragment.mediaPlayer.prepareAsync();
                } catch (Exception ex) {
                    Toast toast = Toast.makeText(fragment.getActivity().getApplicationContext(), fragment.getResources().getString(R.string.cannot_play_greeting), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
            } else {
                // With swiping off, the greeting is not prepared here and only the shared static
                // flag on ProfileActivity is set.
                ProfileActivity.notFirstTime = true;
            }
        } else {
            // Without a greeting, the progress widget is put straight into its complete state, so
            // it shows no pending load.
            fragment.voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_COMPLETE);
        }

        // The status code is compared with the three account constants; any other value leaves the
        // status text and icon as they already were.
        int status = accountParcelable.getStatusInt();
        LinearLayout info1 = (LinearLayout) fragment.root.findViewById(R.id.profile_top_info1);

        TextViews.RobotoLight statusMessage = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_top_info_status_message);
        ImageView statusIcon = (ImageView) fragment.root.findViewById(R.id.profile_top_info_status_icon);
        info1.setVisibility(View.VISIBLE);



        if (status == NetResponse.Account.ONLINE) {
            statusMessage.setText(resources.getString(R.string.online));
            statusIcon.setBackgroundResource(R.drawable.icon_status_online);
        } else if (status == NetResponse.Account.AWAY) {
            statusMessage.setText(resources.getString(R.string.away));
            statusIcon.setBackgroundResource(R.drawable.icon_status_away);
        } else if (status == NetResponse.Account.OFFLINE) {
            statusMessage.setText(resources.getString(R.string.offline));
            statusIcon.setBackgroundResource(R.drawable.icon_status_offline);
        }

        // Stays empty when no user profile is loaded, in which case the distance text ends in a
        // bare space.
        String metricString = "";

        // assign metric string from the user profile
        if (userProfile != null) {
            metricString = userProfile.metricString();
        }

        TextViews.RobotoLight info2 = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_top_info2);
        TextViews.RobotoLight info3 = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_top_info3);
        TextViews.RobotoLight info4 = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_top_info4);
        // Distance and unit are joined with one space, so a distance of 5 shows as "5" followed by
        // a space and the metric string.
        info2.setText(accountParcelable.getDistance() + " " + metricString);
        info2.setVisibility(View.VISIBLE);

        // bit pattern: two leading set bits, then whether age and position are present
        List<String> infoValues = new ArrayList<String>();

        infoValues.add("1");
        infoValues.add("1");
        infoValues.add((accountParcelable.isAgeEmpty() ? "0" : "1"));
        infoValues.add((accountParcelable.isPositionEmpty() ? "0" : "1"));

        // The four digits are joined and read in base 2. Example: age present and position empty
        // gives "1","1","1","0", so "1110" parses to 14 and info3 gets the right-edge background.
        // The two leading ones keep the value between 12 and 15, so exactly one branch below
        // always applies.
        int numericVal = Integer.parseInt(TextUtils.join("", infoValues.toArray(new CharSequence[infoValues.size()])), 2);

        // 12 = 1100 = no age, no position
        if (numericVal == 12) {
            info2.setBackgroundResource(R.drawable.profile_info_right);
        }
        // 13 = 1101 = position only
        else if (numericVal == 13) {
            info4.setBackgroundResource(R.drawable.profile_info_right);
        }
        // 14 = 1110 = age only
        else if (numericVal == 14) {
            info3.setBackgroundResource(R.drawable.profile_info_right);
        }
        // 15 = 1111 = age and position
        else if (numericVal == 15) {
            info4.setBackgroundResource(R.drawable.profile_info_right);
        }

        // Detail rows are filled only for app profiles. Coded fields treat "0" as unset and
        // free-text fields treat the empty string as unset. Each row here is only ever made
        // visible, never hidden, so rows not shown keep the visibility they already had.
        if (accountParcelable.isAppGuys()) {
            if (!accountParcelable.isAgeEmpty()) {
                String yrs = resources.getString(R.string.yrs);
                // Age is followed directly by the localized suffix, so an age of 30 shows as 30
                // with that suffix and no space between.
                info3.setText(Integer.toString(accountParcelable.getAge()) + yrs);
                info3.setVisibility(View.VISIBLE);
            }

            if (!accountParcelable.isPositionEmpty()) {
                info4.setText(accountParcelable.getPosition());
                info4.setVisibility(View.VISIBLE);
            }

            if (!accountParcelable.isHeightEmpty()) {
                LinearLayout height = (LinearLayout) fragment.root.findViewById(R.id.profile_height);
                TextViews.RobotoLight heightText = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_height_value);
                heightText.setText(accountParcelable.getHeightHuman());
                height.setVisibility(View.VISIBLE);
            }

            if (!accountParcelable.isWeightEmpty()) {
                LinearLayout weight = (LinearLayout) fragment.root.findViewById(R.id.profile_weight);
                TextViews.RobotoLight weightText = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_weight_value);
                weightText.setText(accountParcelable.getWeightHuman());
                weight.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getEthnicity() != null && !accountParcelable.getEthnicity().equals("0")) {
                LinearLayout ethnicity = (LinearLayout) fragment.root.findViewById(R.id.profile_ethnicity);
                TextViews.RobotoLight ethnicityText = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_ethnicity_value);
                ethnicityText.setText(accountParcelable.getEthnicityHuman());
                ethnicity.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getBody_hair() != null && !accountParcelable.getBody_hair().equals("0")) {
                LinearLayout bodyhair = (LinearLayout) fragment.root.findViewById(R.id.profile_body_hair);
                TextViews.RobotoLight bodyhairText = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_body_hair_value);
                bodyhairText.setText(accountParcelable.getBody_hairHuman());
                bodyhair.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getRelationship_status() != null && !accountParcelable.getRelationship_status().equals("0")) {
                LinearLayout relationshipStatus = (LinearLayout) fragment.root.findViewById(R.id.profile_relationship_status);
                TextViews.RobotoLight relationshipStatusText = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_relationship_status_value);
                relationshipStatusText.setText(accountParcelable.getRelationship_statusHuman());
                relationshipStatus.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getCategory() != null && !accountParcelable.getCategory().equals("0")) {
                LinearLayout category = (LinearLayout) fragment.root.findViewById(R.id.profile_categories);
                TextViews.RobotoLight categoryText = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_categories_value);
                categoryText.setText(accountParcelable.getCategoryHuman());
                category.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getOpen_to() != null && !accountParcelable.getOpen_to().equals("0")) {
                LinearLayout openTo = (LinearLayout) fragment.root.findViewById(R.id.profile_open_to);
                TextViews.RobotoLight openToText = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_open_to_value);
                openToText.setText(accountParcelable.getOpen_toHuman());
                openTo.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getWhat_i_do() != null && !accountParcelable.getWhat_i_do().equals("")) {
                LinearLayout whatIDo = (LinearLayout) fragment.root.findViewById(R.id.profile_what_i_do);
                TextViews.RobotoLight whatIDoText = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_what_i_do_value);
                whatIDoText.setText(accountParcelable.getWhat_i_do());
                whatIDo.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getInterests() != null && !accountParcelable.getInterests().equals("")) {
                LinearLayout interests = (LinearLayout) fragment.root.findViewById(R.id.profile_interests);
                TextViews.RobotoLight interestsText = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_interests_value);
                interestsText.setText(accountParcelable.getInterests());
                interests.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getLooking_for() != null && !accountParcelable.getLooking_for().equals("")) {
                LinearLayout lookingFor = (LinearLayout) fragment.root.findViewById(R.id.profile_looking_for);
                TextViews.RobotoLight lookingForText = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_looking_for_value);
                lookingForText.setText(accountParcelable.getLooking_for());
                lookingFor.setVisibility(View.VISIBLE);
            }

            if (accountParcelable.getWhere_i_live() != null && !accountParcelable.getWhere_i_live().equals("")) {
                LinearLayout whereILive = (LinearLayout) fragment.root.findViewById(R.id.profile_where_i_live);
                TextViews.RobotoLight whereILiveText = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_where_i_live_value);
                whereILiveText.setText(accountParcelable.getWhere_i_live());
                whereILive.setVisibility(View.VISIBLE);
            }

            // The extra marker view is only ever made visible here, never hidden again.
            if (accountParcelable.showCarrot()) {
                TextViews.RobotoLight carrot = (TextViews.RobotoLight) fragment.root.findViewById(R.id.profile_carrot);
                carrot.setVisibility(View.VISIBLE);
            }
        }

        // The count must be a decimal string, because parseInt throws on anything else. "3" sets
        // and shows the badge, "0" sets it and hides it, and a null or empty count leaves the
        // badge untouched.
        if (!TextUtils.isEmpty(accountParcelable.getNewMsgCount())) {
            if (Integer.parseInt(accountParcelable.getNewMsgCount()) > 0) {
                fragment.profileNewMessages.setText(accountParcelable.getNewMsgCount());
                fragment.profileNewMessages.setVisibility(View.VISIBLE);
            } else {
                fragment.profileNewMessages.setText(accountParcelable.getNewMsgCount());
                fragment.profileNewMessages.setVisibility(View.GONE);
            }
        }

        // The dialog is dismissed only if it is still showing. A failed dismiss is logged, and the
        // field is cleared so this task never dismisses it twice.
        if (fragment != null) {
            if (this.refreshDialog != null && this.refreshDialog.isShowing()) {
                try {
                    this.refreshDialog.dismiss();
                } catch (Exception x) {
                    Log.e(TAG, "Exception", x);
                }
                this.refreshDialog = null;
            }
        }

        // App profiles get a bottom panel touch listener bound to this parcelable, and every other
        // profile has that listener removed.
        if (accountParcelable.isAppGuys()) {
            if (!fragment.swipeToNextProfile && !fragment.isBackFromChatScreen) {
            }

            ProfileActivity.ProfileBottomPanelOnTouchListener profileBottomPanelOnTouchListener = new ProfileActivity.ProfileBottomPanelOnTouchListener(fragment, accountParcelable);
            fragment.profileBottomPanel.setOnTouchListener(profileBottomPanelOnTouchListener);
        } else {
            fragment.profileBottomPanel.setOnTouchListener(null);
        }

        // With the control panel on, each hidden panel slides in with its animation and a visible
        // one is left alone. With it off, app profiles hide both panels, and other profiles show
        // them without any animation.
        if (fragment.showControlPanel) {
            if (fragment.profileBottomPanel.getVisibility() == View.GONE) {
                fragment.profileBottomPanel.startAnimation(fragment.bottomToTop);
                fragment.profileBottomPanel.setVisibility(View.VISIBLE);
            }
            if (fragment.profileRightPanel.getVisibility() == View.GONE) {
                fragment.profileRightPanel.startAnimation(fragment.rightToLeft);
                fragment.profileRightPanel.setVisibility(View.VISIBLE);
            }
        } else if (!fragment.showControlPanel && accountParcelable.isAppGuys()) {
            fragment.profileBottomPanel.setVisibility(View.GONE);
            fragment.profileRightPanel.setVisibility(View.GONE);
        } else {
            fragment.profileBottomPanel.setVisibility(View.VISIBLE);
            fragment.profileRightPanel.setVisibility(View.VISIBLE);
        }

        // phone guys, or any profile with no pictures
        if (accountParcelable.isPhoneGuys() || (accountParcelable.getProfilePictures() == null) || accountParcelable.getProfilePictures().isEmpty()) {
            Log.i(TAG, "[phoneguys] loading..");
            if (fragment.missingGuyIndex > -1) {
                int missingGuyIndex = fragment.missingGuyIndex;
            } else {
                accountParcelable.getCurrentListItemsIndex();
            }
            try {
                // Out-of-memory while loading the default image is caught and logged, so the rest
                // of the screen is still filled.
                fragment.profilePicture.setImageResource(Utils.loadDefaultProfilePhotoReverse());
            } catch (OutOfMemoryError oome) {
                Log.e(TAG, "exception", oome);
            }

        }


        if (accountParcelable.isAppGuys()) {
            // app guys without a picture get a default one
            if (Utils.isEmptyResult(accountParcelable.getProfilePic())) {
                Log.d(TAG, "PICTURE accountParcelable: " + accountParcelable);

                // In ProfileActivity, the user's own profile gets the plain default photo; other
                // profiles, and any other host activity, get the reverse variant.
                if (fragment.getActivity() instanceof ProfileActivity) {
                    if (((ProfileActivity) fragment.getActivity()).isMyProfile) {
                        fragment.profilePicture.setImageResource(Utils.loadDefaultProfilePhoto());
                        fragment.profilePicture.setVisibility(View.VISIBLE);
                    } else {
                        fragment.profilePicture.setImageResource(Utils.loadDefaultProfilePhotoReverse());
                        fragment.profilePicture.setVisibility(View.VISIBLE);
                    }
                } else {
                    fragment.profilePicture.setImageResource(Utils.loadDefaultProfilePhotoReverse());
                    fragment.profilePicture.setVisibility(View.VISIBLE);
                }

            }

        }

        // App profiles with pictures build the picture pager and then pass the blocked flag to the
        // fragment; the indicator is wired only when the fragment has a pager.
        if (accountParcelable.isAppGuys() && (accountParcelable.getProfilePictures() != null) && !accountParcelable.getProfilePictures().isEmpty()) {
            fragment.setupPictures();
            fragment.setThisProfileIsBlocked(accountParcelable.getBlocked());

            if (fragment.picturesVerticalViewPager != null) {

                final GestureDetector tapGestureDetector = new GestureDetector(fragment.getActivity(),
                        new ProfilePictureGestureListener(fragment));

                // set multi picture view pager
                fragment.multiPictureIndicator.setViewPager(fragment.picturesVerticalViewPager);
                fragment.multiPictureIndicator.setOrientation(LinearLayout.VERTICAL);

                // Touches on the indicator are passed to the tap detector, and returning false
                // leaves the event unconsumed, so the indicator still handles it itself.
                fragment.multiPictureIndicator.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        tapGestureDetector.onTouchEvent(event);
                        return false;
                    }
                });

                // When moving to the next profile, the indicator is moved to the pager's current
                // page, so both show the same picture.
                if (fragment.swipeToNextProfile) {
                    if (accountParcelable.isAppGuys()) {
                        if (fragment.multiPictureIndicator == null || fragment.picturesVerticalViewPager == null) {
                            fragment.multiPictureIndicator.setCurrentItem(0);
                        } else {
                            fragment.multiPictureIndicator.setCurrentItem(fragment.picturesVerticalViewPager.getCurrentItem());
                        }
                    }
                }

            }
        }

        // The more button is looked up again on each run, then gets a highlight-on-touch listener
        // and a click handler that opens options for this parcelable.
        fragment.profileMore = (ImageButton) fragment.root.findViewById(R.id.profile_more);
        fragment.profileMore.setOnTouchListener(new ButtonHighlighterOnTouchListener(fragment.profileMore));
        fragment.profileMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openMoreOption(accountParcelable);
            }
        });

        // Only "1" unlocks the private photos; "0", null or any other value leaves them locked.
        String unlocked = accountParcelable.getUnlocked();

        if (unlocked != null && unlocked.equals("1")) {
            fragment.isMyPrivatePhotosLocked = false;
        } else if (unlocked != null && unlocked.equals("0")) {
            fragment.isMyPrivatePhotosLocked = true;
        } else {
            fragment.isMyPrivatePhotosLocked = true;
        }

        if (DEBUG) {
            Log.d(TAG, "[private] ProfileActivity.isMyPrivatePhotosLocked: " + fragment.isMyPrivatePhotosLocked);
        }
        // The picture and its container share one listener type bound to this parcelable, so a tap
        // on either one acts the same.
        fragment.profilePicture.setOnClickListener(new ProfileActivity.ProfilePictureOnClickListener(fragment, accountParcelable));
        fragment.profilePictureLinearLayout.setOnClickListener(new ProfileActivity.ProfilePictureOnClickListener(fragment, accountParcelable));

        // In ProfileActivity the activity's control panel flag can show both panels. The user's
        // own profile or a blocked profile disables chat and live connect and greys both out with
        // a multiply filter.
        if (fragment.getActivity() instanceof ProfileActivity) {
            if (((ProfileActivity) fragment.getActivity()).showControlPanel) {
                fragment.showBottomPanel();
                fragment.showRightPanel();
            }
            // disable chat and live connect on my own or a blocked profile
            if (((ProfileActivity) fragment.getActivity()).isMyProfile || accountParcelable.getBlocked()) {
                fragment.profileChat.setEnabled(false);
                fragment.profileIVRLiveConnect.setEnabled(false);
                fragment.profileChat.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                fragment.profileIVRLiveConnect.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }

            // When a specific id was requested, the activity's list is reset to hold only this
            // result; a supplied parcelable (no request, no result) leaves it.
            if (account != null && accountID != null && !TextUtils.isEmpty(accountID)) {
                ((ProfileActivity) fragment.getActivity()).listItems.clear();
                ((ProfileActivity) fragment.getActivity()).listItems.add(account);
            }
        } else if (fragment.getActivity() instanceof LiveConnectionActivity) {
            fragment.showBottomPanel();
            fragment.showRightPanel();
            fragment.profileIVRLiveConnect.setEnabled(false);
            fragment.profileIVRLiveConnect.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

            Log.i(TAG, "is live connection activity");

            if (accountParcelable.isPhoneGuys() && !TextUtils.isEmpty(accountParcelable.getMessage())) {
                Log.i(TAG, "is loading voice message");
            }
        }
        // Chat and voice message handlers are set on every path that reaches this point, each
        // bound to the current parcelable.
        fragment.profileChat.setOnClickListener(new ProfileActivity.ProfileChatOnClickListener(fragment, accountParcelable, fragment.insertIntoPreviousChat));
        fragment.profileIVRVoiceMessage.setOnClickListener(new ProfileActivity.AudioOnClickListener(fragment, accountParcelable));

        // Runs last, after every view and listener above has been set, so the fragment gets the
        // parcelable once the screen is filled.
        fragment.passData(accountParcelable);
    }

    /**
     * On API 11 and later the task runs on the shared thread pool, so several of these tasks can
     * run at the same time instead of one after another as with execute; older devices fall back
     * to execute.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void executeParallel(String... urls) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // honeycomb
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
        } else {
            // Old Device
            execute(urls);
        }
    }
}
