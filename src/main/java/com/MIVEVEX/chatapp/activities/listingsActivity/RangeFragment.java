package com.MIVEVEX.chatapp.activities.listingsActivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.helpers.RangeSeekBar;

/**
 * RangeFragment is a fragment under the FilterListFragment used for inputting 
 * a range seek bar
 * 
 * The fragment has a TextView on right and left side of the range seek bar
 * to display min and max values of searchable items
 *
 */
public class RangeFragment extends Fragment {
	private static final boolean DEBUG = false;
	/** the TAG used to log to console during development */
	protected static final String TAG = "RangeFragment";
	private FilterListItem.Container fcontainer;
	private FilterOptionsItem filterOptionsItem;

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reads the filter container (ex. HEIGHT, WEIGHT, AGE) from the arguments and
     * shows a range seek bar bound to the first option of that container.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    Bundle savedInstanceState) {
		// -1 marks a missing "container" argument, in which case fcontainer keeps its prior value,
		// null on first creation.
		int bundle_content_int = getArguments().getInt("container", -1);
		if (bundle_content_int != -1)
			fcontainer = FilterListItem.Container.findByValue(bundle_content_int);
		// The bar edits only the first option registered for this container. Changes are written
		// into that shared item, not a copy.
		filterOptionsItem = FilterOptionsArrayAdapter.Options.get(fcontainer)[0];
		
		View view = inflater.inflate(R.layout.range_fragment, container, false);
		LinearLayout rangeSeekBar = (LinearLayout) view.findViewById(R.id.filter_range_seekbar);
		final TextView min = (TextView) view.findViewById(R.id.filter_range_min);
		final TextView max = (TextView) view.findViewById(R.id.filter_range_max);
		min.setText(filterOptionsItem.getSelectedMinString());
		max.setText(filterOptionsItem.getSelectedMaxString());
		// The bar spans the container's fixed bounds, for example 18..99 for AGE or 0..250 for
		// HEIGHT and WEIGHT.
		RangeSeekBar<Integer> seekBar = new RangeSeekBar<Integer>(
				filterOptionsItem.getMin(),
				filterOptionsItem.getMax(),
				getActivity());
		// Notifies while dragging so the min and max labels follow the thumbs live.
		seekBar.setNotifyWhileDragging(true);
		// listener for range seek bar
		seekBar.setOnRangeSeekBarChangeListener(
				new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
					Integer minValue, Integer maxValue) {
				filterOptionsItem.setSelectedMin(minValue);
				filterOptionsItem.setSelectedMax(maxValue);
				min.setText(filterOptionsItem.getSelectedMinString());
				max.setText(filterOptionsItem.getSelectedMaxString());
				// A static flag, so the filter list sees the change without a reference to this
				// fragment.
				FilterListFragment.filtersAreModified = true;
			}
		});
		// Restores the previously chosen ends, or the bounds if nothing was chosen yet.
		seekBar.setSelectedMinValue(filterOptionsItem.getSelectedMin());
		seekBar.setSelectedMaxValue(filterOptionsItem.getSelectedMax());
		rangeSeekBar.addView(seekBar);
		rangeSeekBar.setVisibility(View.VISIBLE);
		return view;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}
}
