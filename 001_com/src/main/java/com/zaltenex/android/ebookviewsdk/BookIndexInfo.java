package com.zaltenex.android.ebookviewsdk;

import java.util.List;

/**
 * A book's contents, as its catalog lists them.
 */
public class BookIndexInfo {
    public List<BookContent> contents;

    public static class BookContent {
        public String title;
        public String href;

        public String getRealResId() {
            return Utils.getRealResId(href);
        }
    }
}
