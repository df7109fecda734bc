/*
 * Contract for opening a book with initBook and turning its chapters into styled Spannable text,
 * fetched by file path, chapter index or resource, together with CSS rules and raw CSS strings. It
 * also exposes the image cache, a check for an already loaded book, and hooks for fonts, link
 * clicks and custom tag handlers.
 */
package com.zaltenex.android.ebookviewsdk;

import android.graphics.drawable.Drawable;
import android.text.Spannable;

import java.util.List;

import net.nightwhistler.htmlspanner.HtmlSpanner;
import net.nightwhistler.htmlspanner.TagNodeHandler;
import net.nightwhistler.htmlspanner.css.CompiledRule;

public interface ITextLoader {

    EBook initBook(String filePath);

    Spannable getText(String filePath, HtmlSpanner.CancellationCallback cancellationCallback);

    Spannable getText(int chapterIndex, HtmlSpanner.CancellationCallback cancellationCallback);

    Spannable getText(EbResource ebResource, HtmlSpanner.CancellationCallback cancellationCallback);

    /**
     * The cache flag decides whether rendered text is kept for later calls. In EbTextLoader, the
     * overload without the flag passes true.
     */
    Spannable getText(EbResource ebResource, HtmlSpanner.CancellationCallback cancellationCallback, boolean cache);

    List<CompiledRule> getCSSRules(String resId);

    void setFontResolver(EpubFontResolver fontResolver);

    String getTextByFileName(String fileName);

    boolean hasCachedBook(String filePath);

    void setHtmlSpanner(HtmlSpanner htmlSpanner);

    void setLinkCallBack(LinkTagHandler.OnLinkClickListener linkCallBack);

    boolean hasCachedImage(String imagePath);

    Drawable getCachedImage(String imagePath);

    void storeImageInCache(String imagePath, Drawable d);

    void registerTagNodeHandler(String tagName, TagNodeHandler nodeHandler);

    void clearCache();

    String getCssString(String href);
}
