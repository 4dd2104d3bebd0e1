/*
 * Shows a swipeable pager of profiles taken from one of several shared lists, with an inbox panel
 * that slides in from the right and is filled from a server fetch. onCreate picks the list from
 * the launch extras, builds the pager and its page-change listener, and selects the starting page.
 * onResume wires up the inbox list, reads the extra flags and registers the receiver that onPause
 * unregisters. InfoReceiverInProfile receives message counts by broadcast and starts a
 * GetNewMessagesTask, whose NewMessagesListener refills the application's inbox list on the UI
 * thread. Static nested listeners and tasks reach the fragment or activity through weak references
 * and act on ProfileViewFragment's fields: dragging the bottom panel, toggling panels, opening the
 * chat or voice-message screens, and posting hot-list or viewed actions.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.profileActivity.ProfileViewAdapter;
import com.MIVEVEX.chatapp.activities.profileActivity.ProfileViewFragment;
import com.MIVEVEX.chatapp.activities.profileActivity.ProfileViewFragment.OnConfigPass;
import com.MIVEVEX.chatapp.activities.profileActivity.ProfileViewFragment.OnDataPass;
import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.helpers.HomeScreenListItem;
import com.MIVEVEX.chatapp.lists.InboxArrayAdapter;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Info;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.GetNewMessagesTask;
import com.MIVEVEX.chatapp.serverUtilities.GetNewMessagesTask.OnPostExecuteListener;
import com.MIVEVEX.chatapp.serverUtilities.GetNewMessagesTask.OnPreExecuteListener;
import com.MIVEVEX.chatapp.utils.AutoResizeTextView;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.MIVEVEX.nl.services.NetResponse.Account;
import com.MIVEVEX.nl.services.NetURL;
import com.facebook.AppEventsLogger;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Implements OnDataPass and OnConfigPass so the pager's fragments can report the account they show
 * and their panel setting back to the activity.
 */
public class ProfileActivity extends FragmentActivity implements OnClickListener, OnDataPass, OnConfigPass {
    public static final String TAG = "ProfileActivity";

    private static final boolean DEBUG = false;

    public ViewPager profileViewPager;
    public ProfileViewAdapter profileViewAdapter;
    private Bundle data;
    private IntentFilter filter;
    private InfoReceiverInProfile receiver;

    private TextView newMessagesBadge;

    private AccountParcelable accountParcelable;

    private int profileBottomPanelMinHeight;

    private MediaPlayer mediaPlayer;

    /**
     * The list the pager adapter shows. It is shared by reference with the application's search or
     * listing results or with BlockedUsersActivity, so profiles appended there appear once
     * profilesLoaded calls notifyDataSetChanged.
     */
    public ArrayList<Account> listItems;

    /**
     * The last message count taken from an announcement broadcast. It is static, so every instance
     * shares it, and InfoReceiverInProfile compares against it to decide whether to fetch.
     */
    public static volatile int newMessageCount;

    /**
     * Reset to false in both onCreate and onStop.
     */
    public static volatile boolean notFirstTime;

    /**
     * START_DRAGGING and STOP_DRAGGING are written into the fragment's status by
     * ProfileBottomPanelOnTouchListener; ACTION_MOVE repositions the panel only while status is
     * START_DRAGGING.
     */
    private static final int START_DRAGGING = 0;

    private static final int STOP_DRAGGING = 1;

    public static final int IMAGE_LOADER_REQUIRED_SIZE = 240;
    public ImageLoader imageLoader;

    /**
     * The application's inbox list, the same instance that NewMessagesListener clears and refills,
     * so the inbox adapter built on it only needs a notify to show new rows.
     */
    private LinkedList<Account> inboxItems;
    private PullToRefreshListView inboxListView;

    /**
     * Holds the latest message fetch. NewMessagesListener sets it back to null when the fetch
     * finishes, onLastItemVisible checks its status to avoid overlapping page loads, and onDestroy
     * cancels it.
     */
    protected GetNewMessagesTask getNewMessagesTask;

    /**
     * Set to null in onPause and rebuilt in onResume; NewMessagesListener checks for null before
     * notifying, so results that arrive while paused only update the data list.
     */
    private InboxArrayAdapter inboxArrayAdapter;

    private String noInternet;

    private MediaPlayer ivrMessagePlayer;
    private ImageButton profileIVRLiveConnect;

    private ImageButton profileBack;

    public boolean isLaunchedFromInbox;
    public boolean isLaunchedFromNewMessages;

    /**
     * Read from the extras in onResume; setResultToReloadList acts only when this is true.
     */
    private boolean isLaunchedFromUnlockRequests;

    public boolean isMyProfile;

    public boolean isLaunchedFromBlockedUsers;

    /**
     * Read in onResume. onActivityResult uses it to choose between opening the secondary menu and
     * finishing when the chat screen returns code 4.
     */
    private boolean swipeToNextProfile             = false;

    private boolean noSwipeForInboxMessages        = false;

    /**
     * Decides whether selecting a page opens or closes the fragment's bottom and right panels. It
     * is set from the extras in onResume, by onConfigPass, and forced to true whenever a page with
     * a non-app account is selected.
     */
    public boolean showControlPanel                = true;

    private boolean doBlockAction                  = false;

    private boolean noSwipe;

    public ImageView profilePicture;

    public TextView profileName;

    private boolean insertIntoPreviousChat;

    private NetResponse.Account newMessageSeparator;

    private NetResponse.Account previousChatSeparator;

    private SlidingMenu menu;

    /**
     * removeBadge and chatPartnerID are set when the chat screen returns RESULT_OK; the next
     * onResume zeroes that partner's unread count in the inbox.
     */
    private boolean removeBadge;

    private String chatPartnerID;

    private volatile boolean isBackFromChatScreen   = false;

    private int missingGuyIndex;

    /**
     * The one NetConnection instance shared by the static IViewed and MiscTask, which have no
     * activity reference to go through.
     */
    public static NetConnection netConnection = NetConnection.getInstance();

    private CustomWidgetProgressBar voiceGreeting;

    private CustomWidgetProgressBar ivrVoiceMessage;

    private boolean thisProfileIsHotlisted;

    private boolean thisProfileIsBlocked;

    /**
     * Cancelled in onDestroy if it was ever assigned.
     */
    private AsyncTask<String, Void, List<Account>> getProfileTask;

    private int xheight;

    Display display;

    /**
     * The touch listener below reads and writes the fields of the same names on
     * ProfileViewFragment, not these.
     */
    private int status;
    float y1;
    float y2;
    float x1;
    float x2;
    float dx;
    float dy;
    private Point p1;
    private Point p2;

    double height80;
    double height10;
    double height70;

    /**
     * The pager adapter holds the same list object the listings append to, so a notify is all it
     * needs to add pages for newly loaded profiles. It is registered in onCreate and unregistered
     * in onDestroy, so appends are also picked up while the activity is paused.
     */
    private final BroadcastReceiver profilesLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ProfileActivity.this.profileViewAdapter.notifyDataSetChanged();
        }
    };

    public ProfileActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate and used without a null check throughout; each
        // launch must therefore carry a bundle.
        Bundle intentBundle = getIntent().getExtras();
        super.onCreate(savedInstanceState);
        // Clears the window background, so the content layout paints the whole screen.
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.profile_activity);

        ProfileActivity.notFirstTime = false;

        // Limited to one line with the ellipsis at the end, so a long name is cut short instead of
        // wrapping in the header.
        this.profileName = (AutoResizeTextView) this.findViewById(R.id.profile_name);
        this.profileName.setMaxLines(1);
        this.profileName.setEllipsize(TextUtils.TruncateAt.END);

        profileBack = (ImageButton) findViewById(R.id.profile_back);
        // Uses the same right-push transition as onBackPressed, so leaving looks the same by
        // either route.
        profileBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ProfileActivity.this.finish();
                    ProfileActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

                }
            });

        // Only built here; the receiver is registered in onResume and unregistered in onPause,
        // which keeps the two calls paired.
        this.filter = new IntentFilter("com.MIVEVEX.nl.intent.action.ANNOUNCEMENT_PROCESSED");
        this.filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.receiver = new InfoReceiverInProfile();
        this.newMessagesBadge = (TextView) this.findViewById(R.id.all_new_messages_badge);

        // inbox
        ImageButton chatButton = (ImageButton) this.findViewById(R.id.nav_bar_chat_button);
        // If the activity's player is playing, a click is first sent to the greeting control. When
        // launched from the inbox, going back returns there. Otherwise the sliding inbox opens and
        // a fresh fetch from offset 0 replaces its contents.
        chatButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                        voiceGreeting.performClick();
                    }

                    if(isLaunchedFromInbox) {
                        onBackPressed();
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    } else {
                        menu.toggle();
                        getNewMessagesTask = new GetNewMessagesTask(ProfileActivity.this);
                        getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener(ProfileActivity.this));
                        getNewMessagesTask.execute(0);
                    }
                }

            });

        MyApplication application = ((MyApplication) this.getApplication());  
        // The inbox slides in from the right and TOUCHMODE_NONE stops swipes from opening it, so
        // horizontal swipes stay with the pager. The menu layout, activity_inbox, holds the
        // inbox_list view that onResume looks up.
        menu = new SlidingMenu(this);  
        menu.setMode(SlidingMenu.RIGHT);  
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);  
        menu.setShadowWidthRes(R.dimen.shadow_width);  
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);  
        menu.setFadeDegree(0.35f);  
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);  
        menu.setMenu(R.layout.activity_inbox);  

        AccountParcelable accountParcelable = intentBundle.getParcelable("accountParcelable");
        boolean useSearchResults = intentBundle.getBoolean("useSearchResults", false);
        this.isLaunchedFromInbox = intentBundle.getBoolean("launchedFromInbox", false);
        this.isLaunchedFromNewMessages = intentBundle.getBoolean("launchedFromNewMessages", false);
        this.isLaunchedFromBlockedUsers = intentBundle.getBoolean("launchedFromBlockedUsers", false);
        this.isMyProfile = intentBundle.getBoolean("isMyProfile", false);

        // Picks the pager's list in this order: search results when flagged and a parcelable is
        // given; the blocked-users list; the general listing when a parcelable is given outside
        // the inbox and own-profile cases; otherwise a one-item list holding a placeholder
        // account. For example, a launch from the inbox with a parcelable takes the last branch,
        // and setAccount below supplies the real account.
        if(useSearchResults && (accountParcelable != null)) {
            Log.i(TAG, "useSearchResults: " + useSearchResults);
            this.listItems = application.searchResults;
        } else if(this.isLaunchedFromBlockedUsers) {
            Log.i(TAG, "launchedFromBlockedUsers");
            this.listItems = BlockedUsersActivity.listItems;
        } else if((!useSearchResults && (accountParcelable != null)) && !isLaunchedFromInbox && !this.isMyProfile) {
            this.listItems = application.listItems;
        } else {
            this.listItems = new ArrayList<Account>();
            this.listItems.add(Utils.createFakeAccount());
        }

        this.profileViewPager = (ViewPager) findViewById(R.id.profile_view_pager);
        this.profileViewAdapter = new ProfileViewAdapter(this, this.getSupportFragmentManager(), this.listItems);
        this.profileViewAdapter.setUseSearchResults(useSearchResults);
        this.profileViewPager.setAdapter(this.profileViewAdapter);
        // Keeps up to three pages on each side of the current one alive, so instantiateItem in the
        // listener usually returns an existing fragment and its player instead of building a new
        // one.
        this.profileViewPager.setOffscreenPageLimit(3);

        OnPageChangeListener listener = new OnPageChangeListener() {

                // The last page reported by onPageSelected, so a drag can find the page being
                // left.
                private int currentPagePosition = -1;

                @Override
                public void onPageScrollStateChanged(int state) {
                    // When a drag starts, a playing greeting on the page being left gets a click
                    // on its control, so the audio does not carry over to the next page.
                    if(state == ViewPager.SCROLL_STATE_DRAGGING) {
                        ProfileViewFragment fragment = (ProfileViewFragment) ProfileActivity.this.profileViewAdapter.instantiateItem(ProfileActivity.this.profileViewPager,
                                                                                                                                     this.currentPagePosition);

                        if(fragment != null) {
                            if(fragment.mediaPlayer != null && fragment.mediaPlayer.isPlaying()) {
                                fragment.voiceGreeting.performClick();
                            }
                        }
                    }
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageSelected(int position) {
                    currentPagePosition = position;

                    Account account = null;
                    // An out-of-range index or a null list leaves the account null, and the header
                    // keeps its current text.
                    try {
                        account = ProfileActivity.this.listItems.get(position);
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        account = null;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        account = null;
                    }

                    if(account != null) {
                        AccountParcelable ap = Utils.createAccountParcelable(account, position);
                        ProfileActivity.this.profileName.setText(ap.getProfileName());

                        // Accounts that are not app accounts always get the panels; app accounts
                        // keep the current showControlPanel value.
                        if(!ap.isAppGuys()) {
                            ProfileActivity.this.showControlPanel = true;
                        }
                    }

                    // For a position whose fragment already exists, instantiateItem returns that
                    // fragment rather than a new one.
                    ProfileViewFragment fragment = (ProfileViewFragment) ProfileActivity.this.profileViewAdapter.instantiateItem(ProfileActivity.this.profileViewPager,
                                                                                                                                 position);

                    if(fragment != null) {
                        if(fragment.profilePicture != null) {
                            // Panels are touched only once the fragment's picture view exists,
                            // that is, after its view has been created.
                            if(ProfileActivity.this.showControlPanel) {
                                if(!fragment.isShowingControlPanel()) {
                                    fragment.showBottomPanel();
                                    fragment.showRightPanel();
                                }
                            } else {
                                fragment.closeBottomPanel();
                                fragment.closeRightPanel();
                            }
                        }

                        // Enables the control and marks it as playing. A fragment without
                        // autoPlayGreeting is then put straight back to the default state without
                        // starting the player.
                        if(fragment.mediaPlayer != null) {
                            if(!fragment.mediaPlayer.isPlaying()) {
                                Log.d(TAG, "[voicegreet] trying to play..");
                                fragment.voiceGreeting.setEnabled(true);
                                fragment.voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_PLAYING);

                                if(fragment.autoPlayGreeting) {
                                    fragment.mediaPlayer.start();
                                } else {
                                    fragment.voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_DEFAULT);
                                }
                            }
                        }
                    }
                }

            };

        this.profileViewPager.setOnPageChangeListener(listener);
        // the listings' load more appends to the list the pager shows
        LocalBroadcastManager.getInstance(this).registerReceiver(this.profilesLoaded, new IntentFilter("com.MIVEVEX.NightlineApp.PROFILES_LOADED"));

        String accountType = intentBundle.getString("accountType");
        String accountID = intentBundle.getString("accountID");

        // A listing launch runs the listener itself and then scrolls to the stored index. The
        // direct call still sets up the header and panels when the index is already the current
        // page, for example index 0, where the pager does not report a change. For index 5, the
        // listener runs for 5 and the pager then smooth-scrolls to 5.
        if((accountParcelable != null) && !isLaunchedFromInbox && !this.isMyProfile) {
            listener.onPageSelected(accountParcelable.getCurrentListItemsIndex());
            this.profileViewPager.setCurrentItem(accountParcelable.getCurrentListItemsIndex(), true);
        } else if((accountParcelable != null) && (isLaunchedFromInbox || this.isMyProfile)) {
            this.profileViewAdapter.setAccount(accountParcelable);
            listener.onPageSelected(0);
        } else {
            // With no parcelable, the adapter gets only the ID and type from the extras.
            this.profileViewAdapter.setAccount(accountID, accountType);
            listener.onPageSelected(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Drops the inbox adapter and list view, so a fetch finishing while paused changes only the
     * data. It also unregisters the receiver that onResume registered.
     */
    @Override
    public void onPause() {
        super.onPause();

        this.inboxArrayAdapter = null;
        this.inboxListView = null;
        unregisterReceiver(this.receiver);
        MyApplication.activityPaused();
    }

    @Override
    public void onStop() {
        super.onStop();

        ProfileActivity.notFirstTime = false;
    }

    @Override
    public void onDestroy() {

        if(this.getProfileTask != null) {
            this.getProfileTask.cancel(true);
        }

        if(this.getNewMessagesTask != null) {
            this.getNewMessagesTask.cancel(true);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.profilesLoaded);
        super.onDestroy();
    }

    /**
     * Marks both audio controls as not prepared after the activity comes back from being stopped.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        if(this.voiceGreeting != null) {
            this.voiceGreeting.setPrepared(false);
        }

        if(this.ivrVoiceMessage != null) {
            this.ivrVoiceMessage.setPrepared(false);
        }
    }

    /**
     * Saves the new extras in data, which onResume reads in place of the launch intent's extras,
     * because onResume falls back to getIntent only when data is null.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle b = intent.getExtras();
        this.data = b;
        AccountParcelable accountParcelable = (AccountParcelable) b.getParcelable("accountParcelable");
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("InfoReceiver", "OnResume");
        MyApplication.activityResumed();
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");

        imageLoader = ((MyApplication) getApplication()).getImageLoader();
        inboxListView = (PullToRefreshListView) findViewById(R.id.inbox_list);
        // inbox_list lives in the sliding menu's layout, and the whole inbox setup is skipped if
        // it is not found.
        if (inboxListView != null) {
            inboxListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                        // Shows the current device time as the last-updated label before the fetch
                        // starts.
                        String label = DatePreference.deviceTimeAndDateStamp(System.currentTimeMillis(), false);
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                        // Starts the fetch from a posted runnable. Being offline, or any exception
                        // from starting the task, shows the no-connection toast and ends the
                        // refresh indicator.
                        inboxListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (Utils.isOnline(ProfileActivity.this)) {
                                        getNewMessagesTask = new GetNewMessagesTask(ProfileActivity.this);
                                        getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener(ProfileActivity.this));
                                        try {
                                            getNewMessagesTask.execute(0);
                                        } catch (Exception e) {
                                            Utils.toast(noInternet, ProfileActivity.this);
                                            inboxListView.onRefreshComplete();
                                        }
                                    } else {
                                        Utils.toast(noInternet, ProfileActivity.this);
                                        inboxListView.onRefreshComplete();
                                    }
                                }
                            });
                    }
                });

            // The adapter is built on the application's shared inbox list, so
            // NewMessagesListener's clears and additions show after its notify.
            this.inboxItems = ((MyApplication) getApplication()).getInboxItems();

            inboxArrayAdapter = new InboxArrayAdapter(ProfileActivity.this, R.id.InboxlistItem, this.inboxItems, imageLoader, ProfileActivity.this);

            inboxListView.setAdapter(inboxArrayAdapter);
            inboxListView.setEmptyView((TextView) findViewById(R.id.inbox_empty_list));
            // Loads the next page only when no fetch is running, using the current row count as
            // the offset. For example, with 20 rows held, execute(20) runs with an appending
            // listener, and the new rows are added after the existing 20.
            inboxListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
                    @Override
                    public void onLastItemVisible() {
                        if (Utils.isOnline(ProfileActivity.this)) {
                            if ((getNewMessagesTask == null)
                                || (getNewMessagesTask.getStatus() != AsyncTask.Status.RUNNING)) {
                                getNewMessagesTask = new GetNewMessagesTask(ProfileActivity.this);
                                NewMessagesListener nextPage = new NewMessagesListener(ProfileActivity.this);
                                nextPage.append = true;
                                getNewMessagesTask.setOnPostExecuteListener(nextPage);
                                getNewMessagesTask.execute(ProfileActivity.this.inboxItems.size());
                            }
                        } else {
                            Utils.toast(noInternet, ProfileActivity.this);
                        }
                    }
                });

            // The chat screen returned RESULT_OK for chatPartnerID, so each inbox row with that
            // account ID gets a count of 0 before the list is redrawn.
            if (removeBadge) {

                // the conversation with the chat partner is read
                for (NetResponse.Account accnt : this.inboxItems) {
                    if (accnt != null && accnt.getAccount_id() != null && accnt.getAccount_id().equals(chatPartnerID)) {
                        accnt.setNew_msg_count(Integer.toString(0));
                    }
                }
                inboxArrayAdapter.notifyDataSetChanged();
            }

        }

        // Initialises the app data if its preference settings have not been loaded yet.
        if (AppData.getInstance().preferencesSettings == null) {
            AppData.setup(this);
        }

        // Extras from onNewIntent take priority; otherwise the launch extras are used.
        if(this.data == null) {
            this.data = getIntent().getExtras();
        }
	  
        // The flags are read again on each resume, so a new intent's values take effect.
        this.swipeToNextProfile = this.data.getBoolean("swipeToNextProfile", false);
        this.noSwipeForInboxMessages = this.data.getBoolean("noSwipeForInboxMessages", false);
        this.insertIntoPreviousChat = this.data.getBoolean("insertIntoPreviousChat", false);
        this.showControlPanel = this.data.getBoolean("showControlPanel", true);
        this.noSwipe = this.data.getBoolean("noSwipe", false);
        this.missingGuyIndex = this.data.getInt("missingGuyIndex", -1);
        this.isLaunchedFromUnlockRequests = this.data.getBoolean("isLaunchedFromUnlockRequests", false);

        // Paired with unregisterReceiver in onPause.
        registerReceiver(this.receiver, this.filter);
        // The badge shows the app-wide count. A value of zero or less hides it and resets its text
        // to 0.
        if(MyApplication.appMsgsInt > 0) {
            this.newMessagesBadge.setVisibility(View.VISIBLE);
            this.newMessagesBadge.setText(Integer.toString(MyApplication.appMsgsInt));
        } else {
            this.newMessagesBadge.setVisibility(View.GONE);
            this.newMessagesBadge.setText("0");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * @return the doBlockAction
     */
    public boolean isDoBlockAction() {
        return this.doBlockAction;
    }

    /**
     * @param doBlockAction
     *            the doBlockAction to set
     */
    public void setDoBlockAction(boolean doBlockAction) {
        this.doBlockAction = doBlockAction;
    }

    /**
     * Only for launches from unlock requests: removes the entry at position from the application's
     * listing and returns result code 5 to the caller. Exceptions, such as an out-of-range
     * position, are logged and no result is set.
     */
    public void setResultToReloadList(int position) {
        MyApplication application = ((MyApplication) getApplication());
        
        try {
            if(this.isLaunchedFromUnlockRequests) {
                application.listItems.remove(position);
                setResult(5);
            }

        } catch (Exception e) {
            Log.e(TAG, "[contextmenu] exception: ", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes 50 and 51 mark the user's greeting as present when they return OK; 51 also
        // clicks the live-connect button on the current page. AudioOnClickListener passes 50 to
        // checkIfOKToRecord.
        switch (requestCode) {
        case 50:
            if (resultCode == RESULT_OK) {
                AppData.getInstance().userProfile.setStringForKey("userProfileivrGreet", "1");
            }
            break;
        case 51:
            if (resultCode == RESULT_OK) {
                AppData.getInstance().userProfile.setStringForKey("userProfileivrGreet", "1");
                ((ProfileViewFragment) profileViewAdapter.getActiveFragment(profileViewPager, profileViewPager.getCurrentItem())).profileIVRLiveConnect.performClick();
            }
            break;
	      
        // Code 4 is the request code ProfileChatOnClickListener uses to start the chat screen.
        case 4:

	      
            // The flag is set before the check below, so that check depends only on resultCode.
            this.isBackFromChatScreen = true;
            ProfileViewFragment fragment = (ProfileViewFragment) this.profileViewAdapter.instantiateItem(ProfileActivity.this.profileViewPager,
                                                                                                         this.profileViewPager.getCurrentItem());

		 

            if (resultCode == RESULT_OK && isBackFromChatScreen) {
                this.removeBadge = true;
                // onResume uses this ID to zero the partner's unread count.
                this.chatPartnerID = ((AccountParcelable) data.getParcelableExtra("accountParcelable")).getAccountID();
            }

            if(fragment != null) {
                fragment.resetNewMessages();
            }

            // A result of 4 while the inbox is closed either opens the secondary menu or, when
            // swipeToNextProfile is false, passes 4 back to this activity's caller and finishes.
            if(resultCode == 4 && this.menu != null && !this.menu.isMenuShowing()) {

                if(this.swipeToNextProfile) {
                    this.menu.showSecondaryMenu();
                } else {
                    this.setResult(resultCode);
                    finish();
                }
            }
	      
            break;
        }

        if(DEBUG) {
            Log.i("ProfileActivity", "requestCode: " + requestCode + ", resultCode: " + resultCode);
        }
    }

    public AccountParcelable getAccountParcelable() {
        return this.accountParcelable;
    }

    /**
     * Acts on the fragment of the page now shown.
     */
    public void setVoiceGreetingeEnabled(boolean enabled) {
        ((ProfileViewFragment) profileViewAdapter.getActiveFragment(profileViewPager, profileViewPager.getCurrentItem())).voiceGreeting.setEnabled(enabled);
    }

    /**
     * Lets the user drag a profile's bottom panel vertically: it follows the finger while moving,
     * then snaps to a collapsed or expanded position on release, fading the picture mask to match.
     */
    public static class ProfileBottomPanelOnTouchListener implements OnTouchListener {

        private static final boolean DEBUG = false;

        /**
         * A length in dp that is turned into pixels with density to leave space below the
         * collapsed panel.
         */
        private int magicPaddingDp = 76;

        /**
         * Held weakly, so the listener does not keep a destroyed fragment alive.
         */
        private WeakReference<ProfileViewFragment> weakFragment;

        private AccountParcelable accountParcelable;

        /**
         * Taken once from the fragment's resources; ACTION_MOVE and ACTION_UP also read the
         * density again locally.
         */
        private float density;

        public ProfileBottomPanelOnTouchListener(ProfileViewFragment fragment, AccountParcelable accountParcelable) {
            this.weakFragment = new WeakReference<ProfileViewFragment>(fragment);
            this.accountParcelable = accountParcelable;

            DisplayMetrics dm = fragment.getResources().getDisplayMetrics();
            this.density = dm.density;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            ProfileViewFragment profileViewFragment = this.weakFragment.get();

            switch (event.getAction()) {
            // Records the raw screen position for the direction test and the view-local point p1
            // for the tap test on release.
            case MotionEvent.ACTION_DOWN: {
                profileViewFragment.status = START_DRAGGING;
                profileViewFragment.x1 = event.getRawX();
                profileViewFragment.y1 = event.getRawY();

                profileViewFragment.p1 = new Point((int) event.getX(), (int) event.getY());

                break;
            }
	      
            // Moves the panel's top to 100 dp above the finger, with 10 dp side margins. For
            // example, at density 2 with the finger at raw y 900, the top margin becomes 700 px
            // and the side margins 20 px.
            case MotionEvent.ACTION_MOVE : {
                if(profileViewFragment.status == START_DRAGGING) {
                    float x = event.getRawX();
                    int y = (int) event.getRawY();
                    
                    float density = profileViewFragment.getResources().getDisplayMetrics().density;

                    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                    int margin = (int) (density * 10);
                    int width = view.getLayoutParams().width;
                    int height2 = view.getHeight();
                    int top = y - (int) (100 * density);
                    layoutParams.setMargins(margin, top, margin, 0);
                    view.setLayoutParams(layoutParams);
                }
		    
                break;
            }

            // Works out the drag direction from the raw coordinates.
            case MotionEvent.ACTION_UP: {
                profileViewFragment.status = STOP_DRAGGING;
                profileViewFragment.x2 = event.getRawX();
                profileViewFragment.y2 = event.getRawY();
                profileViewFragment.dx = profileViewFragment.x2 - profileViewFragment.x1;
                profileViewFragment.dy = profileViewFragment.y2 - profileViewFragment.y1;

                Animation fadeIn = null;
                Animation fadeOut = null;

                TranslateAnimation translateAnimation = null;
                int topMargin = 0;

                // A mostly horizontal drag puts the panel back at height80 and fades the mask out.
                // Equal dx and dy take the vertical branch.
                if (Math.abs(profileViewFragment.dx) >  Math.abs(profileViewFragment.dy)) {
                    topMargin = (int) profileViewFragment.height80;
                    fadeOut  =  profileViewFragment.fadeOut;
                } else {

                    int length1 = (int) (200 * this.density);
                    int length2 = (int) (400 * this.density);
		    
                    // A downward drag collapses the panel. Inside LiveConnectionActivity it uses
                    // the recipient container height minus the panel's minimum height. Elsewhere
                    // it uses the display height minus the minimum height minus the padding; for
                    // example, 1920 − 300 − 76×3 = 1392 px at density 3.
                    if (profileViewFragment.dy > 0) {
	   
                        int magicPadding = (int) (this.magicPaddingDp * this.density);
                        if(profileViewFragment.getActivity() instanceof LiveConnectionActivity) {
                            Resources res = profileViewFragment.getActivity().getResources(); 
                            int dim = res.getDimensionPixelOffset(R.dimen.live_connection_recipient_container_height);
                            topMargin = dim - profileViewFragment.profileBottomPanelMinHeight;
                        } else {
                            topMargin = profileViewFragment.display.getHeight() - profileViewFragment.profileBottomPanelMinHeight - magicPadding;
                        }

                        fadeOut = profileViewFragment.fadeOut;
                    } else {
		    
                        if(this.accountParcelable.hasExtraInfo()) {
                            translateAnimation = new TranslateAnimation(0, 0, profileViewFragment.y2 - length1, 0);
                            topMargin = (int) profileViewFragment.height10;
                        } else {
                            topMargin = (int) profileViewFragment.height70;
                            translateAnimation = new TranslateAnimation(0, 0, profileViewFragment.y2 - length2, 0);
                        }
                        translateAnimation.setDuration(400);
                        fadeIn = profileViewFragment.fadeIn;
			       

                    }


                }

                profileViewFragment.p2 = new Point((int) event.getX(), (int) event.getY());

                //dis is spaced under 1 px, can be regarded as click
                double dis = Math.sqrt(Math.pow(profileViewFragment.p1.x - profileViewFragment.p2.x, 2)
                                          + Math.pow(profileViewFragment.p1.y - profileViewFragment.p2.y, 2));

                // The layout applies only when the view-local points are more than 1 px apart.
                // Down at (10,10) and up at (10,11) gives exactly 1, counts as a tap, and changes
                // nothing.
                if (dis > 1) {
                    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                    float density = profileViewFragment.getResources().getDisplayMetrics().density;
                    int margin = (int) (10 * density);
                    layoutParams.setMargins(margin, topMargin, margin, 0);
                    profileViewFragment.profileBottomPanel.setLayoutParams(layoutParams);

                    if(DEBUG) {
                        Log.i(TAG, "params.height: " + layoutParams.height + ", density: " + density);
                    }
		       
                    if(translateAnimation != null) {
                        profileViewFragment.profileBottomPanel.startAnimation(translateAnimation);
                    }

                    // Each branch sets at most one of fadeOut and fadeIn; the mask is hidden or
                    // shown to match the animation.
                    if(fadeOut != null) {
                        profileViewFragment.profilePictureMask.startAnimation(fadeOut);
                        profileViewFragment.profilePictureMask.setVisibility(View.GONE);
                    } else if(fadeIn != null) {
                        profileViewFragment.profilePictureMask.startAnimation(fadeIn);
                        profileViewFragment.profilePictureMask.setVisibility(View.VISIBLE);
                    }
                }

                break;
            }

            default:
                break;
            }

            // Consumes every event, so this view keeps receiving the MOVE and UP events of the
            // gesture.
            return true;
        }
    }

    /**
     * An inner class, so it can use the activity's badge and task fields.
     */
    public class InfoReceiverInProfile extends BroadcastReceiver {

        private static final String TAG = "InfoReceiverInProfile";

        @Override
        public void onReceive(Context context, Intent intent) {
            Info info = (Info) intent.getParcelableExtra("responseParcelable");
            int unlockedMe = info.getUnlockedMe();
            int hotlistMe = info.getHotlistedMe();
            int viewedMe = info.getViewedMe();
            int unlockrequests = info.getUnlockRequests();

            int newMsgCount = info.getNewMsgCount(); // only update if newMsgCount >  -1

            Log.d("Receiver", "working");
            // A count of -1 or below is skipped and leaves the badge as it is.
            if(newMsgCount > -1) {

                try {
                    // A fetch from offset 0 runs only when the count differs from the last one
                    // seen; the new count then drives the badge and becomes the app-wide value
                    // read on resume.
                    if(newMsgCount != ProfileActivity.newMessageCount) {// do a get messages query to the server
                        getNewMessagesTask = new GetNewMessagesTask(ProfileActivity.this);
                        getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener(ProfileActivity.this));
                        getNewMessagesTask.execute(0);
                    }

                    ProfileActivity.newMessageCount = newMsgCount;
                    if(newMsgCount > 0) {
                        newMessagesBadge.setVisibility(View.VISIBLE);
                        newMessagesBadge.setText(Integer.toString(newMsgCount));
                    } else {
                        newMessagesBadge.setVisibility(View.GONE);
                        newMessagesBadge.setText("0");
                    }
                    MyApplication.appMsgsInt = ProfileActivity.newMessageCount;

                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
	    	    	
            }
		
        }
    }

    /**
     * Static and weakly bound, so a finished fetch does not keep a closed activity alive; it
     * returns at once if the activity is gone.
     */
    public static class NewMessagesListener implements OnPostExecuteListener {

        private WeakReference<ProfileActivity> weakActivity;
        /** Set for a further page, which is added after the rows held instead of replacing them. */
        boolean append;

        public NewMessagesListener(ProfileActivity context) {
            this.weakActivity = new WeakReference<ProfileActivity>(context);
        }

        @Override
        public void onFinish(final SparseArray<List<Account>> result) {
            final ProfileActivity activity = weakActivity.get();
            if (activity == null) {
                return;
            }
            // Clears the task reference, so the next last-item check can start another page.
            activity.getNewMessagesTask = null;
            final LinkedList<Account> inboxItems = ((MyApplication) activity.getApplication()).getInboxItems();
            // A null result leaves the list and the refresh indicator unchanged.
            if (result != null) {
                activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The list is changed on the UI thread. Key 0 rows come first, then
                            // key 1 rows. For example, a fresh fetch with 3 and 2 rows replaces
                            // the list with those 5; an appending fetch adds them after the rows
                            // already there.
                            if (!append) {
                                inboxItems.clear();
                            }
                            List<Account> mailInboxMsgsList = result.get(0);
                            if (mailInboxMsgsList != null) {
                                inboxItems.addAll(mailInboxMsgsList);
                            }
                            if (result.get(1) != null) {
                                inboxItems.addAll(result.get(1));

                            }
                            if (activity.inboxArrayAdapter != null) {
                                activity.inboxArrayAdapter.notifyDataSetChanged();
                            }
                        }
                    });

                if (activity.inboxListView != null) activity.inboxListView.onRefreshComplete();	    	

            }	
        }
    }

    /**
     * Shows the inbox's refreshing indicator when a fetch starts.
     */
    public static class PreNewMessagesListener implements OnPreExecuteListener {

        private WeakReference<ProfileActivity> weakActivity;

        public PreNewMessagesListener(ProfileActivity context) {
            this.weakActivity = new WeakReference<ProfileActivity>(context);
        }

        @Override
        public void onFinish() {
            ProfileActivity activity = weakActivity.get();
            activity.inboxListView.setRefreshing();
        }
    }

    /**
     * Posts, in the background, that the user viewed this account, sending the stored account ID
     * and password.
     */
    public static class IViewed extends AsyncTask<Void, Void, Void> {

        AccountParcelable accountParcelable;

        public IViewed(AccountParcelable accountParcelable) {
            super();
            this.accountParcelable = accountParcelable;
        }

        @Override
        protected Void doInBackground(Void... params) {
            UserProfile userProfile = AppData.getInstance().userProfile;
            String password = userProfile.password();
            String acct =  userProfile.accountID();
            String url = NetURL.buddy(password);
            MultipartEntity multipartEntity = new MultipartEntity();

            try {
                multipartEntity.addPart("acct", new StringBody(acct));
                multipartEntity.addPart("md5Pass", new StringBody(password));
                multipartEntity.addPart("viewedAcct", new StringBody(this.accountParcelable.getAccountID()));
                multipartEntity.addPart("format", new StringBody("json"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            try {
                // The response is not read; network errors are only printed.
                netConnection.post(url, multipartEntity, "http://api.example");
            } catch (SocketException ignore) {
                ignore.printStackTrace();
            } catch (UnknownHostException ignore) {
                ignore.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Called by the fragments. When the reported index is third from the end of the application's
     * listing, it broadcasts for more profiles; for example, size 30 at index 27 triggers it.
     * Since the test is equality, it fires once on reaching that index. An index of -1 marks an
     * account outside any list, whose name goes to the header.
     */
    @Override
    public void onDataPass(AccountParcelable accountParcelable) {
        if(accountParcelable == null) {
            return;
        }

        ArrayList<Account> list = ((MyApplication) getApplication()).listItems;
        if(list != null) {
            if((list.size() - 3) == accountParcelable.getCurrentListItemsIndex()) {
                Intent intent = new Intent("com.MIVEVEX.NightlineApp.LOAD_MORE_PROFILES");
                sendBroadcast(intent);
            }
        }

        if(accountParcelable.getCurrentListItemsIndex() == -1) {
            this.profileName.setText(accountParcelable.getProfileName());
        }
    }

    /**
     * A null config is ignored; otherwise it sets the panel setting used on the next page
     * selection.
     */
    @Override
    public void onConfigPass(ProfileActivityConfig profileActivityConfig) {

        if(profileActivityConfig == null) {
            return;
        }

        this.showControlPanel = profileActivityConfig.showControlPanel();
    }

    /**
     * Carries the fragment's panel choice to onConfigPass.
     */
    public static class ProfileActivityConfig {
        private boolean showControlPanel;

        /**
         * @return the showControlPanel
         */
        public boolean showControlPanel() {
            return this.showControlPanel;
        }

        /**
         * @param showControlPanel
         *            the showControlPanel to set
         */
        public void setShowControlPanel(boolean showControlPanel) {
            this.showControlPanel = showControlPanel;
        }
    }

    /**
     * Required by the OnClickListener the activity implements; the views set up here use their own
     * anonymous listeners.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * For app accounts only, a tap on the picture toggles the bottom and right panels, each by its
     * own visibility, so the two can end up in opposite states.
     */
    public static class ProfilePictureOnClickListener implements View.OnClickListener {
        private final WeakReference<ProfileViewFragment> weakFragment;
        private AccountParcelable accountParcelable;

        public ProfilePictureOnClickListener(ProfileViewFragment fragment, AccountParcelable accountParcelable) {
            this.weakFragment = new WeakReference<ProfileViewFragment>(fragment);
            this.accountParcelable = accountParcelable;
        }

        @Override
        public void onClick(View v) {
            ProfileViewFragment fragment = this.weakFragment.get();

            if(this.accountParcelable != null) {
                if(this.accountParcelable.isAppGuys()) {
                    if(fragment.profileBottomPanel.getVisibility() == View.GONE) {
                        fragment.showBottomPanel();
                    } else {
                        fragment.closeBottomPanel();
                    }

                    if(fragment.profileRightPanel.getVisibility() == View.GONE) {
                        fragment.showRightPanel();
                    } else {
                        fragment.closeRightPanel();
                    }
                }
            }
        }
    }

    /**
     * Carries an ID and a stamp for a deferred action; run does nothing here, and callers override
     * it, as AudioOnClickListener does.
     */
    public static class ProfileRunnable implements Runnable {

        protected String id;

        protected String tStamp;

        public ProfileRunnable(String id, String tStamp) {
            this.id = id;
            this.tStamp = tStamp;
        }

        @Override
        public void run() {
            // Does nothing
        }
    }

    /**
     * Opens the chat screen for an account. One constructor works from an activity and a list
     * position; the other works from a fragment and leaves position at 0.
     */
    public static class ProfileChatOnClickListener implements View.OnClickListener {
        private final WeakReference<ProfileViewFragment> weakFragment;
        private final WeakReference<Activity> weakActivity;

        private boolean isLaunchedFromInbox = false;

        private AccountParcelable ap;

        private boolean insertIntoPreviousChat;

        private int position;

        public ProfileChatOnClickListener(Activity activity, AccountParcelable ap, boolean insertIntoPreviousChat, int position) {
            this.weakFragment = null;
            this.weakActivity = new WeakReference<Activity>(activity);
            this.ap = ap;
            this.insertIntoPreviousChat = insertIntoPreviousChat;
            this.position = position;

        }

        public ProfileChatOnClickListener(ProfileViewFragment fragment, AccountParcelable ap, boolean insertIntoPreviousChat) {
            this.weakFragment = new WeakReference<ProfileViewFragment>(fragment);
            this.weakActivity = null;
            this.ap = ap;
            this.insertIntoPreviousChat = insertIntoPreviousChat;
        }

        public void setIsLaunchedFromInbox(boolean isLaunchedFromInbox) {
            this.isLaunchedFromInbox = isLaunchedFromInbox;
        }

        @Override
        public void onClick(View v) {
            // Takes the activity from the fragment when one was given, otherwise from the activity
            // reference; the click does nothing if neither gives one.
            Activity activity = this.weakFragment != null ? this.weakFragment.get().getActivity() : (this.weakActivity != null ? this.weakActivity.get() : null);

            if(activity != null) {
                // Builds the chat list item from the parcelable, using picture 1's thumbnail when
                // it exists. The optional flags are added only when true. Request code 4 is
                // handled by ProfileActivity.onActivityResult.
                Intent intent = new Intent(activity, ChatScreenActivity.class);
                HomeScreenListItem listItem = new HomeScreenListItem();
                listItem.acct = ap.getAccountID();
                listItem.profileName = ap.getProfileName();
                listItem.type = ap.getType();
                Account.Profile_pic pic = ap.getProfilePicture(1);
                if(pic != null) {
                    listItem.profilePic = pic.getThumb();
                }
                intent.putExtra("data", listItem);
                if(this.insertIntoPreviousChat) {
                    intent.putExtra("insertIntoPreviousChat", true);
                }

                if(this.isLaunchedFromInbox) {
                    intent.putExtra("launchedFromInbox", true);
                }

                intent.putExtra("accountParcelable", ap);
                intent.putExtra("POSITION", position);
                activity.startActivityForResult(intent, 4);
                activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }
    }

    /**
     * Sends the fragment's record check a title, a message, code 50 and a runnable that opens
     * VoiceMessageActivity for this account.
     */
    public static class AudioOnClickListener implements View.OnClickListener {
        private WeakReference<ProfileViewFragment> weakFragment;
        private AccountParcelable accountParcelable;

        public AudioOnClickListener(ProfileViewFragment fragment, AccountParcelable accountParcelable) {
            this.weakFragment = new WeakReference<ProfileViewFragment>(fragment);
            this.accountParcelable = accountParcelable;
        }

        @Override
        public void onClick(View v) {
            final ProfileViewFragment fragment = this.weakFragment.get();
            fragment.checkIfOKToRecord("Sending a Voice Message",
                                       "You need to have a voice greeting before sending a voice message. Would you like to record one now?",
                                       new ProfileRunnable(this.accountParcelable.getId(), "1") {
                                           @Override
                                           public void run() {
                                               Intent intent = new Intent(fragment.getActivity(), VoiceMessageActivity.class);
                                               intent.putExtra("accountParcelable", AudioOnClickListener.this.accountParcelable);
                                               fragment.getActivity().startActivity(intent);
                                           }
                                       }, 50);
        }
    }

    /**
     * Posts a HOT or UNHOT action for an account and, on a 200 response, flips the fragment's
     * hot-listed flag.
     */
    public static class MiscTask extends AsyncTask<Void, Void, String> {

        private static final boolean DEBUG = false;

        private final WeakReference<ProfileViewFragment> weakFragment;

        private final MiscTaskType action;

        private final AccountParcelable accountParcelable;

        public MiscTask(ProfileViewFragment fragment, AccountParcelable accountParcelable, MiscTaskType action) {
            this.weakFragment = new WeakReference<ProfileViewFragment>(fragment);
            this.accountParcelable = accountParcelable;
            this.action = action;
        }

        @Override
        protected String doInBackground(Void... params) {
            UserProfile userProfile = AppData.getInstance().userProfile;
            String password = userProfile.password();
            String accountID = userProfile.accountID();

            String json = null;

            // Without a stored account ID and password, no request is made and the result is null.
            if(accountID != null && password != null) {
                String url = NetURL.misc(userProfile.accountID(), userProfile.password());
                MultipartEntity multipartEntity = new MultipartEntity();
                try {
                    // action (values: HOT, UNHOT)
                    multipartEntity.addPart("action", new StringBody(this.action.getValue()));
                    multipartEntity.addPart("account_id", new StringBody(this.accountParcelable.getAccountID()));
                    multipartEntity.addPart("profile_name", new StringBody(userProfile.profileName()));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                try {
                    json = netConnection.post(url, multipartEntity, "http://api.example");
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            return json;
        }

        @Override
        protected void onPostExecute(String result) {
            ProfileViewFragment fragment = this.weakFragment.get();

            // Nothing happens if the fragment was collected or detached while the request ran.
            if(fragment == null || !fragment.isAdded()) {
                return;
            }

            // A null result shows the error toast; Gson then turns the null JSON into a null
            // response, so nothing more happens.
            if (result == null && fragment != null) {
                Utils.toast("Unable to perform this action please try again later", fragment.getActivity());
            }

            NetResponse response = new Gson().fromJson(result, NetResponse.class);

            if(response != null) {

                String msg = "";
                // A 200 response toggles the fragment's flag rather than setting it from the
                // action sent; any other code sets the error message, and a toast follows in both
                // cases.
                boolean success = response.getResponseCode() == 200;

                if(success) {
                    if(fragment.thisProfileIsHotlisted) {
                        fragment.thisProfileIsHotlisted = false;
                    } else {
                        fragment.thisProfileIsHotlisted = true;
                    } 
                } else {

                    msg = "Unable to perform this action please try again later";
                }

                Utils.toast(msg, fragment.getActivity()); 
            }	

        }
    }

    /**
     * Each constant's value is the text sent in the request's action field.
     */
    public static enum MiscTaskType {
        HOT("HOT"), UNHOT("UNHOT");

        private final String value;

        private MiscTaskType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

}
