package com.belroto.core.multiplepanellib.viewpager;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a ModelPagerAdapter: fragments and their titles, in the order given.
 */
public class PagerModelManager {

    List<Fragment> fragments = new ArrayList<>();
    List<String> titles = new ArrayList<>();

    public void addCommonFragment(List<Fragment> fragments, List<String> titles) {
        this.fragments.addAll(fragments);
        this.titles.addAll(titles);
    }
}
