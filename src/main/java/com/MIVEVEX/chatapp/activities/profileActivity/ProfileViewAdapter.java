/*
 * Supplies a ViewPager with one ProfileViewFragment per entry in a list of accounts, passing each
 * page its position and the account settings held by the adapter.
 */
package com.MIVEVEX.chatapp.activities.profileActivity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.MIVEVEX.chatapp.model.AccountParcelable;
import com.MIVEVEX.nl.services.NetResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ProfileViewAdapter extends FragmentStatePagerAdapter {

    private final WeakReference<FragmentActivity> weakActivity;
    private final ArrayList<NetResponse.Account> items;
    /**
     * These settings are read each time getItem builds a page, so they must be set before the
     * pager first asks for pages; pages already built keep the values they were created with.
     */
    private String accountID = null;
    private String accountType = null;
    private AccountParcelable accountParcelable;
    private boolean useSearchResults;

    public ProfileViewAdapter(FragmentActivity activity, FragmentManager fm, ArrayList<NetResponse.Account> items) {
        super(fm);
        this.weakActivity = new WeakReference<>(activity);
        this.items = items;
    }

    public void setAccount(AccountParcelable accountParcelable) {
        this.accountParcelable = accountParcelable;
    }

    public void setAccount(String id, String type) {
        this.accountID = id;
        this.accountType = type;
    }

    public void setUseSearchResults(boolean useSearchResults) {
        this.useSearchResults = useSearchResults;
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        // If the activity has already been collected, null is passed to newInstance.
        return ProfileViewFragment.newInstance(weakActivity.get(), position, accountID, accountType, this.useSearchResults, accountParcelable);
    }

    @Override
    public int getCount() {
        // A null list gives zero pages.
        return (items != null) ? items.size() : 0;
    }

    public Fragment getActiveFragment(ViewPager container, int position) {
        // A state pager adapter tags no fragment; it hands back the one it holds for the position.
        return (Fragment) instantiateItem(container, position);
    }

}
