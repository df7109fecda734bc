package com.zaltenex.android.ebookviewsdk;

import android.graphics.Typeface;
import android.util.Log;

import net.nightwhistler.htmlspanner.FontResolver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Gives the Typeface of a font family that the text names: the book's own "family.ttf" when it
 * has one, else the system's font of that family.
 */
public class EpubFontResolver implements FontResolver {
    private static final String TAG = "EpubFontResolver";

    private final File mCacheDir;

    public EpubFontResolver(File cacheDir) {
        mCacheDir = cacheDir;
    }

    @Override
    public Typeface getFont(String fontFamily) {
        byte[] font = EBookSDKController.getInstance().getBookRes(fontFamily + ".ttf");
        if (font != null) {
            File file = new File(mCacheDir, fontFamily + ".ttf");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(font);
                return Typeface.createFromFile(file);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "getFont: " + fontFamily, e);
            }
        }
        return Typeface.create(fontFamily, Typeface.NORMAL);
    }
}
