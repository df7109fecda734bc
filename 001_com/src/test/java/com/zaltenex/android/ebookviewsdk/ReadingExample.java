/*
 * Drives a host through a sample book from Books.sample and prints one row per step: the step
 * name, chapter title, page counter and the first 60 characters of the page. It pages right until
 * chapter One is left, steps back, taps the middle, changes the font size to 36 and jumps to
 * chapter index 2. At the end it prints the chapter index and the callback log.
 */
package com.zaltenex.android.ebookviewsdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * A host reading a sample book: prints what the screen shows at each step and what the host's
 * callbacks received. Run: mvn -q -pl 001_com -am test -Dtest=ReadingExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class ReadingExample {
    private HostActivity host;

    @Test
    public void readTheSampleBook() throws Exception {
        File dir = Files.createTempDirectory("book").toFile();
        String path = Books.sample(dir, 4).getPath();
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.open(path, 0);
        host.settle();
        show("open");
        // Keeps tapping the right tenth of the view until the chapter title is no longer One.
        while (host.text(R.id.current_chapter_title).equals("One")) {
            tap(0.9f);
            host.settle();
            show("tap right");
        }
        tap(0.1f);
        host.settle();
        show("tap left");
        tap(0.5f);
        // Printed without settle; touch itself has already idled the looper for 20 ms.
        show("tap middle");
        host.fragment.onSizeSelectChanged(36f);
        // Shown once right after the size change and again after settle lets paging finish, so the
        // counter before and after can be compared.
        show("font size 36");
        host.settle();
        show("paged at 36");
        host.fragment.navigateTo(2);
        host.settle();
        show("navigate to 2");
        System.out.println("chapter index: " + host.fragment.getCurrentChapterIndex());
        System.out.println("host callbacks: " + host.calls);
    }

    private void tap(float atWidth) {
        // atWidth is a fraction of the view width: 0.9 taps near the right edge, 0.1 near the left
        // and 0.5 the middle, always at y = 100.
        float x = host.findViewById(R.id.book_view).getWidth() * atWidth;
        host.touch(x, 100, x);
    }

    private void show(String step) {
        // Newlines become spaces so each step prints on one line. The first three columns are
        // left-justified to widths 14, 6 and 6.
        String page = host.page().replace('\n', ' ');
        System.out.printf("%-14s| %-6s| %-6s| %s%n", step, host.text(R.id.current_chapter_title),
                host.text(R.id.book_page_percent), page.substring(0, Math.min(60, page.length())));
    }
}
