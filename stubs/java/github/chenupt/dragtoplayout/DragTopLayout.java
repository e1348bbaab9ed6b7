package github.chenupt.dragtoplayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for chenupt's DragTopLayout (no registry serves it). Its first child is the top view,
 * its second the content below it: dragging the content up collapses the top view until it is
 * gone, dragging it down opens the top view again. With setTouchMode(false) every drag is left to
 * the content, e.g. a list that is not at its first row.
 */
public class DragTopLayout extends FrameLayout {

    boolean touchMode = true;
    // How far the top view is pushed up, from 0 (open) to its height (collapsed).
    int collapse;
    float downY, lastY;
    boolean dragging;
    int touchSlop;

    public DragTopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setTouchMode(boolean touchMode) {
        this.touchMode = touchMode;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View topView = getChildAt(0), content = getChildAt(1);
        collapse = Math.min(collapse, topView.getMeasuredHeight());
        topView.layout(0, -collapse, right - left, topView.getMeasuredHeight() - collapse);
        content.layout(0, topView.getBottom(), right - left, topView.getBottom() + content.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && touchMode && !dragging) {
            float dy = ev.getY() - downY;
            dragging = Math.abs(dy) > touchSlop && (dy < 0 ? collapse < getChildAt(0).getMeasuredHeight() : collapse > 0);
        }
        lastY = ev.getY();
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            collapse = Math.max(0, Math.min(getChildAt(0).getMeasuredHeight(), collapse + (int) (lastY - ev.getY())));
            requestLayout();
        }
        lastY = ev.getY();
        return true;
    }
}
