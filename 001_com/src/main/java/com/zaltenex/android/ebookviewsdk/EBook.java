/*
 * Wraps the contents catalog of an opened book.
 */
package com.zaltenex.android.ebookviewsdk;

public class EBook {
    public BookIndexInfo mBookIndexInfo;

    public EBook(BookIndexInfo bookIndexInfo) {
        mBookIndexInfo = bookIndexInfo;
    }
}
