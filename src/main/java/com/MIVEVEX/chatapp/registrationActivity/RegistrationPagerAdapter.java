package com.MIVEVEX.chatapp.registrationActivity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.MIVEVEX.chatapp.activities.RegistrationActivity;

/**
 * Pager adapter used to hold registration sub-layouts. Used to swipe between the different registration screens
 * 
 * @see FragmentStatePagerAdapter
 *
 */
public class RegistrationPagerAdapter extends FragmentStatePagerAdapter {

	public RegistrationPagerAdapter(FragmentManager fm) {
		super(fm);
	}
	@Override
	public Fragment getItem(int index) {
		// These indexes are the page numbers that the fragments pass to setCurrentItem: 0 gender,
		// 1 required fields, 2 voice greeting.
		switch (index) {
            case 0 : {
           	 // Gender
           	 return new Gender();
            }
            
            case 1 : {
           	 // Required fields
           	 return new RequiredFields();
            }
            case 2 : {
           	 // Voice Greeting
           	 return new VoiceGreetingRecorderFragment();
            }
		}
	return null;
	}

	@Override
	public int getCount() {
		// This must match the cases in getItem, because any other index returns null.
		return RegistrationActivity.NUM_PAGE;
	}
}
