/*
 * Robolectric tests of ReadingFragment as HostActivity sees it. They cover opening at a saved
 * place, who shows the loading dialog, open and sign errors, page turns by tap and swipe across
 * chapter ends, center and picture taps, page-count offsets and how they are stored, font-size
 * changes, and saving the place on stop. Each test starts with a set-up host over a sample book in
 * a temporary folder. reopen builds a second activity to check what was kept in PrefUtils.
 */
package com.zaltenex.android.ebookviewsdk;

import static org.junit.Assert.*;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadingFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String path;
    private ActivityController<HostActivity> controller;
    private HostActivity host;

    @Before
    public void writeBook() throws Exception {
        // The book's contents come back with three entries titled One, Two and Three, as the
        // assertions below rely on.
        path = Books.sample(tmp.getRoot(), 3).getPath();
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        host = controller.get();
    }

    /**
     * Builds a new activity instead of reusing host, so only what was stored carries over. The
     * bookId goes to open; 8 leads to the signError case below.
     */
    private HostActivity reopen(int bookId) {
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        host = controller.get();
        host.open(path, bookId);
        host.settle();
        return host;
    }

    private String percent() {
        return host.text(R.id.book_page_percent);
    }

    private void tapRight() {
        // x = 300 lands in the right turn zone and x = 10 in the left; 160 is used elsewhere as
        // the middle. Start and end x are equal, so each is a tap.
        host.touch(300, 100, 300);
    }

    private void tapLeft() {
        host.touch(10, 100, 10);
    }

    @Test
    public void opensAtTheSavedPlaceWithTheLoadingDialog() {
        PrefUtils.setChapterIndex(host, path, 1);
        PrefUtils.setChapterPosition(host, path, 150);
        host.open(path, 0);
        // Checked before settle because loading runs in the background and closes the dialog when
        // done.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The contents callback comes first, ahead of any load callbacks.
        assertEquals("contents 3", host.calls.get(0));
        assertEquals("Two", host.text(R.id.current_chapter_title));
        assertEquals(1, host.fragment.getCurrentChapterIndex());
        BookView book = host.findViewById(R.id.book_view);
        // With the saved position 150, the shown page must contain offset 150: page start <= 150 <
        // page start + page length.
        assertTrue(book.getProgressPosition() <= 150);
        assertTrue(host.page().length() > 0);
        assertTrue(book.getProgressPosition() + host.page().length() > 150);
    }

    @Test
    public void aHostThatShowsLoadingItselfGetsNoDialog() {
        host.ownsLoading = true;
        host.open(path, 0);
        host.settle();
        // With ownsLoading true the host answers the load callbacks itself, and no dialog is ever
        // created.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(host.page().startsWith("One"));
    }

    @Test
    public void openAndSignFailuresReachTheHost() {
        // A missing zip never loads a page, so settle waits only for the first callback.
        host.open(new File(tmp.getRoot(), "none.zip").getPath(), 0);
        host.settle(() -> !host.calls.isEmpty());
        assertTrue(host.calls.get(0), host.calls.get(0).startsWith("openError " + IBookSDK.RCode.RCODE_ERR_INVALID_BOOKID + " cannot read"));

        // Book id 8 gives exactly one signError; the dialog is closed and no page text is shown.
        reopen(8);
        assertEquals("signError " + IBookSDK.RCode.RCODE_ERR_AUTH_FAIL + " sign refused: no licence service", host.calls.get(0));
        assertEquals(1, host.calls.size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", host.page());
    }

    @Test
    public void pagesTurnAcrossChaptersAndStopAtTheBookEnds() {
        host.open(path, 0);
        host.settle();
        String first = host.page();
        // A left tap on the first page stays put.
        tapLeft();
        assertEquals(first, host.page());
        tapRight();
        String second = host.page();
        assertNotEquals(first, second);
        // A left swipe then a right swipe end on the same page, so they turn one page in opposite
        // directions.
        host.touch(300, 100, 20);  // swipe left
        host.touch(20, 100, 300);  // swipe right
        assertEquals(second, host.page());
        tapLeft();
        assertEquals(first, host.page());

        host.fragment.navigateTo(2);
        host.settle(() -> host.text(R.id.current_chapter_title).equals("Three"));
        // The second settle lets the page counter return after the title switch.
        host.settle();
        assertEquals(2, host.fragment.getCurrentChapterIndex());
        tapLeft();
        // A left tap on the first page of Three goes to the last page of Two, which ends with the
        // chapter's closing words.
        host.settle(() -> host.text(R.id.current_chapter_title).equals("Two"));
        String lastOfTwo = host.page();
        assertTrue(lastOfTwo, lastOfTwo.endsWith("again and again.\n"));
        tapRight();
        host.settle(() -> host.page().startsWith("Three"));
        // Taps past the end stay on the last page, so the counter reads n/n and the chapter stays
        // at index 2.
        for (int i = 0; i < 20; i++) {
            tapRight();
        }
        String[] last = percent().split("/");
        assertEquals(last[1], last[0]);
        assertTrue(host.page().endsWith("again and again.\n"));
        assertEquals(2, host.fragment.getCurrentChapterIndex());
    }

    @Test
    public void tapsInTheMiddleAndOnAPicture() {
        host.open(path, 0);
        host.settle();
        // x = 160 falls between the turn zones and reaches the host as tapCenter.
        host.touch(160, 100, 160);
        assertEquals("tapCenter", host.calls.get(host.calls.size() - 1));

        host.fragment.navigateTo(1);
        host.settle(() -> host.page().startsWith("Two"));
        InnerView inner = host.findViewById(R.id.book_text_holder);
        Spanned text = (Spanned) inner.getText();
        // Finds the first picture's offset in chapter Two, then touches 20 px right of its left
        // edge and 10 px above its line bottom. Layout coordinates become activity coordinates by
        // adding the view's left or top and its padding.
        int at = text.getSpanStart(text.getSpans(0, text.length(), ImageSpan.class)[0]);
        Layout layout = inner.getLayout();
        int line = layout.getLineForOffset(at);
        host.touch(inner.getLeft() + inner.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at) + 20,
                inner.getTop() + inner.getTotalPaddingTop() + layout.getLineBottom(line) - 10,
                inner.getLeft() + inner.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at) + 20);
        String call = host.calls.get(host.calls.size() - 1);
        assertTrue(call, call.startsWith("tapImage "));
        // substring(9) drops the 9-character "tapImage " prefix; what remains is a path to a
        // non-empty file.
        assertTrue(new File(call.substring(9)).length() > 0);
    }

    @Test
    public void pageNumbersAreWorkedOutWhileResumedAndKept() {
        host.open(path, 0);
        // Stopped right after open: page counting waits for resume, so nothing is stored for size
        // 49.
        controller.pause().stop();
        // The condition never holds, so all 200 rounds run and background work gets about four
        // seconds.
        HostActivity.settle(() -> false);
        assertNull(PrefUtils.getFontSizeTotalOffsets(host, path, 49.0f));
        controller.start().resume();
        host.settle();
        String offsets = PrefUtils.getFontSizeTotalOffsets(host, path, 49.0f);
        // One ';' group per chapter, each a ',' list of page starts. The total is the count of all
        // entries, so "0,10;0;0" would give 4 pages.
        assertEquals(3, offsets.split(";").length);
        assertEquals("1/" + offsets.split("[;,]").length, percent());
        tapRight();
        assertEquals("2/" + offsets.split("[;,]").length, percent());
    }

    @Test
    public void pageStartsAreReadBackAndAZeroTotalIsHidden() {
        // Stored offsets are used as given: "0;0;0" means three one-page chapters, so the counter
        // shows 1/3 and the value is not recomputed.
        PrefUtils.setFontSizeTotalOffsets(host, path, 49.0f, "0;0;0");
        host.open(path, 0);
        host.settle();
        assertEquals("1/3", percent());
        assertEquals("0;0;0", PrefUtils.getFontSizeTotalOffsets(host, path, 49.0f));

        // A single group, "0", leaves the counter empty.
        PrefUtils.setFontSizeTotalOffsets(host, path, 49.0f, "0");
        reopen(0);
        assertEquals("", percent());
    }

    @Test
    public void fontSizeChangeKeepsThePlaceAndPagesTheBookAgain() {
        host.open(path, 0);
        host.settle();
        String total = percent().split("/")[1];
        tapRight();
        tapRight();
        BookView book = host.findViewById(R.id.book_view);
        int position = book.getProgressPosition();
        // The size change clears the counter at once, tells the host and keeps the old position on
        // screen. After settle, offsets for size 30 are stored, with fewer pages than at size 49.
        host.fragment.onSizeSelectChanged(30f);
        assertEquals("", percent());
        assertTrue(host.calls.contains("fontSizeChanged"));
        assertTrue(book.getProgressPosition() <= position);
        assertTrue(book.getProgressPosition() + host.page().length() > position);
        host.settle();
        assertNotNull(PrefUtils.getFontSizeTotalOffsets(host, path, 30f));
        assertTrue(Integer.parseInt(percent().split("/")[1]) < Integer.parseInt(total));
    }

    @Test
    public void positionIsSavedOnStopAndRestored() {
        host.open(path, 0);
        host.settle();
        host.fragment.navigateTo(1);
        host.settle(() -> host.page().startsWith("Two"));
        tapRight();
        String page = host.page();
        int position = ((BookView) host.findViewById(R.id.book_view)).getProgressPosition();
        // Stopping stores the chapter index and the exact page start, and reopen shows the same
        // page from them.
        controller.pause().stop();
        assertEquals(1, PrefUtils.getChapterIndex(host, path));
        assertEquals(position, PrefUtils.getChapterPosition(host, path));
        reopen(0);
        assertEquals(page, host.page());
    }
}
