package com.syrefen.towniemeeting.utils;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.syrefen.towniemeeting.R;

/**
 * TextView that animates between a four-line collapsed view and its full line count when tapped.
 */
public class DT_ExpandableTextView extends TextView {

    // Default for the "expanded" attribute.
    private static final boolean DEFAULT_EXPANDED = false;
    private static int DEFAULT_MAX_LINES = 4;

    private boolean expanded;

    public DT_ExpandableTextView(Context context) {
        this(context, null);
    }

    public DT_ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setMaxLines(DEFAULT_MAX_LINES);// New text views shall only display DEFAULT_MAX_LINES lines max.

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DT_ExpandableTextView);
        // The initial state comes from the "expanded" XML attribute and is false, as the view starts
        // collapsed, when the attribute is not set.
        expanded = typedArray.getBoolean(R.styleable.DT_ExpandableTextView_expanded, DEFAULT_EXPANDED);
        typedArray.recycle();

        // On click animates maxLines between the collapsed count and the full line count.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) v;

                if(expanded) {
                    // ObjectAnimator calls setMaxLines through the "maxLines" property; both
                    // directions take 200 ms.
                    ObjectAnimator animation = ObjectAnimator.ofInt(v, "maxLines", DEFAULT_MAX_LINES);
                    animation.setDuration(200).start();
                } else {
                    ObjectAnimator animation = ObjectAnimator.ofInt(v, "maxLines", tv.getLineCount());
                    animation.setDuration(200).start();
                }
                // The flag flips at once, before the animation ends, so a quick second tap
                // reverses direction.
                expanded = !expanded;
            }
        });
    }
}
