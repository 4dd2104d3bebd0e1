/*
 * Runs the main screen: account listings shown as a grid or a list over one shared backing list, a
 * left sliding menu that picks which listing to load, a right sliding inbox, a filter panel and
 * name/city search tabs. onCreate finds the views, wires their listeners, starts the location
 * polling service, registers receivers for announcement counts, load-more requests and GCM
 * messages, and starts the first listings and inbox fetches. Listing fetches are held in
 * getAccountListingsTask; the paging and getAccountListings paths start one only while that field
 * is null, but menu, refresh and filter paths overwrite it unconditionally. Inbox results come
 * back through NewMessagesListener, which replaces or appends inboxItems on the UI thread.
 * Receivers registered in onCreate are unregistered in onDestroy, while the location receiver is
 * paired between onResume and onPause.
 */
package com.MIVEVEX.chatapp.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.Credit;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.listingsActivity.FilterListFragment;
import com.MIVEVEX.chatapp.activities.listingsActivity.FilterOnTouchListener;
import com.MIVEVEX.chatapp.activities.listingsActivity.SearchByCity;
import com.MIVEVEX.chatapp.activities.listingsActivity.SearchByName;
import com.MIVEVEX.chatapp.activities.listingsActivity.SearchTextWatcher;
import com.MIVEVEX.chatapp.activities.profileActivity.LocationUpdateUser;
import com.MIVEVEX.chatapp.activities.profileActivity.LocationUpdateUser.OnLocationUpdatedListener;
import com.MIVEVEX.chatapp.billing.ui.MainActivity;
import com.MIVEVEX.chatapp.fontedViews.TextViews;
import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.MIVEVEX.chatapp.lists.InboxArrayAdapter;
import com.MIVEVEX.chatapp.lists.ListingsArrayAdapter;
import com.MIVEVEX.chatapp.lists.ListingsArrayAdapter.Type;
import com.MIVEVEX.chatapp.lists.MainMenuArrayAdapter;
import com.MIVEVEX.chatapp.lists.MainMenuItem;
import com.MIVEVEX.chatapp.lists.MainMenuItem.Position;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.netResponse.Info;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.MessagesDatabaseHelper;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.serverUtilities.BaseTask;
import com.MIVEVEX.chatapp.serverUtilities.FilterMapTask;
import com.MIVEVEX.chatapp.serverUtilities.GetAccountListingsTask;
import com.MIVEVEX.chatapp.serverUtilities.GetNewMessagesTask;
import com.MIVEVEX.chatapp.serverUtilities.GetNewMessagesTask.OnPostExecuteListener;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.gcm.ServerUtilities;
import com.MIVEVEX.nl.services.LocationPollingService;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse;
import com.MIVEVEX.nl.services.NetResponse.Account;
import com.MIVEVEX.nl.services.NetResponse.GetUserDataType;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnClosedListener;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.OnOpenListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Implements OnTouchListener through the onTouch method at the end of the class, which returns
 * false and so never consumes an event.
 */
public class ListingsActivity extends HardlineChatBaseActivity implements OnTouchListener {

  /**
   * Receives inbox fetch results from GetNewMessagesTask. It is a static class holding the
   * activity only weakly, so a fetch still running when the activity is destroyed does not keep it
   * reachable, and its result is then dropped.
   */
  public static class NewMessagesListener implements OnPostExecuteListener {
    /**
     * Cleared by the garbage collector once the activity is gone; onFinish checks for that before
     * touching any field.
     */
    private WeakReference<ListingsActivity> weakActivity;
    /** Set for a further page, which is added after the rows held instead of replacing them. */
    boolean append;

    public NewMessagesListener(ListingsActivity activity) {
      this.weakActivity = new WeakReference<ListingsActivity>(activity);
    }

    /**
     * Whenever the activity is still alive, clears getNewMessagesTask first, which lets
     * getNewMessages and the inbox paging listener start another fetch. A null result changes
     * neither the list nor the pull-to-refresh indicator.
     */
    @Override
    public void onFinish(final SparseArray<List<Account>> result) {
      final ListingsActivity listingsActivity = weakActivity.get();
      if (listingsActivity != null && result != null && result.size() == 0) {
        listingsActivity.getNewMessagesTask = null;
      }
      if (listingsActivity == null) {
        return;
      }
      // getNewMessages returns at once while this field is non-null, so without this reset no
      // later inbox fetch could start through it.
      listingsActivity.getNewMessagesTask = null;
      if (result != null) {
        // inboxItems is the list handed to the inbox adapter in onCreate, so it is changed on the
        // UI thread and the adapter notified right after, in the same runnable.
        listingsActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Rebuilt from scratch on each result (a further page is appended), with index 0
            // (recent profile messages) first and index 1 appended after it. This order is the
            // order the inbox shows. A missing index only drops that section.
            if (!append) {
              listingsActivity.inboxItems.clear();
            }
            // Example: index 0 holding 2 accounts and index 1 holding 3 gives 5 rows on a fresh
            // load, the 2 from index 0 first; in append mode those 5 follow the rows already
            // shown.
            List<Account> recentProfileMessages = result.get(0);
            if (recentProfileMessages != null) {
              listingsActivity.inboxItems.addAll(recentProfileMessages);
            }
            if (result.get(1) != null) {
              listingsActivity.inboxItems.addAll(result.get(1));
            }
            if (listingsActivity.inboxArrayAdapter != null) {
              listingsActivity.inboxArrayAdapter.notifyDataSetChanged();
            }
          }
        });
        // Ends the inbox pull-to-refresh spinner once a non-null result has arrived.
        listingsActivity.inboxListView.onRefreshComplete();
      }
    }
  }

  public static enum GridState {

    INITIAL,
    STARTED
  }

  /**
   * Handles the announcement broadcasts registered for in onCreate. From the Info parcel it
   * updates the inbox badge, the CHAT menu badge and the alert counts of four menu items, and
   * starts a fresh inbox fetch when the new-message count has changed.
   */
  public class InfoResponseReceiver extends BroadcastReceiver {

    private static final boolean DEBUG = false;
    private static final String TAG = "InfoResponseReceiver";
    public static final String ACTION_RESP = "com.MIVEVEX.chatapp.intent.action.MESSAGE_PROCESSED";

    @Override
    public void onReceive(Context context, Intent intent) {
      Info i = intent.getParcelableExtra("responseParcelable");
      int hotlistme = i.getHotlistedMe();
      int viewedme = i.getViewedMe();
      int unlockedme = i.getUnlockedMe();
      int unlockrequests = i.getUnlockRequests();

      // Sum of the four alert counts read above, e.g. 1 + 2 + 0 + 3 gives 6.
      int new_alerts = hotlistme + viewedme + unlockedme + unlockrequests;
      final int newMessageCountFinal = i.getNewMsgCount();
      try {
        // A negative count means the broadcast carries no message count. In that case the inbox
        // badge, the Live Chat (CHAT) badge and the shared count are all left as they were.
        if (newMessageCountFinal > -1) {
          // Compared with the static count from the previous broadcast: a change such as 2 to 3
          // refetches the first inbox page, while an equal count fetches nothing. Because
          // newMessageCount starts at 0, the first broadcast with a positive count triggers a
          // fetch. This path replaces getNewMessagesTask without checking whether one is running.
          if (newMessageCountFinal != newMessageCount) {
            getNewMessagesTask = new GetNewMessagesTask(ListingsActivity.this);
            getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener(ListingsActivity.this));
            // Offset 0 with a listener whose append flag stays false, so the inbox is cleared and
            // rebuilt from the first page.
            getNewMessagesTask.executeParallel(0);

          }
          // update the inbox badge count
          newMessageCount = newMessageCountFinal;
          // A zero count hides the badge and resets its text to "0"; any positive count shows the
          // number, e.g. 4 shows "4".
          if (newMessageCount > 0) {
            newMessagesBadge.setVisibility(View.VISIBLE);
            newMessagesBadge.setText(Integer.toString(newMessageCount));
          } else {
            newMessagesBadge.setVisibility(View.GONE);
            newMessagesBadge.setText("0");
          }

          // update app/phone menu items
          MainMenuArrayAdapter menuAdapter = (MainMenuArrayAdapter) menuListView.getAdapter();
          // Looked up by menu position through the adapter's static finder. The badge text is app
          // count plus phone count, e.g. 2 app and 1 phone gives "3".
          MainMenuItem item = MainMenuArrayAdapter.findByMenuPosition(Position.CHAT);
          item.setBadge(Integer.toString(i.getAppCount() + i.getPhoneCount()));
          // The first broadcast forces a menu redraw even when the menu is closed, so the CHAT
          // badge is right the first time it is shown. After that, redraw only while the menu is
          // visible.
          if (ListingsActivity.this.updateAppPhoneBadge || menu.isMenuShowing()) {
            // After this first forced redraw the flag stays false, so later count changes redraw
            // only while the menu is open.
            menuAdapter.notifyDataSetChanged();
            ListingsActivity.this.updateAppPhoneBadge = false;
          }
          // notify the app
          MyApplication.appMsgsInt = newMessageCount;
        }
        // Runs for every broadcast, including those without a message count, so the four alert
        // items always take the latest server values.
        MainMenuArrayAdapter menuAdapter = (MainMenuArrayAdapter) menuListView.getAdapter();
        MainMenuItem itemHotlistMe = MainMenuArrayAdapter.findByMenuPosition(Position.HOTLISTME);
        MainMenuItem itemViewedMe = MainMenuArrayAdapter.findByMenuPosition(Position.VIEWEDME);
        MainMenuItem itemUnlockedMe = MainMenuArrayAdapter.findByMenuPosition(Position.UNLOCKED);
        MainMenuItem itemUnlockRequests = MainMenuArrayAdapter.findByMenuPosition(Position.UNLOCK_REQUESTS);

        // These overwrite any alert a menu click reset to zero, so a cleared alert comes back if
        // the server still reports it.
        itemHotlistMe.setAlert(hotlistme);
        itemViewedMe.setAlert(viewedme);
        itemUnlockedMe.setAlert(unlockedme);
        itemUnlockRequests.setAlert(unlockrequests);

        // With the menu closed the items still hold the new alerts, but no redraw is requested
        // here.
        if (menu.isMenuShowing())
          menuAdapter.notifyDataSetChanged();
      } catch (NullPointerException e) {
      }
    }
  }

  /**
   * Registered in onResume and unregistered in onPause, so it handles the location polling
   * service's broadcasts only while this activity is in the foreground. It shows the service's
   * toast text and, on a successful poll, refreshes the text under the Location menu item.
   */
  public class LocationServiceResponseReceiver extends BroadcastReceiver {

    public static final String TAG = "service response receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d("SERVICE", "service response receiver");
      // The filter registered in onResume carries only this action; the check keeps other actions
      // from reaching the menu update.
      if (intent.getAction().equals("com.MIVEVEX.NightlineApp.showLocationToast")) {
        if (intent.hasExtra("locationPollServiceToastMessage")) {
          Utils.toast(intent.getStringExtra("locationPollServiceToastMessage"), context);
        }
        // Defaults to false when the extra is absent, so a broadcast that only carries a toast
        // leaves the menu untouched.
        boolean locationPollSuccessful = intent.getBooleanExtra("locationPollSuccessful", false);

        if (locationPollSuccessful && menuListView != null) {
          // refresh text under Location menu item
          MainMenuItem menuLocation = MainMenuArrayAdapter.findByMenuPosition(Position.LOCATION);
          // The Location item's second line becomes the profile's formatted time of the last
          // location update, then the whole menu is redrawn.
          menuLocation.setExtraMessage(ListingsActivity.this.userProfile.lastLocationUpdatePretty(ListingsActivity.this));
          ((MainMenuArrayAdapter) menuListView.getAdapter()).notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Signs out on the server by sending a DELETE to "/login" through the shared NetConnection off
   * the UI thread. Any exception is logged and the result becomes null; either way the listener
   * receives the result on the UI thread.
   */
  public class SignOut extends BaseTask<Void, Void, Response> {

    @Override
    protected Response doInBackground(Void... userIds) {
      Response signOutResp = null;
      try {
        signOutResp = netConnection.deleteX("/login", null);
        Log.i(TAG, "SignOut success: " + signOutResp);
        return signOutResp;
      } catch (Exception e) {
        // signOutResp is still null here when deleteX itself threw, so the log shows null.
        Log.i(TAG, "SignOut fail: " + signOutResp);
        e.printStackTrace();
      }
      return null;
    }

    @Override
    protected void onPostExecute(final Response response) {
      // The listener set in signOut() runs whatever the response is, including null.
      if (onPostExecuteListener != null) {
        onPostExecuteListener.onFinish(response);
      }
    }

    /**
     * From Honeycomb on, runs on the thread pool so the sign-out does not wait behind other tasks
     * on the default serial executor; older platforms use plain execute.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeParallel(Void... params) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
      } else {
        execute(params);
      }
    }
  }

  private static final String TAG = "ListingActivity";

  /**
   * Preference key under which the menu's Sign Out item saves the user's email before the
   * confirmation dialog.
   */
  public static final String EMAIL_LOGIN = "userEmail";
  /**
   * Name of the private preferences file opened in onCreate as emailPreferences.
   */
  public static final String EMAIL = "email";

  /**
   * Background retry of the app-server GCM registration, created only when the device has a GCM id
   * but is not marked registered on the server. It nulls itself when it finishes and is cancelled
   * in onDestroy.
   */
  private AsyncTask<Void, Void, Void> mRegisterTask;

  /**
   * Loaded from string resources in onCreate.
   */
  private String findingLocation;
  private String currentlyFindingLocation;

  /**
   * Toast text used by every offline branch in this class.
   */
  private String noInternet;
  private String pleaseWaitBeforeRepolling;

  /**
   * Inbox header rows built in onCreate from accounts made by Utils.createFakeAccount, with inbox
   * types 3 and 4 and titles "Messages" and "Previous Chat".
   */
  private NetResponse.Account newMessageSeparator;
  private NetResponse.Account previousChatSeparator;
  /**
   * True until the first broadcast with a message count forces the menu to redraw the CHAT badge
   * even while the menu is closed.
   */
  private boolean updateAppPhoneBadge = true;

  /**
   * Feedback text in the view (title, pulldown, etc.) per listing type.
   */
  public static HashMap<NetResponse.GetUserDataType, String> getUserDataLoadingText;

  /**
   * number of elements in a page...
   */
  public int gridItemPerPage;

  public static final boolean DEBUG = false;

  public Animation fadeIn;

  /**
   * Request code for the Settings screen; a 601 result for it finishes this activity.
   */
  public static final int REQUEST_CODE_LISTING_ACTIVITY = 600;

  public ImageLoader imageLoader;

  public SlidingMenu menu;

  /**
   * Receives the user's own profile thumbnail in loadMyProfileToAccounts.
   */
  public ImageView pleaseForgiveMe;

  /** Grid mode switch in the filter panel */
  public LinearLayout grid;

  /**
   * The one list behind both the list adapter and the grid adapter, so switching view mode shows
   * the same accounts. Its size is the offset used when requesting the next page.
   */
  public ArrayList<NetResponse.Account> listItems;

  public int listIndex;

  /**
   * Taken from the application object and handed to the inbox adapter in onCreate;
   * NewMessagesListener clears or appends to it.
   */
  private LinkedList<Account> inboxItems;

  /** Starts the LocationPollingService. */
  public Intent locationPollingIntent;
  /**
   * Created in onCreate and registered and unregistered in onResume and onPause.
   */
  public LocationServiceResponseReceiver locationServiceReceiver;

  /**
   * Last new-message count seen in an announcement broadcast. It is static and volatile, so the
   * value lives past this instance and is shared across threads; InfoResponseReceiver refetches
   * the inbox when a broadcast differs from it.
   */
  public static volatile int newMessageCount = 0;

  /**
   * Read from the AppData singleton when the activity object is built.
   */
  UserProfile userProfile = AppData.getInstance().userProfile;

  /**
   * Private "email" preferences: holds the "cityProgress" CSV read for city refreshes and the
   * email saved on sign-out.
   */
  private SharedPreferences emailPreferences;
  private Button searchCancel;

  /** online, app, phone, viewed me, favorites, etc. */
  public volatile GetAccountListingsTask getAccountListingsTask = null;
  /**
   * Listing currently on screen; the menu items set it, and getListType uses it to choose between
   * the IVR view-mode key and the other one.
   */
  public GetUserDataType getAccountListingsTaskType = GetUserDataType.USER;
  /**
   * Non-null while an inbox fetch is pending; NewMessagesListener sets it back to null when
   * results arrive.
   */
  public GetNewMessagesTask getNewMessagesTask = null;

  /**
   * Both adapters wrap listItems, one built with Type.LIST for the list view and one with
   * Type.GRID for the grid view.
   */
  public ListingsArrayAdapter listingsArrayAdapter;
  public ListingsArrayAdapter listViewGridArrayAdapter;

  /**
   * Static, so it is shared by every instance; the filter panel's list and grid buttons set it to
   * false once their load finishes.
   */
  public volatile static boolean isMapView;
  /**
   * Static switch for getSearchParams: the Online and App items and the filter's list and grid
   * buttons set it false, and the other listing menu items set it true.
   */
  public volatile static boolean ignoreParams;

  /**
   * Search parameters supplied by setParams; getSearchParams hides them while ignoreParams is
   * true.
   */
  private HashMap<String, String> params;

  RelativeLayout adMobLayout;

  public Double clat, clong;
  /**
   * Set by setupGoogleMapMyPin to the coordinates of the user's own pin.
   */
  private Location location;

  private ListView menuListView;
  public PullToRefreshListView mainListView;
  private InboxArrayAdapter inboxArrayAdapter;
  private PullToRefreshListView inboxListView;
  public LinearLayout listingsTitle;

  public TextViews.RobotoLight listingsTitleText;

  public LinearLayout progressBar;

  private Handler handlerTimer = new Handler();

  public int getGridItemPerPage() {
    return this.gridItemPerPage;
  }

  /**
   * @return search parameters currently in use, or null if they are being ignored
   */
  public HashMap<String, String> getSearchParams() {
    // Because the flag is static, whichever menu item set it last decides for every task built
    // afterwards, e.g. after Hotlist is chosen, pull-to-refresh sends no filters.
    if (ListingsActivity.ignoreParams) {
      return null;
    }
    return this.params;
  }

  public void setParams(HashMap<String, String> params) {
    this.params = params;
  }

  public PullToRefreshGridView mainGridView;
  /**
   * The GridView inside the pull-to-refresh wrapper; the grid adapter, empty view and item layout
   * work on this inner view.
   */
  private GridView mGridView;
  private LinearLayout listingFilter;
  public LinearLayout list;

  /**
   * Filter handle: slid in and shown for the Online and App listings, hidden for the listings that
   * ignore search parameters.
   */
  private LinearLayout filterGrabberActual;
  public FragmentManager fragmentManager;
  /**
   * Drag handler for the filter panel; it is detached from listingFilter for listings that ignore
   * search parameters and attached again for Online and App.
   */
  private FilterOnTouchListener myOnTouchListener;

  /**
   * Its visibility is the test used throughout onCreate to decide whether the filter panel needs
   * closing.
   */
  private LinearLayout filterMask;

  private ImageButton leftNavButton;
  private ImageButton middleNavButton;
  private ImageButton rightNavButton;

  /**
   * Synthetic down and up events built once in onCreate and dispatched to listingFilter to close
   * the filter panel.
   */
  private MotionEvent fakeTouch1;
  private MotionEvent fakeTouch2;

  private IntentFilter filter;
  private InfoResponseReceiver receiver;

  private TextView newMessagesBadge;

  /**
   * Returns the application's list itself, so results written there by the search tabs are visible
   * here without a copy.
   */
  public ArrayList<Account> getSearchByNameResults() {
    MyApplication app = (MyApplication) getApplication();
    return app.searchResults;
  }

  /**
   * The user's own map pin; setupGoogleMapMyPin removes the previous one before adding another, so
   * at most one exists per activity.
   */
  private Marker markerMe;

  /**
   * Called from onResume. It turns the profile into an Account, shows its thumbnail and stores it
   * in FilterMapTask's static accounts map under its numeric id. An id that is not a number throws
   * NumberFormatException, which is logged, so the account is not stored; a missing profile skips
   * everything.
   */
  public void loadMyProfileToAccounts() {
    if (this.userProfile == null) {
      return;
    }
    try {
      Account account = userProfile.toAccount();
      imageLoader.displayImage(account.getProfileThumbURL(), pleaseForgiveMe);
      int accountId = Integer.parseInt(account.getAccount_id());
      FilterMapTask.accounts.put(accountId, account);
    } catch (Exception e) {
      Log.e(TAG, "Exception", e);
    }
  }

  /**
   * Same as the three-argument form with moveCamera true, so the camera always centres on the pin.
   */
  public void setupGoogleMapMyPin(UserProfile userProfile, GoogleMap googleMap) {
    setupGoogleMapMyPin(userProfile, googleMap, true);
  }

  /**
   * Parses the profile's latitude and longitude strings, records them in location and drops a
   * magenta marker whose snippet is the account id. If either string does not parse, no marker is
   * added, location keeps its old value and the previous marker has still been removed. Example:
   * "45.5" and "-73.6" give a pin at (45.5, -73.6), with the camera animated to zoom 12 when
   * moveCamera is set.
   */
  public void setupGoogleMapMyPin(UserProfile up, GoogleMap googleMap, boolean moveCamera) {
    if (up == null || googleMap == null) {
      return;
    }
    // Removing first keeps two pins of the user from piling up across repeated calls.
    if (markerMe != null) {
      markerMe.remove();
      markerMe = null;
    }

    String latitude = up.latitude();
    String longitude = up.longitude();

    LatLng latLong = null;
    try {
      // Parsed as float and then widened to double, so coordinates keep about seven significant
      // digits.
      latLong = new LatLng(Float.parseFloat(latitude), Float.parseFloat(longitude));
    } catch (NumberFormatException nfe) {
      latLong = null;
    }

    if (latLong != null) {
      location = new Location("");// provider name is unnecessary
      location.setLatitude(latLong.latitude);
      location.setLongitude(latLong.longitude);
      if (moveCamera) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLong).zoom(12).build(); // Sets the
                                                                                                       // zoom
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
      }
      markerMe = googleMap.addMarker(new MarkerOptions()
          .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA)).position(latLong)
          .snippet(up.accountID()));
      // Opens the marker's info window right away so the pin is labelled without a tap.
      markerMe.showInfoWindow();

      Log.d(TAG, "[map] setupGoogleMapMyPin markerMe: " + markerMe);
    }

  }

  /**
   * Hides the soft keyboard using the search field's window token, then removes focus from the
   * field so the keyboard does not reopen at once.
   */
  public void clearSearchSoftKeyboard() {
    EditText srchText = (EditText) findViewById(R.id.search);
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(srchText.getWindowToken(), 0);
    srchText.clearFocus();
  }

  /**
   * Dispatches on request code. Code 3 with result 4 opens the inbox menu, and with result 5
   * updates one account's hotlist flag. Code 4 with RESULT_OK zeroes a conversation's unread
   * count. Code 600 with result 601 finishes this activity. Code 15 (the profile screen) with
   * result 405 redraws the menu and runs a city refresh. Any other code returns without action.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.i(TAG, "OnActivityResult Called");
    Log
        .i(
            TAG,
            "(Request Code, Result Code) // (" + Integer.toString(requestCode) + ", " + Integer.toString(resultCode)
                + ")");
    if (requestCode == 3) {
      if (resultCode == 4) {

        // The secondary menu is the inbox layout set in onCreate; it is only shown when not
        // already showing.
        if (menu != null && !menu.isSecondaryMenuShowing()) {
          menu.showSecondaryMenu();

        }
      } else if (resultCode == 5) { // hotlist state of a user may have changed
        if (listingsArrayAdapter != null) {
          // A missing "account_id" extra looks up -500, and a null match skips the flag change but
          // still redraws the list.
          Account account = listingsArrayAdapter.findAccountById(data.getIntExtra("account_id", -500));
          // Hotlist state is stored as the string "1" or "0" on the account.
          if (data.getBooleanExtra("hotlisted", false)) {
            if (account != null) {
              account.setHotlist("1");
            }
          } else {
            if (account != null) {
              account.setHotlist("0");
            }
          }

          listingsArrayAdapter.notifyDataSetChanged();
        }
      }
    } else if (requestCode == 4) {

      // The chat partner handed back marks that conversation's inbox row as read.
      if (resultCode == RESULT_OK) {
        AccountParcelable partner = data.getParcelableExtra("accountParcelable");
        // Every row whose account id equals the partner's is zeroed, not just the first match.
        for (int position = 0; position < inboxArrayAdapter.getCount(); position++) {
          if (partner.getAccountID().equals(inboxArrayAdapter.getItem(position).getAccount_id())) {
            inboxArrayAdapter.getItem(position).setNew_msg_count("0");
          }
        }

        inboxArrayAdapter.notifyDataSetChanged();

      }
      return;

    }

    else if (requestCode == REQUEST_CODE_LISTING_ACTIVITY) {

      // A 601 result from the Settings screen, started with this code from the menu, also finishes
      // this activity.
      if (resultCode == 601) {
        ListingsActivity.this.finish();
        return;

      }
      return;

    } else if (requestCode != 15) {
      return;
    }

    // Result 405 from the profile screen: the menu is redrawn and the listings reloaded by city.
    if (resultCode == 405) {

      MainMenuArrayAdapter menuAdapter = (MainMenuArrayAdapter) menuListView.getAdapter();
      menuAdapter.notifyDataSetChanged();

      // force a city refresh of the listings
      mainGridView.post(new Runnable() {

        @Override
        public void run() {
          if (Utils.isOnline(ListingsActivity.this)) {
            getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this, true);
            // Get the values from the local shared preferences...
            String cityCSV = emailPreferences.getString("cityProgress", "");
            // toggle flips the sliding menu between open and closed.
            menu.toggle();
            getAccountListingsTask.setCityRefresh(true, cityCSV);
            getAccountListingsTask.setParams(getSearchParams());
            try {
              getAccountListingsTask.executeParallel(0);
            } catch (Exception e) {
              // A failure while starting the task is reported as no internet, and the grid's
              // refresh spinner is stopped.
              Utils.toast(noInternet, ListingsActivity.this);
              mainGridView.onRefreshComplete();
            }
          } else {
            Utils.toast(noInternet, ListingsActivity.this);
            mainGridView.onRefreshComplete();
          }

        }
      });

      Log.i(TAG, "info updated");
    }

  }

  @Override
  public void onStart() {
    super.onStart();

    // Flurry session is opened here and closed in onStop, so each visible period of the activity
    // counts as one session.
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
  }

  @Override
  public void onStop() {
    super.onStop();

    FlurryAgent.onEndSession(this);
  }

  @Override
  public void onPause() {
    Log.d(TAG, "onPause");
    super.onPause();
    // Undoes the registration made in onResume; unregistering a receiver that is not registered
    // throws IllegalArgumentException, so the two calls must stay paired.
    unregisterReceiver(locationServiceReceiver);
  }

  @Override
  public void onDestroy() {
    Log.i(TAG, "onDestroy");

    // Pending listing and inbox fetches are cancelled before teardown, so their results do not
    // arrive at a destroyed activity.
    if (getAccountListingsTask != null) {
      getAccountListingsTask.cancel(true);
    }
    if (getNewMessagesTask != null) {
      getNewMessagesTask.cancel(true);
    }
    super.onDestroy();

    this.announcementStop();

    touchStop();
    // Each of these receivers was registered once in onCreate and is unregistered once here.
    unregisterReceiver(this.receiver);

    unregisterReceiver(this.mHandleLoadMoreProfiles);
    // release drawables
    LinearLayout selectedView = (LinearLayout) findViewById(R.id.listings_root_id);
    // Drops the drawables under the root layout so their bitmaps can be reclaimed.
    Utils.unbindDrawables(selectedView);

    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    // Clearing the adapters drops their references to listItems and the image loader.
    this.listingsArrayAdapter = null;
    this.listViewGridArrayAdapter = null;

    if (mRegisterTask != null) {
      mRegisterTask.cancel(true);
    }
    // GCM receiver registered near the end of onCreate; GCMRegistrar.onDestroy follows so the
    // library can release its own receiver.
    unregisterReceiver(mHandleGCMMessageReceiver);
    GCMRegistrar.onDestroy(getApplicationContext());

  }

  @Override
  public void onResume() {
    super.onResume();

    // Puts the user's own account back into the map's account cache each time the screen returns.
    loadMyProfileToAccounts();

    if (menuListView != null) {
      MainMenuArrayAdapter menuAdapter = (MainMenuArrayAdapter) menuListView.getAdapter();
      MainMenuItem item = MainMenuArrayAdapter.findByMenuPosition(Position.CREDITS_BALANCE);
      if (item != null) {
        // The credits item's badge shows the current Credit balance, e.g. a balance of 25 shows
        // "25".
        item.setBadge(Integer.toString(Credit.INSTANCE.balance()));
        menuAdapter.notifyDataSetChanged();
      }
    }

    // inbox refresh
    if (menu.isMenuShowing()) {

      Log.i(TAG, "[inbox] isMenuShowing: " + menu.isMenuShowing());
      inboxItems = ((MyApplication) getApplication()).getInboxItems();

    }
    // A row removed elsewhere (a block from a profile) leaves the list the adapter shows.
    if (inboxArrayAdapter != null) {
      inboxArrayAdapter.notifyDataSetChanged();
    }

    IntentFilter serviceResponseReceiverFilter = new IntentFilter();
    serviceResponseReceiverFilter.addAction("com.MIVEVEX.NightlineApp.showLocationToast");
    // Registered on each resume and removed in onPause, so the toast and Location item update only
    // happen in the foreground.
    registerReceiver(locationServiceReceiver, serviceResponseReceiverFilter);
  }

  @Override
  public void onRestart() {
    super.onRestart();
  }

  /**
   * Without the super call, the views' and fragments' state is not written to the bundle either.
   */
  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    // no state is saved
  }

  /**
   * Asks for confirmation first; Cancel only closes the dialog, and Yes while offline does
   * nothing.
   */
  public void signOut() {
    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Sign Out")
        .setMessage("Are you sure you want to sign out?")
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog, final int whichButton) {
            if (Utils.isOnline(ListingsActivity.this)) {
              // The server call runs in the background and reads the token from the profile. Once
              // it has answered, local history, conversation prefs, app data and the GCM
              // registration are cleared, then the login screen replaces this activity.
              SignOut signOutTask = new SignOut();
              // The listener ignores the server's response, so local data is cleared even when the
              // DELETE failed or returned null.
              signOutTask.setOnPostExecuteListener(new BaseTask.OnPostExecuteListener() {
              @Override
              public void onFinish(Response response) {

              // delete conversation/message entries on sign out
              MessagesDatabaseHelper messagesDatabaseHelper = new MessagesDatabaseHelper(ListingsActivity.this);
              // Conversation and message rows in the local database are deleted.
              messagesDatabaseHelper.deleteAllHistory();

              // clear all conversations from storage since we are logging off
              SharedPreferences sharedPrefsConversations = getSharedPreferences("sharedPreferencesConvoesInitiated",
                  Context.MODE_PRIVATE);
              Editor editorConversations = sharedPrefsConversations.edit();
              editorConversations.clear();
              // commit writes synchronously, so the conversation preferences are empty before the
              // login screen starts.
              editorConversations.commit();

              // reset the app state...
              AppData appData = AppData.getInstance();
              // Both the profile and the preference settings held by the AppData singleton are
              // reset.
              appData.userProfile.clearAll();
              appData.preferencesSettings.clearAll();

              // Unregister for GCM callbacks
              GCMRegistrar.unregister(ListingsActivity.this.getApplicationContext());
              // clear image from storage, if any
              if (Utils.isExternalStorageWritable()) {
                // Deletes the file at the path Utils.getOutputMediaFileUri returns for 101, only
                // when external storage is writable.
                Uri outputFileUri = Utils.getOutputMediaFileUri(101, ListingsActivity.this);
                File tempProfilePhoto = new File(outputFileUri.getPath());
                tempProfilePhoto.delete();
              }
              Intent intent = new Intent(ListingsActivity.this, LoginActivity.class);
              startActivity(intent);
              // Finishing after starting the login screen keeps Back from returning to this
              // signed-out screen.
              finish();
              }
              });
              signOutTask.executeParallel();
            }
          }
        }).setNegativeButton("Cancel", null).show();
  }

  /**
   * Loads the opposite of the stored view mode: a LIST mode calls loadGridView, which stores GRID,
   * and the reverse. Offline, or on the IVR listing, nothing happens.
   */
  public void refreshView() {
    if (Utils.isOnline(this) && getAccountListingsTaskType != GetUserDataType.IVR) {
      if (getListType(getAccountListingsTaskType) == Type.LIST) {
        loadGridView(true);
      } else {
        loadListView(true);
      }

    }
  }

  /**
   * With no profile, IVR maps to LIST and every other listing to GRID. With a profile, the stored
   * string (the IVR key for IVR, the general key otherwise) is turned into a Type by valueOf, so
   * it must equal a constant's name exactly; any other text throws IllegalArgumentException.
   */
  public Type getListType(GetUserDataType type) {
    if (this.userProfile == null) {
      if (type == GetUserDataType.IVR) {
        return Type.LIST;
      } else {
        return Type.GRID;
      }
    }

    String listViewMode = userProfile.listViewMode();

    if (type == GetUserDataType.IVR) {
      listViewMode = userProfile.ivrViewMode();
    }

    Log.d(TAG, "[list] l: " + listViewMode);

    Type viewType = Type.valueOf(listViewMode);
    return viewType;
  }

  /**
   * IVR stores its mode under IVR_VIEW_MODE and every other listing under APP_VIEW_MODE; without a
   * profile nothing is stored.
   */
  public void setListType(Type type, GetUserDataType getUserDataType) {
    if (userProfile != null) {

      if (getUserDataType == GetUserDataType.IVR) {
        userProfile.setStringForKey(UserProfile.IVR_VIEW_MODE, type.getValue());
      }
      else {
        userProfile.setStringForKey(UserProfile.APP_VIEW_MODE, type.getValue());
      }
    }
  }

  /**
   * Shared NetConnection instance used by the SignOut task.
   */
  public static NetConnection netConnection = NetConnection.getInstance();

  /**
   * Does nothing while a listing fetch is pending. Otherwise it loads the stored view mode, unlike
   * refreshView which loads the other one, and then shows the matching view.
   */
  public void getAccountListings() {
    if (getAccountListingsTask != null) {
      return;
    }
    if (Utils.isOnline(this)) {
      if (getListType(getAccountListingsTaskType) == Type.LIST) {
        loadListView(true);
      } else {
        loadGridView(true);
      }
      showGridOrListView(getListType(getAccountListingsTaskType));
    } else {
      Utils.toast(noInternet, this);
    }
  }

  /**
   * Load Inbox; {@link #getNewMessagesTask}.
   */
  public void getNewMessages() {
    if (getNewMessagesTask != null) {
      return;
    }
    if (Utils.isOnline(this)) {
      getNewMessagesTask = new GetNewMessagesTask(this);
      getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener(this));
      getNewMessagesTask.executeParallel(0);
    } else {
      Utils.toast(noInternet, this);
    }
  }

  /**
   * Starts at offset 0 with a page size of gridItemPerPage, and stores LIST as the mode for the
   * current listing type. It does not switch the visible view; callers that want that call
   * showGridOrListView.
   */
  public void loadListView(boolean cached) {
    getAccountListingsTask = new GetAccountListingsTask(cached, this);
    getAccountListingsTask.setBailOnFailure(true);
    setListType(Type.LIST, getAccountListingsTaskType);
    getAccountListingsTask.setTitleAnimation(fadeIn);
    getAccountListingsTask.executeParallel(0, this.gridItemPerPage);
  }

  /**
   * Both pull-to-refresh views stay in the layout with exactly one visible, so both keep the same
   * listItems.
   */
  public void showGridOrListView(Type type) {
    MainMenuArrayAdapter menuAdapter = (MainMenuArrayAdapter) menuListView.getAdapter();
    // Each mode shows its own view and hides the other.
    if (type == Type.LIST) {
      mainListView.setVisibility(View.VISIBLE);
      mainGridView.setVisibility(View.GONE);
    } else {
      mainGridView.setVisibility(View.VISIBLE);
      mainListView.setVisibility(View.GONE);
    }
    menuAdapter.notifyDataSetChanged();
  }

  /**
   * Mirrors loadListView but stores GRID.
   */
  public void loadGridView(boolean cached) {
    getAccountListingsTask = new GetAccountListingsTask(cached, this);
    getAccountListingsTask.setBailOnFailure(true);
    setListType(Type.GRID, getAccountListingsTaskType);
    getAccountListingsTask.setTitleAnimation(fadeIn);
    Log.d(TAG, "[items] yeah");
    getAccountListingsTask.executeParallel(0, this.gridItemPerPage);
  }

  public GetAccountListingsTask getGetAccountListingsTask() {
    return getAccountListingsTask;
  }

  @Override
  public void onBackPressed() {
    // Back asks before leaving: Yes runs the default back handling, which finishes the activity,
    // and No cancels the dialog.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getResources().getString(R.string.quit_dialog_title)).setCancelable(true)
        .setNegativeButton("No", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            ListingsActivity.super.onBackPressed();
          }
        });
    builder.create().show();
  }

  /**
   * Handles LOAD_MORE_PROFILES broadcasts by fetching the next page, only when no listing fetch is
   * pending. The offset is the number of accounts already loaded, e.g. 40 rows request from 40. It
   * uses execute, not executeParallel, and shows the progress bar.
   */
  private final BroadcastReceiver mHandleLoadMoreProfiles = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "[loadmore] onReceive ");
      if (getAccountListingsTask == null) {
        Log.d(TAG, "[loadmore]  getAccountListingsTask == null so it's ok to run");
        getAccountListingsTask = new GetAccountListingsTask(false, ListingsActivity.this);
        getAccountListingsTask.showProgressBar(true);
        getAccountListingsTask.setParams(getSearchParams());
        getAccountListingsTask.execute(listItems.size());
      }

    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order below matters: the menu list and both pull-to-refresh views are assigned before
    // getAccountListings, because showGridOrListView reads all three.
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_listings);

    // exit if requested by the launching intent
    if (getIntent().getBooleanExtra("EXIT", false)) {
      finish();
    }

    emailPreferences = getSharedPreferences(EMAIL, MODE_PRIVATE);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // A launch with this extra empties the application's pending notification events.
      if (extras.getBoolean("clear.notification.events", false)) {
        List<?> notificationEvents = ((MyApplication) getApplicationContext()).notificationEvents;
        notificationEvents.clear();
        Log.d(TAG, "[push] notificationsEvents.clear(), notificationEvents.size: " + notificationEvents.size());
      }
    }

    this.locationPollingIntent = new Intent(this, LocationPollingService.class);
    this.locationServiceReceiver = new LocationServiceResponseReceiver();

    MyApplication app = (MyApplication) getApplication();
    imageLoader = app.getImageLoader();
    pleaseForgiveMe = (ImageView) findViewById(R.id.please_forgive_me);

    // Number of grid items that fit on one screen; depends on the screen density.
    Display display = getWindowManager().getDefaultDisplay();
    // Example: 1080 by 1920 px at density 3.0 gives a 321 px cell, so 1080/321 = 3 per row and
    // 1920/321 = 5 per column, 15 items per page. Integer division drops partial cells.
    int width = display.getWidth();
    int height = display.getHeight();
    float gridItemSideSizeInDips = 107;
    float xdpi = getResources().getDisplayMetrics().density;
    int gridItemSideSizeInPixels = (int) (xdpi * gridItemSideSizeInDips);
    int itemsInRow = width / gridItemSideSizeInPixels;
    int itemsInColumn = height / gridItemSideSizeInPixels;
    this.gridItemPerPage = itemsInRow * itemsInColumn;
    Log.d(TAG, "[filter] onCreate");
    Log.i(TAG, "itemsInRow * itemsInColumn = gridItemPerPage " + itemsInRow + " * " + itemsInColumn + " = "
        + gridItemPerPage);

    // The USER and APP texts are formatted with the gender description; the others are plain
    // string resources.
    getUserDataLoadingText = new HashMap<NetResponse.GetUserDataType, String>();
    getUserDataLoadingText.put(NetResponse.GetUserDataType.USER,
        String.format(getString(R.string.online_peeps), Utils.loadGenderDescription()));
    getUserDataLoadingText.put(NetResponse.GetUserDataType.APP,
        String.format(getString(R.string.app_guys), Utils.loadGenderDescription()));
    getUserDataLoadingText.put(NetResponse.GetUserDataType.IVR, getResources().getString(R.string.phone_guys));
    getUserDataLoadingText.put(NetResponse.GetUserDataType.HOTLIST, getResources().getString(R.string.hotlist));
    getUserDataLoadingText.put(NetResponse.GetUserDataType.IVIEWED, getResources().getString(R.string.iviewed));
    getUserDataLoadingText.put(NetResponse.GetUserDataType.VIEWEDME, getResources().getString(R.string.viewedme));
    getUserDataLoadingText.put(NetResponse.GetUserDataType.UNLOCKED, getResources().getString(R.string.unlocked));
    getUserDataLoadingText.put(NetResponse.GetUserDataType.MYUNLOCKS, getResources().getString(R.string.myunlocks));
    getUserDataLoadingText.put(NetResponse.GetUserDataType.HOTLISTME, getResources().getString(R.string.hotlistme));
    getUserDataLoadingText.put(NetResponse.GetUserDataType.UNLOCK_REQUESTS, getResources().getString(R.string.unlock_requests));

    noInternet = getResources().getString(R.string.no_internet);
    findingLocation = getResources().getString(R.string.finding_location);
    currentlyFindingLocation = getResources().getString(R.string.currently_finding_location);
    pleaseWaitBeforeRepolling = getResources().getString(R.string.please_wait_before_retrying);

    // A fresh list per activity; both adapters built later wrap this same object.
    listItems = new ArrayList<Account>();
    listIndex = 0;
    inboxItems = ((MyApplication) getApplication()).getInboxItems();
    progressBar = (LinearLayout) findViewById(R.id.activity_listings_progress_bar);

    UserProfile userProfile = AppData.getInstance().userProfile;
    // On Android O and later the service must be started as a foreground service; earlier versions
    // use startService. Offline, only a toast is shown and no service starts.
    if (Utils.isOnline(this)) {
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        startForegroundService(this.locationPollingIntent);
      } else {
        startService(this.locationPollingIntent);
      }
    } else {
      Utils.toast(noInternet, ListingsActivity.this);
    }

    // Each separator is a placeholder account marked by its inbox type, 3 for new messages and 4
    // for previous chats.
    newMessageSeparator = Utils.createFakeAccount();
    newMessageSeparator.setInboxType(3);
    newMessageSeparator.setTitle("Messages");

    previousChatSeparator = Utils.createFakeAccount();
    previousChatSeparator.setInboxType(4);
    previousChatSeparator.setTitle("Previous Chat");

    // Inbox new messages badge
    newMessagesBadge = (TextView) findViewById(R.id.new_messages_badge);

    mainGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
    mGridView = mainGridView.getRefreshableView();
    // Pull-to-refresh on the grid stamps the label with the device time, then posts a reload from
    // offset 0 with the page size and current search parameters. It replaces
    // getAccountListingsTask even if one is pending.
    mainGridView.setOnRefreshListener(new OnRefreshListener<GridView>() {

      @Override
      public void onRefresh(final PullToRefreshBase<GridView> refreshView) {

        String label = DatePreference.deviceTimeAndDateStamp(System.currentTimeMillis(), false);

        // Update the LastUpdatedLabel
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        mainGridView.post(new Runnable() {

          @Override
          public void run() {
            if (Utils.isOnline(ListingsActivity.this)) {
              getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this, true);
              getAccountListingsTask.setParams(getSearchParams());
              try {
                getAccountListingsTask.executeParallel(0, gridItemPerPage);
              } catch (Exception e) {
                Utils.toast(noInternet, ListingsActivity.this);
                mainGridView.onRefreshComplete();
              }
            } else {
              Utils.toast(noInternet, ListingsActivity.this);
              mainGridView.onRefreshComplete();
            }
          }
        });
      }
    });


    menu = new SlidingMenu(this);
    // LEFT_RIGHT gives a left menu (main_menu) and a right secondary menu (activity_inbox);
    // full-screen touch mode allows swiping from anywhere on the content.
    menu.setMode(SlidingMenu.LEFT_RIGHT);
    menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

    menu.setShadowWidthRes(R.dimen.shadow_width);
    menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
    menu.setFadeDegree(0.35f);
    menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
    menu.setMenu(R.layout.main_menu);
    menu.setSecondaryMenu(R.layout.activity_inbox);


    mainListView = (PullToRefreshListView) findViewById(R.id.main_listings_list);
    // List pull-to-refresh reloads from offset 0 like the grid one, but passes no page size.
    mainListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

      @Override
      public void onRefresh(final PullToRefreshBase<ListView> refreshView) {

          String label = DatePreference.deviceTimeAndDateStamp(System.currentTimeMillis(), false);

          // Update the LastUpdatedLabel
          refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
          mainListView.post(new Runnable() {

            @Override
            public void run() {
              if (Utils.isOnline(ListingsActivity.this)) {
                getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this, true);
                getAccountListingsTask.setParams(getSearchParams());
                try {
                  getAccountListingsTask.executeParallel(0);
                } catch (Exception e) {
                  Utils.toast(noInternet, ListingsActivity.this);
                  mainListView.onRefreshComplete();
                }
              } else {
                Utils.toast(noInternet, ListingsActivity.this);
                mainListView.onRefreshComplete();
              }
            }
          });
        }

    });


    menuListView = (ListView) findViewById(R.id.menu_list);
    menuListView.setAdapter(new MainMenuArrayAdapter(this));
    menuListView.setTextFilterEnabled(true);

    // Dispatches on the tapped item's Position. Listing items close the menu, set the listing
    // type, set ignoreParams and load from offset 0: Online and App keep the filters and show the
    // filter handle, while the others ignore search parameters, force the list view and hide the
    // handle. Items carrying alerts reset them to zero; the remaining items open other screens.
    menuListView.setOnItemClickListener(new OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainMenuArrayAdapter tab = (MainMenuArrayAdapter) menuListView.getAdapter();
        // SWITCH swaps grid and list the same way refreshView does, but also closes the menu and
        // toasts when offline.
        if (tab.getItem(position).getPosition() == Position.SWITCH) {
          menu.toggle();
          if (Utils.isOnline(ListingsActivity.this)) {
            if (getAccountListingsTaskType != GetUserDataType.IVR) {
              if (ListingsActivity.this.getListType(ListingsActivity.this.getAccountListingsTaskType) == Type.LIST) {
                loadGridView(true);
              } else {
                loadListView(true);
              }
            }
          }
          else {
            Utils.toast(noInternet, ListingsActivity.this);
          }
        }

        // Inbox, app, phone, viewed me, etc...
        else if (tab.getItem(position).getPosition() == Position.LOCATION) {
          // LOCATION: the listener is attached before updateLocation runs, so the callback is in
          // place when the update finishes. On update it redraws the menu and reloads the listings
          // by the saved city CSV, without toggling the menu.
          FragmentManager fm1 = getSupportFragmentManager();
          LocationUpdateUser luu = new LocationUpdateUser(ListingsActivity.this, fm1);
          luu.setOnLocationUpdateListener(new OnLocationUpdatedListener() {

            @Override
            public void updated() {
              mainGridView.post(new Runnable() {

                @Override
                public void run() {
                  // the menu shows the new location time
                  ((MainMenuArrayAdapter) menuListView.getAdapter()).notifyDataSetChanged();
                  if (Utils.isOnline(ListingsActivity.this)) {
                    getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this, true);
                    // Get the values from the local shared preferences...
                    String cityCSV = emailPreferences.getString("cityProgress", "");
                    getAccountListingsTask.setCityRefresh(true, cityCSV);
                    getAccountListingsTask.setParams(getSearchParams());
                    try {
                      getAccountListingsTask.executeParallel(0);
                    } catch (Exception e) {
                      Utils.toast(noInternet, ListingsActivity.this);
                      mainGridView.onRefreshComplete();
                    }
                  } else {
                    Utils.toast(noInternet, ListingsActivity.this);
                    mainGridView.onRefreshComplete();
                  }
                }
              });

            }
          });
          menu.toggle();
          luu.updateLocation();
        }

        else if (tab.getItem(position).getPosition() == Position.ONLINE) {
          // Online and App load in the stored view mode for their type and slide the filter handle
          // back in with the drag listener attached.
          menu.toggle();
          ignoreParams = false;
          getAccountListingsTaskType = GetUserDataType.USER;
          getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this);
          getAccountListingsTask.setParams(getSearchParams());
          getAccountListingsTask.setTitleAnimation(fadeIn);
          getAccountListingsTask.executeParallel(0);
          ListingsArrayAdapter.Type viewType = getListType(getAccountListingsTaskType);
          showGridOrListView(viewType);
          Animation animationSlideInPaging = AnimationUtils.loadAnimation(ListingsActivity.this,
              R.anim.layout_bottom_to_top_slide);
          filterGrabberActual.startAnimation(animationSlideInPaging);
          filterGrabberActual.setVisibility(View.VISIBLE);
          listingFilter.setOnTouchListener(myOnTouchListener);
        } else if (tab.getItem(position).getPosition() == Position.APP) {
          menu.toggle();
          ignoreParams = false;
          getAccountListingsTaskType = NetResponse.GetUserDataType.APP;
          getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this);
          getAccountListingsTask.setParams(getSearchParams());
          getAccountListingsTask.setTitleAnimation(fadeIn);
          getAccountListingsTask.executeParallel(0);
          ListingsArrayAdapter.Type viewType = getListType(getAccountListingsTaskType);
          showGridOrListView(viewType);
          Animation animationSlideInPaging = AnimationUtils.loadAnimation(ListingsActivity.this,
              R.anim.layout_bottom_to_top_slide);
          filterGrabberActual.startAnimation(animationSlideInPaging);
          filterGrabberActual.setVisibility(View.VISIBLE);
          listingFilter.setOnTouchListener(myOnTouchListener);
        } else if (tab.getItem(position).getPosition() == Position.PHONE) {

          // PHONE opens the same LiveChatActivity as CHAT and leaves the menu as it was.
          Intent intent = new Intent(ListingsActivity.this, LiveChatActivity.class);
          startActivity(intent);
          overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        } else if (tab.getItem(position).getPosition() == Position.HOT) {
          menu.toggle();
          // These listings always show as a list regardless of the stored mode, and that mode is
          // not changed.
          ignoreParams = true;
          getAccountListingsTaskType = GetUserDataType.HOTLIST;
          getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this);
          getAccountListingsTask.setTitleAnimation(fadeIn);
          getAccountListingsTask.executeParallel(0);
          ListingsArrayAdapter.Type viewType = Type.LIST;
          showGridOrListView(viewType);
          filterGrabberActual.setVisibility(View.GONE);
          listingFilter.setOnTouchListener(null);
        }	else if (tab.getItem(position).getPosition() == Position.HOTLISTME) {
          menu.toggle();
          ignoreParams = true;
          getAccountListingsTaskType = GetUserDataType.HOTLISTME;
          getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this);
          getAccountListingsTask.setTitleAnimation(fadeIn);
          getAccountListingsTask.execute(0);
          ListingsArrayAdapter.Type viewType = Type.LIST;
          showGridOrListView(viewType);
          filterGrabberActual.setVisibility(View.GONE);
          listingFilter.setOnTouchListener(null);
          MainMenuItem itemHotlistMe = MainMenuArrayAdapter.findByMenuPosition(Position.HOTLISTME);
          if (itemHotlistMe != null) {
            // The zero is local; the next announcement broadcast sets the alert again from the
            // server count.
            itemHotlistMe.setAlert(0);
            ((MainMenuArrayAdapter) menuListView.getAdapter()).notifyDataSetChanged();
          }

        }	else if (tab.getItem(position).getPosition() == Position.VIEWEDME) {
          menu.toggle();
          ignoreParams = true;
          getAccountListingsTaskType = GetUserDataType.VIEWEDME;
          getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this);
          getAccountListingsTask.setTitleAnimation(fadeIn);
          getAccountListingsTask.execute(0);
          ListingsArrayAdapter.Type viewType = Type.LIST;
          showGridOrListView(viewType);
          filterGrabberActual.setVisibility(View.GONE);
          listingFilter.setOnTouchListener(null);
          MainMenuItem itemViewedMe = MainMenuArrayAdapter.findByMenuPosition(Position.VIEWEDME);
          if (itemViewedMe != null) {
            itemViewedMe.setAlert(0);
            ((MainMenuArrayAdapter) menuListView.getAdapter()).notifyDataSetChanged();
          }

        }
        else if (tab.getItem(position).getPosition() == Position.IVIEWED) {
          menu.toggle();
          ignoreParams = true;
          getAccountListingsTaskType = GetUserDataType.IVIEWED;
          getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this);
          getAccountListingsTask.setTitleAnimation(fadeIn);
          getAccountListingsTask.execute(0);
          ListingsArrayAdapter.Type viewType = Type.LIST;
          showGridOrListView(viewType);
          filterGrabberActual.setVisibility(View.GONE);
          listingFilter.setOnTouchListener(null);
        }

        else if (tab.getItem(position).getPosition() == Position.SETTINGS) {
          Intent intent = new Intent(ListingsActivity.this, Settings.class);
          // Result 601 from Settings finishes this activity, see onActivityResult.
          startActivityForResult(intent, REQUEST_CODE_LISTING_ACTIVITY);
          overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else if (tab.getItem(position).getPosition() == Position.PROFILE) {
          Intent intent = new Intent(ListingsActivity.this, MyProfileActivity.class);
          // Code 15 lets the profile screen request a menu redraw and city refresh with result
          // 405.
          startActivityForResult(intent, 15);
          overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else if (tab.getItem(position).getPosition() == Position.SIGNOUT) {
          // The email is saved before the confirmation dialog, so it is kept even if the user
          // cancels.
          Editor edit = emailPreferences.edit();
          edit.putString(EMAIL_LOGIN, userProfile.email());
          edit.commit();

          signOut();
        }	else if (tab.getItem(position).getPosition() == Position.HARDLINE_EVENTS) {
          Uri uri = Uri.parse("http://www.chat.example/category/events");
          // Opens the events page in whatever app handles ACTION_VIEW for web links.
          startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }  else if (tab.getItem(position).getPosition() == Position.PHOTOMANAGER) {
          Intent intent = new Intent(ListingsActivity.this, PhotoManagerActivity.class);
          startActivity(intent);
          overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        }	else if (tab.getItem(position).getPosition() == Position.UNLOCKED) {
          menu.toggle();
          ignoreParams = true;
          getAccountListingsTaskType = GetUserDataType.UNLOCKED;
          getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this);
          getAccountListingsTask.setTitleAnimation(fadeIn);
          getAccountListingsTask.execute(0);
          ListingsArrayAdapter.Type viewType = Type.LIST;
          showGridOrListView(viewType);
          filterGrabberActual.setVisibility(View.GONE);
          MainMenuItem itemUnlockedMe = MainMenuArrayAdapter.findByMenuPosition(Position.UNLOCKED);
          if (itemUnlockedMe != null) {
            itemUnlockedMe.setAlert(0);
            ((MainMenuArrayAdapter) menuListView.getAdapter()).notifyDataSetChanged();
          }
          listingFilter.setOnTouchListener(null);

        }	else if (tab.getItem(position).getPosition() == Position.MYUNLOCKS) {
          menu.toggle();
          ignoreParams = true;
          getAccountListingsTaskType = GetUserDataType.MYUNLOCKS;
          getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this);
          getAccountListingsTask.setTitleAnimation(fadeIn);
          getAccountListingsTask.execute(0);
          ListingsArrayAdapter.Type viewType = Type.LIST;
          showGridOrListView(viewType);
          filterGrabberActual.setVisibility(View.GONE);
          listingFilter.setOnTouchListener(null);
        } else if (tab.getItem(position).getPosition() == Position.UNLOCK_REQUESTS) {
          menu.toggle();
          ignoreParams = true;
          getAccountListingsTaskType = GetUserDataType.UNLOCK_REQUESTS;
          getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this);
          getAccountListingsTask.setTitleAnimation(fadeIn);
          getAccountListingsTask.execute(0);
          ListingsArrayAdapter.Type viewType = Type.LIST;
          showGridOrListView(viewType);
          filterGrabberActual.setVisibility(View.GONE);
          MainMenuItem itemUnlockRequests = MainMenuArrayAdapter.findByMenuPosition(Position.UNLOCK_REQUESTS);
          if (itemUnlockRequests != null) {
            itemUnlockRequests.setAlert(0);
            ((MainMenuArrayAdapter) menuListView.getAdapter()).notifyDataSetChanged();
          }
          listingFilter.setOnTouchListener(null);
        }
        else if (tab.getItem(position).getPosition() == Position.CREDITS_BALANCE) {

          // Opens the billing screen where credits are bought.
          Intent creditActivity = new Intent(ListingsActivity.this, MainActivity.class);
          startActivity(creditActivity);
          overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }

        else if (tab.getItem(position).getPosition() == Position.CHAT) {

          Intent intent = new Intent(ListingsActivity.this, LiveChatActivity.class);
          startActivity(intent);
          overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        }

      }

    });

    inboxListView = (PullToRefreshListView) findViewById(R.id.inbox_list);
    // Inbox pull-to-refresh fetches the first page with a non-appending listener, so the inbox is
    // rebuilt; a failure to start stops the spinner and toasts.
    inboxListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

      @Override
      public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
        String label = DatePreference.deviceTimeAndDateStamp(System.currentTimeMillis(), false);

        // Update the LastUpdatedLabel
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        inboxListView.post(new Runnable() {

          @Override
          public void run() {
            if (Utils.isOnline(ListingsActivity.this)) {
              getNewMessagesTask = new GetNewMessagesTask(ListingsActivity.this);
              getNewMessagesTask.setOnPostExecuteListener(new NewMessagesListener(ListingsActivity.this));
              try {
                getNewMessagesTask.executeParallel(0);
              } catch (Exception e) {
                Utils.toast(noInternet, ListingsActivity.this);
                inboxListView.onRefreshComplete();
              }
            } else {
              Utils.toast(noInternet, ListingsActivity.this);
              inboxListView.onRefreshComplete();
            }

          }
        });
      }

    });

    TextView footerTextViewListView = new TextView(this);
    footerTextViewListView.setGravity(Gravity.CENTER);
    footerTextViewListView.setText("You have reached the end of the list");
    footerTextViewListView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    footerTextViewListView.setTextColor(getResources().getColor(R.color.white));
    // 6 dp converted to pixels, rounded by adding 0.5 before truncating: density 2.0 gives 12.5,
    // so 12 px; density 1.5 gives 9.5, so 9 px.
    int footerTextViewListViewPadding = (int) (6 * getResources().getDisplayMetrics().density + 0.5f);
    footerTextViewListView.setPadding(footerTextViewListViewPadding, footerTextViewListViewPadding,
        footerTextViewListViewPadding, footerTextViewListViewPadding);

    // Paging for the list view: reaching the last row requests the next page from
    // listItems.size(), but only while no listing fetch is pending.
    mainListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

      @Override
      public void onLastItemVisible() {
        if (Utils.isOnline(ListingsActivity.this)) {
          if (getAccountListingsTask == null) {
            getAccountListingsTask = new GetAccountListingsTask(false, ListingsActivity.this);
            getAccountListingsTask.setParams(getSearchParams());
            getAccountListingsTask.executeParallel(ListingsActivity.this.listItems.size());
          }
        } else {
          Utils.toast(noInternet, ListingsActivity.this);
        }
      }
    });

    ListView actualListView = (ListView) mainListView.findViewById(android.R.id.list);
    // Added to the inner ListView, so the end-of-list text follows the last row.
    actualListView.addFooterView(footerTextViewListView);

    // Same paging for the grid, also without a page size.
    mainGridView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

      @Override
      public void onLastItemVisible() {
        if (Utils.isOnline(ListingsActivity.this)) {
          if (getAccountListingsTask == null) {
            getAccountListingsTask = new GetAccountListingsTask(false, ListingsActivity.this);
            getAccountListingsTask.setParams(getSearchParams());
            getAccountListingsTask.executeParallel(ListingsActivity.this.listItems.size());
          }
        } else {
          Utils.toast(noInternet, ListingsActivity.this);
        }
      }
    });

    // With both flags false, image loading continues during scrolls and flings instead of pausing.
    PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, false, false);
    mainGridView.setOnScrollListener(listener);

    // Announcement Code..

    this.filter = new IntentFilter("com.MIVEVEX.nl.intent.action.ANNOUNCEMENT_PROCESSED");
    // DEFAULT category added to the filter so broadcasts carrying it still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    this.receiver = new InfoResponseReceiver();
    this.registerReceiver(receiver, filter);
    MyApplication.activityResumed();

    // Listings tab code
    TextView lEmpty = (TextView) findViewById(R.id.listing_empty_list);
    TextView gEmpty = (TextView) findViewById(R.id.listing_empty_grid);
    // Both adapters share listItems, and each view gets its own empty-state text.
    listingsArrayAdapter = new ListingsArrayAdapter(ListingsActivity.this, R.id.listRowView, listItems, Type.LIST,
        imageLoader, this);
    mainListView.setAdapter(listingsArrayAdapter);
    mainListView.setEmptyView(lEmpty);

    this.listViewGridArrayAdapter = new ListingsArrayAdapter(ListingsActivity.this, R.id.listRowView, listItems,
        Type.GRID, imageLoader, this);
    mGridView.setAdapter(listViewGridArrayAdapter);
    mGridView.setEmptyView(gEmpty);

    // First listings load, after the menu, views and adapters above exist.
    getAccountListings();

    filterGrabberActual = (LinearLayout) findViewById(R.id.filter_grabber_actual);
    filterGrabberActual.setVisibility(View.VISIBLE);

    listingFilter = (LinearLayout) findViewById(R.id.filter_grabber);
    // FilterOnTouchListener drags the filter panel; the menu handlers detach and reattach it per
    // listing type.
    myOnTouchListener = new FilterOnTouchListener(this, listingFilter);

    listingFilter.setOnTouchListener(myOnTouchListener);
    list = (LinearLayout) findViewById(R.id.filter_list);

    grid = (LinearLayout) findViewById(R.id.filter_grid);
    LinearLayout listingsFooter = (LinearLayout) findViewById(R.id.filter_content);
    // intercept touch events
    listingsFooter.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes every touch on the filter content area so it stops there.
        return true;
      }
    });

    // Synthetic down/up touch pair dispatched to the filter grabber to close the filter panel
    long downTime = SystemClock.uptimeMillis();
    // The synthetic events share a down time, with the event time 100 ms later.
    long eventTime = SystemClock.uptimeMillis() + 100;
    float x = 0.0f;
    float y = 1.0f;
    int metaState = 0;
    fakeTouch1 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, x, y, metaState);
    // The up event sits 4 px below the down one, y going from 1 to 5.
    y += 4.0f;
    fakeTouch2 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, x, y, metaState);

    // The filter's list button reloads from offset 0 with search parameters honoured and stores
    // LIST first. After the load finishes, the runnable disables the list button, enables grid,
    // closes the panel with the synthetic touches and shows the list view.
    list.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (Utils.isOnline(ListingsActivity.this)) {
          ignoreParams = false;
          getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this);

          getAccountListingsTask.setParams(getSearchParams());
          getAccountListingsTask.setPostExecuteRunnable(new Runnable() {

            @Override
            public void run() {
              isMapView = false;
              list.setEnabled(false);
              grid.setEnabled(true);

              listingFilter.dispatchTouchEvent(fakeTouch1);
              listingFilter.dispatchTouchEvent(fakeTouch2);
              menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
              showGridOrListView(Type.LIST);

            }
          });
          setListType(Type.LIST, getAccountListingsTaskType);
          getAccountListingsTask.executeParallel(0, gridItemPerPage);

        } else {
          Utils.toast(noInternet, ListingsActivity.this);
        }
      }
    });
    // Mirror of the list button for the grid mode.
    grid.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        if (Utils.isOnline(ListingsActivity.this)) {
          ignoreParams = false;
          getAccountListingsTask = new GetAccountListingsTask(true, ListingsActivity.this);
          getAccountListingsTask.setParams(getSearchParams());
          getAccountListingsTask.setPostExecuteRunnable(new Runnable() {

            @Override
            public void run() {
              isMapView = false;
              list.setEnabled(true);
              grid.setEnabled(false);
              listingFilter.dispatchTouchEvent(fakeTouch1);
              listingFilter.dispatchTouchEvent(fakeTouch2);
              menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
              showGridOrListView(Type.GRID);
            }
          });
          setListType(Type.GRID, getAccountListingsTaskType);
          getAccountListingsTask.executeParallel(0, gridItemPerPage);
        } else {
          Utils.toast(noInternet, ListingsActivity.this);
        }
      }
    });

    // The button for the mode already shown starts disabled, so only the other mode can be picked.
    if (getListType(getAccountListingsTaskType) == Type.LIST) {
      list.setEnabled(false);
      grid.setEnabled(true);
    } else {
      list.setEnabled(true);
      grid.setEnabled(false);
    }

    // FilterListFragment
    fragmentManager = getSupportFragmentManager();
    final FilterListFragment filterListFragment = new FilterListFragment();
    // The filter list fragment is placed in its container; Done later shows it again.
    fragmentManager.beginTransaction().add(R.id.filter_list_container, filterListFragment).commit();

    Button doneButton = (Button) findViewById(R.id.filter_list_done);
    doneButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        // Animations are set before show and hide so both steps of this transaction use them.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        FilterListFragment ff = (FilterListFragment) fragmentManager.findFragmentById(R.id.filter_list_container);
        Fragment fff = fragmentManager.findFragmentById(R.id.filter_list_options);
        ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
        ft.show(ff);
        ft.hide(fff);
        ft.commit();
      }

    });

    // End of Listings Tab
    filterMask = (LinearLayout) findViewById(R.id.filter_mask);

    // Opens or closes the left menu, closes the filter panel if it is open, and cancels an active
    // search through its Cancel button with the click sound turned off.
    leftNavButton = (ImageButton) findViewById(R.id.nav_bar_menu_button);
    leftNavButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        menu.setSlidingEnabled(true);
        menu.toggle();
        if (filterMask.getVisibility() == View.VISIBLE) {
          listingFilter.dispatchTouchEvent(fakeTouch1);
          listingFilter.dispatchTouchEvent(fakeTouch2);
        }

        searchCancel = (Button) findViewById(R.id.search_cancel);
        if (searchCancel.getVisibility() == View.VISIBLE) {
          searchCancel.setSoundEffectsEnabled(false);
          searchCancel.performClick();
        }
      }
    });

    // Search: the panel with its two tabs, by name and by city, shows over the listings while the
    // search box holds text; Cancel empties the box.
    final FragmentTabHost searchTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
    // The tab contents are placed in the tab2 container; each tab is created from its fragment
    // class.
    searchTabHost.setup(this, getSupportFragmentManager(), R.id.tab2);
    searchTabHost.addTab(searchTabHost.newTabSpec("tab1").setIndicator(getString(R.string.by_name)), SearchByName.class, null);
    searchTabHost.addTab(searchTabHost.newTabSpec("tab2").setIndicator(getString(R.string.by_city)), SearchByCity.class, null);
    final EditText searchInput = (EditText) findViewById(R.id.search);
    searchCancel = (Button) findViewById(R.id.search_cancel);
    searchInput.addTextChangedListener(new SearchTextWatcher(this, searchTabHost) {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The tabs show while the search box holds text, and Cancel's visibility follows the tabs.
        searchTabHost.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
        searchCancel.setVisibility(searchTabHost.getVisibility());
      }
    });
    searchCancel.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Emptying the box fires the watcher above, which hides the tabs and Cancel again.
        searchInput.setText("");
        clearSearchSoftKeyboard();
      }
    });

    middleNavButton = (ImageButton) findViewById(R.id.nav_bar_logo_button);
    middleNavButton.setOnClickListener(new OnClickListener() {


      @Override
      public void onClick(View view) {
        Intent intent = new Intent(ListingsActivity.this, WebViewActivity.class);
        startActivity(intent);
      }
    });
    // Shades the logo button with a translucent dark grey while pressed and clears it on release,
    // cancel or hover exit. Returning false lets the click listener still run.
    middleNavButton.setOnTouchListener(new OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          middleNavButton.setColorFilter(Color.argb(61, 45, 45, 45));
        }
        else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
          middleNavButton.setColorFilter(null);
        }
        return false;
      }
    });

    rightNavButton = (ImageButton) findViewById(R.id.nav_bar_chat_button);
    rightNavButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // The mode is RIGHT only for this toggle and goes back to LEFT_RIGHT after it, so both
        // menus stay swipeable.
        menu.setMode(SlidingMenu.RIGHT);
        menu.toggle();
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        if (filterMask.getVisibility() == View.VISIBLE) {
          listingFilter.dispatchTouchEvent(fakeTouch1);
          listingFilter.dispatchTouchEvent(fakeTouch2);
        }

      }
    });

    // Opening the left menu closes the filter panel first if it is showing.
    menu.setOnOpenListener(new OnOpenListener() {


          @Override
          public void onOpen() {
            if (filterMask.getVisibility() == View.VISIBLE) {
              listingFilter.dispatchTouchEvent(fakeTouch1);
              listingFilter.dispatchTouchEvent(fakeTouch2);
            }
          }
        });



    // Opening the inbox menu does the same.
    menu.setSecondaryOnOpenListner(new OnOpenListener() {


      @Override
      public void onOpen() {
        if (filterMask.getVisibility() == View.VISIBLE) {
          listingFilter.dispatchTouchEvent(fakeTouch1);
          listingFilter.dispatchTouchEvent(fakeTouch2);
        }
      }
    });
    menu.setOnClosedListener(new OnClosedListener() {

      @Override
      public void onClosed() {
      }
    });

    // Unregistered in onDestroy along with the other receivers registered here.
    registerReceiver(mHandleLoadMoreProfiles, new IntentFilter("com.MIVEVEX.NightlineApp.LOAD_MORE_PROFILES"));

    listingsTitle = (LinearLayout) findViewById(R.id.listings_title);
    listingsTitleText = (TextViews.RobotoLight) findViewById(R.id.listings_title_text);

    // The title fade-in handed to listing tasks built from here on.
    fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

    // Checks that the device and the manifest support GCM before any registration.
    GCMRegistrar.checkDevice(getApplicationContext());
    GCMRegistrar.checkManifest(getApplicationContext());

    this.registerReceiver(mHandleGCMMessageReceiver, new IntentFilter("com.MIVEVEX.nl.gcm.DISPLAY_MESSAGE"));

    final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
    // No GCM id yet: register with GCM. Already known to the app server: only log. Otherwise the
    // server registration is retried in the background, and a failure there unregisters the device
    // from GCM.
    if (TextUtils.isEmpty(regId)) {
      GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");

    } else if (GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
      // Device is already registered on GCM & server
      Log.d("GCM", this.getString(R.string.already_registered));
    } else {
      // Try to register again, but not on the UI thread.
      // The task is cancelled in onDestroy(),
      // hence the use of AsyncTask instead of a raw thread.
      Log.d("GCM", "Not Registered");
      final Context context = getApplicationContext();
      mRegisterTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {
          boolean registered = ServerUtilities.register(context, regId);
          // Registering with the app server failed, so
          // unregister the device from GCM.
          if (!registered) {
            GCMRegistrar.unregister(context);
          }
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          mRegisterTask = null;
        }

      };
      mRegisterTask.execute(null, null, null);
    }
    // The inbox adapter wraps inboxItems, the list NewMessagesListener clears and appends to.
    inboxArrayAdapter = new InboxArrayAdapter(this, R.id.InboxlistItem, inboxItems, imageLoader, this);
    inboxListView.setAdapter(inboxArrayAdapter);

    TextView emptyInboxTextView = (TextView) findViewById(R.id.inbox_empty_list);

    inboxListView.setEmptyView(emptyInboxTextView);
    inboxListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

      @Override
      public void onLastItemVisible() {
        if (Utils.isOnline(ListingsActivity.this)) {
          // Pages only when no inbox fetch is running; NewMessagesListener clears the field when
          // one finishes.
          if (getNewMessagesTask == null || getNewMessagesTask.getStatus() != AsyncTask.Status.RUNNING) {

            // The listener's append flag makes the next page follow the rows held; the offset is
            // the row count, e.g. 20 rows request from 20.
            getNewMessagesTask = new GetNewMessagesTask(ListingsActivity.this);
            NewMessagesListener nextPage = new NewMessagesListener(ListingsActivity.this);
            nextPage.append = true;
            getNewMessagesTask.setOnPostExecuteListener(nextPage);

            getNewMessagesTask.executeParallel(inboxItems.size());
          }
        }
        else { // is offline
          Utils.toast(noInternet, ListingsActivity.this);
        }
      }
    });
    // First inbox load, after the adapter exists for NewMessagesListener to notify.
    getNewMessages();

    // Facebook SDK
    AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    // Reports the install to Facebook after the app activation call above.
    com.facebook.Settings.publishInstallAsync(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");

  } // end onCreate

  /**
   * Only logs the "alert" extra of GCM display broadcasts.
   */
  private final BroadcastReceiver mHandleGCMMessageReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "[gcm] BroadcastReceiver message:" + intent.getExtras().getString("alert"));
    }
  };

  /**
   * Returns false for every event, so nothing is consumed.
   */
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    return false;
  }

}
