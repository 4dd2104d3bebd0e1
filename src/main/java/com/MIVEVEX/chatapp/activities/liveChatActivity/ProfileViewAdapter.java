/*
 * Pages through a list of accounts with one ProfileViewFragment per entry, and also serves as the
 * ViewPager's page listener. While the user scrolls, it finds the root LiveChatLayout of the
 * current page and its neighbours and sets their alpha, scale and Y rotation from the scroll
 * offset. When a page is selected, it prepares that page's voice greeting, switches the hosting
 * LiveChatActivity's greeting controls, and asks the activity for more profiles near the end of
 * the list. Dragging toggles a playing greeting through its widget.
 */
package com.MIVEVEX.chatapp.activities.liveChatActivity;

import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.activities.LiveChatActivity;
import com.MIVEVEX.chatapp.helpers.CustomWidgetProgressBar;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.chatapp.utils.Utils;
import com.MIVEVEX.nl.services.NetResponse;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ProfileViewAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener  {
	private static final String TAG = ProfileViewAdapter.class.getSimpleName();

	private final boolean DEBUG = false;
	private final ArrayList<NetResponse.Account> listItems;
	private WeakReference<FragmentActivity> weakActivity;
	private ViewPager profileViewPager;
	/**
	 * Bounds for the page effect, also exposed by the static getters: side pages rest at minAlpha
	 * and ±minDegree of Y rotation.
	 */
	private static float maxAlpha = 1.0F;
	private static float minAlpha = 0.6F;
	private static float minDegree = 60.0F;
	private CountDownTimer countDown;
	private int timeLeft;
	private boolean IsBlured;
	private float scale;
	private boolean settled;
	private FragmentManager fm;
	/**
	 * Last selected index, starting at 0; onPageSelected compares it with the new index to set
	 * swipedLeft.
	 */
	private int lastPage;
	/**
	 * Root layouts of the pages around the current one, fetched again on every scroll callback.
	 */
	private LiveChatLayout cur = null;
	private LiveChatLayout next = null;
    private LiveChatLayout prev = null;
    private LiveChatLayout prevprev = null;
    private LiveChatLayout nextnext = null;

	private boolean swipedLeft = false;
	
	public ProfileViewAdapter(FragmentActivity activity, FragmentManager fm, ViewPager viewPager, ArrayList<NetResponse.Account> listItems) {
		super(fm);
		this.fm = fm;
		weakActivity = new WeakReference<FragmentActivity>(activity);
		this.profileViewPager = viewPager;
		this.listItems = listItems;
	}
	
	public static float getMinDegree() {
		return minDegree;
	}

	public static float getMinAlpha() {
		return minAlpha;
	}

	public static float getMaxAlpha() {
		return maxAlpha;
	}

	@Override
	public Fragment getItem(int position) {
		FragmentActivity activity = weakActivity.get();
		if(position==0) {
			scale =1F;
			IsBlured =false;
		}
		else
		{
			scale =.8F;
			IsBlured =true;
		}

		NetResponse.Account account = null;

		try {
			account = listItems.get(position);
		} catch(IndexOutOfBoundsException e) {

		}

		if (account != null) {
			AccountParcelable accountParcelable = Utils.createAccountParcelable(account, position);
			return ProfileViewFragment.newInstance(activity, position, scale, IsBlured, accountParcelable);
		}
		return null;
	}
	@Override
	public int getCount() {
		return listItems.size();
	}

	/**
	 * Rebuilds the pages, then applies the resting look (offset 0) around pos and runs the
	 * selection logic, so that page loads its greeting without a swipe.
	 */
	public void notifyDataSetChanged(int pos) {
		super.notifyDataSetChanged();
		this.onPageScrolled(pos, 0, 0);
		this.onPageSelected(pos);
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		this.onPageScrolled(profileViewPager.getCurrentItem(), 0, 0);
	}
	
	/**
	 * Changes only the list; the pager reflects the removal after notifyDataSetChanged. An
	 * out-of-range position throws from ArrayList.remove.
	 */
	public void remove(ViewGroup container, int position, Object object) {
		if (listItems != null) {
			Log.d(TAG, "destroyItem position: " + position);
			listItems.remove(position);
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		// Squaring makes the effect start slowly. At offset 0.5 (0.25 squared), the current page
		// gets alpha 0.875 and scale 0.95, and the next page alpha 0.725 and scale 0.85.
		if (positionOffset >= 0.0F && positionOffset <= 1.0F) {
			positionOffset *= positionOffset;

			cur = getRootView(position);
			next = getRootView(position + 1);
            prev = getRootView(position - 1);
            nextnext = getRootView(position + 2);

			if (this.nextnext != null) {
				//Small degrees for far away
				ViewHelper.setAlpha(nextnext, minAlpha);
				ViewHelper.setRotationY(nextnext, -minDegree);
			}

			if (cur != null) {
				ViewHelper.setAlpha(cur, (maxAlpha - 0.5F * positionOffset));
				cur.setScaleBoth(1F - 0.19999999F * positionOffset);
				ViewHelper.setRotationY(cur, 0.0F);
			}

			if (next != null) {
				ViewHelper.setAlpha(next, minAlpha + positionOffset * 0.5F);
				next.setScaleBoth(0.8F + 0.19999999F * positionOffset);
				ViewHelper.setRotationY(next, -minDegree);
			}
			if (prev != null) {
				ViewHelper.setAlpha(prev, minAlpha + positionOffset * 0.5F);
				ViewHelper.setRotationY(prev, minDegree);
			}

			if (swipedLeft) {
				if (next != null) {
					// As the squared offset runs from 0 to 1, the next page turns from −60° to 0
					// and the current page from 0 to 60°; at 0.25 that is −45° and 15°.
					ViewHelper.setRotationY(next, -minDegree + minDegree * positionOffset);
				}

				if (cur != null) {
					ViewHelper.setRotationY(cur, 0.0F + minDegree * positionOffset);
				}
			}
			else {
				if (next != null) {
					ViewHelper.setRotationY(next, -minDegree + minDegree * positionOffset);
				}

				if (cur != null) {
					ViewHelper.setRotationY(cur, 0.0F + minDegree * positionOffset);
				}
            }
		}
		// At an offset of 1 or more, the current page's alpha is set back to full, replacing the
		// 0.5 that offset 1 gives above.
		if(positionOffset >= 1.0F){
			if(cur != null)
				ViewHelper.setAlpha(cur, maxAlpha);
		}

	}
	/**
	 * instantiateItem returns the pager's fragment for that position, building one if needed. Any
	 * exception, such as a bad position, a view not yet created or a root of another type, gives
	 * null, and callers skip that page.
	 */
	private LiveChatLayout getRootView(int position) {
		try {
			LiveChatLayout root = (LiveChatLayout) ((ProfileViewFragment) this.instantiateItem(this.profileViewPager, position)).getView().findViewById(R.id.root);
			if (root != null) {
				return root;
			}
		}
		catch(Exception ex) {
		}
		return null;
	}

	@Override
	public void onPageSelected(int pos) {
		if (listItems.isEmpty()) {
			return;
		}

		// An equal index also counts as a left swipe, as happens on the reselect from
		// notifyDataSetChanged(int).
		if (lastPage <= pos) {
			swipedLeft = true;
		}
		else if (lastPage > pos) {
			swipedLeft = false;
		}

		lastPage = pos;

		settled = true;

		ProfileViewFragment pvf = (ProfileViewFragment) this.instantiateItem(this.profileViewPager, pos);

		boolean isPrepared = pvf.loadVoiceGreeting();
		CustomWidgetProgressBar mediaPlayerProgress = pvf.getVoiceGreeting();

		LiveChatActivity activity = (LiveChatActivity)weakActivity.get();

		// Starts an async prepare only when loading succeeded, the widget is not already prepared,
		// and the account flag from getHasIVRGreetBoolean is set. Otherwise the fragment's error
		// handling runs.
		if(isPrepared && !mediaPlayerProgress.isPrepared() && pvf.getAccountParcelable().getHasIVRGreetBoolean()) {
			activity.audioRecorderProgressBar.setVisibility(View.VISIBLE);
			activity.voiceGreetingTimerText.setVisibility(View.VISIBLE);
			mediaPlayerProgress.setVisibility(View.VISIBLE);
			activity.playDisabled.setVisibility(View.GONE);
			activity.greetingUnavailable.setVisibility(View.GONE);
			mediaPlayerProgress.getMediaPlayer().prepareAsync();
		}
		else {
			pvf.onErrorLoading();
		}
		// Only the third page from the end triggers loading. With 10 items that is pos 7, so a
		// jump past it does not load more.
		if (listItems.size()- 3 == pos) {
			((LiveChatActivity)weakActivity.get()).loadProfilesMore();
		}
	}


	@Override
	public void onPageScrollStateChanged(int pageScrollState) {
		// At the start of a drag, a playing greeting gets a click on its widget, the same path as
		// a user tap.
		if (pageScrollState == ViewPager.SCROLL_STATE_DRAGGING) {
			ProfileViewFragment pvf = (ProfileViewFragment) this.instantiateItem(profileViewPager, profileViewPager.getCurrentItem());
			if (pvf != null && pvf.mediaPlayer != null && pvf.mediaPlayer.isPlaying()) {
				pvf.getVoiceGreeting().performClick();
			}
		}
	}
	@Override
	public int getItemPosition(Object object) {
		// Marks every page as changed, so each notifyDataSetChanged recreates all fragments
		// through getItem.
		return POSITION_NONE;
	}
}
