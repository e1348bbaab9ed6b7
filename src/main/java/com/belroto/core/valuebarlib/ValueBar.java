/*
 * The value always stays within [min, max], because setValue, animate and touch all go through
 * setValue's clamp. Each setter that changes the picture calls invalidate, and onDraw then works
 * out the filled width from the current value. animate feeds setValue from a ValueAnimator. A
 * touch maps x to a value, rounds it to the interval and then sets it.
 */
package com.belroto.core.valuebarlib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A plain horizontal bar: the bar colour fills it from min up to the value, and the overlay colour
 * is laid over that part at half strength. It can draw a border, the value and the min and max as
 * text, and, when touch is on, a touch sets the value in steps of the interval.
 */
public class ValueBar extends View {

    /**
     * The defaults give a range of 0 to 100 with a step of 1.
     */
    private float min = 0, max = 100, value = 0, interval = 1;
    private boolean drawMinMaxText = true, drawValueText = true, drawBorder = true, touchEnabled = true;
    private final Paint barPaint = new Paint();
    private final Paint overlayPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ValueBar(Context context) {
        this(context, null);
    }

    public ValueBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColor(Color.GRAY);
        setOverlayColor(Color.GRAY);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.DKGRAY);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setMinMax(float min, float max) {
        // The current value is not clamped again here; it is clamped on the next setValue.
        this.min = min;
        this.max = max;
        invalidate();
    }

    public void setValue(float value) {
        // Example with a range of 0 to 100: 150 becomes 100 and -5 becomes 0.
        this.value = Math.max(min, Math.min(max, value));
        invalidate();
    }

    /**
     * Moves the value from one to the other over durationMillis.
     */
    public void animate(float from, float to, int durationMillis) {
        // Each call makes its own animator and does not cancel earlier ones, so overlapping calls
        // both write the value. Every frame is clamped by setValue.
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setValue((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public void setInterval(float interval) {
        this.interval = interval;
    }

    public void setColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void setOverlayColor(int color) {
        overlayPaint.setColor(color);
        // The alpha is set after the colour, so the overlay is always drawn at 128 of 255 whatever
        // alpha the given colour had.
        overlayPaint.setAlpha(128);
        invalidate();
    }

    public void setDrawMinMaxText(boolean enabled) {
        drawMinMaxText = enabled;
        invalidate();
    }

    public void setDrawValueText(boolean enabled) {
        drawValueText = enabled;
        invalidate();
    }

    public void setDrawBorder(boolean enabled) {
        drawBorder = enabled;
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: min 0, max 100, value 25 and width 400 give right = 100. When max is not above
        // min, nothing is filled and no division by zero happens.
        float right = max > min ? getWidth() * (value - min) / (max - min) : 0;
        canvas.drawRect(0, 0, right, getHeight(), barPaint);
        canvas.drawRect(0, 0, right, getHeight(), overlayPaint);
        if (drawBorder) {
            // The -1 keeps the stroke inside the view's right and bottom edges.
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, borderPaint);
        }
        // ascent is negative, so this centres the text on the view's height. Example: height 40,
        // ascent -11 and descent 3 give a baseline of (40 + 11 - 3) / 2 = 24.
        float textY = (getHeight() - textPaint.ascent() - textPaint.descent()) / 2;
        if (drawValueText) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(String.valueOf(Math.round(value)), getWidth() / 2f, textY, textPaint);
        }
        if (drawMinMaxText) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(String.valueOf(Math.round(min)), 0, textY, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.valueOf(Math.round(max)), getWidth(), textY, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || getWidth() == 0) {
            // When touch is off, or the view has no width yet, the default handling is used; the
            // width check also avoids dividing by zero below.
            return super.onTouchEvent(event);
        }
        // Example: min 0, max 100, width 200 and x 73 give 36.5. With an interval of 5 that
        // becomes round(7.3) × 5 = 35. A touch outside the view is clamped by setValue.
        float touched = min + (max - min) * event.getX() / getWidth();
        setValue(interval > 0 ? Math.round(touched / interval) * interval : touched);
        // Returning true keeps the move events of the same gesture coming to this view.
        return true;
    }
}
