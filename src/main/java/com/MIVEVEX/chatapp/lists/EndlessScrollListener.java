package com.MIVEVEX.chatapp.lists;

import android.util.Log;
import android.widget.AbsListView;

public class EndlessScrollListener implements AbsListView.OnScrollListener {

	private static final String TAG = "EndlessScrollListener";

	// The minimum amount of items to have below your current scroll position
	// before loading more.
	private int  visibleThreshold = 20;
	
	// The current offset index of data you have loaded
	private int currentPage    = 0;
	
	// The total number of items in the dataset after the last load
	private int	previousTotal = 0;
	
	// True if we are still waiting for the last set of data to load.
	private boolean loading       = true;
	
	public EndlessScrollListener() {}
	
	public EndlessScrollListener(int visibleThreshold) {
	    
	    this.visibleThreshold = visibleThreshold;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// loading starts true, so the first growth of the total counts as page 1.
		if (loading) {

			if (totalItemCount > previousTotal) {

				// Now that number of items has changed, we know our loading
				// request is complete
				loading = false;
				previousTotal = totalItemCount;
				currentPage++;

			}

		}

		// Example: total 100, visible 10, first 70, threshold 20 gives 90 <= 90, so loading is set
		// again.
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			// End has been reached
			Log.i(TAG, "Bottom reached, scrolled pass " + previousTotal + "items, do something..");
			loading = true;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
}
