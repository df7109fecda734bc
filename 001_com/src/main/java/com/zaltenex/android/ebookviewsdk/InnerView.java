package com.zaltenex.android.ebookviewsdk;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView that shows one page. Lines break greedily, so a page that starts within a
 * paragraph breaks its lines as the whole chapter laid out at once does.
 */
public class InnerView extends TextView {
    public InnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
    }

    /**
     * The width and height that a page of text has, 0 before the view is laid out.
     */
    int getPageWidth() {
        return getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
    }

    int getPageHeight() {
        return getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
    }
}
