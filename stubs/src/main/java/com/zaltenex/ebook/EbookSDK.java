package com.zaltenex.ebook;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the maker's native book SDK, which is not served. A book here is a plain zip file
 * holding catalog.json ({"contents":[{"title":…,"href":…}]}) and the resources it names, each
 * served by its entry name. The sign call stands for a licence service and always refuses, and a
 * book with an id above 0 never opens without a sign.
 */
public class EbookSDK {
    // IBookSDK.RCode values
    private static final int RCODE_OK = 0;
    private static final int RCODE_ERR_INVALID_BOOKID = 2;
    private static final int RCODE_ERR_AUTH_FAIL = 3;

    private ZipFile mBook;
    private String mRespMsg;

    /**
     * @return an IBookSDK.RCode value; getRespMsg() tells why.
     */
    public synchronized int openBook(String filePath, long bookId) {
        closeBook();
        if (bookId > 0) {
            mRespMsg = "book " + bookId + " is not signed";
            return RCODE_ERR_AUTH_FAIL;
        }
        try {
            ZipFile book = new ZipFile(filePath);
            if (book.getEntry("catalog.json") == null) {
                book.close();
                mRespMsg = filePath + " has no catalog.json";
                return RCODE_ERR_INVALID_BOOKID;
            }
            mBook = book;
            mRespMsg = "ok";
            return RCODE_OK;
        } catch (IOException e) {
            mRespMsg = "cannot read " + filePath + ": " + e.getMessage();
            return RCODE_ERR_INVALID_BOOKID;
        }
    }

    public String getRespMsg() {
        return mRespMsg;
    }

    private void closeBook() {
        if (mBook != null) {
            try {
                mBook.close();
            } catch (IOException ignored) {
            }
            mBook = null;
        }
    }

    /**
     * The open book's catalog.json as text, null with no book open.
     */
    public String getCatalog() {
        byte[] catalog = getResource("catalog.json");
        return catalog == null ? null : new String(catalog, StandardCharsets.UTF_8);
    }

    /**
     * A resource's bytes, null when the open book has none by that id.
     */
    public synchronized byte[] getResource(String resId) {
        ZipEntry entry = mBook == null || resId == null ? null : mBook.getEntry(resId);
        if (entry == null) {
            return null;
        }
        try (InputStream in = mBook.getInputStream(entry)) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Stands for the licence service: no sign is ever granted here.
     */
    public void signBook(long bookId, SignBookListener listener) {
        listener.onFinish(RCODE_ERR_AUTH_FAIL, "sign refused: no licence service", bookId, null);
    }

    public interface SignBookListener {
        void onFinish(int respCode, String respMsg, long bookId, String bookUrl);
    }
}
