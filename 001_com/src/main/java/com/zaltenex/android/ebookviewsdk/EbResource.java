package com.zaltenex.android.ebookviewsdk;

/**
 * One entry of the book's contents, as the text loader renders it.
 */
public class EbResource {
    public BookIndexInfo.BookContent mBookContent;

    public EbResource(BookIndexInfo.BookContent bookContent) {
        mBookContent = bookContent;
    }
}
