package com.MIVEVEX.chatapp;

import com.MIVEVEX.chatapp.repository.UserProfile;

/**
 * The user's credit, kept in the user profile. Paid actions are gated for male users only.
 */
public enum Credit {
	INSTANCE;

	/**
	 * At or below this balance the low-credit banner is shown.
	 */
	private static final int LOW_CREDIT = 5;

	public boolean isMale() {
		UserProfile userProfile = AppData.getInstance().userProfile;
		return userProfile != null && userProfile.getGender() == UserProfile.MALE;
	}

	public boolean isCreditEmpty() {
		return balance() <= 0;
	}

	public boolean isCreditLow() {
		return balance() <= LOW_CREDIT;
	}

	public int balance() {
		return AppData.getInstance().userProfile.getCredit();
	}

	public void setBalance(int balance) {
		AppData.getInstance().userProfile.setCredit(balance);
	}
}
