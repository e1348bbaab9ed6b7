package com.belroto.core.animcblib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AnimCheckBoxTest {

    @Test
    public void keepsTheStateItIsSetTo() {
        AnimCheckBox checkBox = new AnimCheckBox(RuntimeEnvironment.getApplication(), null);
        checkBox.setChecked(true, true);
        assertTrue(checkBox.isChecked());
        checkBox.setChecked(false, false);
        assertFalse(checkBox.isChecked());
        checkBox.setChecked(true);
        assertTrue(checkBox.isChecked());
    }
}
