/*
 * A LinearLayout whose children are the menu items. Every child added gets the same click
 * listener. A tap, or setFirstItemColor, selects that one child and deselects all the others.
 * onDraw then paints a filled circle behind each selected, visible child in the current
 * Theme.VIBRANT_BACKGROUND colour. Selection is kept on the children themselves through
 * View.setSelected, and invalidate schedules the redraw.
 */
package com.belroto.partnerustamusicofficial.utils.metaballmenulib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belroto.partnerustamusicofficial.utils.Theme;

/**
 * A row of menu items (its children). A tap marks the item, draws a ball in the channel's colour
 * behind it and tells the listener.
 */
public class MetaballMenu extends LinearLayout {

    public interface MetaballMenuClickListener {
        void onClick(View view);
    }

    Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    MetaballMenuClickListener listener;

    /**
     * The listener marks the item before notifying, so the callback already sees the new
     * selection.
     */
    OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            markItem(view);
            if (listener != null) {
                listener.onClick(view);
            }
        }
    };

    public MetaballMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup without a background skips onDraw by default; without this call the circles
        // would never be painted.
        setWillNotDraw(false);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The other addView overloads, including the ones used by XML inflation, route through
        // this one, so every item gets the click listener.
        super.addView(child, index, params);
        child.setOnClickListener(itemClickListener);
    }

    public void setMenuClickListener(MetaballMenuClickListener listener) {
        this.listener = listener;
    }

    public void setFirstItemColor() {
        // With no children, getChildAt(0) is null and markItem simply deselects nothing and
        // redraws.
        markItem(getChildAt(0));
    }

    void markItem(View item) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(getChildAt(i) == item);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The colour is read on every draw, so a change to Theme shows after the next invalidate.
        ballPaint.setColor(Theme.VIBRANT_BACKGROUND);
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            if (item.isSelected() && item.getVisibility() == VISIBLE) {
                // The circle is centred on the item and its radius is half the shorter side. For
                // example, a 120x80 item at (0,0) gives centre (60,40) and radius 40. onDraw runs
                // before the children are drawn, so the circle sits behind the icon.
                canvas.drawCircle((item.getLeft() + item.getRight()) / 2f, (item.getTop() + item.getBottom()) / 2f,
                        Math.min(item.getWidth(), item.getHeight()) / 2f, ballPaint);
            }
        }
    }
}
