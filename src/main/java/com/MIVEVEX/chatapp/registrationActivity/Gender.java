/*
 * Lets the user choose a gender on the first registration page. Tapping either button saves that
 * choice in the static RegistrationActivity.gender field, highlights the tapped button and slides
 * the pager to page 1. The greeting page later reads that static value when it builds the sign-up
 * request.
 */
package com.MIVEVEX.chatapp.registrationActivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.MIVEVEX.NightlineApp.R;
import com.MIVEVEX.chatapp.activities.RegistrationActivity;
import com.MIVEVEX.nl.services.NetResponse;

/**
 * Fragment used in registration activity to choose registration gender. Contains two buttons that are clickable and highlight themselves
 * when selected
 * 
 * @see Fragment
 *
 */
public class Gender extends Fragment {
	private ImageButton male;
	private ImageButton female;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container there is nothing to attach the layout to, so no view is
		// created.
		if (container == null) {
		    return null;
		}
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.registration_gender, container, false);
		male = (ImageButton) layout.findViewById(R.id.gender_male);
		female = (ImageButton) layout.findViewById(R.id.gender_female);
		// Each listener clears the other button's background before highlighting its own. This
		// keeps only one button looking selected, even after the user switches choices.
		male.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				RegistrationActivity.gender = NetResponse.Account.MALE;
				female.setBackgroundDrawable(null);
				male.setBackgroundResource(R.drawable.profile_info_box);
				((RegistrationActivity) getActivity()).mPager.setCurrentItem(1, true);
				}
		
		});
		female.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				RegistrationActivity.gender = NetResponse.Account.FEMALE;
				male.setBackgroundDrawable(null);
				female.setBackgroundResource(R.drawable.profile_info_box);
				((RegistrationActivity) getActivity()).mPager.setCurrentItem(1,true);
			}
		});
		return layout;
		
	}
		
	

}
