package com.zalsalor.jwquiz.widget;

import android.content.Context;
import android.util.AttributeSet;

import me.grantland.widget.AutofitTextView;

/**
 * A text view that shrinks its text to fit its bounds.
 */
public class AutoResizeTextView extends AutofitTextView {

    /**
     * Only the two-argument constructor exists, which is the one layout inflation calls.
     */
    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
