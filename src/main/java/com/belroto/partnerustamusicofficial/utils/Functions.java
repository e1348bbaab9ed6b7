package com.belroto.partnerustamusicofficial.utils;

import android.content.Context;
import android.graphics.Color;

/**
 * The app's shared helpers: hits, analytics, colours and formatting.
 */
public class Functions {

    public interface Listener {
        void onNextandCompleteEvent();

        void onRefreshDone();
    }

    Context context;
    Listener listener;

    public Functions(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * White or black, whichever reads better on the given colour.
     */
    public int determineTextColor(int color) {
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
