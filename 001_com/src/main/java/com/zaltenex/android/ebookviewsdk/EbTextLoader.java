/*
 * Loads a book through the EBookSDKController singleton and renders its chapters' HTML into
 * Spannable text for display, using the cache fields and HtmlSpanner inherited from AbsTextLoader.
 * initBook must run first: it opens the file and builds mEBook from the book index, and
 * getText(int) reads chapter entries from that index. Rendered text is cached in mRenderedText,
 * keyed by the resolved resource id, so asking for the same chapter again skips both the resource
 * read and the HTML parse. getCssString reads stylesheet bytes through the same controller.
 */
package com.zaltenex.android.ebookviewsdk;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;

import com.zaltenex.ebook.EbookSDK;

import net.nightwhistler.htmlspanner.HtmlSpanner;

public class EbTextLoader extends AbsTextLoader {

    private static final String TAG = "EbTextLoader";

    private EbookSDK mEbookSDK;

    public EbTextLoader() {
        init();
    }

    @Override
    public EBook initBook(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("filePath error!");
        }
        // When the same path is already loaded, the existing mEBook is returned without reopening
        // the file.
        if (hasCachedBook(filePath)) {
            return mEBook;
        }
        mEbookSDK = EBookSDKController.getInstance().getEbookSDK();
        EBookSDKController.getInstance().open(filePath);

        BookIndexInfo bookIndexInfo = EBookSDKController.getInstance().getBookIndexInfo();
        // If no index comes back, null is returned and mCurrentFilePath and mEBook keep their
        // previous values.
        if (bookIndexInfo == null) {
            return null;
        }
        // The path is recorded only after the index was read, so a failed open does not mark the
        // file as cached.
        mCurrentFilePath = filePath;
        mEBook = new EBook(bookIndexInfo);
        return mEBook;
    }

    @Override
    public Spannable getText(int chapterIndex, HtmlSpanner.CancellationCallback cancellationCallback) {
        // This needs initBook to have set mEBook, and chapterIndex must lie within contents, or
        // List.get throws IndexOutOfBoundsException.
        BookIndexInfo.BookContent bookContent = mEBook.mBookIndexInfo.contents.get(chapterIndex);
        if (mRenderedText.containsKey(bookContent.getRealResId())) {
            return mRenderedText.get(bookContent.getRealResId());
        }
        byte[] ret = EBookSDKController.getInstance().getBookRes(bookContent.getRealResId());
        Spannable text = new SpannableString("");
        // A missing or empty resource gives an empty SpannableString that is not cached, so a
        // later call reads the resource again.
        if (ret == null || ret.length == 0) {
            Log.w(TAG, "getText: null");
            return text;
        }

        try {
            // The bytes are decoded with the platform default charset.
            String html = new String(ret);
            text = mHtmlSpanner.fromHtml(html, cancellationCallback);
            mRenderedText.put(bookContent.getRealResId(), text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    @Override
    public Spannable getText(EbResource ebResource, HtmlSpanner.CancellationCallback cancellationCallback) {
        return getText(ebResource, cancellationCallback, true);
    }

    @Override
    public Spannable getText(EbResource ebResource, HtmlSpanner.CancellationCallback cancellationCallback, boolean cache) {
        if (ebResource == null) {
            return null;
        }
        String resId = ebResource.mBookContent.getRealResId();
        if (mRenderedText.containsKey(resId)) {
            return mRenderedText.get(resId);
        }
        byte[] ret = EBookSDKController.getInstance().getBookRes(resId);
        Spannable text = new SpannableString("");
        if (ret == null || ret.length == 0) {
            Log.w(TAG, "getText: null");
            return text;
        }

        try {
            String html = new String(ret);
            text = mHtmlSpanner.fromHtml(html, cancellationCallback);
            if (cache) {
                mRenderedText.put(resId, text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    @Override
    public String getCssString(String href) {
        // The href is turned into a resource id before lookup, and null is returned when the
        // resource has no bytes.
        String cssPath = Utils.getRealResId(href);
        Log.d(TAG, "getCssString: " + cssPath);
        byte[] ret = EBookSDKController.getInstance().getBookRes(cssPath);
        if (ret != null && ret.length > 0) {
            return new String(ret);
        }
        return null;
    }
}
