/*
 * Lists the options of one filter container and applies taps to the shared option items.
 * onActivityCreated resolves the container from its int "container" argument and binds a
 * FilterOptionsArrayAdapter over that container's shared array. onListItemClick selects or toggles
 * the tapped item, records whether anything changed in FilterListFragment.filtersAreModified, and
 * recomputes the parent FilterListItem's cached value. For single-choice items it then slides back
 * to FilterListFragment, and in every case it redraws the check marks.
 */
package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;

//
public class FilterOptionsFragment extends ListFragment {
    private static final String TAG = FilterOptionsFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    FilterListItem.Container container = null;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // If the argument is missing, the value is -1 and container stays null.
        int filterContainerIntValue = getArguments().getInt("container", -1);
        if (filterContainerIntValue != -1) {
            container = FilterListItem.Container.findByValue(filterContainerIntValue);
        }
        setListAdapter(new FilterOptionsArrayAdapter(getActivity(),
                FilterOptionsArrayAdapter.Options.get(container)));
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        boolean wasSelected = false;
        
        // retrieve the filter container
        TextView titleTextView = (TextView) v.findViewById(R.id.filter_list_title);
        
        // Looks up the parent row in the shared filterItems; the row must exist, because its
        // getSelectedOptions is called below.
        FilterListItem filterItem = FilterListItem.findByContainer(
                FilterListArrayAdapter.filterItems, container); 
        
        FilterOptionsItem selectedOption = (FilterOptionsItem) getListAdapter().getItem(position);
        
        // A single-choice item can only be turned on; tapping one that is already selected leaves
        // wasSelected false.
        if (selectedOption.isSingleChoice()) {
            // make item selected
            if (!selectedOption.isSelected()) {
                wasSelected = selectedOption.setSelected(true);
            }
        } else if (selectedOption.isMultipleChoice()) {
            // toggle selection
            if (selectedOption.isSelected()) {
                wasSelected = selectedOption.setSelected(false);
            } else {
                wasSelected = selectedOption.setSelected(true);
            }
        }
        // Overwritten on each tap, so the flag holds only the latest tap's result.
        FilterListFragment.filtersAreModified = wasSelected;
        
        // Recomputes the parent row's cached int so its selected-option text matches the new
        // selection.
        filterItem.getSelectedOptions();
        
        // Single choice closes this list and shows the parent with a slide animation; multiple
        // choice stays open for more toggles.
        if (selectedOption.isSingleChoice()) {
            // now show the parent
            final FragmentManager fm = getFragmentManager();
            final FragmentTransaction ft = fm.beginTransaction();
            FilterListFragment filterListFragment = (FilterListFragment) fm.findFragmentById(R.id.filter_list_container);
            ft.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
            ft.show(filterListFragment);
            ft.hide(FilterOptionsFragment.this);
            ft.commit();
        }
        
        // refresh the list view
        ((FilterOptionsArrayAdapter) getListAdapter()).notifyDataSetChanged();
    }
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
}
