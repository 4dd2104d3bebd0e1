package com.MIVEVEX.chatapp.helpers.pager;

/**
 * Base class of the adapters that fill a {@link VerticalViewPager}. The pager is a support
 * ViewPager, so the adapter is the support one: notifyDataSetChanged, getItemPosition,
 * POSITION_NONE and the item callbacks all come from there.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
