/*
 * A clickable text span built with a source string, a title and a context. A tap logs the source
 * under the "Townie" tag and plays the tapped view's click sound.
 */
package com.syrefen.towniemeeting.utils;

import android.content.Context;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;

public class DT_ClickableElementSpan  extends ClickableSpan {
    private String source, title;
    private Context context;
    public DT_ClickableElementSpan (String s, String t, Context c) {
        super();
        source = s;
        title = t;
        context = c;
    }

    @Override
    public void onClick(View widget) {
        Log.d("Townie", "Element Clicked: "+source);

        widget.playSoundEffect(SoundEffectConstants.CLICK);
    }
}
