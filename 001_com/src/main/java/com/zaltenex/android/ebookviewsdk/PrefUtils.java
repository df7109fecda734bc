/*
 * Keeps per-book reading state in a private SharedPreferences file: the chapter index, the
 * position within it, offset strings per font size, and the font size level. Each key is the
 * caller's key or file path plus a fixed suffix, so separate books keep separate entries.
 */
package com.zaltenex.android.ebookviewsdk;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
    public static void setChapterIndex(Context context, String key, int chapterIndex) {
        // apply() writes in the background. The index and position both read back as 0 when
        // nothing is stored.
        getPreference(context).edit().putInt(key + "_chapter_index", chapterIndex).apply();
    }

    public static int getChapterIndex(Context context, String key) {
        return getPreference(context).getInt(key + "_chapter_index", 0);
    }

    public static void setChapterPosition(Context context, String key, int position) {
        getPreference(context).edit().putInt(key + "_chapter_position", position).apply();
    }

    public static int getChapterPosition(Context context, String key) {
        return getPreference(context).getInt(key + "_chapter_position", 0);
    }

    private static SharedPreferences getPreference(Context context) {
        return context.getSharedPreferences("book.xml", Context.MODE_PRIVATE);
    }

    public static void setFontSizeTotalOffsets(Context context, String filePath, float fontSize, String offsets) {
        // The float's string form is part of the key, so 16f gives path_16.0_offsets. Lookups must
        // pass the same value, and a missing entry reads as null.
        getPreference(context).edit().putString(filePath + "_" + fontSize + "_offsets", offsets).apply();
    }

    public static String getFontSizeTotalOffsets(Context context, String filePath, float fontSize) {
        return getPreference(context).getString(filePath + "_" + fontSize + "_offsets", null);
    }

    /**
     * 获取当前使用的字体的字号等级
     *
     * @param context  context
     * @param filePath filePath
     * @return 默认为3
     */
    public static int getCurrentBookFontPosition(Context context, String filePath) {
        return getPreference(context).getInt(filePath + "_font_position", 3);
    }
}
