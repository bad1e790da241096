/*
 * Supplies two pager pages: position 1 gives the contacts fragment, and any other position, here
 * 0, gives the recent list. Each getItem call builds a fresh fragment, and FragmentPagerAdapter
 * calls it only for pages its fragment manager doesn't already hold.
 */
package com.oblero.mobilefibre.messenger.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.oblero.mobilefibre.messenger.ContactsFragment;
import com.oblero.mobilefibre.messenger.RecentListFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 1){
            return new ContactsFragment();
        }
        else {
            return new RecentListFragment();
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
