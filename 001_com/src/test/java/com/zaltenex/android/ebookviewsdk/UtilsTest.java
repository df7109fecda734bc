/*
 * Checks the Utils helpers for resource ids and for saving bitmaps, and PrefUtils storage kept per
 * book path and per font size.
 */
package com.zaltenex.android.ebookviewsdk;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void realResIdAndSavedImages() throws Exception {
        assertEquals("12", Utils.getRealResId("x=12ab"));
        assertEquals("ch1.html", Utils.getRealResId("ch1.html#0"));
        // An 8×6 red bitmap. Saving over the existing old.jpg succeeds and reads back with height
        // 6; a path in a missing directory returns false instead of throwing.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = tmp.newFile("old.jpg");
        assertTrue(Utils.saveImage(file.getPath(), bitmap));
        assertEquals(6, BitmapFactory.decodeFile(file.getPath()).getHeight());
        assertFalse(Utils.saveImage(tmp.getRoot() + "/none/new.jpg", bitmap));
    }

    @Test
    public void preferencesAreKeptPerBookAndFontSize() {
        Context context = RuntimeEnvironment.getApplication();
        // Defaults before anything is stored: chapter index 0 and font position 3.
        assertEquals(0, PrefUtils.getChapterIndex(context, "/a.zip"));
        assertEquals(3, PrefUtils.getCurrentBookFontPosition(context, "/a.zip"));
        PrefUtils.setChapterIndex(context, "/a.zip", 2);
        PrefUtils.setChapterPosition(context, "/a.zip", 140);
        PrefUtils.setFontSizeTotalOffsets(context, "/a.zip", 49.0f, "0,10");
        assertEquals(2, PrefUtils.getChapterIndex(context, "/a.zip"));
        assertEquals(140, PrefUtils.getChapterPosition(context, "/a.zip"));
        // Values are keyed by book path, so /b.zip still reads the default 0.
        assertEquals(0, PrefUtils.getChapterPosition(context, "/b.zip"));
        assertEquals("0,10", PrefUtils.getFontSizeTotalOffsets(context, "/a.zip", 49.0f));
        // Offsets are also keyed by font size, and nothing is stored for 50.0.
        assertNull(PrefUtils.getFontSizeTotalOffsets(context, "/a.zip", 50.0f));
    }
}
