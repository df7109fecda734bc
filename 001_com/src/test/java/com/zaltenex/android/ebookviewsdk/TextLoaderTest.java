/*
 * Tests EbTextLoader on sample books. They cover rendering chapters into Spannables, picture
 * caching, link callbacks, custom tag handlers and font faces, stylesheet lookup, reuse of an
 * opened book, failures reported through EBookSDKController, caching of rendered text by real
 * resource id, and refused signing.
 */
package com.zaltenex.android.ebookviewsdk;

import static org.junit.Assert.*;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;

import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EbTextLoader loader;
    private String path;

    @Before
    public void openSample() throws Exception {
        // The controller is a shared singleton and the signing test sets the id to 7, so each test
        // resets it to 0 before opening.
        EBookSDKController.getInstance().setBookId(0);
        path = Books.sample(tmp.getRoot(), 2).getPath();
        loader = new EbTextLoader();
    }

    @Test
    public void rendersEachChapterOfTheBook() {
        EBook book = loader.initBook(path);
        assertEquals(3, book.mBookIndexInfo.contents.size());
        assertEquals("Two", book.mBookIndexInfo.contents.get(1).title);
        for (int i = 0; i < 3; i++) {
            // Each chapter renders its title as the first line, followed by its paragraphs.
            String text = loader.getText(i, null).toString();
            assertTrue(text, text.startsWith(book.mBookIndexInfo.contents.get(i).title + "\n"));
            assertTrue(text, text.contains("paragraph 2: the quick brown fox jumps over the lazy dog"));
        }
        Spannable first = loader.getText(0, null);
        // The second StyleSpan found in chapter one covers exactly the word "lazy".
        StyleSpan bold = first.getSpans(0, first.length(), StyleSpan.class)[1];
        assertEquals("lazy", first.subSequence(first.getSpanStart(bold), first.getSpanEnd(bold)).toString());
        // Rendering by file name gives the same text as chapter index 0.
        assertEquals(first.toString(), loader.getText("ch1.html", null).toString());
        // getTextByFileName returns the chapter's HTML source, tags included, not rendered text.
        assertTrue(loader.getTextByFileName("ch3.html").contains("<h1>Three</h1>"));
    }

    @Test
    public void picturesLinksFontsAndHandlers() {
        loader.initBook(path);
        Spannable text = loader.getText(1, null);
        ImageSpan image = text.getSpans(0, text.length(), ImageSpan.class)[0];
        assertEquals("pic.png", image.getSource());
        // Rendering puts the picture in the loader's image cache, and the span holds that same
        // Drawable.
        assertTrue(loader.hasCachedImage("pic.png"));
        assertSame(image.getDrawable(), loader.getCachedImage("pic.png"));
        assertEquals(40, image.getDrawable().getIntrinsicWidth());

        List<String> clicked = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        // The link callback and the handler for u tags are set before ch3.html is rendered. The
        // link then reports "id=ch1.html#0" and the handler sees the text "under".
        loader.setLinkCallBack(clicked::add);
        loader.registerTagNodeHandler("u", new TagNodeHandler() {
            @Override
            public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end) {
                seen.add(builder.subSequence(start, end).toString());
            }
        });
        // With this resolver over the temporary root, the face span in ch3.html gets a real
        // Typeface.
        loader.setFontResolver(new EpubFontResolver(tmp.getRoot()));
        text = loader.getText("ch3.html", null);
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(null);
        assertEquals(List.of("id=ch1.html#0"), clicked);
        assertEquals(List.of("under"), seen);
        TypefaceSpan face = text.getSpans(0, text.length(), TypefaceSpan.class)[0];
        assertEquals("face", text.subSequence(text.getSpanStart(face), text.getSpanEnd(face)).toString());
        assertNotNull(face.getTypeface());

        // clearCache drops the pictures and the rendered text, so rendering index 2 (ch3.html)
        // again gives a new Spannable.
        loader.clearCache();
        assertFalse(loader.hasCachedImage("pic.png"));
        assertNotSame(text, loader.getText(2, null));
    }

    @Test
    public void stylesheetsByHrefAndResourceId() {
        loader.initBook(path);
        // getCssString takes an href in resource-id form; a file not in the book gives null.
        assertEquals("p { text-indent: 2em; } h1, h2 { font-weight: bold }", loader.getCssString("id=style.css#0"));
        assertNull(loader.getCssString("id=none.css#0"));
        List<net.nightwhistler.htmlspanner.css.CompiledRule> rules = loader.getCSSRules("style.css");
        // Selector lists split into one rule each: "p" and "h1, h2" give three rules with h2 last,
        // and declarations keep raw values such as 2em.
        assertEquals(3, rules.size());
        assertEquals("h2", rules.get(2).selector);
        assertEquals("2em", rules.get(0).declarations.get("text-indent"));
    }

    @Test
    public void heldBookIsReusedAndAFailedOpenGivesNull() {
        EBook book = loader.initBook(path);
        assertTrue(loader.hasCachedBook(path));
        // Opening the same path again returns the same EBook instance.
        assertSame(book, loader.initBook(path));
        // A failed open returns null and leaves on the controller a non-OK code, a message naming
        // the file and no index info.
        assertNull(loader.initBook(new File(tmp.getRoot(), "missing.zip").getPath()));
        assertNotEquals(IBookSDK.RCode.RCODE_OK, EBookSDKController.getInstance().getOpenRespCode());
        assertTrue(EBookSDKController.getInstance().getOpenRespMsg().contains("missing.zip"));
        assertNull(EBookSDKController.getInstance().getBookIndexInfo());
    }

    @Test
    public void renderedTextIsCachedByRealResourceId() throws Exception {
        // A and B point into the same file a.html with different fragments; Gone points to a file
        // the zip lacks.
        String shared = Books.zip(tmp.newFile("shared.zip"), "catalog.json",
                "{\"contents\":[{\"title\":\"A\",\"href\":\"id=a.html#0\"},{\"title\":\"B\",\"href\":\"id=a.html#1\"},"
                        + "{\"title\":\"Gone\",\"href\":\"id=gone.html#0\"}]}",
                "a.html", "<p>shared</p>").getPath();
        EBook book = loader.initBook(shared);
        // Both entries reduce to the real resource id a.html, so the second call returns the first
        // call's Spannable.
        assertSame(loader.getText(0, null), loader.getText(1, null));
        EbResource gone = new EbResource(book.mBookIndexInfo.contents.get(2));
        // A missing file renders as empty text and is not cached; a null resource gives null.
        assertEquals("", loader.getText(gone, null).toString());
        assertFalse(loader.mRenderedText.containsKey("gone.html"));
        assertNull(loader.getText((EbResource) null, null));
    }

    @Test
    public void uncachedAndCancelledRendersAreNotKept() {
        EBook book = loader.initBook(path);
        EbResource second = new EbResource(book.mBookIndexInfo.contents.get(1));
        // With false as the third argument the text is rendered but not stored. The next call
        // builds and caches a new copy, which the index lookup then shares.
        Spannable fresh = loader.getText(second, null, false);
        assertFalse(loader.mRenderedText.containsKey("ch2.html"));
        assertNotSame(fresh, loader.getText(second, null));
        assertSame(loader.getText(second, null), loader.getText(1, null));

        // A cancel check that always returns true yields empty text and caches nothing.
        assertEquals("", loader.getText(0, () -> true).toString());
        assertFalse(loader.mRenderedText.containsKey("ch1.html"));
    }

    @Test
    public void signIsRefusedAndSignedIdsNeverOpen() {
        int[] code = new int[1];
        // signBook reports auth failure to its callback and records no sign. Book id 7 then makes
        // initBook return null with the same code.
        EBookSDKController.getInstance().signBook(7, (respCode, respMsg, bookId, bookUrl) -> code[0] = respCode);
        assertEquals(IBookSDK.RCode.RCODE_ERR_AUTH_FAIL, code[0]);
        assertFalse(EBookSDKController.getInstance().hasSign(7));
        EBookSDKController.getInstance().setBookId(7);
        assertNull(loader.initBook(path));
        assertEquals(IBookSDK.RCode.RCODE_ERR_AUTH_FAIL, EBookSDKController.getInstance().getOpenRespCode());
    }
}
