/*
 * Turns book resources into styled text for the reader, and caches the pictures it decodes.
 * Resources come as bytes from the EBookSDKController singleton and are read as text. HTML goes
 * through an HtmlSpanner whose tag handlers come from init, setLinkCallBack and
 * registerTagNodeHandler. Pictures from img tags are stored in a map keyed by resource id.
 * Subclasses open the book, set mEBook and mCurrentFilePath, and must call init before any setter
 * that touches mHtmlSpanner.
 */
package com.zaltenex.android.ebookviewsdk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.TagNodeHandler;
import net.nightwhistler.htmlspanner.css.CompiledRule;

import org.htmlcleaner.TagNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The parts of a text loader that do not depend on how a book is opened: resources as text, the
 * spanner and its handlers, and the caches of rendered text (by real resource id) and pictures.
 */
public abstract class AbsTextLoader implements ITextLoader {

    protected EBook mEBook;
    protected String mCurrentFilePath;
    /**
     * Concurrent so it can be used from the background threads that render chapters; clearCache
     * empties it together with the picture cache.
     */
    protected Map<String, Spannable> mRenderedText = new ConcurrentHashMap<>();
    protected HtmlSpanner mHtmlSpanner;
    /**
     * Keyed by the id that Utils.getRealResId gives, so the same picture met again in any chapter
     * is decoded only once.
     */
    private final Map<String, Drawable> mImageCache = new ConcurrentHashMap<>();

    /**
     * Registers the img handler on a new spanner; setHtmlSpanner later swaps the spanner without
     * carrying this or any other handler over, so handlers must be registered again after a swap.
     */
    protected void init() {
        mHtmlSpanner = new HtmlSpanner();
        registerTagNodeHandler("img", new ImageTagHandler());
    }

    @Override
    public boolean hasCachedBook(String filePath) {
        // True only when a book is open and it came from this same path; filePath must not be
        // null.
        return mEBook != null && filePath.equals(mCurrentFilePath);
    }

    @Override
    public String getTextByFileName(String fileName) {
        byte[] ret = EBookSDKController.getInstance().getBookRes(fileName);
        // Returns null when the SDK has no bytes for the name; the bytes are decoded with the
        // platform's default charset.
        return ret == null ? null : new String(ret);
    }

    @Override
    public Spannable getText(String filePath, HtmlSpanner.CancellationCallback cancellationCallback) {
        String html = getTextByFileName(filePath);
        // A missing resource gives empty text rather than null, so callers can lay it out without
        // a null check.
        return html == null ? new SpannableString("") : mHtmlSpanner.fromHtml(html, cancellationCallback);
    }

    @Override
    public List<CompiledRule> getCSSRules(String resId) {
        String css = getTextByFileName(resId);
        // Unlike getText, a missing stylesheet gives null rather than an empty rule list.
        return css == null ? null : CompiledRule.compile(css);
    }

    @Override
    public void setFontResolver(EpubFontResolver fontResolver) {
        mHtmlSpanner.setFontResolver(fontResolver);
    }

    @Override
    public void setHtmlSpanner(HtmlSpanner htmlSpanner) {
        mHtmlSpanner = htmlSpanner;
    }

    @Override
    public void setLinkCallBack(LinkTagHandler.OnLinkClickListener linkCallBack) {
        registerTagNodeHandler("a", new LinkTagHandler(linkCallBack));
    }

    @Override
    public void registerTagNodeHandler(String tagName, TagNodeHandler nodeHandler) {
        mHtmlSpanner.registerHandler(tagName, nodeHandler);
    }

    @Override
    public boolean hasCachedImage(String imagePath) {
        return mImageCache.containsKey(imagePath);
    }

    @Override
    public Drawable getCachedImage(String imagePath) {
        return mImageCache.get(imagePath);
    }

    @Override
    public void storeImageInCache(String imagePath, Drawable d) {
        mImageCache.put(imagePath, d);
    }

    @Override
    public void clearCache() {
        mRenderedText.clear();
        mImageCache.clear();
    }

    /**
     * Renders an img as an ImageSpan of the picture in the book; the src is read with
     * Utils.getRealResId like every href of the book, and that id keys the picture cache.
     */
    private class ImageTagHandler extends TagNodeHandler {
        @Override
        public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end) {
            String src = node.getAttributeByName("src");
            // An img without src adds nothing to the text.
            if (src == null) {
                return;
            }
            String resId = Utils.getRealResId(src);
            Drawable drawable = getCachedImage(resId);
            if (drawable == null) {
                byte[] data = EBookSDKController.getInstance().getBookRes(resId);
                // Data that is missing or fails to decode leaves the img out altogether, and
                // nothing is cached for it.
                Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    return;
                }
                drawable = new BitmapDrawable(Resources.getSystem(), bitmap);
                // Bounds at the bitmap's own pixel size set how much room the span takes on the
                // line.
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                storeImageInCache(resId, drawable);
            }
            // The object replacement character is the one character that the ImageSpan draws over.
            builder.append('\uFFFC');
            builder.setSpan(new ImageSpan(drawable, resId), end, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
