package com.zaltenex.android.ebookviewsdk;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page of the chapter at a time in the BookView's InnerView. A page is the run of whole
 * lines that fits the view's height at its text size; positions are character offsets in the
 * chapter.
 */
public class SinglePageStrategy implements PageChangeStrategy {
    private BookView mBookView;
    private Spanned mText = new SpannableString("");
    private int[] mPageStarts;
    private int mPage;
    private int mStoredPosition = -1;

    /**
     * The offsets at which the pages of the text start, laid out as the view lays out its text.
     */
    static int[] pageStarts(CharSequence text, TextPaint paint, int width, int height, TextView view) {
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setLineSpacing(view.getLineSpacingExtra(), view.getLineSpacingMultiplier())
                .setIncludePad(view.getIncludeFontPadding())
                .setBreakStrategy(view.getBreakStrategy())
                .setHyphenationFrequency(view.getHyphenationFrequency())
                .build();
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        int pageTop = 0;
        for (int line = 1; line < layout.getLineCount(); line++) {
            int start = layout.getLineStart(line);
            if (layout.getLineBottom(line) - pageTop > height && start < text.length()) {
                starts.add(start);
                pageTop = layout.getLineTop(line);
            }
        }
        return starts.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * The page of the given starts that holds the offset.
     */
    static int pageOf(int[] pageStarts, int position) {
        int page = 0;
        while (page + 1 < pageStarts.length && pageStarts[page + 1] <= position) {
            page++;
        }
        return page;
    }

    @Override
    public void setBookView(BookView bookView) {
        mBookView = bookView;
    }

    @Override
    public void loadText(Spanned text) {
        mText = text;
        mPageStarts = null;
        mPage = 0;
    }

    /**
     * Pages the text if the view has a size (BookView calls again once it has), moves to the
     * stored position if one is set, and shows the current page.
     */
    @Override
    public void updateGUI() {
        InnerView view = mBookView.mInnerView;
        int width = view.getPageWidth();
        int height = view.getPageHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        if (mPageStarts == null) {
            mPageStarts = pageStarts(mText, view.getPaint(), width, height, view);
        }
        if (mStoredPosition >= 0) {
            mPage = pageOf(mPageStarts, mStoredPosition);
            mStoredPosition = -1;
        }
        mPage = Math.max(0, Math.min(mPage, mPageStarts.length - 1));
        view.setText(pageText(mPage));
        mBookView.updatePageNum();
    }

    private CharSequence pageText(int page) {
        if (mPageStarts == null || page < 0 || page >= mPageStarts.length) {
            return null;
        }
        int end = page + 1 < mPageStarts.length ? mPageStarts[page + 1] : mText.length();
        return mText.subSequence(mPageStarts[page], end);
    }

    @Override
    public int getTopLeftPosition() {
        return mPageStarts == null ? Math.max(mStoredPosition, 0) : mPageStarts[mPage];
    }

    @Override
    public int getProgressPosition() {
        return getTopLeftPosition();
    }

    @Override
    public boolean isAtStart() {
        return mPageStarts != null && mPage == 0;
    }

    @Override
    public boolean isAtEnd() {
        return mPageStarts != null && mPage == mPageStarts.length - 1;
    }

    @Override
    public void setPosition(int pos) {
        mStoredPosition = pos;
    }

    @Override
    public void setRelativePosition(double rel) {
        setPosition((int) (rel * mText.length()));
    }

    @Override
    public void pageUp() {
        if (mPageStarts != null && mPage > 0) {
            mPage--;
            updateGUI();
        }
    }

    @Override
    public void pageDown() {
        if (mPageStarts != null && mPage < mPageStarts.length - 1) {
            mPage++;
            updateGUI();
        }
    }

    @Override
    public boolean isScrolling() {
        return false;
    }

    @Override
    public void clearText() {
        loadText(new SpannableString(""));
        mBookView.mInnerView.setText("");
    }

    @Override
    public void clearStoredPosition() {
        mStoredPosition = -1;
    }

    /**
     * Keeps the current page's start and drops the pages, so the next updateGUI pages the text
     * again (at a new size) near the same place.
     */
    @Override
    public void updatePosition() {
        mStoredPosition = getTopLeftPosition();
        mPageStarts = null;
    }

    @Override
    public void reset() {
        mPage = 0;
        clearStoredPosition();
    }

    @Override
    public Spanned getText() {
        return mText;
    }

    @Override
    public CharSequence getNextPageText() {
        return pageText(mPage + 1);
    }

    @Override
    public CharSequence getPreviousPageText() {
        return pageText(mPage - 1);
    }

    @Override
    public void setPageNum(int pageNum) {
        mPage = pageNum;
        updateGUI();
    }
}
