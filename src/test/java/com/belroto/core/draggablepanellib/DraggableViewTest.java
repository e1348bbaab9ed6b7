package com.belroto.core.draggablepanellib;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric tests that build a DraggableView by hand, with a full-size bottom child and a 300 px
 * top child, measured and laid out at 480x800. They drive it with minimize, maximize and synthetic
 * touches. settle moves the main looper clock forward so slides and timers finish. The calls list
 * records the listener callbacks in order, and the tests compare it as a string.
 */
@RunWith(RobolectricTestRunner.class)
public class DraggableViewTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list; the second
     * panel in a test needs calls.clear().
     */
    List<String> calls = new ArrayList<>();

    /** A 480x800 panel as MainActivity sets it up: a 300 px top view over the bottom view. */
    DraggableView panel() {
        DraggableView panel = new DraggableView(RuntimeEnvironment.getApplication(), null);
        panel.addView(new View(panel.getContext()), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        panel.addView(new View(panel.getContext()), ViewGroup.LayoutParams.MATCH_PARENT, 300);
        // Nothing is inflated, so onFinishInflate is called directly; the exact measure and layout
        // that follow give the children real sizes.
        panel.onFinishInflate();
        panel.initializeTimers();
        panel.setClickToMaximizeEnabled(true);
        panel.setDraggableListener(new DraggableListener() {
            public void onMaximized() { calls.add("onMaximized"); }
            public void onMinimized() { calls.add("onMinimized"); }
            public void onClosedToLeft() { calls.add("onClosedToLeft"); }
            public void onClosedToRight() { calls.add("onClosedToRight"); }
            public void onTouchListener() { calls.add("onTouchListener"); }
            public void smoothSlide() { }
            public void clickedToMinimize() { calls.add("clickedToMinimize"); }
            public void clickedToMaximize() { calls.add("clickedToMaximize"); }
        });
        panel.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        panel.layout(0, 0, 480, 800);
        return panel;
    }

    static void settle() {
        // Moves the looper clock forward by 1 s, so that posted animation and timer work runs to
        // the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Touches the minimized top view (240x150, 8 px from the corner) and moves by dx before lifting. */
    static void touch(DraggableView panel, float dx) {
        long now = SystemClock.uptimeMillis();
        // (350,720) lies inside the minimized top view: 240x150, 8 px from the bottom-right
        // corner, it spans x 232 to 472 and y 642 to 792.
        float x = 350, y = 720;
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves spread dx evenly; dx -200 gives x 300, 250, 200 and 150. When dx is 0, only
        // down and up are sent.
        for (int step = 1; step <= 4 && dx != 0; step++) {
            panel.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, x + dx * step / 4, y, 0));
        }
        panel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void minimizeAndMaximizeMoveThePanelAndFadeTheBottomView() {
        DraggableView panel = panel();
        panel.minimize();
        // told as the slide starts
        assertEquals("[onMinimized]", calls.toString());
        settle();
        assertTrue(panel.isMinimized());
        assertFalse(panel.isMaximized());
        assertEquals(0, panel.getSecondViewAlpha(), 0);
        // The minimized top view is scaled so that its drawn width is half the 480 px panel,
        // within half a pixel.
        assertEquals(240, panel.topView.getWidth() * panel.topView.getScaleX(), 0.5);

        panel.maximize();
        settle();
        assertEquals("[onMinimized, onMaximized]", calls.toString());
        assertTrue(panel.isMaximized());
        assertFalse(panel.isMinimized());
        assertEquals(1, panel.getSecondViewAlpha(), 0);
    }

    @Test
    public void aSidewaysDragOfTheMinimizedPanelClosesItToThatSide() {
        DraggableView panel = panel();
        panel.minimize();
        settle();
        touch(panel, -200);
        settle();
        assertEquals("[onMinimized, onTouchListener, onClosedToLeft]", calls.toString());
        // Once closed to the side, the panel no longer reports being minimized.
        assertFalse(panel.isMinimized());

        calls.clear();
        panel = panel();
        panel.minimize();
        settle();
        touch(panel, 200);
        settle();
        assertEquals("[onMinimized, onTouchListener, onClosedToRight]", calls.toString());
    }
}
