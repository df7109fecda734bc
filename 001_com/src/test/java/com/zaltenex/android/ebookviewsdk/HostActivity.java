/*
 * A FragmentActivity that hosts one ReadingFragment for tests. It records every listener callback
 * as a string in calls and offers helpers to open a book, read visible text, send touches and run
 * the Robolectric main looper. open adds the fragment synchronously, so text and touch can find
 * its views right away. settle alternates looper idling with real sleeps so results from
 * background threads can post back. Both load callbacks return ownsLoading, which lets a test
 * decide whether the host answers them itself.
 */
package com.zaltenex.android.ebookviewsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A host of the reading screen as an app has one; it notes each call it gets.
 */
public class HostActivity extends FragmentActivity
        implements ReadingFragment.OnReadingFragmentListener, ReadingFragment.OnFontSizeChangeListener {
    /**
     * Callbacks in arrival order, each as its name plus its arguments, for example "contents 3";
     * tests read it by index or with contains.
     */
    final List<String> calls = new ArrayList<>();
    boolean ownsLoading;
    ReadingFragment fragment;

    void open(String path, int bookId) {
        fragment = ReadingFragment.newInstance(path, bookId);
        // commitNow finishes the add before open returns, so the fragment's views are already in
        // the activity for the helpers below.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    String text(int id) {
        TextView view = findViewById(id);
        // A view that is not VISIBLE reads as "", so callers treat an empty string as not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    String page() {
        return text(R.id.book_text_holder);
    }

    /**
     * A tap when toX equals x, otherwise a horizontal swipe: down at x, one move halfway, up at
     * toX, all at height y and 20 ms apart. For example, touch(300, 100, 20) moves through 160.
     */
    void touch(float x, float y, float toX) {
        View book = findViewById(R.id.book_view);
        book.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        book.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, (x + toX) / 2, y, 0));
        book.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, toX, y, 0));
        // Moves the looper clock 20 ms so handlers posted for the gesture run before the caller
        // checks the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper while the background work goes on, until the condition holds. */
    static void settle(BooleanSupplier until) {
        // At most 200 rounds: the first five sleep 5 ms and the rest 20 ms, about 5×5 + 195×20 =
        // 3925 ms of real time. It then gives up without failing.
        for (int i = 0; i < 200 && !until.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(i < 5 ? 5 : 20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs whatever the final background result posted, whether the condition
        // held or the rounds ran out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    void settle() {
        // A page counts as loaded once postLoad has arrived and the page counter shows text.
        settle(() -> calls.contains("postLoad") && !text(R.id.book_page_percent).isEmpty());
    }

    @Override
    public boolean onTapCenter() {
        calls.add("tapCenter");
        return true;
    }

    @Override
    public void onTapImage(String path) {
        calls.add("tapImage " + path);
    }

    @Override
    public void onGetBookContents(List<BookIndexInfo.BookContent> bookContents) {
        calls.add("contents " + bookContents.size());
    }

    @Override
    public void onOpenError(int reason, String reasonMsg) {
        calls.add("openError " + reason + " " + reasonMsg);
    }

    @Override
    public void onSignError(int respCode, String respMsg) {
        calls.add("signError " + respCode + " " + respMsg);
    }

    @Override
    public boolean onPreLoadText() {
        calls.add("preLoad");
        return ownsLoading;
    }

    @Override
    public boolean onPostLoadText() {
        calls.add("postLoad");
        return ownsLoading;
    }

    @Override
    public void onFontSizeChanged() {
        calls.add("fontSizeChanged");
    }
}
