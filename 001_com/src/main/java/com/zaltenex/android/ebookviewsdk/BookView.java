/*
 * Drives reading of one book. restore opens the file through the text loader and shows the chapter
 * and position set beforehand. A single-thread executor renders chapters, and its results are
 * posted back to the main thread and passed to the paging strategy. Page numbers come from a
 * second executor: it pages every chapter at mPageNumSize, the result is saved through PrefUtils
 * as text, and a generation counter cancels work for an outdated size. Callers set the listener
 * and path, call init, then restore; a layout size change pages the chapter again and restarts the
 * count.
 */
package com.zaltenex.android.ebookviewsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the open book one page at a time in its InnerView. Chapter text loads off the main thread;
 * the page starts of the whole book at one font size are read back from PrefUtils or worked out in
 * the background, chapter by chapter, and give the book's page numbers.
 */
public class BookView extends FrameLayout {

    InnerView mInnerView;
    private OnBookViewListener mListener;
    private String mFilePath;
    private final ITextLoader mTextLoader = new EbTextLoader();
    private final PageChangeStrategy mStrategy = new SinglePageStrategy();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread each keeps chapter loads in request order and stops the whole-book page count
     * from delaying them.
     */
    private final ExecutorService mTextExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService mPageNumExecutor = Executors.newSingleThreadExecutor();

    private EBook mEBook;
    private PageSpine mSpine;
    private int mIndex;
    private int mPosition;
    /**
     * False while a chapter renders; page turns and page-number updates are ignored until it is
     * shown.
     */
    private boolean mLoaded;

    /** Page starts of every chapter at mPageNumSize; null while unknown. */
    private int[][] mPageOffsets;
    private float mPageNumSize;
    /**
     * Page starts of the chapters counted so far in this generation, in chapter order; stopping
     * keeps it, so a resume goes on from the next chapter.
     */
    private List<int[]> mCalcStarts = new ArrayList<>();
    /**
     * Volatile because the worker reads it between chapters; each loadPageNum bumps it so that a
     * run for an old size gives up.
     */
    private volatile int mCalcGeneration;
    private volatile boolean mCalcStopped;
    /**
     * Read and written only on the main thread, so at most one counting run is started at a time.
     */
    private boolean mCalcRunning;

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrategy.setBookView(this);
    }

    public void setOnBookViewListener(OnBookViewListener listener) {
        mListener = listener;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void init(InnerView innerView, float fontSize) {
        mInnerView = innerView;
        mInnerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        mTextLoader.setFontResolver(new EpubFontResolver(getContext().getCacheDir()));
        // A new page size pages the chapter again; posted, as the text must not change mid-layout.
        mInnerView.addOnLayoutChangeListener((v, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            // Only a change in width or height matters; a move alone leaves the pages as they are.
            if (r - l != oldR - oldL || b - t != oldB - oldT) {
                mMainHandler.post(() -> {
                    if (mLoaded) {
                        mStrategy.updatePosition();
                        mStrategy.updateGUI();
                    }
                    startCalcPageNum();
                });
            }
        });
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    /**
     * Opens the file and shows the chapter and position set before.
     */
    public void restore() {
        // Needs setFilePath and setOnBookViewListener first; a null book means the file could not
        // be opened, and only onOpenError is called.
        mEBook = mTextLoader.initBook(mFilePath);
        if (mEBook == null) {
            mListener.onOpenError();
            return;
        }
        mSpine = new PageSpine();
        mListener.onOpenSuccess(mEBook.mBookIndexInfo.contents);
        loadChapter(mIndex, mPosition);
    }

    private void loadChapter(final int index, final int position) {
        mIndex = index;
        mPosition = position;
        mLoaded = false;
        mListener.onPreLoadText();
        mListener.onChapterTitleChange(mEBook.mBookIndexInfo.contents.get(index).title);
        mTextExecutor.execute(() -> {
            final Spanned text = mTextLoader.getText(index, null);
            mMainHandler.post(() -> {
                // A later loadChapter has changed mIndex meanwhile, so this older result is
                // dropped.
                if (index != mIndex) {
                    return;
                }
                // Order matters: loadText drops the old pages, setPosition stores the offset, and
                // updateGUI pages the text and moves to the page that holds that offset.
                mStrategy.loadText(text);
                mStrategy.setPosition(position);
                mLoaded = true;
                mStrategy.updateGUI();
                mListener.onPostLoadText();
            });
        });
    }

    public void navigateTo(int chapter, int position) {
        loadChapter(chapter, position);
    }

    public void nextPage() {
        if (!mLoaded) {
            return;
        }
        if (!mStrategy.isAtEnd()) {
            mStrategy.pageDown();
        } else if (mIndex + 1 < mEBook.mBookIndexInfo.contents.size()) {
            loadChapter(mIndex + 1, 0);
        }
    }

    public void prevPage() {
        if (!mLoaded) {
            return;
        }
        if (!mStrategy.isAtStart()) {
            mStrategy.pageUp();
        } else if (mIndex > 0) {
            // Integer.MAX_VALUE lies past every page start, so pageOf places it on the last page
            // and the reader sees the previous chapter's end.
            loadChapter(mIndex - 1, Integer.MAX_VALUE);
        }
    }

    public int getIndex() {
        return mIndex;
    }

    public int getProgressPosition() {
        // Before the chapter is shown, this is the position that was asked for, so saving progress
        // mid-load keeps it.
        return mLoaded ? mStrategy.getProgressPosition() : mPosition;
    }

    public PageSpine getPageSpine() {
        return mSpine;
    }

    /**
     * Lays the page out again at the new size, near the same text.
     */
    public void refreshGUIWithFontSizeChange(float fontSize) {
        // Called before the size changes, so the stored offset is the start of the page laid out
        // at the old size.
        mStrategy.updatePosition();
        mInnerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        if (mLoaded) {
            mStrategy.updateGUI();
        }
    }

    /**
     * Switches the page numbers to the new font size.
     */
    public void setFontSizeTotalOffsets(float fontSize) {
        loadPageNum(fontSize);
    }

    /**
     * Reads back the page starts of the book at this size, or works them out in the background.
     */
    public void loadPageNum(float fontSize) {
        mPageNumSize = fontSize;
        mCalcGeneration++;
        // A fresh list, so a worker still holding the old one cannot add to this generation's
        // starts.
        mCalcStarts = new ArrayList<>();
        String offsets = PrefUtils.getFontSizeTotalOffsets(getContext(), mFilePath, fontSize);
        mPageOffsets = offsets == null ? null : parseOffsets(offsets);
        startCalcPageNum();
        // Shows 0 of 0 until starts are known for this size.
        updatePageNum();
    }

    public void resumeCalcPageNumTask() {
        mCalcStopped = false;
        startCalcPageNum();
    }

    public void stopCalcPageNumTask() {
        mCalcStopped = true;
    }

    private void startCalcPageNum() {
        // Does nothing while a run is active or stopped, once starts are known, or before a book
        // is open.
        if (mCalcRunning || mCalcStopped || mPageOffsets != null || mEBook == null) {
            return;
        }
        int width = mInnerView.getPageWidth();
        int height = mInnerView.getPageHeight();
        if (width <= 0 || height <= 0) {
            // Before layout the page has no size; the layout listener calls again once it has one.
            return;
        }
        mCalcRunning = true;
        final int generation = mCalcGeneration;
        final float size = mPageNumSize;
        // Captured here so the worker keeps to this run's generation, size and list even if the
        // fields change.
        final List<int[]> starts = mCalcStarts;
        final List<BookIndexInfo.BookContent> contents = mEBook.mBookIndexInfo.contents;
        // A copy of the view's paint at the counting size, so pages can be counted for a size
        // other than the one shown.
        final TextPaint paint = new TextPaint(mInnerView.getPaint());
        paint.setTextSize(size);
        mPageNumExecutor.execute(() -> {
            while (starts.size() < contents.size() && !mCalcStopped && generation == mCalcGeneration) {
                // A cancelled render comes back empty and is not kept.
                Spanned text = mTextLoader.getText(new EbResource(contents.get(starts.size())),
                        () -> mCalcStopped || generation != mCalcGeneration, false);
                // A result that arrives after a stop or a size change is not added, so starts
                // holds only complete chapters of this generation.
                if (!mCalcStopped && generation == mCalcGeneration) {
                    starts.add(SinglePageStrategy.pageStarts(text, paint, width, height, mInnerView));
                }
            }
            mMainHandler.post(() -> {
                mCalcRunning = false;
                // A newer generation or an unfinished list tries again; startCalcPageNum itself
                // gives up when stopped or once starts are known.
                if (generation != mCalcGeneration || starts.size() < contents.size()) {
                    startCalcPageNum();
                    return;
                }
                mPageOffsets = starts.toArray(new int[0][]);
                // Saved so that opening the book again at this size skips the count.
                PrefUtils.setFontSizeTotalOffsets(getContext(), mFilePath, size, formatOffsets(mPageOffsets));
                updatePageNum();
            });
        });
    }

    /**
     * Chapters are separated by ';' and the starts inside one by ','; for example {{0,120},{0}}
     * gives "0,120;0". pageStarts always puts 0 first, so no chapter is empty.
     */
    private static String formatOffsets(int[][] offsets) {
        StringBuilder text = new StringBuilder();
        for (int[] chapter : offsets) {
            if (text.length() > 0) {
                text.append(';');
            }
            for (int i = 0; i < chapter.length; i++) {
                text.append(i == 0 ? "" : ",").append(chapter[i]);
            }
        }
        return text.toString();
    }

    /**
     * The reverse of formatOffsets: "0,120;0" gives {{0,120},{0}}.
     */
    private static int[][] parseOffsets(String text) {
        String[] chapters = text.split(";");
        int[][] offsets = new int[chapters.length][];
        for (int c = 0; c < chapters.length; c++) {
            String[] starts = chapters[c].split(",");
            offsets[c] = new int[starts.length];
            for (int i = 0; i < starts.length; i++) {
                offsets[c][i] = Integer.parseInt(starts[i]);
            }
        }
        return offsets;
    }

    /**
     * Tells the listener the page number of the page shown; the strategy calls it on each page.
     */
    void updatePageNum() {
        if (mPageOffsets == null || !mLoaded) {
            mListener.onCurrentPageNumUpdate(0, 0, 0);
            return;
        }
        // Page numbers are counted from zero across the whole book; last is the index of the final
        // page. For chapters of 3, 2 and 4 pages, the second page of chapter 1 gives page 1 + 3 =
        // 4, last 8, and 4 * 100 / 8 = 50 percent.
        int page = SinglePageStrategy.pageOf(mPageOffsets[mIndex], mStrategy.getTopLeftPosition());
        int last = -1;
        for (int c = 0; c < mPageOffsets.length; c++) {
            page += c < mIndex ? mPageOffsets[c].length : 0;
            last += mPageOffsets[c].length;
        }
        mListener.onCurrentPageNumUpdate(last == 0 ? 0 : page * 100 / last, page, last);
    }

    /**
     * The open book's contents with the chapter shown.
     */
    public class PageSpine {
        public int getChapterIndex() {
            return mIndex;
        }
    }

    public interface OnBookViewListener {
        void onOpenError();

        void onOpenSuccess(List<BookIndexInfo.BookContent> bookContents);

        void onPreLoadText();

        void onPostLoadText();

        boolean onTapRight(BookView bookView);

        boolean onTapLeft(BookView bookView);

        boolean onTapCenter(BookView bookView);

        boolean onSwipeLeft(BookView bookView);

        boolean onSwipeRight(BookView bookView);

        void onTapImage(String path);

        void onChapterTitleChange(String text);

        void onCurrentPageNumUpdate(int progressPercentage, int currentPageNum, int totalPageSize);
    }
}
