/*
 * Shows the filter menu and turns taps into either a sub-screen or an immediate listings reload.
 * Tapping a filter adds a RangeFragment or FilterOptionsFragment into the filter_list_options
 * container and hides this fragment. Tapping Reset clears every selection and reloads with no
 * parameters. When this fragment is shown again with filtersAreModified set, onHiddenChanged
 * builds request parameters from every FilterListItem, stores them in ListingsActivity and, in
 * list view, starts a GetAccountListingsTask.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.activities.ListingsActivity;
import com.MIVEVEX.chatapp.serverUtilities.GetAccountListingsTask;
import com.MIVEVEX.chatapp.utils.Utils;

import java.util.HashMap;

public class FilterListFragment extends ListFragment {
    private static final String TAG = "FilterListFragment";
    private static final boolean DEBUG = false;

    /**
     * Cleared on every list tap and read in onHiddenChanged when this fragment is shown again;
     * volatile makes a write from any thread visible to that read.
     */
    public static volatile boolean filtersAreModified;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.filter_list_fragment, null);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created here, where getActivity() is available as its context.
        setListAdapter(new FilterListArrayAdapter(getActivity()));
    }

    // when a filter object is clicked
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Cleared before a sub-screen opens, so only a change flagged after this tap triggers a
        // reload when the list comes back.
        filtersAreModified = false;
        final FilterListItem item = (FilterListItem) getListAdapter().getItem(position);
        // The container's value travels to the sub-fragment as the "container" argument; rows
        // without a container send an empty bundle.
        final Bundle bundle = new Bundle(1);

        if (item.getContainer() != null) {
            bundle.putInt("container", item.getContainer().getValue());
        }
        //initiate range filter if needed
        if(item.getChoice() == FilterOptionsItem.Type.RANGE) {
            final RangeFragment fragment = new RangeFragment();
            fragment.setArguments(bundle);
            // The option list is looked up only as a guard: a container with no registered options
            // opens nothing.
            final FilterOptionsItem[] Options = FilterOptionsArrayAdapter.Options.get(item.getContainer());
            if (Options == null) return;

            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Custom animations apply only to operations recorded after this call, so they are set
            // before the add and cover both the add and hide(this).
            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
            transaction.add(R.id.filter_list_options, fragment);
            // Hiding instead of replacing keeps this fragment alive, and onHiddenChanged(true)
            // then shows the Done button.
            transaction.hide(this);
            transaction.commit();
        } else if (item.getChoice() == FilterOptionsItem.Type.NONE) {
            if (item.getContainer() == null) return;
            if (item.getContainer() == FilterListItem.Container.RESET) {
                Log.d(TAG, "reset reset");
                FilterOptionsArrayAdapter.resetAllOptions();
                FilterListArrayAdapter.resetAllList();
                // After the reset, the first SORT_BY option is selected again as the default sort,
                // which needs a SORT_BY entry with at least one option.
                final FilterOptionsItem[] sorting = FilterOptionsArrayAdapter.Options.get(FilterListItem.Container.SORT_BY);
                final FilterOptionsItem defaultSortingOption = sorting[0];
                if (defaultSortingOption != null)
                    defaultSortingOption.setSelectedSimple(true);
                ((FilterListArrayAdapter) getListAdapter()).notifyDataSetChanged();

                final ListingsActivity la = (ListingsActivity) getActivity();
                // Null parameters stand for an unfiltered listing, both in the activity and in the
                // task.
                la.setParams (null);
                // only call server if it is list view
                if (!ListingsActivity.isMapView) {
                    final GetAccountListingsTask task = new GetAccountListingsTask(true, la);
                    task.setParams (null);
                    task.execute(0, la.getGridItemPerPage());
                }
            }
        } else {
            // show the option list of the clicked filter
            final FilterOptionsFragment fragment = new FilterOptionsFragment();
            fragment.setArguments(bundle);

            final FilterOptionsItem[] Options = FilterOptionsArrayAdapter.Options.get(item.getContainer());
            if (Options == null) return;

            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
            transaction.add(R.id.filter_list_options, fragment);
            transaction.hide(this);
            transaction.commit();
        }
    }

    /**
     * Redraws the list so that selections made in a sub-fragment show up, and shows Done only
     * while this list is hidden, that is while a sub-screen is open.
     */
    public void onHiddenChanged (final boolean hidden) {
        super.onHiddenChanged(hidden);
        ((FilterListArrayAdapter)getListAdapter()).notifyDataSetChanged();

        final Button done = (Button) getActivity().findViewById(R.id.filter_list_done);
        if (done != null && hidden) {
            done.setVisibility(View.VISIBLE);
        } else if (done != null) {
            done.setVisibility(View.GONE);
        }
        Log.d(TAG, "[filter] filtersAreModified: " + filtersAreModified);

        if (!hidden && filtersAreModified) {
            // Built from scratch on each return, so a filter left unset adds no range keys.
            final HashMap<String, String> p = new HashMap<String, String>();
            final FilterListItem[] items = FilterListArrayAdapter.filterItems;

            for (final FilterListItem item : items) {
                if (item.getContainer() == null) continue;
                final String param = item.getContainer().getName();
                if ((item.getContainer() == FilterListItem.Container.SORT_BY) && param != null) {
                    // Sort and position selections go through their own converters to strings; the
                    // other single-choice filters send the raw integer at the final branch.
                    p.put(param, FilterListItem.convertSortByToString(item.getSelectedOptions()));
                } else if (item.getContainer() == FilterListItem.Container.POSITION) {
                    p.put(param, FilterListItem.convertPositionToString(item.getSelectedOptions()));
                } else if (item.getContainer() == FilterListItem.Container.AGE) {
                    final FilterOptionsItem option = item.getOptions()[0];
                    // Range filters add their FROM and TO keys only after isRangeSet() reports a
                    // chosen range, reading the first option of the item.
                    if (option != null && option.isRangeSet()) {
                        p.put(FilterListItem.AGE_FROM, Integer.toString(option.getSelectedMin()));
                        p.put(FilterListItem.AGE_TO, Integer.toString(option.getSelectedMax()));
                    }
                } else if (item.getContainer() == FilterListItem.Container.HEIGHT) {
                    final FilterOptionsItem option = item.getOptions()[0];
                    if (option != null && option.isRangeSet()) {
                        p.put(FilterListItem.HEIGHT_FROM, Integer.toString(option.getSelectedMin()));
                        p.put(FilterListItem.HEIGHT_TO, Integer.toString(option.getSelectedMax()));
                    }
                } else if (item.getContainer() == FilterListItem.Container.WEIGHT) {
                    final FilterOptionsItem option = item.getOptions()[0];
                    if (option != null && option.isRangeSet()) {
                        // Weight bounds pass through Utils.convertKGtoG before they are sent,
                        // unlike age and height.
                        p.put(FilterListItem.WEIGHT_FROM, Integer.toString(Utils.convertKGtoG(option.getSelectedMin())));
                        p.put(FilterListItem.WEIGHT_TO, Integer.toString(Utils.convertKGtoG(option.getSelectedMax())));
                    }
                } else if (param != null) {
                    // Any other filter with a parameter name sends its selected-option integer
                    // under that name.
                    p.put(param, Integer.toString(item.getSelectedOptions()));
                }
            }

            ListingsActivity la = (ListingsActivity) getActivity();
            // The map is stored in the activity even in map view, so the activity's parameters
            // always match the current filters.
            la.setParams(p);
            // only call server if it is list view
            if (!ListingsActivity.isMapView) {
                GetAccountListingsTask task = new GetAccountListingsTask(true, la);
                task.setParams(p);
                task.execute(0, la.getGridItemPerPage());
            }
        }
    }

    public void onPause () {
        super.onPause();
    }
}
