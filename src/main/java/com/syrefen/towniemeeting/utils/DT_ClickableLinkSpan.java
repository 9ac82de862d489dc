/*
 * A clickable text span for an image link. A tap only logs the source string, and drawing keeps
 * the inherited link styling without the underline.
 */
package com.syrefen.towniemeeting.utils;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

public class DT_ClickableLinkSpan extends ClickableSpan {
    private String source;
    private Context context;
    public DT_ClickableLinkSpan(String s, Context c) {
        super();
        source = s;
        context = c;
    }

    @Override
    public void onClick(View widget) {

        Log.d("Townie", "Image Clicked: "+source);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super applies the default link color and underline first, so the next line overrides
        // only the underline.
        super.updateDrawState(ds);
        ds.setUnderlineText(false); // set to false to remove underline
    }
}
