/*
 * Fragment for the search-by-name tab. It shows the activity's shared result list, taken from
 * getSearchByNameResults, through a SearchByNameArrayAdapter. A pull-to-refresh reruns the search
 * with the current text of the activity's search field. GetUserDataTask is handed that same list
 * object, and its post-execute runnable notifies the adapter, so new results reach the screen only
 * through the shared list. SearchTextWatcher binds its own adapter to the same list view and list,
 * so both paths write to one collection.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.serverUtilities.GetUserDataTask;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetResponse;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

/**
 * Search by name Fragment used to find users by name
 */
public class SearchByName extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = "SearchByName";

    /**
     * Placeholder. onCreateView replaces it with the activity's list before any use.
     */
    private ArrayList<NetResponse.Account> listItems = new ArrayList<NetResponse.Account>();

    private SearchByNameArrayAdapter searchResultsAdapter;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.search_by_name, container, false);
        // The application context is what the refresh callbacks capture, for date formatting and
        // toasts.
        final Context context = rootView.getContext().getApplicationContext();
        final String noInternetToast = getResources().getString(R.string.no_internet);

        // Setup Pull to Refresh
        listItems = ((ListingsActivity) getActivity()).getSearchByNameResults();
        final PullToRefreshListView searchResultsByName = (PullToRefreshListView) rootView.findViewById(R.id.search_results_by_name);
        // The adapter wraps the activity's list itself, not a copy, so notifyDataSetChanged shows
        // whatever the task wrote into it.
        searchResultsAdapter = new SearchByNameArrayAdapter(getActivity(), R.id.search_by_name_ll, listItems);
        searchResultsByName.setEmptyView((TextView) getActivity().findViewById(R.id.search_by_name_empty));
        searchResultsByName.setAdapter(searchResultsAdapter);

        // Reload the search results on pull
        searchResultsByName
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onRefresh(
                            final PullToRefreshBase<ListView> refreshView) {
                        // Builds an abbreviated date-and-time label for the refresh moment, shown
                        // as the list's last-updated text.
                        final String label = DateUtils.formatDateTime(context,
                                System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                        // Update the LastUpdatedLabel
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
                                label);

                        // Do work to refresh the list here.
                        searchResultsByName.post(new Runnable() {
                            @Override
                            public void run() {
                                // Offline, the refresh shows the no-internet toast and ends the
                                // refresh indicator so it does not spin forever.
                                if (Utils.isOnline(context)) {
                                    final EditText searchEditText = (EditText) getActivity().findViewById(R.id.search);
                                    final Editable inputText = searchEditText.getText();

                                    // The search text is read from the activity's search field at
                                    // refresh time, not from a saved value.
                                    final GetUserDataTask dataTask = new GetUserDataTask(NetResponse.GetUserDataType.SEARCH, listItems);
                                    dataTask.setPostExecuteRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Runs after the task completes. The adapter is
                                            // notified first, then the pull indicator is closed.
                                            searchResultsAdapter.notifyDataSetChanged();
                                            searchResultsByName.onRefreshComplete();
                                        }
                                    });
                                    dataTask.setParamsSearchString(inputText.toString());
                                    // Any exception while starting the task gets the same
                                    // no-internet toast and also ends the refresh indicator.
                                    try {
                                        dataTask.execute(0, 100);
                                    } catch (final Exception e) {
                                        Utils.toast(noInternetToast, context);
                                        searchResultsByName.onRefreshComplete();
                                    }
                                } else {
                                    Utils.toast(noInternetToast, context);
                                    searchResultsByName.onRefreshComplete();
                                }
                            }
                        });
                    }
                });

        return rootView;
    }
}
