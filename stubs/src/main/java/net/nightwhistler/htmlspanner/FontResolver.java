package net.nightwhistler.htmlspanner;

import android.graphics.Typeface;

/**
 * Stand-in (see HtmlSpanner): gives the Typeface for a font family that the text names.
 */
public interface FontResolver {
    Typeface getFont(String fontFamily);
}
