/*
 * Makes the text of an a tag clickable; a click hands the tag's href, as written, to the listener.
 */
package com.zaltenex.android.ebookviewsdk;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

/**
 * Makes the text of an a tag clickable; a click reports the link's href to the listener.
 */
public class LinkTagHandler extends TagNodeHandler {
    private final OnLinkClickListener mListener;

    public LinkTagHandler(OnLinkClickListener listener) {
        mListener = listener;
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end) {
        final String href = node.getAttributeByName("href");
        // Without an href or a listener, the link text stays plain.
        if (href == null || mListener == null) {
            return;
        }
        // The span covers only the tag's own text; exclusive ends keep text added at either edge
        // out of the link.
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                mListener.onLinkClick(href);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public interface OnLinkClickListener {
        void onLinkClick(String href);
    }
}
