package com.belroto.partnerustamusicofficial.utils.metaballmenulib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * One item of a MetaballMenu: its icon. The menu marks the tapped item as selected.
 */
public class MetaballMenuImageView extends ImageView {

    public MetaballMenuImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
