/*
 * Holds the single EbookSDK instance, the book id used for the next open, the outcome of the last
 * open, and the ids of books signed in this process. setBookId must come before open. On success,
 * open parses the SDK's catalog JSON with Gson into a BookIndexInfo. Resource lookups go to the
 * SDK. signBook records the id only when the SDK reports success, then passes the outcome on.
 */
package com.zaltenex.android.ebookviewsdk;

import com.google.gson.Gson;
import com.zaltenex.ebook.EbookSDK;

import java.util.HashSet;
import java.util.Set;

/**
 * The one EbookSDK of the app: opens books with the current book id and keeps the result of the
 * last open and the ids whose sign succeeded.
 */
public class EBookSDKController {
    private static final EBookSDKController sInstance = new EBookSDKController();

    private final EbookSDK mEbookSDK = new EbookSDK();
    private final Set<Integer> mSignedBookIds = new HashSet<>();
    private int mBookId;
    private int mOpenRespCode;
    private String mOpenRespMsg;
    private BookIndexInfo mBookIndexInfo;

    public static EBookSDKController getInstance() {
        return sInstance;
    }

    private EBookSDKController() {
    }

    public EbookSDK getEbookSDK() {
        return mEbookSDK;
    }

    public void setBookId(int bookId) {
        mBookId = bookId;
    }

    /**
     * On a failed open the contents are null; the code and message say why.
     */
    public void open(String filePath) {
        // Uses whatever id was set last; the code and message are kept even on failure, so callers
        // can report why.
        mOpenRespCode = mEbookSDK.openBook(filePath, mBookId);
        mOpenRespMsg = mEbookSDK.getRespMsg();
        mBookIndexInfo = mOpenRespCode == IBookSDK.RCode.RCODE_OK
                ? new Gson().fromJson(mEbookSDK.getCatalog(), BookIndexInfo.class) : null;
    }

    public int getOpenRespCode() {
        return mOpenRespCode;
    }

    public String getOpenRespMsg() {
        return mOpenRespMsg;
    }

    public BookIndexInfo getBookIndexInfo() {
        return mBookIndexInfo;
    }

    public byte[] getBookRes(String resId) {
        return mEbookSDK.getResource(resId);
    }

    public boolean hasSign(int bookId) {
        return mSignedBookIds.contains(bookId);
    }

    public void signBook(final int bookId, final EbookSDK.SignBookListener listener) {
        mEbookSDK.signBook(bookId, new EbookSDK.SignBookListener() {
            @Override
            public void onFinish(int respCode, String respMsg, long signedBookId, String bookUrl) {
                if (respCode == IBookSDK.RCode.RCODE_OK) {
                    // Records the id that was asked for, not the signedBookId the SDK returns, and
                    // only on success; the listener is told either way.
                    mSignedBookIds.add(bookId);
                }
                listener.onFinish(respCode, respMsg, signedBookId, bookUrl);
            }
        });
    }
}
