/*
 * Serves a fixed list of list fragments to a ViewPager, one page per fragment, in the order the
 * list holds them.
 */
package com.valmetra.musictube.utimate.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.valmetra.musictube.utimate.fragments.BaseListFragment;

import java.util.List;

public class TabsPagerAdapter extends FragmentStatePagerAdapter {
    private List<BaseListFragment> fragments;

    public TabsPagerAdapter(FragmentManager fm, List<BaseListFragment> fragments) {
        super(fm);

        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // The position is used as the list index, so the pages follow the order of the given list.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
         return fragments.size();
    }
}
