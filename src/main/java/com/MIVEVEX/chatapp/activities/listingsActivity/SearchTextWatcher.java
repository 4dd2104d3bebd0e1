/*
 * TextWatcher on the activity's search field that acts after each edit, depending on the selected
 * tab. On tab 0 it rebinds the name results to the activity's shared list and clears them when the
 * trimmed text is empty. Otherwise it restarts a 2000 ms timer so only the last edit in a burst
 * runs a GetUserDataTask, with a loading view shown while it runs. On tab 1 it rebinds the city
 * list to SearchByCity's shared list, installs a tap handler that finds the City by the row's
 * text, and filters by the typed text. Edits on any other tab do nothing.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.support.v4.app.FragmentTabHost;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.serverUtilities.GetAccountListingsTask;
import com.MIVEVEX.chatapp.serverUtilities.GetUserDataTask;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetResponse;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchTextWatcher implements TextWatcher {
    protected static final String TAG = "SearchTextWatcher";
    /**
     * Delay in milliseconds. Typing must pause this long before a name search runs.
     */
    protected static final int WAIT = 2000;
    /**
     * The activity is held weakly. The timer task reads it again and does nothing if it is gone.
     */
    private WeakReference<ListingsActivity> weakActivity;
    private FragmentTabHost mTabHost;

    private boolean DEBUG = true;
    /**
     * Replaced on every edit, because a cancelled Timer cannot schedule new tasks.
     */
    private Timer timer = new Timer();
    private ArrayList<NetResponse.Account> listItems;

    public SearchTextWatcher(final ListingsActivity activity, FragmentTabHost tabHost) {
        this.weakActivity = new WeakReference<ListingsActivity>(activity);
        this.mTabHost = tabHost;
    }

    @Override
    public void afterTextChanged(final Editable s) {
        final ListingsActivity activity = weakActivity.get();

        if(mTabHost.getCurrentTab() == 0) {
            listItems = activity.getSearchByNameResults();
            final PullToRefreshListView searchResultsByName = (PullToRefreshListView) activity.findViewById(R.id.search_results_by_name);
            // A new adapter is bound on every edit, but it always wraps the same shared list that
            // the task fills.
            final SearchByNameArrayAdapter searchResultsAdapter = new SearchByNameArrayAdapter(activity, R.id.search_by_name_ll, listItems);
            searchResultsByName.setEmptyView((TextView) activity.findViewById(R.id.search_by_name_empty));
            searchResultsByName.setAdapter(searchResultsAdapter);

            final LinearLayout searchLoading = (LinearLayout) activity.findViewById(R.id.search_loading);
            // Handle the case where there's an empty search
            String searchText = s.toString().trim();
            // For example, "   " trims to empty. The shared results are cleared at once and no
            // search is scheduled.
            if(searchText.length() == 0) {
                listItems.clear();
                searchResultsAdapter.notifyDataSetChanged();
                return;
            }

            // Restart the delay so the search only runs once typing pauses
            timer.cancel();
            // Cancelling drops the search scheduled by the previous edit, so a burst of keystrokes
            // ends in one request.
            timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // This runs on the Timer's background thread, so all view work is passed to
                    // runOnUiThread below.
                    if(DEBUG) Log.d(TAG, "[search] input: " + s.toString());
                    final ListingsActivity activity = weakActivity.get();
                    if(activity != null) {
                        final String noInternetToast = activity.getResources().getString(R.string.no_internet);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // The text is read again when the task runs, so if the field was
                                // emptied during the delay, the results are cleared instead of
                                // searched.
                                if(s.toString().trim().length() == 0)
                                {
                                    listItems.clear();
                                    searchResultsAdapter.notifyDataSetChanged();

                                } else {
                                    final GetUserDataTask dataTask = new GetUserDataTask(NetResponse.GetUserDataType.SEARCH, listItems);
                                    // Before the request the list is hidden behind the loading
                                    // view. After it the views swap back, the adapter is notified
                                    // and the keyboard is closed.
                                    dataTask.setPreExecuteRunnable(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Show the loading animation
                                            searchResultsByName.setVisibility(View.GONE);
                                            searchLoading.setVisibility(View.VISIBLE);
                                        }
                                    });
                                    dataTask.setParamsSearchString(s.toString());
                                    dataTask.setPostExecuteRunnable(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Hide the loading animation
                                            searchLoading.setVisibility(View.GONE);
                                            searchResultsByName.setVisibility(View.VISIBLE);

                                            searchResultsAdapter.notifyDataSetChanged();
                                            searchResultsByName.onRefreshComplete();
                                            activity.clearSearchSoftKeyboard();
                                        }
                                    });
                                    // If the task cannot start, the no-internet toast is shown and
                                    // the pull indicator is closed.
                                    try {
                                        dataTask.execute(0, 100);
                                    } catch (final Exception e) {
                                        Utils.toast(noInternetToast, activity);
                                        searchResultsByName.onRefreshComplete();
                                    }
                                }
                            }
                        });
                    }
                }
            }, WAIT);
        } else if(mTabHost.getCurrentTab() == 1) {
            // city listing
            final ListView list = (ListView) activity.findViewById(R.id.search_results_by_city);
            list.setEmptyView((TextView) activity.findViewById(R.id.search_by_city_empty));
            // The city adapter wraps SearchByCity's static list, so every edit filters the same
            // master list.
            final ArrayAdapter<SearchByCity.City> adapter = new SearchByCity.SearchByCityArrayAdapter(activity, R.id.search_by_city_ll, SearchByCity.listItems);
            list.setAdapter(adapter);

            // Implement onItemClick action
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
                {
                    // The city is found by the row's displayed name rather than by position.
                    // Positions in a filtered adapter do not match indexes in the master list.
                    SearchByCity.City city = null;

                    final LinkedList<SearchByCity.City> listItems = SearchByCity.listItems;

                    final TextView cityNameTextView = (TextView) view
                            .findViewById(R.id.city_name);
                    if (cityNameTextView != null) {

                        final String cityName = cityNameTextView.getText().toString();
                        if (DEBUG) Log.d(TAG, "[search] cityName: " + cityName);
                        city = SearchByCity.findInCities(listItems, cityName);
                    }
                    // If no city matches the row text, the tap does nothing.
                    if (city != null) {
                        if (DEBUG) Log.d(TAG, "[search] listItems.get(position)" + city.toString());
                        // Map view only toggles the menu and hides the keyboard. List view fetches
                        // listings for the city, stores its coordinates on the activity and closes
                        // the search.
                        if (ListingsActivity.isMapView) {
                            final LatLng center =  new LatLng(city.getClat(), city.getClong());
                            final CameraPosition position2 = new CameraPosition.Builder()
                                    .target(center).zoom(10)
                                    .build();
                            activity.menu.toggle();
                            activity.clearSearchSoftKeyboard();
                        }
                        else {
                            final GetAccountListingsTask accountListingsTask =
                                    new GetAccountListingsTask(true, activity);
                            accountListingsTask.setLatLong(city.getClat(), city.getClong());
                            activity.clat = city.getClat();
                            activity.clong = city.getClong();
                            accountListingsTask.execute(0);
                            // The search closes over the listings around the city.
                            activity.findViewById(R.id.search_cancel).performClick();
                            activity.clearSearchSoftKeyboard();
                        }
                    }
                }
            });
            // The filter runs asynchronously on City.toString(), that is, the name. Typing "die"
            // keeps "San Diego", because ArrayAdapter also matches the start of each word.
            adapter.getFilter().filter(s.toString());
        }
    }

    /**
     * Left empty. Only afterTextChanged reacts to edits.
     */
    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // Do Nothing

    }

    /**
     * Left empty. Only afterTextChanged reacts to edits.
     */
    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Do Nothing
    }
}
