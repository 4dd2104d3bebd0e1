/*
 * Shows a swipeable pager of nearby user profiles with voice greetings, between a left sliding
 * main menu and a right sliding inbox, and lets the user block, message or live-connect with the
 * profile on screen. GetUserDataTask fetches profiles into a static list that is shared with the
 * application object: loadProfilesInitial fills it at creation, its post-execute step builds the
 * pager adapter, and loadProfilesMore appends further pages. GetNewMessagesTask fetches the inbox
 * into the application's inbox list on resume, on pull, on scrolling to the end, and whenever the
 * announcement broadcast reports a changed unread count. Child screens report back through
 * onActivityResult, where a recorded voice message is uploaded with PostMediaTask. Receivers
 * registered in onResume and onCreate are unregistered in onPause and onDestroy, so each pair must
 * stay together.
 */
package com.MIVEVEX.chatapp.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.SeekBar;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.listingsActivity.LocationCity;
import com.MIVEVEX.chatapp.activities.listingsActivity.LongClickOptions;
import com.MIVEVEX.chatapp.activities.listingsActivity.SearchByCity;
import com.MIVEVEX.chatapp.activities.liveChatActivity.ProfileViewAdapter;
import com.MIVEVEX.chatapp.activities.liveChatActivity.ProfileViewFragment;
import com.MIVEVEX.chatapp.activities.profileActivity.DoProfileBlock;
import com.MIVEVEX.chatapp.billing.ui.CreditEmptyDialog;
import com.MIVEVEX.chatapp.billing.ui.CreditUseWarning;
import com.MIVEVEX.chatapp.billing.ui.MainActivity;
import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.helpers.SignOutMultiple;
import com.MIVEVEX.chatapp.lists.InboxArrayAdapter;
import com.MIVEVEX.chatapp.lists.MainMenuArrayAdapter;
import com.MIVEVEX.chatapp.lists.MainMenuItem;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.netResponse.Info;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.GetAccountListingsTask;
import com.MIVEVEX.chatapp.serverUtilities.GetNewMessagesTask;
import com.MIVEVEX.chatapp.serverUtilities.GetUserDataTask;
import com.MIVEVEX.chatapp.serverUtilities.PostMediaTask;
import com.MIVEVEX.chatapp.utils.FileLoader;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.gcm.ServerUtilities;
import com.MIVEVEX.nl.services.LocationPollingService;
import com.MIVEVEX.nl.services.NetResponse;
import com.MIVEVEX.nl.services.NetResponse.Account;
import com.MIVEVEX.nl.services.NetResponse.GetUserDataType;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Host activity for the live chat screen; the click listeners and receivers below read view fields
 * assigned in onCreate and onResume, so they assume those have already run.
 */
public class LiveChatActivity extends HardlineChatBaseActivity {

	private static final boolean DEBUG = false;

	public static final String TAG = "LiveChatActivity";

	public static final String EMAIL = "email";
	public static final String EMAIL_LOGIN = "userEmail";

	private static final String TAG_EXTRAS_DIALOG = "tagExtrasDialog";

	public static final int FIRST_PAGE = 0;

    private static final String START_TIME = "00:00";

    /**
     * With MILLIS_IN_FUTURE at 120000, a tick every 100 ms makes the count-up timer fire about
     * 1200 times over its span.
     */
    private static final long COUNTDOWN_INTERVAL = 100; // 0.1 second
	/**
	 * 120000 ms, two minutes; when the count-up timer reaches it, onFinish resets the timer text
	 * and the progress bar.
	 */
	private static final long MILLIS_IN_FUTURE = 1000 * 120;

	/**
	 * SMALL_SCALE is 0.8 of BIG_SCALE and DIFF_SCALE is their difference, about 0.2; none of the
	 * three is read in this class.
	 */
	public static final float BIG_SCALE = 1.0f;
	public static final float SMALL_SCALE = BIG_SCALE * 0.8f;
	public static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;

	private Dialog refreshDialog;
	private DialogParams dialogParams;
	private UserProfile userProfile;
	private ImageButton leftNavButton;
	private ImageButton rightNavButton;
	private String noInternet;
	private String findingLocation;
	
	private String currentlyFindingLocation;
	private String pleaseWaitBeforeRepolling;
	private String cityLocation;
	public static final int REQUEST_CODE_LISTING_ACTIVITY = 600;

	private FileLoader fileLoader;
	public ViewPager pager;
	private ProfileViewAdapter profileViewAdapter;
	/**
	 * Static, so loaded profiles outlive this activity instance; GetUserDataTask is given this
	 * list to fill, the pager adapter reads it, and MyApplication.setListItems receives the same
	 * object reference.
	 */
	private static final ArrayList<NetResponse.Account> listItems = new ArrayList<>();
	/**
	 * Reloaded from PreferencesSettings.PLAY_NEXT_GREETING on every resume.
	 */
	public boolean playNextGreeting;

	/**
	 * Most recent profile load; each load replaces it, and onDestroy cancels whichever task it
	 * refers to at that point.
	 */
	private GetUserDataTask getUserDataTask = null;
	/**
	 * Most recent inbox fetch; NewMessagesListener sets it back to null on completion, which lets
	 * the end-of-list listener start the next page.
	 */
	public GetNewMessagesTask getNewMessagesTask = null;
	public boolean autoPlay = true;
	public ImageButton playDisabled;
	public TextView greetingUnavailable;
	public CustomWidgetProgressBar voiceGreeting;
	
	private SharedPreferences emailPreferences;

	private LinearLayout button1;
    public LinearLayout button2;
    private LinearLayout button3;
    private LinearLayout button4;

	private ListView menuListView;
	private SlidingMenu menu;

	private PullToRefreshListView inboxListView;
	private InboxArrayAdapter inboxArrayAdapter;
	/**
	 * The application's inbox list, reassigned on each resume; its size is the offset used when
	 * the next inbox page is requested.
	 */
	private LinkedList<NetResponse.Account> inboxItems;
	
	private ImageButton mBlockButton; 
	private ImageButton mMessageButton; 
    private ImageButton mConnectButton;

	private MyApplication application;
	private InfoResponseReceiver receiver;
	private IntentFilter filter;
	private TextView newMessagesBadge;

	/**
	 * Last unread count reported by the announcement broadcast; static and volatile, so every
	 * instance shares it, and a different incoming value triggers an inbox reload.
	 */
	public static volatile int newMessageCount;
	
	private FragmentManager mFragmentManager;
	private ChatScreenActivity.ChatScreenExtraAdapter mItemsAdapter;
	/**
	 * Holds whichever credit dialog the message flow has prepared; the option list handler may
	 * show it, dismiss it or set it to null.
	 */
	private DialogFragment mExtrasDialog;

	private String yes;
	private String no;
	
	private String pleaseRecordGreeting;

	// Mobile Audio Voice Recorder
	public TextView voiceGreetingTimerText;
	public SeekBar audioRecorderProgressBar;

	public LinearLayout voiceGreetingControls;

	public volatile GetAccountListingsTask getAccountListingsTask = null;
	public GetUserDataType getAccountListingsTaskType = GetUserDataType.USER;
	
	public int seekTime = 0; // The starting playback time to countdown from.
	public int timeIn = 0; // The current time to countdown from.

    @SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_chat);
		
		// configure the SlidingMenu
		menu = new SlidingMenu(this);
		// The main menu goes on the left and the inbox layout on the right as the secondary menu;
		// SLIDING_CONTENT makes the content view slide with them.
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.main_menu);
		menu.setSecondaryMenu(R.layout.activity_inbox);

		// Read once from the AppData singleton and used by the sign-out and location handlers,
		// while loadProfilesInitial reads AppData again when it checks the greeting.
		userProfile = AppData.getInstance().userProfile;

		// interface elements
		button1 = (LinearLayout) findViewById(R.id.linear_button_1);
        button2 = (LinearLayout) findViewById(R.id.linear_button_2);
        button3 = (LinearLayout) findViewById(R.id.linear_button_3);
        button4 = (LinearLayout) findViewById(R.id.linear_button_4);
		greetingUnavailable = (TextView) findViewById(R.id.greeting_unavailable);
		pager = (ViewPager) findViewById(R.id.live_chat_viewpager);
		playDisabled = (ImageButton) findViewById(R.id.play_disabled);
		voiceGreeting = (CustomWidgetProgressBar) findViewById(R.id.profile_voice_greeting);
		menuListView = (ListView) findViewById(R.id.menu_list);
		leftNavButton = (ImageButton) findViewById(R.id.nav_bar_menu_button);
		rightNavButton = (ImageButton) findViewById(R.id.nav_bar_chat_button);
		inboxListView = (PullToRefreshListView) findViewById(R.id.inbox_list);
		mBlockButton = (ImageButton) findViewById(R.id.profile_block);
		newMessagesBadge = (TextView)findViewById(R.id.new_messages_badge);
		mMessageButton = (ImageButton)findViewById(R.id.profile_ivr_voice_message);
		voiceGreetingTimerText = (TextView) findViewById(R.id.voice_greeting_timer_text);
        mConnectButton = (ImageButton) findViewById(R.id.profile_ivr_live_connect);

		audioRecorderProgressBar = (SeekBar) findViewById(R.id.audio_recorder_progress_bar);
		
		// Messages are resolved once here so the listeners can toast them later without looking up
		// resources.
		noInternet = getString(R.string.no_internet);
		findingLocation = getString(R.string.finding_location);
		
		currentlyFindingLocation = getString(R.string.currently_finding_location);
		pleaseWaitBeforeRepolling = getString(R.string.please_wait_before_retrying);
		
		no = getString(R.string.no);
		yes = getString(R.string.yes);

		pleaseRecordGreeting = getString(R.string.please_record_greeting);
	
		
		mFragmentManager = getSupportFragmentManager();
		// The initial loading dialog; loadProfilesInitial builds refreshDialog from these params,
		// and the city search replaces both.
		dialogParams = new DialogParams(getString(R.string.dialog_loading_live_chat));
		refreshDialog = Utils.customDialog(dialogParams, this);
		application = (MyApplication) getApplication();
		emailPreferences = this.getSharedPreferences(EMAIL, Activity.MODE_PRIVATE);

		// change scroller for profile images
		try {
			// ViewPager keeps its scroller in the private field mScroller, and swapping in
			// FixedSpeedScroller gives every page change a 500 ms decelerating scroll. If the
			// field is missing or not accessible, the exceptions are swallowed and the pager keeps
			// its own scroller.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			Interpolator sInterpolator = new DecelerateInterpolator();
			FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext(), sInterpolator);
			mScroller.set(pager, scroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} 
		
		// setup file loader
		fileLoader = new FileLoader(getApplication());
		// Files the loader already holds are removed before the first load, which then fetches
		// voice greetings for the new profile list through Utils.loadVoiceGreeting.
		fileLoader.deleteAll();

		// The fetch is asynchronous, and the pager adapter is only created in its post-execute
		// step, so profileViewAdapter is null until then; the button handlers check for that.
		loadProfilesInitial();
		// This runs before the task finishes, so the application receives the list object, which
		// the task then populates.
		application.setListItems(listItems);
		
		voiceGreeting.setShowProgress(false);

		menuListView.setAdapter(new MainMenuArrayAdapter(this));

		menuListView.setTextFilterEnabled(true);

		menuListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The action is chosen by the item's Position tag rather than the row index, so
				// reordering the adapter rows does not change which action a row runs.
				MainMenuItem.Position menuItemPosition = ((MainMenuArrayAdapter) menuListView
						.getAdapter()).getItem(position).getPosition();

				if (menuItemPosition == MainMenuItem.Position.LOCATION) {
					showUpdateLocationPopup(userProfile);
				} else if (menuItemPosition == MainMenuItem.Position.SETTINGS) {

					Intent settingsIntent = new Intent(LiveChatActivity.this,
							Settings.class);
					startActivity(settingsIntent);

					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				} else if (menuItemPosition == MainMenuItem.Position.PROFILE) {

					Intent myProfileIntent = new Intent(LiveChatActivity.this,
							MyProfileActivity.class);
					// Request code 15 has no case in onActivityResult, so the profile screen's
					// result only reaches the base class.
					startActivityForResult(myProfileIntent, 15);

					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				} else if (menuItemPosition == MainMenuItem.Position.SIGNOUT) {

					showSignOutPopup();

				} else if (menuItemPosition == MainMenuItem.Position.HARDLINE_EVENTS) {

					// Opens the events page in whichever app handles ACTION_VIEW for this URI.
					Uri uri = Uri
							.parse("http://www.company.example/category/events");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));

				} else if (menuItemPosition == MainMenuItem.Position.PHOTOMANAGER) {
					
					Intent photoManagerIntent = new Intent(LiveChatActivity.this,
							PhotoManagerActivity.class);
					startActivity(photoManagerIntent);

					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					
				} else if (menuItemPosition == MainMenuItem.Position.CREDITS_BALANCE) {
					Intent subscriptionActivity = new Intent(LiveChatActivity.this, MainActivity.class );
					startActivity(subscriptionActivity);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

				} else if (menuItemPosition == MainMenuItem.Position.CHAT) {

					refreshLiveChat();
				}
			}
		});

		leftNavButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pauses the current greeting before the menu covers the pager.
				pausePlayer();
				menu.toggle(true);
			}
		});

		// Sliding is enabled only while a menu is open, so a swipe can close a menu but cannot
		// open one; menus open only through the nav buttons.
		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				menu.setSlidingEnabled(true);
			}
		});

		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				menu.setSlidingEnabled(false);
			}
		});

		menu.setSlidingEnabled(false);

		rightNavButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				pausePlayer();
				// Switching to RIGHT mode makes toggle open the secondary inbox menu instead of
				// the left one; LEFT_RIGHT is restored straight after, so both menus stay
				// attached.
				menu.setMode(SlidingMenu.RIGHT);
				menu.setSlidingEnabled(true);
				menu.toggle();

				menu.setMode(SlidingMenu.LEFT_RIGHT);
			}
		});

		// onResume later installs an equivalent refresh listener on the list it looks up again.
		inboxListView.setOnRefreshListener(mOnRefreshListener);

	

		// set a custom block button
		mBlockButton.setOnClickListener(mBlockListener);
		
		// set a custom message button
		mMessageButton.setOnClickListener(mMessageListener);
		
		// set a custom connect button.
        mConnectButton.setOnClickListener(mConnectListener);

		
		
		// The seek bar's track is tinted seek_green, and on SDKs newer than Jelly Bean its thumb
		// is tinted too.
		audioRecorderProgressBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.seek_green), PorterDuff.Mode.SRC_IN));
		
		if (Utils.isCurrentSDKNewerThan(Build.VERSION_CODES.JELLY_BEAN)) {
			audioRecorderProgressBar.getThumb().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.seek_green), PorterDuff.Mode.SRC_IN));
		}

		// Verifies that the device and manifest support GCM; the display-message receiver
		// registered here is unregistered in onDestroy.
		GCMRegistrar.checkDevice(getApplicationContext());
		GCMRegistrar.checkManifest(getApplicationContext());
		registerReceiver(mHandleGCMMessageReceiver, new IntentFilter("com.MIVEVEX.nl.gcm.DISPLAY_MESSAGE"));
		// An empty registration id means the device has not yet registered with GCM; otherwise
		// only the app server registration is checked.
		final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
		if (TextUtils.isEmpty(regId)) {
			// Automatically registers application on startup.
			GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
		} else {
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
				// Skips registration.
				Log.d("GCM", getString(R.string.already_registered));
			} else {
				Log.d("GCM", "Not Registered");
				// Try to register again, but not in the UI thread.
				final Context context = getApplicationContext();
				// Registers with the app server in the background; if that fails, the device is
				// unregistered from GCM as well, so neither registration is left in place.
				BaseTask<Void, Void, Void> mRegisterTask = new BaseTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						boolean registered = ServerUtilities.register(context,
								regId);
						// Registering with the app server failed,
						// so unregister the device from GCM.
						if (!registered) {
							GCMRegistrar.unregister(context);
						}
						return null;
					}

				};
				mRegisterTask.executeParallel();
			}
		}
	}

	/**
	 * Opens the location options dialog and wires its two choices: mUpdateListener polls the
	 * device location and mUpdateByCityListener lets the user pick a city.
	 */
	private void showUpdateLocationPopup(UserProfile userProfile) {

		FragmentManager fm = getSupportFragmentManager();

		LongClickOptions updateLocation = new LongClickOptions();
		updateLocation.setLocationUpdate(true);

		updateLocation.setUpdateListener(mUpdateListener);
		updateLocation.setUpdateByCityListener(mUpdateByCityListener);

		updateLocation.show(fm, "location_update");
	}

	/**
	 * Display an in app confirm to sign out popup.
	 */
	private void showSignOutPopup() {

		// A full-screen, transparent, untitled dialog built from dialog_question; tapping outside
		// it cancels it.
		final Dialog dialog = new Dialog(this);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.dialog_question);

		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		dialog.setCanceledOnTouchOutside(true);

		TextView questionView = (TextView) dialog
				.findViewById(R.id.dialog_media_question);
		Button cancel = (Button) dialog.findViewById(R.id.dialog_media_cancel);
		Button ok = (Button) dialog.findViewById(R.id.dialog_media_ok);

		questionView.setText(getResources().getString(R.string.sign_out_confirm));

		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The signed-out email is stored under EMAIL_LOGIN in the email preferences, and
				// commit writes it synchronously before sign-out starts.
				SharedPreferences.Editor editor = emailPreferences.edit();
				editor.putString(EMAIL_LOGIN, userProfile.email());
				editor.commit();

				// The static list would otherwise carry the old profiles into the next activity
				// instance, so it is emptied and the pager told to redraw.
				listItems.clear();

				profileViewAdapter.notifyDataSetChanged();

				dialog.dismiss();
				new SignOutMultiple(LiveChatActivity.this).forceSignOut(false);
			}

		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Closes the menu and reloads profiles only after it has finished closing; the closed listener
	 * removes itself so that later closes do not trigger another reload.
	 */
	private void refreshLiveChat() {

		menu.toggle();
		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {

			@Override
			public void onClosed() {

				loadProfilesInitial();
				application.setListItems(listItems);

				menu.setOnClosedListener(null);
			}
		});
	}

	// Click listeners
	LongClickOptions.UpdateListener mUpdateListener = new LongClickOptions.UpdateListener() {

		// Handles the device-location choice. Offline shows noInternet, a profile not yet due for
		// an update shows pleaseWaitBeforeRepolling, and an already running poll shows
		// currentlyFindingLocation. Only when none of these applies is LocationPollingService
		// started with locationPollManually set.
		@Override
		public void onClick() {
			
			if (Utils.isOnline(LiveChatActivity.this)) {

				if (userProfile.isLocationUpdateRequired()) {
					boolean isPollingServiceRunning = false;

					// Running services are matched by class name, so a second poll is not started
					// while one is in progress.
					for (ActivityManager.RunningServiceInfo runningServiceInfo : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
						if (LocationPollingService.class.getName().equals(
								runningServiceInfo.service.getClassName())) {
							isPollingServiceRunning = true;
						}
					}

					if (!isPollingServiceRunning) {

						Utils.toast(findingLocation, LiveChatActivity.this);

						Intent pollingService = new Intent(LiveChatActivity.this, LocationPollingService.class);

						pollingService.putExtra("locationPollManually", true);

                        // Android 8 restricts background services.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(pollingService);
                        } else {
                            startService(pollingService);
                        }

						Log.d("ServiceLocationPolling", "Starting Service");

					} else {
						Utils.toast(currentlyFindingLocation, LiveChatActivity.this);
					}
				} else {
					Utils.toast(pleaseWaitBeforeRepolling, LiveChatActivity.this);
				}
			} else {
				Utils.toast(noInternet, LiveChatActivity.this);
			}
		}
	};

	/**
	 * Handles the city choice: the menu is closed and a LocationCity dialog is shown, and once it
	 * reports a city the profiles are reloaded through a new GetUserDataTask behind a loading
	 * dialog that names that city.
	 */
	LongClickOptions.UpdateByCityListener mUpdateByCityListener = new LongClickOptions.UpdateByCityListener() {

		@Override
		public void onClick() {
			
			menu.toggle();

			final LocationCity dialogCity = new LocationCity();
			dialogCity.show(getSupportFragmentManager(), "city_dialog");

			dialogCity.setOnFinishListener(new LocationCity.OnFinishListener() {

				@Override
				public void onLocationUpdate(SearchByCity.City city) {
					
					// cityLocation is the city text followed by the online_peeps string filled in
					// with the gender description; the loading dialog appends it after
					// dialog_loading.
					cityLocation = city.toString() + " " 
							+ String.format(
							String.format(getString(R.string.online_peeps), Utils.loadGenderDescription()));
					
					// Reuses the static listItems, so the adapter rebuilt in post-execute shows
					// the city's profiles.
					getUserDataTask = new GetUserDataTask(GetUserDataType.USER,
							listItems);

					getUserDataTask
							.setOnPreExecuteListener(new GetUserDataTask.OnPreExecuteListener() {

								@Override
								public void onFinish() {

									// The pre-execute callback moves to the UI thread to stop a
									// playing greeting and its timer and to show the dialog;
									// isPlaying stays false when the player is in an illegal
									// state.
									runOnUiThread(new Runnable() {
										public void run() {
						        				boolean isPlaying = false;
						    					try {
						    						isPlaying = voiceGreeting.getMediaPlayer().isPlaying();
						    					} catch (IllegalStateException e) {
						    						e.printStackTrace();
						    					}
						    					
						                    	if (isPlaying) {
						                    		voiceGreetingProgressStop();
						                    		
						                    		voiceGreeting.getMediaPlayer().stop();
						                    		voiceGreeting.setIState(CustomWidgetProgressBar.CWPB_COMPLETE);
						                    	}
												
												String loadingText = getResources().getString(R.string.dialog_loading) 
														+ " " + cityLocation;
												
												dialogParams = new DialogParams(loadingText);
												refreshDialog = Utils.customDialog(dialogParams, LiveChatActivity.this);
												refreshDialog.show();

										}
									});

								}

							});

					getUserDataTask
							.setDoInBackgroundListener(new GetUserDataTask.DoInBackgroundListener() {

								@Override
								public void onFinish(List<Account> results) {
									// Runs in the background step, so greeting files are fetched
									// before post-execute rebuilds the adapter.
									Utils.loadVoiceGreeting(fileLoader, results);
								}

							});

					getUserDataTask
							.setOnPostExecuteListener(new GetUserDataTask.OnPostExecuteListener() {

								@Override
								public void onFinish(List<Account> results) {

									initProfileViewAdapter();

									refreshDialog.dismiss();
								}
							});

					// Offset 0 asks for the first page of profiles.
					getUserDataTask.execute(0);

					application.setListItems(listItems);
				}
			});
		}
	};

	/**
	 * Confirms and then blocks the profile on screen; button1 is highlighted while the question is
	 * open and reset when either button answers it.
	 */
	OnClickListener mBlockListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {

			pausePlayer();
			
			if (button1.getBackground() != null )
				button1.setBackgroundColor(getResources().getColor(
						R.color.dark_purple_3));

			final Dialog dialog = new Dialog(LiveChatActivity.this);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(R.layout.dialog_question);

			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);

			dialog.setCanceledOnTouchOutside(true);

			TextView questionView = (TextView) dialog
					.findViewById(R.id.dialog_media_question);
			Button cancel = (Button) dialog
					.findViewById(R.id.dialog_media_cancel);
			Button ok = (Button) dialog.findViewById(R.id.dialog_media_ok);
			
			if ( pager == null ) // paranoid
				return;
			
			if ( profileViewAdapter == null ) { // paranoid
				return;
			}

			// The fragment for the current page supplies the account whose profile name goes into
			// the question.
			final int position = pager.getCurrentItem();
			
			final ProfileViewFragment pvf  = (ProfileViewFragment) profileViewAdapter.instantiateItem(pager, position);
			
			AccountParcelable accountParcelable = null;

			if ( pvf != null && pvf.getAccountParcelable() != null ) {
				
				accountParcelable = pvf.getAccountParcelable();
				questionView.setText( getResources().getString(R.string.block_sure) 
						+ " " + accountParcelable.getProfileName() + "?");
			} else {
				dialog.dismiss();
			}

			// Copied into a final local so the OK handler can read it; when no account was found
			// it is null, and OK only closes the dialog.
			final AccountParcelable blockAccountParcelable = accountParcelable;
			
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					button1.setBackgroundColor(getResources().getColor(
							R.color.transparent));
				}
			});

			ok.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if ( blockAccountParcelable != null ) {

						// The block request runs asynchronously, and the page is removed at once
						// without waiting for its result.
						DoProfileBlock blockTask = new DoProfileBlock(LiveChatActivity.this, blockAccountParcelable, true);
						blockTask.execute();
						
						if ( pager == null ) { // paranoid
							return;
						}

						if ( profileViewAdapter == null ) { // paranoid
							return;
						}
						
						final int currentPosition = pager.getCurrentItem();
						
						final ProfileViewFragment pvf  = (ProfileViewFragment) profileViewAdapter.instantiateItem(pager, currentPosition);
						
						final ProfileViewAdapter profileAdapter = (ProfileViewAdapter) pager.getAdapter(); 
						
						// After the removal the pager stays at the same index, which now holds the
						// following profile, and setCurrentItem plus a direct onPageSelected call
						// make the adapter treat it as newly selected. For example, blocking index
						// 4 of 10 profiles leaves the pager at index 4, showing what was index 5.
						profileAdapter.remove(pager, currentPosition, pvf);
						profileAdapter.notifyDataSetChanged();
						pager.setCurrentItem( pager.getCurrentItem(), true);
						profileAdapter.onPageSelected(pager.getCurrentItem());
					}

					button1.setBackgroundColor(getResources().getColor(
							R.color.transparent));
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	};

	/**
	 * Offers a voice message or a text chat to the profile on screen; Utils.checkIfOKToRecord
	 * gates the offer with request code 101, and its runnable builds the credit warning and the
	 * option list.
	 */
	OnClickListener mMessageListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			pausePlayer();
			voiceGreetingProgressStop();
			
			final int position = pager.getCurrentItem();
			button3.setBackgroundColor(getResources().getColor(R.color.dark_purple_3));
			// Null when the page has no fragment or account, in which case no dialog is shown.
			final AccountParcelable accountParcelable = getProfile( position );
			
			if (accountParcelable != null ) {
				
				String sendVoiceMessage = getResources().getString(R.string.send_voice_message);
				String voiceMessageWarning = getResources().getString(R.string.voice_message_warning);
				
				Utils.checkIfOKToRecord(LiveChatActivity.this, sendVoiceMessage, voiceMessageWarning, new Runnable() {

					@Override
					public void run() {

						// The warning is prepared before the list so that choosing a voice message
						// can show it; confirming the warning launches VoiceMessageActivity with
						// request code 101, whose result onActivityResult uploads.
						mExtrasDialog = new CreditUseWarning();
						((CreditUseWarning) mExtrasDialog).setContentText(R.string.credit_use_warning);
						((CreditUseWarning) mExtrasDialog).setOnPositiveClick(new CreditUseWarning.OnPositiveClick(){
							
							@Override
							public void onClick() {
								mExtrasDialog.dismiss();
								button3.setBackgroundColor(getResources().getColor(R.color.transparent));

								Intent recordVoiceMessageIntent = new Intent(LiveChatActivity.this, VoiceMessageActivity.class);
								recordVoiceMessageIntent.putExtra("accountParcelable", accountParcelable);
								startActivityForResult(recordVoiceMessageIntent, 101);
							}
						});
				
						final Dialog dialog = new Dialog(LiveChatActivity.this);

						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

						dialog.setContentView(R.layout.dialog_with_listview);

						dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

						dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);

						dialog.setCanceledOnTouchOutside(true);

						Button cancel = (Button) dialog.findViewById(R.id.dialog_media_cancel);
						ListView listView = (ListView) dialog.findViewById(R.id.dialog_media_listview);
						
						String[] menuItems = getResources().getStringArray(R.array.live_chat_message_click);

						mItemsAdapter = new ChatScreenActivity.ChatScreenExtraAdapter(LiveChatActivity.this, menuItems);
						
						listView.setAdapter(mItemsAdapter);

						listView.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								button3.setBackgroundColor(getResources().getColor(R.color.transparent));
								
								// Row 0 starts a voice message and row 1 a text chat; any other
								// row only resets button3.
								if ( position == 0 ) {

									dialog.dismiss();

									// Check that user has enough credit (if male)
									if (Credit.INSTANCE.isMale() && Credit.INSTANCE.isCreditEmpty()) {
										mExtrasDialog = new CreditEmptyDialog();
										mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
									} else {
										// A male user whose credit is empty sees
										// CreditEmptyDialog, and one whose profile asks for the
										// warning sees the prepared CreditUseWarning; everyone
										// else goes straight to the recorder.
										if (Credit.INSTANCE.isMale() && AppData.getInstance().userProfile.showCreditUseWarning()) {
											mExtrasDialog.show(mFragmentManager, TAG_EXTRAS_DIALOG);
										} else {

											// The prepared warning is discarded before the
											// recorder opens; dismissing a dialog fragment that
											// was never shown can throw, so the error is only
											// printed.
											try {
												mExtrasDialog.dismiss();
											} catch (Exception e) {
												e.printStackTrace();
											}
											mExtrasDialog = null;

											Intent recordVoiceMessageIntent = new Intent(LiveChatActivity.this, VoiceMessageActivity.class);
											recordVoiceMessageIntent.putExtra("accountParcelable", accountParcelable);
											startActivityForResult(recordVoiceMessageIntent, 101);
										}
									}

								} else if (position == 1) {
									dialog.dismiss();
									button3.setBackgroundColor(getResources().getColor(R.color.transparent));

									Intent chatActivity = new Intent(LiveChatActivity.this, ChatScreenActivity.class);

									// get the parcelables
									chatActivity.putExtra("accountParcelable", accountParcelable);

									// Request code 104: when the chat screen returns result code
									// 401, onActivityResult opens the inbox.
									startActivityForResult(chatActivity, 104);
									overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
								}
							}
						});

						cancel.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View view) {
								dialog.dismiss();
								button3.setBackgroundColor(getResources().getColor(R.color.transparent));
							}
						});

						dialog.show();
					}	
				}, 101);
			}
		}
	};

	/**
	 * Returns the account of the page fragment at position, or null when the fragment holds no
	 * account or when instantiateItem throws, which includes the case of a null
	 * profileViewAdapter.
	 */
	private AccountParcelable getProfile( int position ) {

		AccountParcelable accountParcelable = null;
		
		ProfileViewFragment pvf = null; 
		
		try {
			pvf = (ProfileViewFragment) profileViewAdapter.instantiateItem(pager, position);
		} catch (Exception e) {
			// paranoid
		}

		if ( pvf != null && pvf.getAccountParcelable() != null ) {
			
			accountParcelable = pvf.getAccountParcelable();			
		}
		
		return accountParcelable;
	}

    /**
     * Starts a live connection with the profile on screen. Phone accounts always go through the
     * recording check, while app accounts do so only when canConnectLive is true and otherwise get
     * an incompatible-device popup; an account of neither kind does nothing. button4 is
     * highlighted here and reset in onResume.
     */
    OnClickListener mConnectListener = new OnClickListener() {
      @Override
      public void onClick(View v) {

          if (pager == null) { // paranoid
              return;
          }

          if (profileViewAdapter == null) { // paranoid
              return;
          }

          final int pos = pager.getCurrentItem();
          final AccountParcelable accountParcelable = getProfile(pos);

          button4.setBackgroundColor(getResources().getColor(
                  R.color.dark_purple_3));

          // check why we may not be able to live connect
          final String liveRequest = getResources().getString(R.string.send_live_request);
          String liveRequestWarning = getResources().getString(R.string.live_request_warning);
          String incompatibleDevice = getResources().getString(R.string.incompatible_device);

          if (accountParcelable != null ) {
              if ( accountParcelable.isPhoneGuys()) {
                  // Request code 51 goes to the recording check; its runnable opens
                  // LiveConnectionActivity as the requestor, with no transition animation.
                  Utils.checkIfOKToRecord(LiveChatActivity.this, liveRequest, liveRequestWarning, new Runnable() {

                      @Override
                      public void run() {
                          // Start live connect activity
                          Intent i = new Intent(LiveChatActivity.this, LiveConnectionActivity.class);

                          i.putExtra("accountParcelable", accountParcelable);
                          i.putExtra("requestor", true);

                          startActivity(i);

                          overridePendingTransition(0, 0);
                      }
                  }, 51);

              } else if (accountParcelable.isAppGuys()) {
                  if (accountParcelable.canConnectLive()) {
                      Utils.checkIfOKToRecord(LiveChatActivity.this, liveRequest, liveRequestWarning, new Runnable() {
                          @Override
                          public void run() {
                              Log.d(TAG, "LiveRequest");
                              Intent i = new Intent(LiveChatActivity.this, LiveConnectionActivity.class);

                              i.putExtra("accountParcelable", accountParcelable);
                              i.putExtra("requestor", true);

                              startActivity(i);
                          }
                      }, 51);

                  } else {
                      Utils.errorPopup(incompatibleDevice, LiveChatActivity.this);
                  }
              }
          }
      }
    };
	
	/**
	 * Stamps the pull header with the current time, then posts the fetch to the list's queue so it
	 * runs after the refresh callback returns. With no connection, or when the task fails to
	 * start, noInternet is toasted and the spinner ends at once; otherwise NewMessagesListener
	 * ends it.
	 */
	PullToRefreshBase.OnRefreshListener<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {

			String label = DatePreference.deviceTimeAndDateStamp(
					System.currentTimeMillis(), false);

			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

			inboxListView.post(new Runnable() {

				@Override
				public void run() {

					if (Utils.isOnline(LiveChatActivity.this)) {

						getNewMessagesTask = new GetNewMessagesTask(LiveChatActivity.this);
						NewMessagesListener onPostExecuteListener = new NewMessagesListener(LiveChatActivity.this);
						getNewMessagesTask.setOnPostExecuteListener(onPostExecuteListener);
						
						try {
							getNewMessagesTask.executeParallel(0);
						} catch (Exception e) {
							Utils.toast(noInternet, LiveChatActivity.this);
							inboxListView.onRefreshComplete();
						}
					} else {
						Utils.toast(noInternet, LiveChatActivity.this);
						inboxListView.onRefreshComplete();
					}
				}
			});
		}
	};

	/**
	 * Only cancels the count-up timer; pausing the player itself happens in pausePlayer.
	 */
	public void voiceGreetingProgressStop() {
		audioRecorderCountUp.cancel();
	}
	
    // Count-up timer for animating voice greeting playback
    public CountDownTimer audioRecorderCountUp = new CountDownTimer(MILLIS_IN_FUTURE, COUNTDOWN_INTERVAL) {
    	
        private int pauseTime;

        // Counts up rather than down: elapsed time is MILLIS_IN_FUTURE minus remaining, offset by
        // seekTime when that is set, else by timeIn. For example, seekTime 3000 with 118500 ms
        // remaining gives 1500 + 3000 = 4500, shown as 00:04. The bar follows the player's real
        // position, and if reading that throws, the timer cancels itself.
        @Override
        public void onTick(long remaining) {
            if (seekTime > 0) {
                pauseTime = (int) (MILLIS_IN_FUTURE - remaining);
                pauseTime += seekTime;

                voiceGreetingTimerText.setText(setDurationText(pauseTime));

            } else if (timeIn > 0) {
                pauseTime = (int) (MILLIS_IN_FUTURE - remaining);
                pauseTime += timeIn;
                voiceGreetingTimerText.setText(setDurationText(pauseTime));

            } else {
                voiceGreetingTimerText.setText(setDurationText((int) (MILLIS_IN_FUTURE - remaining)));

            }
            try {
            	audioRecorderProgressBar.setProgress(voiceGreeting.getMediaPlayer().getCurrentPosition());
            } catch (Exception e) {
            	this.cancel();
            }
        }

        // Resets the display and both offsets, so the next run counts from zero.
        @Override
        public void onFinish() {
            voiceGreetingTimerText.setText(START_TIME);
            audioRecorderProgressBar.setProgress( 0 );

            timeIn = seekTime = 0;

        }
    };

	/**
	 * A Scroller that ignores the duration the ViewPager asks for and always animates over
	 * mDuration, 500 ms; onCreate installs it into the pager through reflection.
	 */
	public class FixedSpeedScroller extends Scroller {

		private int mDuration = 500;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@SuppressLint("NewApi") 
		public FixedSpeedScroller(Context context, Interpolator interpolator,
				boolean flywheel) {
			super(context, interpolator, flywheel);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}
	}

	// clear listItems and load profiles from server
	private void loadProfilesInitial() {

		// A new dialog is built on each call because post-execute sets refreshDialog to null after
		// dismissing it.
		refreshDialog = Utils.customDialog(dialogParams, this);

		// setClearListItem is left at the task's default here, whereas loadProfilesMore sets it to
		// false to keep the existing items.
		getUserDataTask = new GetUserDataTask(GetUserDataType.USER, listItems);

		getUserDataTask.setOnPreExecuteListener(new GetUserDataTask.OnPreExecuteListener() {

			@Override
			public void onFinish() {
				refreshDialog.show();
			}

		});

		getUserDataTask.setDoInBackgroundListener(new GetUserDataTask.DoInBackgroundListener() {

			@Override
			public void onFinish(List<Account> results) {
				Utils.loadVoiceGreeting(fileLoader, results);
			}

		});

		getUserDataTask.setOnPostExecuteListener(new GetUserDataTask.OnPostExecuteListener() {

			@Override
			public void onFinish(List<Account> results) {
				// The adapter is rebuilt only after the list has been filled, which also resets
				// the pager to page 0.
				initProfileViewAdapter();

				if (refreshDialog != null) {
					refreshDialog.dismiss();
				}

				refreshDialog = null;
				
		        // The intent extra showVoiceGreetingRecorder opens VoiceGreetingActivity in record
		        // mode after the load, but only when the user has no greeting yet.
		        Bundle extras = getIntent().getExtras();
		        
		        if ( extras != null ) {
		        	boolean showVoiceGreetingRecorder = extras.getBoolean("showVoiceGreetingRecorder", false);
		        	
		        	UserProfile aUserProfile = AppData.getInstance().userProfile;
		        	
		        	if ( showVoiceGreetingRecorder && aUserProfile != null ) {
		        		// Only show the record greeting screen when no greeting exists
		        		if ( Utils.isEmptyResult(aUserProfile.ivrGreet())) {
		        			pausePlayer();
		        			
		                	Intent voiceGreetingIntent = new Intent(LiveChatActivity.this, VoiceGreetingActivity.class);
		                	voiceGreetingIntent.putExtra("voiceGreetingMode", VoiceGreetingActivity.VoiceGreeting.RECORD );
		                	voiceGreetingIntent.putExtra("voiceGreetingTitle", pleaseRecordGreeting);
		                	startActivity(voiceGreetingIntent);
		        		} 
		        	}
		        }
			}
		});

		getUserDataTask.execute(0);

	}

	// load more profiles from server when nearing end of listItems
	public void loadProfilesMore() {

		// Appends the next page: clearing is turned off and the current list size is the offset,
		// so with 20 profiles loaded the request starts at 20.
		getUserDataTask = new GetUserDataTask(GetUserDataType.USER, listItems);

		getUserDataTask.setClearListItem(false);

		getUserDataTask
				.setOnPostExecuteListener(new GetUserDataTask.OnPostExecuteListener() {

					@Override
					public void onFinish(final List<Account> results) {

						// Greeting files for the new profiles are fetched on a separate thread, so
						// this callback returns without waiting for the downloads.
						Thread t = new Thread(new Runnable() {

							@Override
							public void run() {
								Utils.loadVoiceGreeting(fileLoader, results);
							}

						});
						
						t.start();

						// The page is selected again, which loads more on the third page from the end, only
						// when this load added profiles.
						if (results != null && !results.isEmpty()) {
							profileViewAdapter.notifyDataSetChanged(pager.getCurrentItem());
						}
					}
				});

		getUserDataTask.execute(listItems.size());

		application.setListItems(listItems);
	}

	// initialize profileViewAdapter for viewing profiles
	private void initProfileViewAdapter() {

		// The pager gets a new adapter over listItems, which also acts as its page-change
		// listener; an IllegalStateException during this setup is only printed.
		try {
			
			profileViewAdapter = new ProfileViewAdapter(this,getSupportFragmentManager(), pager, listItems);

			pager.setAdapter(profileViewAdapter);
			pager.setOnPageChangeListener(profileViewAdapter);
			
			pager.setCurrentItem( 0 );
			// Three pages on each side stay instantiated, and the negative page margin pulls
			// neighbouring pages into view beside the current one.
			pager.setOffscreenPageLimit(3);

			int pageMargin = (int) getResources().getDimension(R.dimen.page_margin);
			
			pager.setPageMargin(-1 * pageMargin);
			

			// setCurrentItem(0) on a pager already at 0 reports no page change, so selection of
			// the first page is signalled directly.
			profileViewAdapter.onPageSelected(0);
			
		} catch ( IllegalStateException ise ) {
			ise.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Tells MyApplication the activity is in front; onPause makes the matching activityPaused
		// call.
		MyApplication.activityResumed();
		
		// Clears the connect button highlight that mConnectListener set.
		if (button4 != null) 
			button4.setBackgroundColor(getResources().getColor(R.color.transparent));
		
		playNextGreeting = AppData.getInstance().preferencesSettings.getBoolForKey(PreferencesSettings.PLAY_NEXT_GREETING);

		// On each resume the inbox list is looked up again and given a refresh listener, an
		// immediate page-0 fetch and a new adapter.
		inboxListView =  (PullToRefreshListView) findViewById(R.id.inbox_list);

		if ( inboxListView != null ) {
			inboxListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {

					String label = DatePreference.deviceTimeAndDateStamp(System.currentTimeMillis(), false);

					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

					inboxListView.post(new Runnable() {

						@Override
						public void run() {

							if (Utils.isOnline(LiveChatActivity.this)) {

								getNewMessagesTask = new GetNewMessagesTask(LiveChatActivity.this);
								getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener(LiveChatActivity.this));
								
								try {
									getNewMessagesTask.executeParallel(0);
								} catch (Exception e) {
									Utils.toast(noInternet, LiveChatActivity.this);
									inboxListView.onRefreshComplete();
								}
							} else {
								Utils.toast(noInternet, LiveChatActivity.this);
								inboxListView.onRefreshComplete();
							}
						}
					});
				}
			});

			// Fetches the inbox every time the screen returns; unlike a pull, this path does not
			// touch the refresh indicator.
			inboxListView.post(new Runnable() {

				@Override
				public void run() {

					if (Utils.isOnline(LiveChatActivity.this)) {

						getNewMessagesTask = new GetNewMessagesTask(LiveChatActivity.this);
						getNewMessagesTask
								.setOnPostExecuteListener(new NewMessagesListener(LiveChatActivity.this));
						
						try {
							getNewMessagesTask.executeParallel(0);
						} catch (Exception e) {
							Utils.toast(noInternet, LiveChatActivity.this);	
						}
					} else {
						Utils.toast(noInternet, LiveChatActivity.this);
					}
				}
			});

			// The adapter wraps the application's inbox list, the same list NewMessagesListener
			// clears and fills, so that listener's notify call redraws this view.
			inboxItems = ((MyApplication) getApplication()).getInboxItems();
			ImageLoader imageLoader = ((MyApplication) getApplication()).getImageLoader();

			inboxArrayAdapter = new InboxArrayAdapter(this,
					R.id.InboxlistItem, inboxItems, imageLoader, this);

			inboxListView.setAdapter(inboxArrayAdapter);
			TextView emptyList = (TextView) findViewById(R.id.inbox_empty_list);
			inboxListView.setEmptyView(emptyList);

			inboxListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {

				@Override
				public void onLastItemVisible() {

					if (Utils.isOnline(LiveChatActivity.this)) {

						// The next page starts only when no fetch is running; the offset is the
						// current inbox size, so with 25 rows the request starts at 25, and the
						// append flag keeps those rows.
						if ((getNewMessagesTask == null)
								|| (getNewMessagesTask.getStatus() != AsyncTask.Status.RUNNING)) {

							getNewMessagesTask = new GetNewMessagesTask(LiveChatActivity.this);
							NewMessagesListener nextPage = new NewMessagesListener(LiveChatActivity.this);
							nextPage.append = true;
							getNewMessagesTask.setOnPostExecuteListener(nextPage);

							getNewMessagesTask.executeParallel(inboxItems.size());
						}
					} else {

						Utils.toast(noInternet, LiveChatActivity.this);
					}
				}
			});
		}
		
		// Registered on each resume and unregistered in onPause, so the badges only update while
		// the screen is in front.
		filter = new IntentFilter("com.MIVEVEX.nl.intent.action.ANNOUNCEMENT_PROCESSED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		
		receiver = new InfoResponseReceiver();
		registerReceiver(receiver, filter);

		// The badge shows MyApplication.appMsgsInt, which InfoResponseReceiver sets; a value of
		// zero or less hides it.
		if (MyApplication.appMsgsInt > 0) {
			newMessagesBadge.setVisibility(View.VISIBLE);
			newMessagesBadge.setText(Integer.toString(MyApplication.appMsgsInt));

		} else {
			newMessagesBadge.setVisibility(View.GONE);
			newMessagesBadge.setText("0");
		}

        if (MyApplication.appMsgsInt > 0) {
            newMessagesBadge.setVisibility(View.VISIBLE);
            newMessagesBadge.setText(Integer.toString(MyApplication.appMsgsInt));

        } else {
            newMessagesBadge.setVisibility(View.GONE);
            newMessagesBadge.setText("0");
        }

        updateCreditsAvailable();
	}


	/**
	 * Writes the current credit balance into the badge of the CREDITS_BALANCE menu row and redraws
	 * the menu; the row is found through the adapter's static lookup, and nothing changes when
	 * that returns null.
	 */
	private void updateCreditsAvailable() {
		if (menuListView != null) {
			MainMenuArrayAdapter mainMenuArrayAdapter = (MainMenuArrayAdapter) menuListView.getAdapter();

			MainMenuItem mainMenuItem = MainMenuArrayAdapter.findByMenuPosition(MainMenuItem.Position.CREDITS_BALANCE);

			if (mainMenuItem != null) {
				mainMenuItem.setBadge(Integer.toString(Credit.INSTANCE.balance()));
				mainMenuArrayAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Must match the registration in onResume, because unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(receiver);
		
		MyApplication.activityPaused();
		
		// Stops the count-up timer so it does not go on updating views while the screen is paused.
		voiceGreetingProgressStop();
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation, and only the yes button runs the inherited back handling.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getResources().getString(R.string.quit_dialog_title))
				.setCancelable(true)
				.setNegativeButton(no,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setPositiveButton(yes,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								LiveChatActivity.super.onBackPressed();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onDestroy() {
		// Pending tasks are cancelled with interruption, and the GCM receiver registered in
		// onCreate is released.
		if (getUserDataTask != null) {
			getUserDataTask.cancel(true);
		}
		if (getNewMessagesTask != null) {
			getNewMessagesTask.cancel(true);
		}
		unregisterReceiver(mHandleGCMMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Static and holding only a weak reference, so a fetch still in flight does not keep a
	 * finished activity alive; if the activity is gone, the result is dropped.
	 */
	public static class NewMessagesListener implements GetNewMessagesTask.OnPostExecuteListener {
		private WeakReference<LiveChatActivity> weakActivity;
		/** Set for a further page, which is added after the rows held instead of replacing them. */
		boolean append;

		public NewMessagesListener(LiveChatActivity activity) {
			this.weakActivity = new WeakReference<>(activity);
		}

		@Override
		public void onFinish(final SparseArray<List<Account>> results) {
			final LiveChatActivity activity = weakActivity.get();

			if (activity == null) {
				return;
			}

			// The field is cleared once a fetch finishes, so onLastItemVisible can load the next page.
			activity.getNewMessagesTask = null;

			final LinkedList<Account> inboxItems = ((MyApplication) activity
					.getApplication()).getInboxItems();

			if (results != null) {

				// The inbox list is replaced (a further page is appended) on the UI thread: results
				// at key 0 are added first, then key 1. A null key is skipped, and a null results
				// array leaves the inbox unchanged.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (!append)
							inboxItems.clear();

						if (results.get(0) != null)
							inboxItems.addAll(results.get(0));

						if (results.get(1) != null)
							inboxItems.addAll(results.get(1));

						if (activity.inboxArrayAdapter != null)
							activity.inboxArrayAdapter.notifyDataSetChanged();
					}
				});

				// The refresh spinner is ended on the calling thread, outside the posted runnable.
				if (activity.inboxListView != null)
					activity.inboxListView.onRefreshComplete();

			}
		}
	}

	/**
	 * Clears the highlights that mMessageListener and mConnectListener set on button3 and button4;
	 * a null button is skipped.
	 */
	public void returnButtons() {
		
		int transparent = getResources().getColor(R.color.transparent);
		
		if (button3 != null)
			button3.setBackgroundColor(transparent);
		if (button4 != null)
			button4.setBackgroundColor(transparent);
	}
	
	/**
	 * Pauses the greeting through the current page's fragment, and only when the shared
	 * voiceGreeting player reports that it is playing. A missing pager or adapter, a position of
	 * -1, a failed fragment lookup or a player in a bad state all leave playback alone.
	 */
	private void pausePlayer() {
		
		if ((pager != null) && (profileViewAdapter != null) ) {
			
			int pos = pager.getCurrentItem();
			
			if (pos == -1)
				return;
			
			ProfileViewFragment pvf = null;
			
			try {
				pvf  = (ProfileViewFragment) profileViewAdapter.instantiateItem(pager, pos);
			} catch (Exception e) {
				// paranoid
			}
			
			boolean isPlaying = false;
			
			try {
				isPlaying = voiceGreeting.getMediaPlayer().isPlaying();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (voiceGreeting.getMediaPlayer() != null && 
					isPlaying && pvf != null ) {
				pvf.pauseMediaPlayer();
			}
		}
	}

    /**
     * Formats milliseconds as mm:ss and drops hours: 125000 gives 2 minutes 5 seconds, 02:05, and
     * 3725000 also gives 02:05 because the hour is discarded.
     */
    protected static String setDurationText(int milliseconds) {
        int mins = (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int secs = (milliseconds % (1000 * 60)) / 1000;

        return String.format(Locale.getDefault(), "%02d:%02d", mins, secs);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, String.format("onActivityResult requestCode:%d resultCode:%d", requestCode, resultCode));

    	switch (requestCode) {
            case 101:
            	// 101 is the voice message recorder; a RESULT_OK result carries the recording's
            	// path, which is uploaded to the profile on screen at that moment.
            	if ( resultCode == RESULT_OK  ) {
            		sendVoiceMessage(data);
            	}
                break;
            case 104:
                // A 401 result from the chat screen opens the inbox through the right nav button,
                // unless the inbox is already showing.
                if (resultCode == 401) {
                	if (menu != null && menu.isSecondaryMenuShowing() == false) {
                		rightNavButton.performClick();	
                	}
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The recipient is whichever profile the pager shows when the result arrives. Phone accounts
	 * get an ivr_audio_message that also carries their phone number, and other accounts an
	 * audio_message; the account id must parse as an int, or parseInt throws
	 * NumberFormatException.
	 */
	private void sendVoiceMessage(Intent data) {
		
		final int position = pager.getCurrentItem();
		final AccountParcelable accountParcelable = getProfile( position );
		
		if (accountParcelable != null) {
			
			// data is the result intent, and its audioFilePath extra names the recorded file.
			File file = new File( data.getStringExtra("audioFilePath"));
			
			String phoneNumber = accountParcelable.getHCL();
			
			final PostMediaTask audioMessageTask;
			
			if (accountParcelable.isPhoneGuys()) {
				audioMessageTask = new PostMediaTask( this, "ivr_audio_message", "audio/mpeg", Integer.parseInt(accountParcelable.getAccountID()), phoneNumber);
				
			} else {
				audioMessageTask = new PostMediaTask( this, "audio_message", "audio/mpeg",  Integer.parseInt(accountParcelable.getAccountID()) );
			}
			
			audioMessageTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
				
				@Override
				public void onFinish(Response response) {
					// On success a male user's balance is replaced by the server's figure and the
					// menu badge refreshed; on failure the server's error text is shown in a
					// popup.
					if ( response.isOK() ) {
						if ( Credit.INSTANCE.isMale() )
							Credit.INSTANCE.setBalance(response.getBalanceCredit());
						
						Utils.toast(getString(R.string.voice_message_success), LiveChatActivity.this );

						updateCreditsAvailable();

					} else {
						Utils.errorPopup(response.getError(), LiveChatActivity.this);	
					}
				}
			});
			
			audioMessageTask.executeParallel(file);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// The analytics session starts here and ends in onStop, so each visible period counts as
		// one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private final BroadcastReceiver mHandleGCMMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only logs the alert text carried by the display-message broadcast.
			String newMessage = intent.getExtras().getString("alert");
			Log.d(TAG, "[gcm] BroadcastReceiver message:"+newMessage);
		}
	};

	/**
	 * Handles the announcement-processed broadcast registered in onResume: it reads the Info
	 * parcel, reloads the inbox when the unread count has changed, and updates the header badge
	 * and the CHAT menu badge.
	 */
	public class InfoResponseReceiver extends BroadcastReceiver {
		
			private static final String TAG = "InfoReceiverInLiveChat";

			@Override
			public void onReceive(Context context, Intent intent) {

				Info info = intent.getParcelableExtra("responseParcelable");

				int appGuysMsgs = info.getAppCount();
				int phoneGuysMsgs = info.getPhoneCount();

				// information messages count
				int badgeValue = info.getHotlistedMe() + info.getViewedMe()
						+ info.getUnlockedMe() + info.getUnlockRequests();

				int newMsgCount = info.getNewMsgCount();

				// A count of -1 or less skips every update. For example, a stored count of 2 and a
				// new count of 3 starts a page-0 fetch and shows 3 on the badge, while a repeated
				// 3 only redraws the badges.
				if (newMsgCount > -1) {
					try {
						if (newMsgCount != newMessageCount) {
							getNewMessagesTask = new GetNewMessagesTask(LiveChatActivity.this);
							getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener(LiveChatActivity.this));
							getNewMessagesTask.executeParallel(0);
						}

						newMessageCount = newMsgCount;

						// show new message count
						if (newMessageCount > 0) {
							newMessagesBadge.setVisibility(View.VISIBLE);
							newMessagesBadge.setText(Integer.toString(newMsgCount));
						} else {
							newMessagesBadge.setVisibility(View.GONE);
							newMessagesBadge.setText("0");
						}

						// plus new message count added into my message count
						MyApplication.appMsgsInt = newMessageCount;

						MainMenuArrayAdapter mainMenuArrayAdapter = (MainMenuArrayAdapter) menuListView.getAdapter();

						MainMenuItem mainMenuItem = MainMenuArrayAdapter.findByMenuPosition(MainMenuItem.Position.CHAT);

						// The CHAT menu badge is the sum of app and phone message counts, not the
						// unread count shown in the header.
						int messagesCount = appGuysMsgs + phoneGuysMsgs;
						mainMenuItem.setBadge(Integer.toString(messagesCount));
						
						mainMenuArrayAdapter.notifyDataSetChanged();
					} catch (NullPointerException npe) {
						npe.printStackTrace();
					}
				}
			}
		}
}
