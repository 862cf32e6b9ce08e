/*
 * Full-screen canvas that loads the loading-bar, tile and shading images once, at construction.
 * Each paint draws either a loading bar or the screen chosen by Main.gameState. Key events are
 * turned into bit sets, which the screens read through consumeKey, consumeGameAction and
 * consumeSoftKey; each of these tests one flag and can clear it. keyPressed stores the key first
 * and only then calls the current screen's handleInput, so that screen can consume the press at
 * once. Soft keys go into softKeyPressed and are kept out of the game-action set. All state is
 * static and shared with other classes, and instance points at the newest canvas.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas {
    public static GameCanvas instance = null;
    /**
     * Sprite ids for the key hints. primaryOverlay and secondaryOverlay index into this array, and
     * index 0 means no hint is drawn.
     */
    public static final byte[] keyMap = new byte[]{0, 77, 78, 79, 80, 81, 82};
    public static byte primaryOverlay = 0;
    public static byte secondaryOverlay = 0;
    public static boolean vibraAvailable = true;
    public static boolean vibraEnabled = true;
    /**
     * One flag per soft key: index 0 is key code -6, 1 is -7 and 2 is -8. This class sets no other
     * index.
     */
    public static boolean[] softKeyPressed = new boolean[5];
    public static Random random = new Random(0);
    public static Image loadingImage;
    public static int loadingHeight;
    public static int loadingWidth;
    public static byte tileCount = 2;
    public static Image[] tileImages = new Image[tileCount];
    public static int[] tileHeights = new int[tileCount];
    public static Image shadingImage;
    public static int shadingHeight;
    // bit sets of held game actions and key codes, 64 per entry
    public static final long[] gameActionStates = new long[]{0, 0};
    /**
     * gameActionStates covers actions 0 to 127 and keyStates covers key codes 0 to 255. For
     * example, code 130 is bit 2 of entry 2, since 130 >> 6 is 2 and 130 % 64 is 2.
     */
    public static final long[] keyStates = new long[]{0, 0, 0, 0};

    /**
     * instance is set first, and the renderer is initialised between two garbage collections. If
     * any image fails to load the exception is swallowed, so that image and every later one stay
     * null and their sizes stay zero.
     */
    public GameCanvas() {
        instance = this;
        setFullScreenMode(true);
        System.gc();
        Renderer.init();
        System.gc();
        try {
            loadingImage = Image.createImage("/PT3_loading.png");
            loadingHeight = loadingImage.getHeight();
            loadingWidth = loadingImage.getWidth();
            for (int counter = 0; counter < tileCount; counter++) {
                // With tileCount 2 this loads /PT3_tile00.png and then /PT3_tile01.png.
                tileImages[counter] = Image.createImage("/PT3_tile0" + counter + ".png");
                tileHeights[counter] = tileImages[counter].getHeight();
            }
            shadingImage = Image.createImage("/Shading.png");
            shadingHeight = shadingImage.getHeight();
        } catch (Exception ex) {
        }
    }

    public final void paint(Graphics graphics) {
        try {
            // beginFrame runs before any branch, so both the loading bar and every screen draw on
            // a frame the renderer has already set up.
            Renderer.beginFrame(graphics);
            try {
                if (Renderer.loading) {
                    drawLoading(graphics);
                    return;
                }
                // Until Main.stateReady is set, or while the state is 0, nothing is drawn here
                // apart from the border below.
                if (Main.gameState > 0 && Main.stateReady) {
                    switch (Main.gameState) {
                        case 1:
                            MenuScreen.paintMode(graphics);
                            break;
                        case 2:
                            GameScreen.paint(graphics);
                            break;
                        case 3:
                            MatchScreen.paint(graphics);
                            break;
                        default:
                            break;
                    }
                    // Paused: the 128x128 field is dimmed and a panel two font-0 lines high is
                    // centred on row 64, with one-pixel rules on its top and bottom edges. String
                    // 220 is centred at 64,64, and the key hints are replaced by keyMap[2] in the
                    // bottom-right corner.
                    if (Main.ms_bPauseMenu) {
                        Renderer.shadeRect(graphics, 0, 0, 128, 128);
                        Renderer.drawPanel(graphics, 0, 0, 64 - Renderer.fontHeights[0], 128, 2 * Renderer.fontHeights[0]);
                        graphics.setColor(15663104);
                        graphics.fillRect(0, 64 - Renderer.fontHeights[0], 128, 1);
                        graphics.fillRect(0, 64 + Renderer.fontHeights[0], 128, 1);
                        Renderer.drawText(graphics, 0, Main.strings[220], 64, 64, 3);
                        Renderer.drawSprite(keyMap[2], 127, 127, 0, 0);
                    } else {
                        // When not paused, the primary hint sits in the bottom-left corner and the
                        // secondary hint in the bottom-right.
                        if (primaryOverlay != 0) {
                            Renderer.drawSprite(keyMap[primaryOverlay], 1, 127, 0, 0);
                        }
                        if (secondaryOverlay != 0) {
                            Renderer.drawSprite(keyMap[secondaryOverlay], 127, 127, 0, 0);
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Cleared only after non-loading frames, because the loading branch returns before it
            // gets here.
            Main.ms_bUnpauseFirstFrame = false;
            // black out the area outside the 128x128 play field
            graphics.setClip(0, 0, 148, 148);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 128, 133, 20);
            graphics.fillRect(128, 0, 20, 133);
            // paint returns with the clip left at the 128x128 field.
            graphics.setClip(0, 0, 128, 128);
        } catch (Exception e2) {
        }
    }

    private static void drawLoading(Graphics g) {
        // In the compact bar the fill width is 63 * loadProgress / loadTotal. For example, 5 of 10
        // gives 31, drawn as two-pixel columns at i = 0, 2, ..., 30.
        if (Renderer.compactLoading) {
            int fillWidth = ((69 - 6) * Renderer.loadProgress) / Renderer.loadTotal;
            int fillHeight = 7 - 3;
            g.setColor(16777215);
            g.drawRect(29, 115 - 1, 69, 6 + 1);
            for (int i = 0; i < fillWidth; i += 2) {
                // Green and blue rise by 3 per pixel of bar, capped at 255, so the fill shades
                // from red toward white.
                g.setColor(255, Math.min(255, i * 3), Math.min(255, i * 3));
                g.fillRect(32 + i, 116, 2, fillHeight);
            }
        } else {
            Renderer.drawPanel(g, 0, 0, 0, 128, 128);
            // The image is centred on 64,64 and moved down one font-1 line. The offsets x % 3 and
            // y % 3 + 1 then shift it by 0 to 2 and 1 to 3 pixels; a 64-pixel-wide image gives x
            // 32 and is drawn at x 34.
            int x = 64 - (loadingWidth / 2);
            int y = (64 - (loadingHeight / 2)) + Renderer.fontHeights[1];
            // The fill reaches loadingWidth - 1 only when loadProgress equals loadTotal.
            int fillWidth = (Renderer.loadProgress * (loadingWidth - 1)) / Renderer.loadTotal;
            int fillHeight = loadingHeight - 1;
            // String 170 is centred one font-0 line above the bar.
            Renderer.drawText(g, 0, Main.strings[170], 64, (y + (y % 3 + 1)) - Renderer.fontHeights[0], 3);
            g.setColor(0);
            // The black backing and the coloured columns are drawn first at the image's origin,
            // and the image is then drawn over them.
            g.fillRect(x + (x % 3), y + (y % 3 + 1), loadingWidth - 1, fillHeight);
            for (int i2 = 0; i2 < fillWidth; i2 += 2) {
                g.setColor(255, Math.min(255, i2 * 3), Math.min(255, i2 * 3));
                g.fillRect((x + (x % 3)) + i2, y + (y % 3 + 1), 2, fillHeight);
            }
            g.drawImage(loadingImage, x + (x % 3), y + (y % 3 + 1), 0);
        }
    }

    public final void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        boolean softKey = false;
        // Every press clears all soft-key flags first, so at most one soft key is pending: the one
        // from this press, if any.
        for (int key = 0; key < softKeyPressed.length; key++) {
            softKeyPressed[key] = false;
        }
        if (keyCode >= 0) {
            if (keyCode == -6) {
                softKeyPressed[0] = true;
                softKey = true;
            } else if (keyCode == -7) {
                softKeyPressed[1] = true;
                softKey = true;
            } else if (keyCode < 256) {
                // Codes 0 to 255 set bit keyCode % 64 of entry keyCode >> 6. Higher codes are not
                // stored in keyStates.
                keyStates[keyCode >> 6] = keyStates[keyCode >> 6] | (1L << (keyCode % 64));
            }
        } else {
            switch (keyCode) {
                case -8:
                    softKeyPressed[2] = true;
                    softKey = true;
                    break;
                case -7:
                    softKeyPressed[1] = true;
                    softKey = true;
                    break;
                case -6:
                    softKeyPressed[0] = true;
                    softKey = true;
                    break;
                default:
                    break;
            }
        }
        if (!softKey) {
            // Any key that is not a soft key, including negative codes other than -6, -7 and -8,
            // is stored under the game action that getGameAction returns for it.
            keyCode = getGameAction(keyCode);
            gameActionStates[keyCode >> 6] = gameActionStates[keyCode >> 6] | (1L << (keyCode % 64));
        }
        try {
            // While Main.inputBlocked is true the screen is not called, and the bit just set stays
            // set for later reads.
            if (!Main.inputBlocked && Main.gameState > 0 && Main.stateReady) {
                switch (Main.gameState) {
                    case 1:
                        MenuScreen.handleInput();
                        break;
                    case 2:
                        GameScreen.handleInput();
                        break;
                    case 3:
                        MatchScreen.handleInput();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
        // On release only the -6 and -7 soft-key flags are cleared. A -8 flag stays set until it
        // is consumed or another key is pressed.
        if (keyCode >= 0 || keyCode == -6 || keyCode == -7) {
            if (keyCode == -6) {
                softKeyPressed[0] = false;
            } else if (keyCode == -7) {
                softKeyPressed[1] = false;
            } else if (keyCode < 256) {
                keyStates[keyCode >> 6] = keyStates[keyCode >> 6] & ((1L << (keyCode % 64)) ^ -1);
            }
        }
        // The game-action bit for the key is cleared on every release, soft keys included.
        keyCode = getGameAction(keyCode);
        gameActionStates[keyCode >> 6] = gameActionStates[keyCode >> 6] & ((1L << (keyCode % 64)) ^ -1);
        // Only the match screen is told about releases.
        if (Main.gameState == 3) {
            MatchScreen.handleKeyRelease();
        }
    }

    /**
     * Returns whether the soft key was pending and clears it, so each press is reported once.
     */
    public static final boolean consumeSoftKey(int key) {
        boolean pressed = softKeyPressed[key];
        softKeyPressed[key] = false;
        return pressed;
    }

    /**
     * With consume false this only tests the bit. With consume true it also clears it, so a second
     * call returns false until the key is pressed again.
     */
    public static final boolean consumeGameAction(int gameAction, boolean consume) {
        boolean result = (gameActionStates[gameAction >> 6] & (1L << (gameAction % 64))) != 0;
        if (consume) {
            gameActionStates[gameAction >> 6] = gameActionStates[gameAction >> 6] & ((1L << (gameAction % 64)) ^ -1);
        }
        return result;
    }

    public static final boolean consumeKey(int key, boolean consume) {
        boolean result = (keyStates[key >> 6] & (1L << (key % 64))) != 0;
        if (consume) {
            keyStates[key >> 6] = keyStates[key >> 6] & ((1L << (key % 64)) ^ -1);
        }
        return result;
    }

    public final void hideNotify() {
        Main.onHide();
    }

    public final void showNotify() {
        Main.onShow();
    }

    /**
     * time is passed to DeviceControl.startVibra with strength 50. Any exception turns vibration
     * off for the rest of the run by clearing both flags.
     */
    public static void vibrate(int time) {
        try {
            if (vibraEnabled && vibraAvailable) {
                DeviceControl.startVibra(50, time);
            }
        } catch (Exception ex) {
            vibraAvailable = false;
            vibraEnabled = false;
        }
    }
}
