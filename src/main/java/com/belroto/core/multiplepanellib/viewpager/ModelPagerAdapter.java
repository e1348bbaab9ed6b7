/*
 * Serves page i as fragment i and title i of the manager's two lists, which it reads on every
 * call. Both lists must therefore stay the same length and in the same order.
 */
package com.belroto.core.multiplepanellib.viewpager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages over the fragments and titles of a PagerModelManager.
 */
public class ModelPagerAdapter extends FragmentPagerAdapter {

    PagerModelManager manager;

    public ModelPagerAdapter(FragmentManager fm, PagerModelManager manager) {
        super(fm);
        this.manager = manager;
    }

    @Override
    public Fragment getItem(int position) {
        return manager.fragments.get(position);
    }

    @Override
    public int getCount() {
        return manager.fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // If the title list is shorter than the fragment list, this throws
        // IndexOutOfBoundsException for the extra pages.
        return manager.titles.get(position);
    }
}
