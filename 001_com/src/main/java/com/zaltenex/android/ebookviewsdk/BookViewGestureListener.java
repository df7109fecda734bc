/*
 * Maps gestures on a BookView to the listener's callbacks. A single tap first checks the InnerView
 * layout for a picture under the finger. A hit saves the bitmap to a file in the cache dir and
 * reports its path; otherwise the tap counts by horizontal thirds. A fling counts only when it is
 * more horizontal than vertical.
 */
package com.zaltenex.android.ebookviewsdk;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.io.File;

/**
 * Turns touches on the BookView into its listener's calls: a tap on a picture saves it and hands
 * on the file, else a tap in the left, middle or right third, and a horizontal fling a swipe.
 */
public class BookViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final BookView mBookView;
    private final BookView.OnBookViewListener mListener;

    public BookViewGestureListener(BookView bookView, BookView.OnBookViewListener listener) {
        mBookView = bookView;
        mListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture, so a detector whose result goes back from
        // onTouchEvent goes on to report the taps and flings.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        String image = saveImageAt(e.getX(), e.getY());
        if (image != null) {
            mListener.onTapImage(image);
            return true;
        }
        // With a width of 300, x below 100 is left, above 200 is right, and 100 to 200 is center.
        float third = mBookView.getWidth() / 3f;
        if (e.getX() < third) {
            return mListener.onTapLeft(mBookView);
        } else if (e.getX() > 2 * third) {
            return mListener.onTapRight(mBookView);
        }
        return mListener.onTapCenter(mBookView);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling that is mostly vertical, or exactly diagonal, is not handled.
        if (Math.abs(velocityX) <= Math.abs(velocityY)) {
            return false;
        }
        // Negative velocity means the finger moved left.
        return velocityX < 0 ? mListener.onSwipeLeft(mBookView) : mListener.onSwipeRight(mBookView);
    }

    /**
     * Saves the picture under the point, if there is one, and gives its file.
     */
    private String saveImageAt(float x, float y) {
        InnerView view = mBookView.mInnerView;
        Layout layout = view.getLayout();
        if (layout == null || !(view.getText() instanceof Spanned)) {
            return null;
        }
        // Moves the point from BookView coordinates into the text layout's, past the InnerView's
        // position and its padding.
        x -= view.getLeft() + view.getTotalPaddingLeft();
        y -= view.getTop() + view.getTotalPaddingTop();
        int line = layout.getLineForVertical((int) y);
        // getLineForVertical gives the nearest line even for a point above or below the text, so
        // points outside that line are rejected here.
        if (y < layout.getLineTop(line) || y > layout.getLineBottom(line)) {
            return null;
        }
        Spanned text = (Spanned) view.getText();
        for (ImageSpan span : text.getSpans(layout.getLineStart(line), layout.getLineEnd(line), ImageSpan.class)) {
            float left = layout.getPrimaryHorizontal(text.getSpanStart(span));
            Drawable drawable = span.getDrawable();
            if (x >= left && x <= left + drawable.getBounds().width() && drawable instanceof BitmapDrawable) {
                // One fixed file name, so each tapped picture overwrites the last.
                String path = new File(view.getContext().getCacheDir(), "tapped_image.jpg").getPath();
                return Utils.saveImage(path, ((BitmapDrawable) drawable).getBitmap()) ? path : null;
            }
        }
        return null;
    }
}
