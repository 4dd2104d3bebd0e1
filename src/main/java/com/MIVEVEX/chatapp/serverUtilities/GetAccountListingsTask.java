/*
 * Loads one page of account listings for the activity's current list type and either replaces the
 * activity's list (clearList) or appends to it, then notifies both the list and grid adapters.
 * onPreExecute shows a loading dialog for a full refresh, or the bottom progress bar when paging.
 * doInBackground adds the location override and extra params to the query. onPostExecute updates
 * the views, starts a thread that warms the image memory cache, and publishes the list to the
 * application object. The activity's getAccountListingsTask field is cleared on success, failure
 * and cancel, letting the activity start the next fetch; setters must run before execute.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.helpers.SignOutMultiple;
import com.MIVEVEX.chatapp.model.DialogParams;
import com.MIVEVEX.chatapp.repository.PreferencesSettings;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.utils.FileLoader;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse.Account;
import com.MIVEVEX.nl.services.NetResponse.GetUserDataType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetAccountListingsTask extends AsyncTask<Integer, Void, List<Account>> {
    private static final boolean DEBUG = false;
    private static final String TAG = "GetAccountListingsTask";
    /**
     * Static, so every instance of this task shares one connection object.
     */
    public static NetConnection netConnection = NetConnection.getInstance();
    /**
     * True means the fetched page replaces the whole visible list; false means it is appended as
     * the next page.
     */
    private final boolean clearList;
    private Runnable postExecuteRunnable;
    /**
     * When set, a null result shows an error popup; otherwise failures are silent apart from the
     * log.
     */
    private boolean bailOnFailure = false;
    private boolean clearImageCache = false;
    /**
     * Location override; filled by setLatLong, but replaced in doInBackground by the activity's
     * own coordinates when both of those are set.
     */
    private Double clat = null;
    private Double clong = null;
    private Dialog refreshDialog;
    private HashMap<String, String> params;

    private WeakReference<ListingsActivity> weakActivity;
    private DialogParams dialogParams;
    private boolean showProgressBar = false;
    private Animation animation;
    private View lastItemView;
    private String city;
    private boolean cityRefresh;
    /**
     * Default page size, read from the activity's gridItemPerPage when the task is constructed; a
     * second execute argument overrides it.
     */
    private int itemsPerCall;

    /**
     * The activity must be non-null here, because its page size is read at once through the weak
     * reference.
     */
    public GetAccountListingsTask(Boolean clearList, ListingsActivity listingsActivity) {
        this.clearList = clearList;
        this.weakActivity = new WeakReference<ListingsActivity>(listingsActivity);
        itemsPerCall = weakActivity.get().gridItemPerPage;
    }

    /**
     * With clearImageCache the plain refresh dialog is built but not shown, the adapters' image
     * caches are cleared on success, and a city refresh shows its own dialog instead.
     */
    public GetAccountListingsTask(Boolean clearList, ListingsActivity listingsActivity, Boolean clearImageCache) {
        this.clearList = clearList;
        this.weakActivity = new WeakReference<ListingsActivity>(listingsActivity);
        this.clearImageCache = clearImageCache;
        itemsPerCall = weakActivity.get().gridItemPerPage;
    }

    public void showProgressBar(boolean showProgressBarOn) {
        showProgressBar = showProgressBarOn;
    }

    public void setTitleAnimation(Animation animation) {
        this.animation = animation;
    }

    public void setLastItemVisible(View lastItem) {
        this.lastItemView = lastItem;
    }

    public void setPostExecuteRunnable(Runnable postExecuteRunnable) {
        this.postExecuteRunnable = postExecuteRunnable;
    }

    public void setBailOnFailure(boolean bailOnFailure) {
        this.bailOnFailure = bailOnFailure;
    }

    public void setLatLong(Double lat, Double lng) {
        clat = lat;
        clong = lng;
    }

    /**
     * Falls back to APP when the activity is gone or has no type set; it is read live, so each
     * call in doInBackground sees the activity's current value.
     */
    public GetUserDataType getType() {
        ListingsActivity listingsActivity = weakActivity.get();

        GetUserDataType type = null;

        if (listingsActivity != null)
            type = listingsActivity.getAccountListingsTaskType;

        if (type == null)
            type = GetUserDataType.APP;

        return type;
    }

    /**
     * Only has an effect when the task was also built with clearImageCache true.
     */
    public void setCityRefresh(boolean refresh, String city) {
        cityRefresh = refresh;
        this.city = city;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    @Override
    protected void onPreExecute() {
        ListingsActivity listingsActivity = weakActivity.get();
        
        // A full refresh hides the bottom progress bar and shows a dialog; FLAG_NOT_TOUCH_MODAL
        // lets touches outside the dialog window reach the activity behind it.
        if(clearList) {
            listingsActivity.progressBar.setVisibility(View.GONE);

            String refreshingLoadingDialogBoxText = listingsActivity.getString(R.string.dialog_refreshing);

            if(listingsActivity != null && ListingsActivity.getUserDataLoadingText != null) {
                // The dialog text becomes the loading string, a space, and the per-type text
                // mapped from the activity's current list type.
                refreshingLoadingDialogBoxText = listingsActivity.getResources().getString(R.string.dialog_loading) + " " + ListingsActivity.getUserDataLoadingText.get(listingsActivity.getAccountListingsTaskType);
            }

            dialogParams = new DialogParams(refreshingLoadingDialogBoxText);
            refreshDialog = Utils.customDialog(dialogParams, listingsActivity);
            refreshDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            refreshDialog.setCanceledOnTouchOutside(false);
            // A failure to show the dialog is ignored, so the fetch still runs without a visible
            // dialog.
            try {
                if(!clearImageCache)
                    refreshDialog.show();
            }
            catch(Exception e) {}
        }
        else {
            listingsActivity.progressBar.setVisibility(View.VISIBLE);
        }

        // This dialog is stored in the same refreshDialog field, so closeProgressBar later
        // dismisses this one, with text such as "<loading> <city> <type text>".
        if(cityRefresh && clearImageCache) {
            String refreshingLoadingDialogBoxText = listingsActivity.getResources().getString(R.string.dialog_loading) + " " + city + " " + ListingsActivity.getUserDataLoadingText.get(listingsActivity.getAccountListingsTaskType);

            dialogParams = new DialogParams(refreshingLoadingDialogBoxText);
            refreshDialog = Utils.customDialog(dialogParams, listingsActivity);
            refreshDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            refreshDialog.setCanceledOnTouchOutside(false);
            refreshDialog.show();
        }
    }

    @Override
    protected List<Account> doInBackground(Integer... args) {
        UserProfile userProfile = AppData.getInstance().userProfile;
        PreferencesSettings preferencesSettings = AppData.getInstance().preferencesSettings;
        List<Account> userAccounts;
        ListingsActivity listingsActivity = weakActivity.get();

        // The activity's coordinates win over setLatLong values only when both latitude and
        // longitude are non-null.
        if(listingsActivity != null && listingsActivity.clat != null && listingsActivity.clong != null) {
            clat = listingsActivity.clat;
            clong = listingsActivity.clong;
        }

        try {
            // args[0] is the start offset and a second argument is the page size; with any other
            // argument count the default size is used, for example execute(40) with 20 per page
            // requests "/list/<type value>/40/20".
            int start = args[0];
            int itemsPer = itemsPerCall; // DEFAULT

            if(args.length == 2) {
                itemsPer = args[1];
            }
            List<NameValuePair> query = new ArrayList<NameValuePair>();

            // A location override is sent as fake_location=1 together with the two coordinates.
            if(clat != null && clong != null) {
                query.add(new BasicNameValuePair("fake_location", "1"));
                query.add(new BasicNameValuePair("fake_latitude", Double.toString(clat)));
                query.add(new BasicNameValuePair("fake_longitude", Double.toString(clong)));
            }

            // Extra params are appended after the location pairs; because the query is a list, a
            // key that repeats one of them is sent twice.
            if((params != null) && (!params.isEmpty())) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    query.add(new BasicNameValuePair(key, value));
                }
            }
            String url = "/list/" + TextUtils.join("/", new String[] { getType().getValue(), Integer.toString(start), Integer.toString(itemsPer) });

            String json = netConnection.get(url, query, "http://api.example");

            // The forced sign-out does not stop this method; the response is still parsed and
            // returned.
            if(json.contains("Invalid Credentials")) {
                new SignOutMultiple(listingsActivity).forceSignOut(true);
            }

            Type listType = new TypeToken<List<Account>>() {}.getType();
            userAccounts = new Gson().fromJson(json, listType);
            if((userAccounts != null) && (!userAccounts.isEmpty())) {
                // Tags each returned account for its list type: UNLOCK_REQUESTS accounts are
                // marked deletable, HOTLIST accounts un-hotlistable, and MYUNLOCKS accounts
                // lockable; other types leave all three flags unset.
                if(getType() == GetUserDataType.UNLOCK_REQUESTS) {
                    for (Account userAccount : userAccounts) {
                        userAccount.setDeletable(true);
                    }
                }
                else if(getType() == GetUserDataType.HOTLIST) {
                    for(Account userAccount : userAccounts) {
                        userAccount.setUnHotlistable(true);
                    }
                }
                else if(getType() == GetUserDataType.MYUNLOCKS) {
                    for(Account userAccount : userAccounts) {
                        userAccount.setLockable(true);
                    }
                }
            }
        }
        catch(Exception e) {
            // A failed full refresh returns null, so onPostExecute takes its failure branch and
            // keeps the visible list; failed paging returns an empty list and appends nothing.
            Log.i(TAG, "[search] EXCEPTION: " + e.toString());

            // Cleared here as well as in onPostExecute, so the activity can start another fetch as
            // soon as this one fails.
            if (listingsActivity != null)
                listingsActivity.getAccountListingsTask = null;

            return clearList ? null : new ArrayList<Account>();
        }

        return userAccounts;
    }

    @Override
    protected void onPostExecute(final List<Account> userAccounts) {
        ListingsActivity listingsActivity = weakActivity.get();

        // the screen is gone: there is nothing to show the result in
        if (listingsActivity == null)
            return;

        // Cleared before any UI work so that a fetch the activity starts from the adapter updates
        // below is not blocked.
        listingsActivity.getAccountListingsTask = null;

        // An empty list, which failed paging returns, counts as success: it appends nothing but
        // still runs the preload and the voice greeting step with zero accounts.
        if (userAccounts != null) {
            Log.d(TAG, "[search] " + TAG + " onPostExecute Successful");

            final FileLoader fileLoader = new FileLoader(listingsActivity.getApplication());

            final UserProfile userProfile = AppData.getInstance().userProfile;

            if(clearList) {
                // Files held by the FileLoader are deleted before the list is replaced.
                fileLoader.deleteAll();
                // onPostExecute already runs on the UI thread, so runOnUiThread executes this
                // runnable immediately, before onRefreshComplete below.
                listingsActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        listingsActivity.listItems.clear();

                        if(clearImageCache) {
                            if(listingsActivity.listingsArrayAdapter != null)
                                listingsActivity.listingsArrayAdapter.clearImageCache();

                            if(listingsActivity.listViewGridArrayAdapter != null)
                                listingsActivity.listViewGridArrayAdapter.clearImageCache();
                        }

                        Log.i(TAG, "listItems.clear() -> listItems.size(): " + listingsActivity.listItems.size());
                        listingsActivity.listItems.addAll(userAccounts);

                        Log.i(TAG, "listItems.addAll(list) -> listItems.size(): " + listingsActivity.listItems.size());
                        listingsActivity.listingsArrayAdapter.notifyDataSetChanged();
                        listingsActivity.listViewGridArrayAdapter.notifyDataSetChanged();

                        listingsActivity.loadMyProfileToAccounts();
                    }
                });

                listingsActivity.mainListView.onRefreshComplete();
                listingsActivity.mainGridView.onRefreshComplete();

                // After a full refresh the list jumps to the top while the grid scrolls there
                // smoothly.
                listingsActivity.mainListView.getRefreshableView().setSelection(0);
                listingsActivity.mainGridView.getRefreshableView().smoothScrollToPosition(0);

                closeProgressBar();

                // The title is shown, and animated when an animation was set, only when a per-type
                // text exists for the current list type.
                if(listingsActivity.listingsTitle != null) {
                    String title = null;

                    if(ListingsActivity.getUserDataLoadingText != null) {
                        title = ListingsActivity.getUserDataLoadingText.get(listingsActivity.getAccountListingsTaskType);
                    }

                    if (title != null) {
                        listingsActivity.listingsTitleText.setText(title);
                        listingsActivity.listingsTitle.setVisibility(View.VISIBLE);

                        if (animation != null)
                            listingsActivity.listingsTitle.startAnimation(animation);
                    }
                }
            }
            else {
                listingsActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // New accounts are appended in server order after the items already shown.
                        for(Account userAccount : userAccounts) {
                            listingsActivity.listItems.add(userAccount);
                        }

                        if(listingsActivity.listingsArrayAdapter != null)
                            listingsActivity.listingsArrayAdapter.notifyDataSetChanged();

                        if(listingsActivity.listViewGridArrayAdapter != null)
                            listingsActivity.listViewGridArrayAdapter.notifyDataSetChanged();

                        listingsActivity.progressBar.setVisibility(View.GONE);

                        // a profile pager showing this list is told before it lays out again
                        LocalBroadcastManager.getInstance(listingsActivity).sendBroadcastSync(new Intent("com.MIVEVEX.NightlineApp.PROFILES_LOADED"));
                    }
                });
            }

            // Preload profile pictures into the memory cache in the background
            ImageLoader imageLoader = ((MyApplication) listingsActivity.getApplication()).getImageLoader();
            // A plain thread, not tied to the activity's lifecycle, fetches each account's picture
            // synchronously only on a memory-cache miss, so pictures cached by earlier pages are
            // not fetched again.
            Thread runner = new Thread(new Runnable() {
                    public void run() {
                        for(Account account : userAccounts) {
                            String profilePictureURL = Utils.getPictureMediaURL(userProfile, account.getAccount_id(), 1);
                            Bitmap bitmap = null;

                            if (profilePictureURL != null)
                                bitmap = imageLoader.getMemoryCache().get(profilePictureURL);

                            // Empty URLs are skipped as well as null ones, so no load is attempted
                            // for an account without a picture URL.
                            if (profilePictureURL != null && !TextUtils.isEmpty(profilePictureURL) && bitmap == null) {
                                bitmap = imageLoader.loadImageSync(profilePictureURL);

                                if (bitmap != null) {
                                    imageLoader.getMemoryCache().put(profilePictureURL, bitmap);
                                }
                            }
                        }
                    }
                });

            runner.start();

            Utils.loadVoiceGreeting(fileLoader, userAccounts);
        } else {
            Log.d(TAG, TAG + " onPostExecute Failed");

            if(bailOnFailure)
                Utils.errorPopup(
                    "There seems to be a problem communicating with the server." +
                            " Please try your action again",
                        listingsActivity);

            // A failed full refresh must still end both pull-to-refresh indicators and close the
            // dialog, or they would stay on screen.
            if(clearList) {
                listingsActivity.mainListView.onRefreshComplete();
                listingsActivity.mainGridView.onRefreshComplete();
                closeProgressBar();
            }
        }

        ((MyApplication) listingsActivity.getApplication()).setListItems(listingsActivity.listItems);

        // Runs last, after the list has been published to the application, on both success and
        // failure.
        if(postExecuteRunnable != null) {
            postExecuteRunnable.run();
        }
    }

    @Override
    protected void onCancelled() {
        // Cancellation also releases the activity's task slot so that a new fetch can start.
        if (weakActivity.get() != null)
            weakActivity.get().getAccountListingsTask = null;
    }

    /**
     * Dismisses only while the activity reference is alive; a dismiss failure is logged, and the
     * field is cleared so a second call does nothing.
     */
    protected void closeProgressBar() {
        Activity activity = weakActivity.get();

        if (activity != null) {
            if (refreshDialog != null && refreshDialog.isShowing()) {
                try {
                    refreshDialog.dismiss();
                } catch (Exception e) {
                    Log.e("GetAccountListingsTask", "exception", e);
                }

                refreshDialog = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeParallel(Integer... args) {
        // From Honeycomb on, the default executor runs tasks one after another, so the thread pool
        // is used to let this fetch run alongside other background tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
        else
            execute(args);
    }
}
