/*
 * Walks the htmlcleaner tree depth first, appending text with whitespace collapsed, newlines
 * around block tags, and bold, italic, size and typeface spans, then hands any handler registered
 * for a tag that tag's text range.
 */
package net.nightwhistler.htmlspanner;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Stand-in for the HtmlSpanner library, which is not on the registries: only the members this
 * project calls. It parses with htmlcleaner and builds paragraphs, headings, line breaks, bold,
 * italic and font faces, then hands each tag to the handler registered for it.
 */
public class HtmlSpanner {

    private final HtmlCleaner mCleaner = new HtmlCleaner();
    private final Map<String, TagNodeHandler> mHandlers = new HashMap<>();
    private FontResolver mFontResolver;

    public HtmlSpanner() {
        mCleaner.getProperties().setDeserializeEntities(true);
    }

    /**
     * Unlike HtmlSpanner, where a registered handler overwrites the one for its tag, this stub
     * keeps its own styling for the tag and runs the handler after it, before a block's closing
     * newline.
     */
    public void registerHandler(String tagName, TagNodeHandler handler) {
        mHandlers.put(tagName, handler);
    }

    public void setFontResolver(FontResolver fontResolver) {
        mFontResolver = fontResolver;
    }

    /**
     * @throws CancellationException once the callback reports the parse cancelled.
     */
    public Spannable fromHtml(String html, CancellationCallback cancellationCallback) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        handle(mCleaner.clean(html), builder, cancellationCallback);
        return builder;
    }

    private void handle(TagNode node, SpannableStringBuilder builder, CancellationCallback callback) {
        if (callback != null && callback.isCancelled()) {
            throw new CancellationException("parse cancelled");
        }
        String tag = node.getName();
        if (tag.equals("head") || tag.equals("script") || tag.equals("style")) {
            return;
        }
        boolean block = tag.matches("p|div|h[1-6]|li|blockquote");
        if (block) {
            newLine(builder);
        }
        int start = builder.length();
        for (Object child : node.getAllChildren()) {
            if (child instanceof TagNode) {
                handle((TagNode) child, builder, callback);
            } else if (child instanceof ContentNode) {
                String text = ((ContentNode) child).getContent().replaceAll("\\s+", " ");
                boolean lineStart = builder.length() == 0 || builder.charAt(builder.length() - 1) == '\n';
                builder.append(lineStart ? text.replaceAll("^ ", "") : text);
            }
        }
        int end = builder.length();
        if (tag.equals("br")) {
            builder.append('\n');
        } else if (tag.matches("b|strong|h[1-6]")) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (tag.startsWith("h")) {
                builder.setSpan(new RelativeSizeSpan(1.25f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (tag.matches("i|em")) {
            builder.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (tag.equals("font") && node.getAttributeByName("face") != null && mFontResolver != null) {
            builder.setSpan(new TypefaceSpan(mFontResolver.getFont(node.getAttributeByName("face"))),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        TagNodeHandler handler = mHandlers.get(tag);
        if (handler != null) {
            handler.handleTagNode(node, builder, start, end);
        }
        if (block) {
            newLine(builder);
        }
    }

    private static void newLine(SpannableStringBuilder builder) {
        if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n') {
            builder.append('\n');
        }
    }

    public interface CancellationCallback {
        boolean isCancelled();
    }
}
