package com.belroto.core.draggablepanellib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * The player panel. Its first child is the bottom view and its second the top view (the player),
 * drawn over it. A vertical drag, maximize() or minimize() moves the top view between full width
 * at the top and a half-size view in the bottom right corner while the bottom view fades out; a
 * sideways drag of the minimized top view closes the panel to that side.
 */
public class DraggableView extends RelativeLayout {

    static final float MINIMIZED_SCALE = 0.5f;
    static final int SLIDE_MILLIS = 300;

    View topView, bottomView;
    DraggableListener listener;
    ValueAnimator slideTimer;
    RectF hitRect = new RectF();
    int touchSlop;
    float margin;
    // 0 when maximized, 1 when minimized; shift moves the minimized top view sideways.
    float offset, shift;
    float fromOffset, fromShift, toOffset, toShift;
    float downX, downY, downOffset;
    boolean touchOnTopView, dragVertical, dragSideways;
    boolean clickToMaximize, clickedMinimize, clickedMaximize, controlsVisible;

    public DraggableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        margin = 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bottomView = getChildAt(0);
        topView = getChildAt(1);
    }

    /**
     * Sets up the timer that runs every slide; call it once before the panel moves.
     */
    public void initializeTimers() {
        slideTimer = ValueAnimator.ofFloat(0, 1).setDuration(SLIDE_MILLIS);
        slideTimer.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                place(fromOffset + (toOffset - fromOffset) * fraction, fromShift + (toShift - fromShift) * fraction);
                listener.smoothSlide();
            }
        });
        // A slide restarted before its end ends only once, at the new target.
        slideTimer.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                place(toOffset, toShift);
            }
        });
    }

    public void setDraggableListener(DraggableListener listener) {
        this.listener = listener;
    }

    public void setClickToMaximizeEnabled(boolean enabled) {
        clickToMaximize = enabled;
    }

    /**
     * While the player's controls show, a touch on the maximized top view is left to them.
     */
    public void setSeekBarStatus(boolean controlsVisible) {
        this.controlsVisible = controlsVisible;
    }

    public void setTopViewHeight(int px) {
        topView.getLayoutParams().height = px;
        topView.requestLayout();
    }

    public void maximize() {
        slideTo(0, 0);
    }

    public void minimize() {
        slideTo(1, 0);
    }

    public boolean isMaximized() {
        return offset == 0;
    }

    public boolean isMinimized() {
        return offset == 1 && shift == 0;
    }

    public float getSecondViewAlpha() {
        return bottomView.getAlpha();
    }

    public boolean isClickedMinimize() {
        return clickedMinimize;
    }

    public void setClickedtoMinimize() {
        clickedMinimize = false;
    }

    public boolean isClickedMaximize() {
        return clickedMaximize;
    }

    public void setClickedtoMaximize() {
        clickedMaximize = false;
    }

    void slideTo(float offset, float shift) {
        fromOffset = this.offset;
        fromShift = this.shift;
        toOffset = offset;
        toShift = shift;
        // The listener is told as the slide starts, while the panel still gives its starting state.
        if (offset == 0) {
            clickedMaximize = false;
            listener.onMaximized();
        } else if (shift == 0) {
            clickedMinimize = false;
            listener.onMinimized();
        } else if (shift < 0) {
            listener.onClosedToLeft();
        } else {
            listener.onClosedToRight();
        }
        slideTimer.start();
    }

    /**
     * Scales the top view down towards the bottom right corner and moves the bottom view down
     * with it, fading it out.
     */
    void place(float offset, float shift) {
        this.offset = offset;
        this.shift = shift;
        float scale = 1 - offset * (1 - MINIMIZED_SCALE);
        float down = offset * Math.max(0, getHeight() - topView.getBottom() - margin);
        topView.setPivotX(topView.getWidth());
        topView.setPivotY(topView.getHeight());
        topView.setScaleX(scale);
        topView.setScaleY(scale);
        topView.setTranslationX(shift - offset * margin);
        topView.setTranslationY(down);
        bottomView.setTranslationY(down);
        bottomView.setAlpha(1 - offset);
        bottomView.setVisibility(offset < 1 ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        place(offset, shift);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onTouchListener();
                hitRect.set(0, 0, topView.getWidth(), topView.getHeight());
                topView.getMatrix().mapRect(hitRect);
                hitRect.offset(topView.getLeft(), topView.getTop());
                touchOnTopView = hitRect.contains(x, y) && !slideTimer.isRunning()
                        && (isMinimized() || !controlsVisible);
                downX = x;
                downY = y;
                downOffset = offset;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchOnTopView && !dragVertical && !dragSideways) {
                    float dx = Math.abs(x - downX), dy = Math.abs(y - downY);
                    dragVertical = dy > touchSlop && dy >= dx;
                    dragSideways = !dragVertical && dx > touchSlop && isMinimized();
                }
                if (dragVertical) {
                    float range = Math.max(1, getHeight() - topView.getBottom() - margin);
                    place(Math.max(0, Math.min(1, downOffset + (y - downY) / range)), 0);
                    listener.smoothSlide();
                } else if (dragSideways) {
                    place(1, x - downX);
                    listener.smoothSlide();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragVertical) {
                    slideTo(Math.round(offset), 0);
                } else if (dragSideways) {
                    // Past a quarter of the minimized width it closes, otherwise it slides back.
                    boolean close = Math.abs(shift) > topView.getWidth() * MINIMIZED_SCALE / 4;
                    slideTo(1, close ? Math.signum(shift) * getWidth() : 0);
                } else if (touchOnTopView && isMinimized() && clickToMaximize && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    clickedMaximize = true;
                    listener.clickedToMaximize();
                    maximize();
                }
                boolean handled = super.dispatchTouchEvent(ev);
                touchOnTopView = dragVertical = dragSideways = false;
                return handled;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragVertical || dragSideways || (touchOnTopView && isMinimized());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return touchOnTopView;
    }
}
