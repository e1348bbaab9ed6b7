package com.belroto.core.multiplepanellib.viewpager;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ModelPagerAdapterTest {

    @Test
    public void pagesTheFragmentsAndTitlesInTheOrderGiven() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Fragment home = new Fragment(), playlist = new Fragment();
        PagerModelManager factory = new PagerModelManager();
        factory.addCommonFragment(Arrays.asList(home, playlist), Arrays.asList("Anasayfa", "Listeler"));
        ViewPager viewPager = new ViewPager(activity);
        viewPager.setId(1);
        activity.setContentView(viewPager);
        viewPager.setAdapter(new ModelPagerAdapter(activity.getSupportFragmentManager(), factory));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, viewPager.getAdapter().getCount());
        assertEquals("Listeler", viewPager.getAdapter().getPageTitle(1));
        assertEquals("Anasayfa", viewPager.getAdapter().getPageTitle(0));
        assertSame(playlist, ((ModelPagerAdapter) viewPager.getAdapter()).getItem(1));
        assertTrue(home.isAdded());
    }
}
