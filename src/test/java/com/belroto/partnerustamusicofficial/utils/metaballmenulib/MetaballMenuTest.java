package com.belroto.partnerustamusicofficial.utils.metaballmenulib;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MetaballMenuTest {

    @Test
    public void aTapMarksTheItemAndReportsItsView() {
        MetaballMenu menu = new MetaballMenu(RuntimeEnvironment.getApplication(), null);
        MetaballMenuImageView all = new MetaballMenuImageView(menu.getContext(), null);
        MetaballMenuImageView twitter = new MetaballMenuImageView(menu.getContext(), null);
        menu.addView(all);
        menu.addView(twitter);
        final List<View> clicked = new ArrayList<>();
        menu.setMenuClickListener(new MetaballMenu.MetaballMenuClickListener() {
            @Override
            public void onClick(View view) {
                clicked.add(view);
            }
        });
        menu.setFirstItemColor();
        assertTrue(all.isSelected());

        twitter.performClick();
        assertEquals(1, clicked.size());
        assertEquals(twitter, clicked.get(0));
        assertTrue(twitter.isSelected());
        assertFalse(all.isSelected());
    }
}
