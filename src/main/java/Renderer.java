import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's drawing code: the sprite table and the images it names, text in the host's system
 * fonts, tiled panels, shading and particles. Every screen draws through these static members.
 */
public final class Renderer {
    /**
     * Static members only; the class is never instantiated.
     */
    private Renderer() {}

    // spriteTable[id] = {image id, x in the image, y in the image, width, height, left extent, top extent}
    public static short[][] spriteTable;
    // images[imageId][0] is the loaded Image, or null while that image is not in the current set
    public static Object[][] images;
    // image ids run up to 55, the largest that a screen's image set names
    private static final int IMAGE_COUNT = 56;
    /**
     * Holds the most recently loaded image, so a second loadImage call with the same id returns it
     * without reading the JAR again.
     */
    public static Image cachedImage;
    private static int cachedImageId = -1;

    public static boolean loading;
    public static boolean compactLoading;
    public static int loadProgress;
    /**
     * loadImages resets this to the number of non-negative ids, which is 0 when every id is -1.
     */
    public static int loadTotal = 1;
    private static short[] pendingIds;

    public static Graphics target;

    public static final Font[] fonts = new Font[2];
    public static final int[] fontHeights = new int[2];
    public static final int[] lineOffsets = new int[2];
    private static final int[] fontColors = {0xFFFFFF, 0xE0E0E0};

    // the laid-out text: the ids it was made from, and its lines
    public static short[] pendingText;
    public static int lineCount;
    static String[] lines = new String[0];
    private static int layoutWidth;
    private static int layoutFont;

    // sine in 16.16 fixed point, 512 units a turn, with a quarter turn more so cosine reads sinTable[a + 128]
    public static final int[] sinTable = new int[640];

    private static final int MAX_PARTICLES = 64;
    // x, y (both 16.16), dx, dy, width, height, frames left, colour
    private static final int[][] particles = new int[MAX_PARTICLES][8];

    /**
     * Runs once. A second call returns at the spriteTable check, so the fonts and tables are built
     * a single time.
     */
    public static void init() {
        if (spriteTable != null) {
            return;
        }
        // With 512 units a turn, i = 128 is a quarter turn, so sinTable[128] = 65536 and
        // sinTable[256] is about 0. The extra 128 entries let sinTable[a + 128] read cosine for
        // any a in 0..511 without wrapping.
        for (int i = 0; i < sinTable.length; i++) {
            sinTable[i] = (int) (Math.sin(i * Math.PI / 256) * 65536);
        }
        fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        for (int i = 0; i < fonts.length; i++) {
            fontHeights[i] = fonts[i].getHeight();
            // Half the font height. For a 14-pixel font this is 7.
            lineOffsets[i] = fontHeights[i] / 2;
        }
        spriteTable = readSpriteTable("/sprites.txt");
        images = new Object[IMAGE_COUNT][1];
    }

    /** Reads lines of "sprite image x y width height leftExtent topExtent"; sprites not listed have image -1. */
    private static short[][] readSpriteTable(String name) {
        // Sprite ids must be 0..143. An id outside that range in the file throws, and so does a
        // token that is not a number.
        short[][] table = new short[144][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[]{-1, 0, 0, 0, 0, 0, 0};
        }
        String[] lines = Main.readLines(readResource(name));
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l].trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // The sprite id plus seven fields. A line with fewer tokens leaves the rest 0, and
            // tokens past the eighth are ignored.
            short[] row = new short[8];
            int count = 0;
            int pos = 0;
            while (pos < line.length() && count < row.length) {
                int next = line.indexOf(' ', pos);
                if (next < 0) {
                    next = line.length();
                }
                // Repeated spaces give empty tokens, which are skipped.
                if (next > pos) {
                    row[count++] = Short.parseShort(line.substring(pos, next));
                }
                pos = next + 1;
            }
            // Field 0 is the sprite id and picks the row. The next seven fields overwrite that
            // row's default.
            System.arraycopy(row, 1, table[row[0]], 0, 7);
        }
        return table;
    }

    /** A UTF-8 text resource of the JAR, or "" when it is missing. */
    public static String readResource(String name) {
        try {
            InputStream in = Renderer.class.getResourceAsStream(name);
            if (in == null) {
                return "";
            }
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (java.io.IOException e) {
            return "";
        }
    }

    public static void beginFrame(Graphics g) {
        target = g;
    }

    // ---------- images ----------

    /** Names the set of images a screen needs; -1 entries are skipped. loadPending loads it. */
    public static void loadImages(short[] ids) {
        pendingIds = ids;
        loadTotal = 0;
        // Duplicate ids are counted each time, and loadPending advances loadProgress for each of
        // them, so the two counts still meet.
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] >= 0) {
                loadTotal++;
            }
        }
        loadProgress = 0;
    }

    /** Loads the named set and releases the images outside it; loadProgress counts up to loadTotal. */
    public static void loadPending() {
        if (pendingIds == null) {
            loading = false;
            return;
        }
        loading = true;
        // Ids outside 0..55 throw here.
        boolean[] keep = new boolean[images.length];
        for (int i = 0; i < pendingIds.length; i++) {
            if (pendingIds[i] >= 0) {
                keep[pendingIds[i]] = true;
            }
        }
        // Images outside the new set are dropped before any new one loads, so the old and new sets
        // are not held in memory together.
        for (int i = 0; i < images.length; i++) {
            if (!keep[i]) {
                images[i][0] = null;
            }
        }
        for (int i = 0; i < pendingIds.length; i++) {
            int id = pendingIds[i];
            if (id < 0) {
                continue;
            }
            // Images kept from the previous set are not reloaded, but they still advance
            // loadProgress.
            if (images[id][0] == null) {
                images[id][0] = loadImage(id);
            }
            loadProgress++;
            // Repaints after each image so a progress display can be drawn while loading runs.
            if (GameCanvas.instance != null) {
                GameCanvas.instance.repaint();
            }
        }
        pendingIds = null;
        // Drops the extra reference to the last loaded image. After this, an image released by a
        // later set can be freed.
        cachedImage = null;
        cachedImageId = -1;
        System.gc();
        loading = false;
        compactLoading = false;
    }

    /** Loads one image from the JAR; the last one loaded is kept in cachedImage. */
    public static Image loadImage(int id) {
        if (id == cachedImageId && cachedImage != null) {
            return cachedImage;
        }
        try {
            // The id is zero-padded to two digits: id 7 reads "/PT3_07.png" and id 42 reads
            // "/PT3_42.png".
            cachedImage = Image.createImage("/PT3_" + (id < 10 ? "0" : "") + id + ".png");
            cachedImageId = id;
        } catch (java.io.IOException e) {
            // A missing image leaves null, which drawSprite then skips.
            cachedImage = null;
            cachedImageId = -1;
        }
        return cachedImage;
    }

    /** Draws sprite id on target with its reference point at x, y; sprites on unloaded images are skipped. */
    public static void drawSprite(int id, int x, int y, int unused1, int unused2) {
        short[] s = spriteTable[id];
        if (s[0] < 0 || target == null) {
            return;
        }
        Image image = (Image) images[s[0]][0];
        if (image == null) {
            return;
        }
        // The extents shift the reference point to the top-left corner. With extents 8 and 16,
        // drawing at (100, 50) puts the corner at (92, 34). Transform 0 draws the region
        // unrotated.
        target.drawRegion(image, s[1], s[2], s[3], s[4], 0, x - s[5], y - s[6], Graphics.TOP | Graphics.LEFT);
    }

    // ---------- panels, shading, particles ----------

    public static void drawPanel(Graphics g, int style, int x, int y, int w, int h) {
        tile(g, GameCanvas.tileImages[style], x, y, w, h);
    }

    public static void shadeRect(Graphics g, int x, int y, int w, int h) {
        tile(g, GameCanvas.shadingImage, x, y, w, h);
    }

    private static void tile(Graphics g, Image image, int x, int y, int w, int h) {
        if (image == null || w <= 0 || h <= 0) {
            return;
        }
        // The caller's clip is saved and restored exactly, so tiling leaves the clip unchanged.
        // clipRect intersects with that clip, so partial tiles at the right and bottom edges are
        // cut off.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int iw = image.getWidth();
        int ih = image.getHeight();
        for (int ty = y; ty < y + h; ty += ih) {
            for (int tx = x; tx < x + w; tx += iw) {
                g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Takes the first slot whose frames count is 0 or less. When all 64 slots are live, the new
     * particle is dropped. Speeds are whole pixels per frame, -128..127.
     */
    public static void spawnParticle(int x, int y, byte dx, byte dy, byte w, byte h, byte frames, int color) {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            int[] p = particles[i];
            if (p[6] <= 0) {
                p[0] = x << 16;
                p[1] = y << 16;
                p[2] = dx;
                p[3] = dy;
                p[4] = w;
                p[5] = h;
                p[6] = frames;
                p[7] = color;
                return;
            }
        }
    }

    /** Moves every live particle by steps frames and draws it. */
    public static void drawParticles(Graphics g, int steps) {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            int[] p = particles[i];
            if (p[6] <= 0) {
                continue;
            }
            // Advancing by steps frames at once keeps particle speed independent of the frame
            // rate.
            p[0] += (p[2] << 16) * steps;
            p[1] += (p[3] << 16) * steps;
            // The count can go below zero. The particle is still drawn this once, then its slot
            // becomes free.
            p[6] -= steps;
            g.setColor(p[7]);
            g.fillRect(p[0] >> 16, p[1] >> 16, p[4], p[5]);
        }
    }

    // ---------- text ----------

    public static int textWidth(int font, String s) {
        return fonts[font].stringWidth(s);
    }

    /** Draws text with a MIDP anchor, VCENTER and BASELINE included; the caller's colour is kept. */
    public static void drawText(Graphics g, int font, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        Font f = fonts[font];
        // All anchor handling is done here, and drawString always gets TOP|LEFT. This is why
        // VCENTER works, even though drawString does not accept it.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= f.stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f.stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= f.getBaselinePosition();
        }
        int color = g.getColor();
        g.setFont(f);
        // Each font has its own fixed colour. The colour set on g only survives across this call.
        g.setColor(fontColors[font]);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
    }

    /** Word-wraps the texts ids to width in font; lineCount and the lines follow. */
    public static void layoutText(short[] ids, int width, int font, int unused) {
        java.util.Vector out = new java.util.Vector();
        for (int i = 0; i < ids.length; i++) {
            String text = Main.strings[ids[i]];
            int start = 0;
            // Each text starts on a new line. An empty text still yields one empty line.
            do {
                int fit = -1;
                int pos = start;
                while (true) {
                    int next = text.indexOf(' ', pos);
                    if (next < 0) {
                        next = text.length();
                    }
                    // A line always takes at least its first word, even when that word alone is
                    // wider than width.
                    if (fit >= 0 && textWidth(font, text.substring(start, next)) > width) {
                        break;
                    }
                    fit = next;
                    if (next >= text.length()) {
                        break;
                    }
                    pos = next + 1;
                }
                out.addElement(text.substring(start, fit));
                start = fit;
                // Spaces at a break are dropped rather than starting the next line.
                while (start < text.length() && text.charAt(start) == ' ') {
                    start++;
                }
            } while (start < text.length());
        }
        lines = new String[out.size()];
        out.copyInto(lines);
        lineCount = lines.length;
        // Kept by reference. drawTextBlock compares arrays by identity, so changing this array's
        // contents in place keeps the old lines.
        pendingText = ids;
        layoutWidth = width;
        layoutFont = font;
    }

    /** Draws the wrapped texts ids, a line every lineHeight, showing no more than chars characters. */
    public static void drawTextBlock(Graphics g, short[] ids, int x, int y, int width, int font, int lineHeight,
                                     int anchor, int chars) {
        if (ids != pendingText || width != layoutWidth || font != layoutFont) {
            layoutText(ids, width, font, 0);
        }
        // chars reveals text across lines. With lines "Hello" and "world" and chars 7, it draws
        // "Hello" and "wo". Spaces dropped at breaks are not counted.
        for (int i = 0; i < lines.length && chars > 0; i++) {
            String line = lines[i];
            drawText(g, font, line.substring(0, Math.min(line.length(), chars)), x, y + i * lineHeight, anchor);
            chars -= line.length();
        }
    }
}
