package com.tormetia.solitaire;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The context must be a GameActivity whose cardRenderer is already set up, because the typeface, color
 * and screen size are read in the constructor.
 */
public class _CardTextView extends TextView {

    public GameActivity activity = null;

    public _CardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (GameActivity) context;
        setTypeface(activity.cardRenderer.defaultTypeface);
        setTextColor(activity.cardRenderer.accentColor);
        // The text size is 3.6% of the shorter screen side, e.g. 1080 × 0.036 ≈ 39 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(activity.cardRenderer.screenWidth,activity.cardRenderer.screenHeight)*0.036f);
    }

    public _CardTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = (GameActivity) context;
        setTypeface(activity.cardRenderer.defaultTypeface);
        setTextColor(activity.cardRenderer.accentColor);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(activity.cardRenderer.screenWidth,activity.cardRenderer.screenHeight)*0.036f);
    }
}
