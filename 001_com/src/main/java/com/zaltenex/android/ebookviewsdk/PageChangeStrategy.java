/*
 * Contract for paging one chapter's Spanned text inside a BookView. It loads text, moves by page
 * or to an absolute or relative position, and reports position, start and end state, and the text
 * of the neighbouring pages.
 */
package com.zaltenex.android.ebookviewsdk;

import android.text.Spanned;

public interface PageChangeStrategy {
    void loadText(Spanned text);

    void updateGUI();

    int getTopLeftPosition();

    int getProgressPosition();

    boolean isAtStart();

    boolean isAtEnd();

    void setPosition(int pos);

    void setRelativePosition(double rel);

    void pageUp();

    void pageDown();

    boolean isScrolling();

    void clearText();

    void clearStoredPosition();

    void updatePosition();

    void reset();

    Spanned getText();

    CharSequence getNextPageText();

    CharSequence getPreviousPageText();

    void setBookView(BookView bookView);

    void setPageNum(int pageNum);
}
