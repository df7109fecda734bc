/*
 * Static helpers: one cuts an id out of a resource string, the other writes a bitmap to a file as
 * JPEG.
 */
package com.zaltenex.android.ebookviewsdk;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {
    /**
     * Takes the text after the first '=' up to the last two characters, e.g. "ref=abc12" gives i=3
     * and substring(4, 7) = "abc"; without '=' the cut starts at 0.
     */
    public static String getRealResId(String resId) {
        final int i = resId.indexOf("=");
        return resId.substring(i + 1, resId.length() - 2);
    }

    /**
     * Replaces any existing file and writes JPEG at quality 100; returns false if writing throws
     * an IOException or closing throws anything.
     */
    public static boolean saveImage(String dstFilePath, Bitmap bitmap) {
        boolean ret = true;
        File file = new File(dstFilePath);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            ret = false;
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                ret = false;
            }
        }

        return ret;
    }
}
