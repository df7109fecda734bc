/*
 * Builds zip files of test books for the tests: a catalog.json that lists the chapters, the
 * chapter HTML, a stylesheet and a PNG picture. sample writes three chapters whose hrefs,
 * stylesheet link, img src and a href all use the same "id=name#0" form. The second chapter holds
 * the picture, and the third holds a link, underline and font face.
 */
package com.zaltenex.android.ebookviewsdk;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes books in the stand-in SDK's format: a zip of catalog.json and the resources it names.
 */
final class Books {

    /** Entries as name, content (a String or bytes) pairs. */
    static File zip(File file, Object... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in name, content pairs, so the count must be even; content that is
            // neither a String nor a byte array throws.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                // Strings are written as UTF-8.
                out.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
            }
        }
        return file;
    }

    /** Three chapters of the given number of paragraphs; the second holds a picture. */
    static File sample(File dir, int paragraphs) throws IOException {
        // A solid 40 by 30 bitmap gives a small, valid PNG for the img tag to decode.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return zip(new File(dir, "sample.zip"),
                "catalog.json", "{\"contents\":[{\"title\":\"One\",\"href\":\"id=ch1.html#0\"},"
                        + "{\"title\":\"Two\",\"href\":\"id=ch2.html#0\"},{\"title\":\"Three\",\"href\":\"id=ch3.html#0\"}]}",
                "ch1.html", chapter("One", paragraphs, ""),
                "ch2.html", chapter("Two", paragraphs, "<p><img src=\"id=pic.png#0\"/></p>"),
                "ch3.html", chapter("Three", paragraphs, "<p><a href=\"id=ch1.html#0\">back</a> <u>under</u> <font face=\"serif\">face</font></p>"),
                "style.css", "p { text-indent: 2em; } h1, h2 { font-weight: bold }",
                "pic.png", png.toByteArray());
    }

    private static String chapter(String title, int paragraphs, String extra) {
        StringBuilder html = new StringBuilder("<html><head><link rel=\"stylesheet\" href=\"id=style.css#0\"/></head><body><h1>"
                + title + "</h1>" + extra);
        // Paragraphs count from 1; chapter("One", 2, "") gives the heading and then "One paragraph
        // 1" and "One paragraph 2", each with a bold word.
        for (int i = 1; i <= paragraphs; i++) {
            html.append("<p>").append(title).append(" paragraph ").append(i)
                    .append(": the quick brown fox jumps over the <b>lazy</b> dog, again and again.</p>");
        }
        return html.append("</body></html>").toString();
    }
}
