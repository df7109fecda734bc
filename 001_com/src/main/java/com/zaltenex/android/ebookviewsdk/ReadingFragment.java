/*
 * Hosts a BookView in a fragment whose activity must implement OnReadingFragmentListener, which
 * receives open, sign, load and tap events. After the activity is created, the book id from the
 * arguments decides whether the book is first signed through EBookSDKController. Then open() sets
 * up the BookView with the file path, the font size and the chapter index and position saved in
 * PrefUtils. BookView reports back through OnBookViewListener, and the fragment updates the
 * chapter title and page counter, shows or dismisses one shared progress dialog, or forwards the
 * event to the listener. onStop saves the index and position, and the page-count task is stopped
 * there and resumed in onResume.
 */
package com.zaltenex.android.ebookviewsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zaltenex.ebook.EbookSDK;

import java.util.List;

public class ReadingFragment extends Fragment implements BookView.OnBookViewListener {
    private static final String TAG = "ReadingFragment";

    /**
     * Argument keys: onActivityCreated opens nothing unless ARG_FILE_PATH is present, while
     * ARG_FONT_SIZE_STEP is optional and defaults to 0 in open().
     */
    private static final String ARG_FILE_PATH = "ARG_FILE_PATH";
    private static final String ARG_FONT_SIZE_STEP = "ARG_FONT_SIZE_STEP";
    private static final String ARG_BOOK_ID = "ARG_BOOK_ID";

    private TextView currentChapterTitleView;
    private TextView mPagePercentView;
    private BookView mBookView;
    /**
     * Passed to BookView.init in open() together with the font size.
     */
    private InnerView mInnerViewHolder;

    /**
     * Read from the arguments in onActivityCreated; a value above 0 is signed first, and the sign
     * callback compares its returned id with this one.
     */
    private int mBookId;
    /**
     * Set in open() and used as the PrefUtils key for the saved chapter index and position.
     */
    private String mFilePath;

    /**
     * Set in onAttach, which throws unless the activity implements the interface.
     */
    private OnReadingFragmentListener mListener;

    /**
     * Created lazily by showDialog and set back to null by dismissDialog, so a show after a
     * dismiss builds a new dialog.
     */
    private ProgressDialog mDialog;
    /**
     * Optional: set only when the activity also implements OnFontSizeChangeListener.
     */
    private OnFontSizeChangeListener mChangeSizeListener;

    public ReadingFragment() {
    }

    /**
     * Leaves out the font size step, so open() uses 0 and the base size 49.0.
     */
    public static ReadingFragment newInstance(String filePath, int bookId) {
        ReadingFragment fragment = new ReadingFragment();
        Bundle args = new Bundle(2);
        args.putString(ARG_FILE_PATH, filePath);
        args.putInt(ARG_BOOK_ID, bookId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * fontSizeStep is added to the base size in open(), e.g. step 3 gives 52.0.
     */
    public static ReadingFragment newInstance(String filePath, int bookId, int fontSizeStep) {
        ReadingFragment fragment = new ReadingFragment();
        Bundle args = new Bundle(3);
        args.putString(ARG_FILE_PATH, filePath);
        args.putInt(ARG_BOOK_ID, bookId);
        args.putInt(ARG_FONT_SIZE_STEP, fontSizeStep);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Throws a RuntimeException when the host lacks OnReadingFragmentListener; the font size
     * listener is checked only after that check passes.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnReadingFragmentListener) {
            mListener = (OnReadingFragmentListener) activity;
            if (activity instanceof OnFontSizeChangeListener) {
                mChangeSizeListener = (OnFontSizeChangeListener) activity;
            }
        } else {
            throw new RuntimeException("Activity must be implement OnReadingFragmentListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null root, so no layout params from the container are applied.
        View view = inflater.inflate(R.layout.fragment_reading, null);
        mBookView = view.findViewById(R.id.book_view);
        currentChapterTitleView = view.findViewById(R.id.current_chapter_title);
        mPagePercentView = view.findViewById(R.id.book_page_percent);
        mInnerViewHolder = view.findViewById(R.id.book_text_holder);

        // Lets BookView report open, load, chapter, page and image events to this fragment.
        mBookView.setOnBookViewListener(this);

        // Touches on the BookView go to a GestureDetector built around a BookViewGestureListener
        // that holds the view and this fragment; the detector's return value decides whether the
        // touch is consumed.
        GestureDetector detector = new GestureDetector(getActivity().getApplicationContext(),
                new BookViewGestureListener(mBookView, this));
        mBookView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view exists only after onCreateView, hence the null check.
        if (mBookView != null) {
            mBookView.resumeCalcPageNumTask();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Saves progress under the file path so the next open() can restore it through
            // setPosition and setIndex.
            PrefUtils.setChapterIndex(activity, mFilePath, mBookView.getIndex());
            PrefUtils.setChapterPosition(activity, mFilePath, mBookView.getProgressPosition());
        }
        if (mBookView != null) {
            // Pairs with resumeCalcPageNumTask in onResume.
            mBookView.stopCalcPageNumTask();
        }
    }

    @Override
    public void onDestroyView() {
        // Dismissed before the view is torn down so the dialog does not outlive the fragment's
        // views.
        dismissDialog();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_FILE_PATH)) {
            mBookId = args.getInt(ARG_BOOK_ID);
            // A positive id must be signed before opening; e.g. id 5 with hasSign false shows the
            // dialog and calls signBook, while 0 or a negative id opens at once.
            if (mBookId > 0) {
                if (EBookSDKController.getInstance().hasSign(mBookId)) {
                    open(mBookId);
                } else {
                    showDialog(getString(R.string.book_open_tips));
                    EBookSDKController.getInstance().signBook(mBookId, new EbookSDK.SignBookListener() {
                        @Override
                        public void onFinish(int respCode, String respMsg, long bookId, String bookUrl) {
                            Log.i(TAG, "sign onFinish: " + respCode + " " + respMsg);
                            dismissDialog();
                            // Opening needs both code 0 and a matching id; any other result goes
                            // to onSignError, and the book stays unopened.
                            if (respCode == 0 && bookId == mBookId) {
                                open(mBookId);
                            } else {
                                if (mListener != null) {
                                    mListener.onSignError(respCode, respMsg);
                                }
                            }
                        }
                    });
                }
            } else {
                open(mBookId);
            }
        } else {
            Log.w(TAG, "run: file path is empty!");
        }
    }

    /**
     * Sets the controller's book id, then the BookView: file path and init come first, then the
     * saved position and index, restore(), and page counting at the same font size.
     */
    private void open(int bookId) {
        EBookSDKController.getInstance().setBookId(bookId);

        Bundle args = getArguments();
        mFilePath = args.getString(ARG_FILE_PATH);
        int fontSizeStep = args.getInt(ARG_FONT_SIZE_STEP, 0);
        // Base size 49 plus the step; with no stored step the default 0 gives 49.0.
        float fontSize = 49.0F + fontSizeStep;
        mBookView.setFilePath(mFilePath);
        mBookView.init(mInnerViewHolder, fontSize);
        mBookView.setPosition(PrefUtils.getChapterPosition(getActivity(), mFilePath));
        mBookView.setIndex(PrefUtils.getChapterIndex(getActivity(), mFilePath));
        mBookView.restore();
        mBookView.loadPageNum(fontSize);
    }

    public void navigateTo(int chapterIndex) {
        Log.i(TAG, "navigateTo: " + chapterIndex);
        // The second argument is fixed at 0.
        mBookView.navigateTo(chapterIndex, 0);
    }

    @Override
    public void onOpenError() {
        if (mListener != null) {
            // The code and message come from the controller, not from BookView.
            mListener.onOpenError(EBookSDKController.getInstance().getOpenRespCode(),
                    EBookSDKController.getInstance().getOpenRespMsg());
        }
    }

    @Override
    public void onOpenSuccess(List<BookIndexInfo.BookContent> bookContents) {
        if (mListener != null) {
            mListener.onGetBookContents(bookContents);
        }
    }

    @Override
    public void onPreLoadText() {
        // A listener that returns true takes over the loading indicator; otherwise the fragment
        // shows its own dialog.
        if (mListener != null && mListener.onPreLoadText()) {
            return;
        }

        showDialog(getString(R.string.book_open_tips));
    }

    @Override
    public void onPostLoadText() {
        // Same rule as onPreLoadText: true from the listener skips dismissing the fragment's
        // dialog.
        if (mListener != null && mListener.onPostLoadText()) {
            return;
        }

        dismissDialog();
    }

    @Override
    public boolean onTapRight(BookView bookView) {
        Log.i(TAG, "onTapRight: ");
        bookView.nextPage();
        // Returns false after turning the page, while the swipe handlers return true.
        return false;
    }

    @Override
    public boolean onTapLeft(BookView bookView) {
        Log.i(TAG, "onTapLeft: ");
        bookView.prevPage();
        return false;
    }

    @Override
    public boolean onTapCenter(BookView bookView) {
        Log.i(TAG, "onTapCenter: ");
        // Center taps are left to the listener, whose result is returned; false when there is
        // none.
        if (mListener != null) {
            return mListener.onTapCenter();
        } else {
            return false;
        }
    }

    @Override
    public boolean onSwipeLeft(BookView bookView) {
        bookView.nextPage();
        return true;
    }

    @Override
    public boolean onSwipeRight(BookView bookView) {
        bookView.prevPage();
        return true;
    }

    @Override
    public void onTapImage(String path) {
        Log.i(TAG, "onTapImage: " + path);
        if (mListener != null) {
            mListener.onTapImage(path);
        }
    }

    @Override
    public void onChapterTitleChange(String text) {
        // A null or empty title hides the view but keeps its space, since INVISIBLE is used rather
        // than GONE.
        if (TextUtils.isEmpty(text)) {
            currentChapterTitleView.setVisibility(View.INVISIBLE);
        } else {
            currentChapterTitleView.setVisibility(View.VISIBLE);
            currentChapterTitleView.setText(text);
        }
    }

    /**
     * Applies a new font size to the BookView and hides the page counter until the next
     * onCurrentPageNumUpdate with a nonzero total; does nothing before the view exists.
     */
    public void onSizeSelectChanged(float fontSize) {
        if (mBookView == null) {
            return;
        }
        mBookView.setFontSizeTotalOffsets(fontSize);
        mBookView.refreshGUIWithFontSizeChange(fontSize);
        mPagePercentView.setVisibility(View.INVISIBLE);
        if (mChangeSizeListener != null) {
            mChangeSizeListener.onFontSizeChanged();
        }
    }

    @Override
    public void onCurrentPageNumUpdate(int progressPercentage, int currentPageNum, int totalPageSize) {
        // A zero total hides the counter; otherwise both values are shown one-based, e.g. page 0
        // with total 9 is shown as 1/10.
        if (totalPageSize == 0) {
            mPagePercentView.setVisibility(View.INVISIBLE);
        } else {
            mPagePercentView.setVisibility(View.VISIBLE);
            currentPageNum++;
            totalPageSize++;
            String pageNum = currentPageNum + "/" + totalPageSize;
            mPagePercentView.setText(pageNum);
        }
    }

    private void showDialog(String message) {
        // Reuses a dialog that is still set, so a second call changes only its message.
        if (mDialog == null) {
            mDialog = new ProgressDialog(getActivity());
        }
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setMessage(message);
        mDialog.show();
    }

    private void dismissDialog() {
        // Clearing the field makes the next showDialog create a new dialog for the activity of
        // that moment.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Optional host callback, invoked after onSizeSelectChanged applies a new size.
     */
    public interface OnFontSizeChangeListener {
        void onFontSizeChanged();
    }

    /**
     * Falls back to 0 while the view or its page spine is missing.
     */
    public int getCurrentChapterIndex() {
        if (mBookView != null && mBookView.getPageSpine() != null) {
            return mBookView.getPageSpine().getChapterIndex();
        }
        return 0;
    }

    /**
     * For the boolean methods, true means the host handled the event: onPreLoadText or
     * onPostLoadText then skips the fragment's dialog, and onTapCenter's result is returned from
     * this fragment's onTapCenter.
     */
    public interface OnReadingFragmentListener {
        boolean onTapCenter();
        void onTapImage(String path);
        void onGetBookContents(List<BookIndexInfo.BookContent> bookContents);
        void onOpenError(int reason, String reasonMsg);
        void onSignError(int respCode, String respMsg);
        boolean onPreLoadText();
        boolean onPostLoadText();
    }
}
