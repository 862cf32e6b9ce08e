/*
 * Tests Renderer's image-set loading, word wrapping and typed-out text drawing on the running
 * phone. Loading replaces the images the current screen uses, so each test is followed by a trip
 * back to the tab ring to reload the menu's set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RendererTest {
    @Before
    public void atTheMenu() throws Exception {
        Phone.atMenu();
    }

    @After
    public void reloadTheMenu() throws Exception {
        // Phone.toMenu restarts the menu state, so the menu images are loaded again after a test
        // has swapped them.
        Phone.toMenu();
    }

    @Test
    public void aScreensImageSetLoadsWithoutItsSkippedEntries() {
        Renderer.loadImages(new short[]{0, -1, 3});
        assertEquals(2, Renderer.loadTotal);
        assertEquals(0, Renderer.loadProgress);
        Renderer.loadPending();
        assertEquals(2, Renderer.loadProgress);
        assertFalse(Renderer.loading);
        assertNotNull(Renderer.images[0][0]);
        assertNotNull(Renderer.images[3][0]);
        // images outside the set are released
        assertNull(Renderer.images[4][0]);
        assertEquals(84, ((Image) Renderer.images[0][0]).getWidth());
    }

    @Test
    public void textWrapsAtWordsWithinTheWidth() {
        short[] ids = {132, 1, 133};
        Renderer.layoutText(ids, 1000, 1, 0);
        assertEquals(3, Renderer.lineCount);
        Renderer.layoutText(ids, 60, 1, 0);
        assertTrue(Renderer.lineCount > 4);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < Renderer.lineCount; i++) {
            String line = Renderer.lines[i];
            assertTrue(line, Renderer.textWidth(1, line) <= 60 || line.indexOf(' ') < 0);
            if (line.equals(" ")) {
                assertEquals(Main.strings[132].trim(), joined.toString().trim());
                joined = new StringBuffer();
            } else {
                joined.append(line).append(' ');
            }
        }
        assertEquals(Main.strings[133], joined.toString().trim());
    }

    @Test
    public void aTextBlockTypesOutNoMoreThanItsCount() {
        short[] ids = {132};
        Renderer.layoutText(ids, 100, 1, 0);
        int firstLine = Renderer.lines[0].length();
        int height = Renderer.fontHeights[1];
        assertFalse(inked(ids, 0, 0, height));
        assertTrue(inked(ids, firstLine, 0, height));
        assertFalse(inked(ids, firstLine, height, 2 * height));
        assertTrue(inked(ids, firstLine + 1, height, 2 * height));
    }

    /** Draws the block typed out to chars on black, and tells whether rows top to bottom got ink. */
    private static boolean inked(short[] ids, int chars, int top, int bottom) {
        // The canvas is filled black first, and any pixel whose colour bits are not zero counts as
        // ink, whatever its alpha.
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        Renderer.drawTextBlock(g, ids, 0, 0, 100, 1, Renderer.fontHeights[1], Graphics.TOP | Graphics.LEFT, chars);
        int[] rgb = new int[128 * (bottom - top)];
        image.getRGB(rgb, 0, 128, 0, top, 128, bottom - top);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0) {
                return true;
            }
        }
        return false;
    }
}
