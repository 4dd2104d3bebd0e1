/*
 * Fetches up to 100 accounts of one list type from the server, optionally limited to a map
 * rectangle, and merges them into a static id-keyed cache shared by every task instance. Callers
 * set the bounds, params and runnables before execute. onPreExecute runs the pre runnable.
 * doInBackground builds the query and parses the JSON array with Gson. onPostExecute adds only ids
 * not yet cached, runs the post runnable, and then, if the activity still exists, parses each new
 * account's coordinates and asks the image loader to fetch its thumbnail.
 */
package com.MIVEVEX.chatapp.serverUtilities;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.nl.services.NetConnection;
import com.MIVEVEX.nl.services.NetResponse.Account;
import com.MIVEVEX.nl.services.NetResponse.GetUserDataType;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FilterMapTask extends BaseTask <Void, Void, List<Account>> {
    private static final boolean DEBUG = false;
    private static final String TAG = "FilterMapTask";

    /**
     * Static, so accounts merged by one task remain for every later task in the process; this task
     * only ever adds keys and never replaces an existing entry.
     */
    public static volatile SparseArray<Account> accounts = new SparseArray<Account>();
    private final GetUserDataType type;
    private HashMap<String, String> params;
    private LatLngBounds latLngBounds;

    private NetConnection netConnection;
    private WeakReference<ListingsActivity> weakActivity;
    private Runnable postExecuteRunnable;
    private Runnable preExecuteRunnable;
    private ImageLoader imageLoader;

    /**
     * The activity is held weakly so a running request does not keep a closed screen in memory;
     * onPostExecute checks it before any UI work.
     */
    public FilterMapTask(GetUserDataType type, ListingsActivity listingsActivity, ImageLoader imageLoader) {
        this.type = type;
        this.netConnection = NetConnection.getInstance();
        this.weakActivity = new WeakReference<ListingsActivity>(listingsActivity);
        this.imageLoader = imageLoader;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public void setBounds(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }

    public void setPostExecuteRunnable(Runnable postExecuteRunnable) {
        this.postExecuteRunnable = postExecuteRunnable;
    }

    /**
     * Runs on the UI thread before the request; the pre runnable must be set before execute for it
     * to be seen here.
     */
    @Override
    protected void onPreExecute() {
        if(preExecuteRunnable != null) {
            preExecuteRunnable.run();
        }
    }

    @Override
    protected List<Account> doInBackground(Void... voids) {
        UserProfile userProfile = AppData.getInstance().userProfile;
        List<Account> userAccounts;


        try {
            List<NameValuePair> pairs = new ArrayList<>();
            // Without bounds the request carries no map filter; with bounds, map_view=1 is sent
            // with the north-east corner as latitude1/longitude1 and the south-west corner as
            // latitude2/longitude2.
            if(latLngBounds != null) {
                pairs.add(new BasicNameValuePair("map_view", Integer.toString(1)));
                String lat1 = Double.toString(latLngBounds.northeast.latitude);
                String long1 = Double.toString(latLngBounds.northeast.longitude);
                String lat2 = Double.toString(latLngBounds.southwest.latitude);
                String long2 = Double.toString(latLngBounds.southwest.longitude);
                pairs.add(new BasicNameValuePair("latitude1", lat1));
                pairs.add(new BasicNameValuePair("longitude1", long1));
                pairs.add(new BasicNameValuePair("latitude2", lat2));
                pairs.add(new BasicNameValuePair("longitude2", long2));
            }
            // The path is always the first page of 100, for example "/list/<type value>/0/100";
            // paging is not supported by this task.
            String url = "/list/" + TextUtils.join("/", new String[] { type.getValue(), Integer.toString(0), Integer.toString(100) });
            String json = netConnection.get(url, pairs, "http://api.example");

            Type listType = new TypeToken<List<Account>>() {}.getType();
            userAccounts = new Gson().fromJson(json, listType);
        }
        catch(Exception e) {
            // Any network or parse failure returns null, which onPostExecute treats as an empty
            // result while still running the post runnable.
            Log.i(TAG, "[filter] EXCEPTION: " + e.toString());
            return null;
        }
        return userAccounts;
    }

    @Override
    protected void onPostExecute(List<Account> userAccounts) {
        ArrayList<Account> newAccounts = new ArrayList<Account>();

        if((userAccounts != null) && (!userAccounts.isEmpty())) {
            int account_id;

            for(Account account : userAccounts) {
                // The id must be a decimal int string; an account without one is skipped.
                try {
                    account_id = Integer.parseInt(account.getAccount_id());
                } catch (NumberFormatException e) {
                    continue;
                }

                // Deduplicates against the shared cache, so an account returned again by a later
                // map move is neither re-added nor handed to the marker step.
                if(accounts.get(account_id) == null) {
                    accounts.put(account_id, account);
                    newAccounts.add(account);
                }
            }
        }
        // Runs after the cache merge and before the per-account image work, whether or not the
        // fetch succeeded.
        if(postExecuteRunnable != null)
            postExecuteRunnable.run();

        // When the activity has been collected, the newly cached accounts stay in the map but no
        // image request is made for them.
        ListingsActivity activity = weakActivity.get();

        if(activity != null) {
            for(Account account : newAccounts) {
                String latitude = account.getLatitude();
                String longitude = account.getLongitude();
                // Coordinates are parsed as floats from the account's strings; a missing or
                // non-numeric value throws out of onPostExecute, and no later account in the loop
                // is reached.
                LatLng position = new LatLng(Float.parseFloat(latitude), Float.parseFloat(longitude));

                if (account.getStatusInt() == 0)
                    BitmapDescriptorFactory.defaultMarker(120F);
                else if (account.getStatusInt() == 1)
                    BitmapDescriptorFactory.defaultMarker(60F);
                else if (account.getStatusInt() == 2)
                    BitmapDescriptorFactory.defaultMarker(0F);
                else
                    BitmapDescriptorFactory.defaultMarker(0F);

                if ((account.getAccount_id() != null) && (!account.getAccount_id().trim().equals(""))) {
                    if (account.getProfileThumbURL() != null) {
                        // Each new account that has a thumbnail URL triggers a load into the
                        // activity's pleaseForgiveMe view, so with several new accounts, later
                        // requests target the same view.
                        imageLoader.displayImage(account.getProfileThumbURL(),
                                activity.pleaseForgiveMe,
                                new ImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String s, View view) {

                                    }

                                    @Override
                                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                                    }

                                    @Override
                                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                                    }

                                    @Override
                                    public void onLoadingCancelled(String s, View view) {

                                    }
                                }
                        );
                    }
                }
            }
        }
    }

    /**
     * Must be called before execute, because onPreExecute reads the runnable once at start.
     */
    public void setPreExecuteRunnable(Runnable preExecuteRunnable) {
        this.preExecuteRunnable = preExecuteRunnable;

    }
}
