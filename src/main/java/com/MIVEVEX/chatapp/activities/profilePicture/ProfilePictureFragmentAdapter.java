/*
 * Pages through an account's profile pictures, one ProfilePictureFragment per picture order. The
 * constructor sorts the pictures by ascending order and records each order, so page index maps to
 * list position. getItem builds a fragment for that order. getItemPosition calls update() on each
 * UpdateableFragment, so existing pages reload their image whenever the pager asks for their
 * position.
 */
package com.MIVEVEX.chatapp.activities.profilePicture;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.MIVEVEX.chatapp.helpers.pager.FragmentPagerAdapter;
import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.nl.services.NetResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfilePictureFragmentAdapter extends FragmentPagerAdapter {

	public interface UpdateableFragment {
		public void update();
	}

	private static final boolean DEBUG = false;
	private static final String TAG = "ProfilePictureFragmentAdapter";
	// data
	private List<Integer> pictureOrders = new ArrayList<Integer>();
	private Context context;
	
	public final AccountParcelable accountParcelable;
	private String userID;

	public ProfilePictureFragmentAdapter(Context context, FragmentManager fm,
			AccountParcelable ap) {
		super(fm);
		this.context = context;
		
		List<NetResponse.Account.Profile_pic> pps = ap.getProfilePictures();
		
		if (pps != null && pps.size() > 0) {
			// Collections.sort reorders the list object returned by getProfilePictures in place.
			Collections.sort(pps,
					NetResponse.Account.Profile_pic.Comparators.ORDER_ASC);
			for (NetResponse.Account.Profile_pic pp : pps) {
				// A picture whose order fails to parse still gets a page, recorded as -1.
				int order = -1;
				try {
					order = pp.getOrder();
				} catch (NumberFormatException e) {}
				this.pictureOrders.add(order);
			}
		}
		
		userID = ap.getAccountID();
		
		accountParcelable = ap;
	}

	@Override
	public Fragment getItem(int position) {
		return ProfilePictureFragment.newInstance(context, pictureOrders
				.get(position), accountParcelable);
	}

	@Override
	public int getCount() {
		return pictureOrders.size();
	}

	@Override
	public int getItemPosition(Object object) {
		if (object instanceof UpdateableFragment) {
			((UpdateableFragment) object).update();
		}

		return super.getItemPosition(object);
	}
	
	public List<Integer> getPictureOrders() {
		return pictureOrders;
	}

	/**
	 * Returns the index of the first order greater than 5, or -1 if there is none. For orders [1,
	 * 2, 7, 8] it returns 2.
	 */
	public int getPrivatePosition() {
		for (int po : this.pictureOrders) {
			if (po > 5) {
				return this.pictureOrders.indexOf(po);
			}
		}
		
		return -1;
	}
}
