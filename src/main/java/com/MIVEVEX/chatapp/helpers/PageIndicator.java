package com.MIVEVEX.chatapp.helpers;

import com.MIVEVEX.chatapp.helpers.pager.VerticalViewPager;

/**
* Interface for a PageIndicator to manage pager swipe between pages the application.
* 
*/
public interface PageIndicator extends VerticalViewPager.OnPageChangeListener {
	
	/**
	 * Bind the indicator to a ViewPager.
	 * 
	 * @param view
	 */
	public void setViewPager(VerticalViewPager view);

	/**
	 * Bind the indicator to a ViewPager.
	 * 
	 * @param view
	 * @param initialPosition The initial position within the app.
	 */
	public void setViewPager(VerticalViewPager view, int initialPosition);
	
	/**
	 * <p>Set the current page of both the ViewPager and indicator.</p>
	 * 
	 * <p>This <strong>must</strong> be used if you need to change the
	 * current page instead of {@link VerticalViewPager#setCurrentItem(int)}
	 * </p>
	 * @param item
	 */
	public void setCurrentItem(int item);

	/**
	 * Set a page change listener which will receive forwarded events.
	 * 
	 * @param listener
	 */
	public void setOnPageChangeListener(VerticalViewPager.OnPageChangeListener listener);
	
	/**
	 * Notify the indicator that the fragment list has changed.
	 */
	public void notifyDataSetChanged();
}
