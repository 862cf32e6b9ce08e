/*
 * Runs the game's front-end screens as a state machine keyed by the integer `mode`. The screens
 * are a splash sequence, list and ring menus built on SlotReel, match setup, fighter picking, name
 * entry, paged info screens and a closing sequence. A screen is requested by setting
 * `pendingMode`; the next `updateMode` sees it differ from `mode` and calls `enterMode`, which
 * resets per-screen timers and overlay codes, loads images and configures SlotReel before making
 * the mode current. `handleInput` reads keys and either requests a screen or calls `enterMode`
 * directly, `updateMode` advances timers and reacts to SlotReel results, and `paintMode` draws the
 * current screen. The mode-indexed tables `titleIndexByMode`, `nextModeOnBack`, `nextModeByItem`
 * and `itemTextByMode` each have 22 entries, covering modes 0 to 21.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static and no constructor is declared, so callers use the class directly and all
 * screens share one set of state.
 */
public final class MenuScreen {
    /**
     * Current screen id. It is -1 between `startGame` and the first `enterMode`, and otherwise
     * indexes the 22-entry per-mode tables.
     */
    public static int mode;
    /**
     * Requested screen. Whenever it differs from `mode`, the next `updateMode` enters it, and
     * `enterMode` writes the entered mode back here so both stay equal until the next request.
     */
    public static int pendingMode;
    /**
     * Sum of `Main.ms_iFrameTicks` since the current mode was entered. `enterMode` zeroes it.
     */
    public static int modeTime;
    /**
     * Update count since the mode was entered, advanced once per `updateMode`. It drives text
     * reveal, blinking and the credit scroll, and the closing sequence resets it between steps.
     */
    public static int animTick;
    /**
     * Counts `paintMode` calls. Several screens repaint their background only while it is 2 or
     * less, so zeroing it forces a full redraw on the next paints.
     */
    public static int screenTime;

    /**
     * Mode that the tab zoom in mode 12 requests once its fade reaches zero. `startGame` presets
     * 5, and entering mode 12 sets it from `tabPositions`.
     */
    public static int selectedRow;

    public static int entryIndex;
    /**
     * False while `enterMode` rebuilds screen state, so `paintMode` skips drawing during a switch.
     */
    public static boolean modeActive;

    // ---------- static text ----------
    public static final short[][] titleTextIds = { {197} };

    // dynamic items (if any)
    public static short[][] dynamicItems = new short[3][];

    // header height
    public static int headerHeight = Renderer.spriteTable[21][4];

    /**
     * Sprite id of the chosen tab icon. `drawHud` draws it in the header at 17,12, and modes 12
     * and 13 slide it between there and the ring.
     */
    public static int iconId;
    /**
     * Fade level for modes 3, 12 and 13. It starts at 256 and is halved on every paint (256, 128,
     * ... 1, 0), so a transition lasts nine paints.
     */
    public static int fadeAmount;
    /**
     * Text ids laid out as the centred banner in mode 16.
     */
    public static final short[] bannerTextIds = { 148 };

    // ---------- match types ----------
    public static byte matchTypeCount = 4;
    /**
     * When set, mode 17 counts 9 fighters (`fighterTotal - 1`) instead of 8.
     */
    public static boolean secondPageFlag;
    public static boolean[] unlockedFlags = new boolean[13];

    /**
     * Sum of frame ticks in every mode except 4, 12 and 13. It sets the height of the red bar
     * stack and the length of the header lines in `drawHud`, and mode 4 zeroes it on confirm.
     */
    public static int elapsedTicks;

    /**
     * SlotReel selection seen on the previous input call. A change restarts the mode-5 reveal by
     * zeroing `slideCounter`.
     */
    public static int lastSelection;
    /**
     * Vertical distance in pixels between list rows, set to 15 when a list screen is entered.
     */
    public static int itemSpacing;
    public static int vibrateCount;

    // ---------- cursor ----------
    public static int matchType;
    /**
     * Number of players on the match setup screen. It wraps between 1 and 2, and match types 8 and
     * 9 force it to 1.
     */
    public static int playerCount;
    /**
     * Rounds on the match setup screen. It wraps within 1 to 5.
     */
    public static int roundCount;

    // ---------- menu rows ----------
    public static int itemRows;
    /**
     * Row under the cursor in mode 6, from 0 to `menuItemCount - 1`. Rows 0 to 2 edit values, and
     * row 3 is the confirm row that enters mode 17.
     */
    public static byte cursorPos;

    // =========================================================
    // TEXT IDS / MENUS
    // =========================================================

    public static final short[] menuTextIds = { 120, 123, 125, 116 };

    /**
     * Four rows, one per entry of `menuTextIds`.
     */
    public static final byte menuItemCount = (byte) menuTextIds.length;

    // title string id by mode
    public static final short[] titleIndexByMode = {
            -1, 107, 107, -1, 108, 109, 110, 111, 112,
            114, 112, 113, -1, -1, -1, 121, 110, 124, 126, 127, 107, -1
    };

    // tab icons
    public static final short[][] tabRows = {
            {0, 6}, {1, 7}, {2, 8}, {3, 9},
            {4, 10}, {5, 11}, {139, 140}
    };

    /**
     * Despite the name, these values are copied into `tabPositions` and then used as the mode that
     * the zoom out of mode 12 requests. For example, choosing the first tab leads to mode 5.
     */
    public static final int[] tabWidths = { 5, 16, 7, 10, 11, 9, 15 };

    // mode to go to when the back key is pressed
    public static final short[] nextModeOnBack = {
            -1, 7, -1, -1, -1, 13, 13, 13, 13, 13,
            13, 13, -1, -1, -1, 13, 13, 6, 5, 18, -1, -1
    };

    // next mode for each item
    public static final short[][] nextModeByItem = {
            null, { 7, 7, 7, 7, 7 }, {3, 3, 3, 3},
            null, null,
            { 18, -1 },
            null, {1, 1, 1}, {10, 11}, {13, 14},
            null, null, null, null, null, {13, 14},
            null, { -1,-1,-1,-1,-1, -1,-1 },
            null, null, null, null
    };

    // menu item text ids by mode
    public static final short[][][] itemTextByMode = {
            null, {{52}, {53}, {54}, {55}, {56}}, {{166}, {167}, {168}, {169}},
            null, {{109}, {110}, {111}, {112}, {113}, {114}, {121}}, {{115}, {116}},
            {{128}}, {{166, 167, 168, 169}, {163, 164}, {119}}, {{112}, {113}},
            {{162}, {161}}, null, null, null, null, null,
            {{162}, {161}}, null, null, null, null, null, null
    };

    /**
     * Set false on entering mode 9 and true on entering mode 15. Entering mode 14 then either
     * retries the match or quits based on it.
     */
    public static boolean retryEnabled;

    // =========================================================
    // SCREEN STATE
    // =========================================================

    public static boolean hasBonusTab;

    // chapter / preview
    public static final short[] previewTextIds = { 129 };

    /**
     * Left and right page arrows for mode 10. `updateMode` recomputes both from `stageIndex` every
     * update, hiding the left one on the first page and the right one on the last.
     */
    public static boolean stageLeftArrow;
    public static boolean stageRightArrow;

    /**
     * Current page of `stageFrames`, from 0 to 10. Page 4 is stepped over unless
     * `Main.showBonusPage` is set.
     */
    public static int stageIndex;

    /**
     * One text block per page of mode 10, drawn with `Renderer.drawTextBlock` at 11,30 with width
     * 107.
     */
    public static short[][] stageFrames = {
            {1,1,130}, {131,1,132}, {131,1,133}, {131,1,134},
            {217,1,218}, {135,1,136}, {137,1,138},
            {139,1,140,1,141}, {139,1,140,1,142,143},
            {139,1,144,1,145}, {139,1,144,1,146,147}
    };

    // tier / title page
    public static boolean tierLeftArrow;
    /**
     * Page arrows for mode 11, kept in step with `tierIndex` by `updateMode` like the stage
     * arrows.
     */
    public static boolean tierRightArrow;
    public static int tierIndex;

    public static final short[][] tierItems = {
            {71,1,149},
            {150,72,1,151,73,1,74,72},
            {72,75,1,73,76},
            {57,72,1,58,73,1,59},
            {1,1,60,61,62},
            {63,64,65,66,67,1,68,69,70},
            {153,1,154,77},
            {155,1,156,78,1,158,80,1,157,79},
            {155,1,159,81,1,160,82}
    };

    // =========================================================
    // FIGHTERS
    // =========================================================

    // icon crop offsets
    public static final int[][] iconOffsets = {
            {31,16}, {22,14}, {20,13}, {18,13},
            {23,13}, {21,12}, {34,15}, {23,16},
            {30,16}, {30,12}
    };

    // fighter data
    public static final int[][] fighterData = {
            {29,9,221,238,1}, {24,8,226,240,2}, {35,7,227,241,2},
            {51,6,228,243,3}, {49,5,223,244,4}, {31,4,222,231,4},
            {31,2,225,239,5}, {45,3,224,242,5}, {47,1,221,230,6},
            {36,16,221,245,0}
    };

    /**
     * Ten fighters. This sizes the icon caches and sets the selection counts `fighterTotal - 2`
     * and `fighterTotal - 1`.
     */
    public static final int fighterTotal = fighterData.length;

    /**
     * 26x26 icons built lazily by `updateFighterIcon` and dropped by `clearFighterIcons`.
     */
    public static Image[] fighterIcons = new Image[fighterTotal];
    /**
     * Graphics for each cached icon, kept so an icon can be repainted in place when its colour
     * state changes.
     */
    public static Graphics[] fighterGraphics = new Graphics[fighterTotal];
    /**
     * Colour state (0 or 1) each icon was last drawn with. It lets `updateFighterIcon` skip
     * redundant redraws.
     */
    public static byte[] fighterIconState = new byte[fighterTotal];

    // =========================================================
    // PLAYER NAME / SLOT CYCLE
    // =========================================================

    public static byte selectedFighter;
    /**
     * Fighter index shown in the second slot of mode 17.
     */
    public static byte selectedOpponent;
    /**
     * Slot that the left and right keys change in mode 17: 0 for the first slot and 1 for the
     * second. The other slot is shaded.
     */
    public static byte focusField;

    public static int[] fighterBest = new int[fighterData.length];
    /**
     * Three string ids per fighter, filled by the static initializer. Columns 0 and 2 form the
     * name line and column 1 is shown in quotes.
     */
    public static int[][] fighterTextIds = new int[fighterData.length][3];

    // player name
    public static int nameCursor;
    /**
     * Hold counter for name entry. It rises while key 0 is held, falls while key 1 is held and
     * returns to 0 when neither is down.
     */
    public static int nameHoldCount;

    /**
     * Name built in mode 19 from `nameLetters`, with surrounding spaces trimmed. Mode 5 shows it
     * in quotes.
     */
    public static String playerName;

    /**
     * Eight indexes into `letterTable`, one per name position. Index 0 is a space, and `trim`
     * drops such spaces from both ends of the name.
     */
    public static int[] nameLetters = new int[8];

    // =========================================================
    // CINEMATIC / SLIDE
    // =========================================================

    public static boolean hasSavedCareer;

    /**
     * Frame counter for the mode-5 reveal under the list. It is zeroed on entering mode 5 and
     * whenever the selection changes.
     */
    public static int slideCounter;
    /**
     * Height of the off-screen slide image. It is set only when a saved career exists.
     */
    public static int slideHeight;
    /**
     * Top y of the slide area, placed 5 px below the list rows when mode 5 is entered.
     */
    public static int slideY;

    public static String slideLabel;

    /**
     * Off-screen slide and its Graphics. Both are built once when mode 5 has a saved career,
     * reused on later visits, and nulled on leaving mode 5 by a choice or the back key.
     */
    public static Graphics slideGraphics;
    public static Image slideImage;

    // =========================================================
    // END SCREEN
    // =========================================================

    public static boolean hasStarted;

    /**
     * Phase of the closing sequence in mode 21: 0 shows the first text frames, 1 scrolls the
     * credit pages and 2 shows the remaining frames.
     */
    public static byte modeStage;
    /**
     * Ticks in mode 21, held at 0 while the slide-in sprite is still moving.
     */
    public static byte modeTicks;
    /**
     * Index into `endFrames`. Stage 0 shows frames 0 and 1, and stage 2 moves on through frames 2
     * and 3.
     */
    public static byte modeFrame;

    /**
     * X of sprite 39 as it slides in from the right in modes 16 and 21. Each paint moves it a
     * third of the remaining distance plus one pixel.
     */
    public static short scrollX;

    public static final short[][] endFrames = {
            {274}, {275}, {276}, {277}
    };


    // =========================================================
    // TAB MENU
    // =========================================================

    public static int[] tabPositions;
    /**
     * Ring index last chosen on the tab menu. It is passed back to `SlotReel.initRing` so the ring
     * reopens on the same tab.
     */
    public static int selectedTab;
    /**
     * Holds a loaded sprite only during `updateFighterIcon`, which nulls it on return.
     */
    public static Image tempImage;

    // =========================================================
    // MODE CONTROL
    // =========================================================

    public static boolean isFirstRun = true;

    /**
     * True when the front end was reached from the splash rather than from the closing sequence.
     * It makes mode 20 continue to mode 1, hides the header icon in mode 1, and disables the back
     * key in mode 1.
     */
    public static boolean returnToMenu = false;


    /**
     * Restarts the front end. On the first run the splash (mode 0) is requested; otherwise the
     * loading screen (mode 20) is entered at once.
     */
    public static void startGame()
    {
        // With `mode` at -1, any pending request differs from it, so the next `updateMode` always
        // enters a screen.
        mode = -1;
        Main.initScreen(20);
        if (isFirstRun)
        {
            setPendingMode(0);
        }
        else
        {
            // Preset so a later tab zoom that ends without a tab choice falls back to mode 5.
            selectedRow = 5;
            vibrateCount = 0;
            if (GameCanvas.vibraEnabled)
            {
                vibrateCount++;
            }
            // Called directly rather than requested, so the images start loading in this same
            // call.
            enterMode(20);
        }
    }

    /**
     * Only records the request. The switch happens at the top of the next `updateMode`.
     */
    private static void setPendingMode(int m)
    {
        pendingMode = m;
    }

    /**
     * Makes `nextMode` current: it clears timers, overlays and pending text, runs the per-mode
     * setup, and only then stores the mode and sets `modeActive` again. `previousMode` keeps the
     * old mode so some screens can choose their initial selection from where the user came from.
     */
    private static void enterMode(int nextMode)
    {
        modeActive = false;
        int previousMode = mode;
        modeTime = 0;
        animTick = 0;
        screenTime = 0;
        // Overlay codes are zeroed first; each case that needs them sets its own values.
        GameCanvas.primaryOverlay = 0;
        GameCanvas.secondaryOverlay = 0;
        Renderer.pendingText = null;
        switch (nextMode)
        {
            case 0:
            {
                // Splash and title images must be loaded before the half sizes below can be read
                // from `Renderer.images`.
                Renderer.loadImages(new short[]{9, 49, 10, Renderer.spriteTable[32][0], Renderer.spriteTable[39][0], Renderer.spriteTable[40][0], 21});
                Renderer.loadPending();
                introPhase = 0;
                // Half the splash image size, used to centre the splash sprite on 64,64.
                introIconHalfW = ((Image)Renderer.images[introIconIds[introIndex]][0]).getWidth() / 2;
                introIconHalfH = ((Image)Renderer.images[introIconIds[introIndex]][0]).getHeight() / 2;
                // probe whether the device supports vibration
                try
                {
                    // `vibraEnabled` becomes true only if `startVibra` returns normally. If
                    // `stopVibra` then throws, the flag stays true; if the start itself throws,
                    // `vibraAvailable` is also cleared.
                    GameCanvas.vibraEnabled = false;
                    DeviceControl.startVibra(1, 1L);
                    GameCanvas.vibraEnabled = true;
                    DeviceControl.stopVibra();
                }
                catch (Exception _ex)
                {
                    if (!GameCanvas.vibraEnabled)
                    {
                        GameCanvas.vibraAvailable = false;
                    }
                }
                // The bonus tab follows vibration support, and `buildTabMenu` adds a ring item
                // only when it is set.
                hasBonusTab = true;
                if (!GameCanvas.vibraEnabled)
                {
                    hasBonusTab = false;
                }
                Main.loadSound(0);
                Main.loadSound(2);
                Main.loadSound(1);
                // Start of the first 2000 ms splash interval checked by `updateMode`.
                phaseStartTime = System.currentTimeMillis();
                break;
            }
            case 1:
            case 2:
            case 5:
            case 7:
            case 9:
            case 15:
            {
                // Modes 1, 2, 5, 7, 9 and 15 share this list setup. Only the branches below differ
                // in which rows are shown.
                if (nextMode == 1)
                {
                    entryIndex = 0;
                    Main.playMusic((byte)1);
                }
                if(nextMode == 9)
                	retryEnabled = false;
                else if(nextMode == 15)
                	retryEnabled = true;
                short[][] items = null;
                itemRows = 0;
                if (nextMode == 5)
                {
                    items = itemTextByMode[nextMode];
                    // With a saved career the list has two rows and the second is preselected
                    // further down; otherwise only the first row is shown.
                    itemRows = hasSavedCareer ? 2 : 1;
                    slideCounter = 0;
                    if (hasSavedCareer)
                    {
                        // Room for the header band plus three more text lines. For example, a font
                        // height of 10 gives 9 + 39 = 48 px.
                        slideHeight = 9 + (-1 + 4 * Renderer.fontHeights[1]);
                        slideLabel = "'" + playerName + "'";
                        if (slideImage == null)
                        {
                            slideImage = Image.createImage(128, slideHeight);
                            slideGraphics = slideImage.getGraphics();
                            Renderer.target = slideGraphics;
                            // Draws 22 strips, at x from 0 to 126 in steps of 6, from right to
                            // left. Strip n gets shade 11*n clamped to 1..254, so strip 0 is near
                            // black at the right and strip 21 (shade 231) is brightest at the
                            // left.
                            for (int x = 0; x <= 128; x += 6)
                            {
                            	int gradientStep = (x/6);
                                int shade = 11 * gradientStep;
                                if (shade < 1) shade = 1;
                                if (shade > 254) shade = 254;
                                slideGraphics.setColor(shade, shade/2, shade/2);
                                slideGraphics.fillRect(122 - x, 0, 8, Renderer.fontHeights[1] + 4);
                            }
                            // Two-pixel highlight lines at the top and bottom of the header band,
                            // with black below the band and a grey line on the last row.
                            slideGraphics.setColor(250, 130, 130);
                            slideGraphics.fillRect(0, 0, 128, 1);
                            slideGraphics.fillRect(0, Renderer.fontHeights[1] + 4 - 1, 128, 1);
                            slideGraphics.setColor(191, 61, 61);
                            slideGraphics.fillRect(0, 1, 128, 1);
                            slideGraphics.fillRect(0, Renderer.fontHeights[1] + 4 - 2, 128, 1);
                            slideGraphics.setColor(0);
                            slideGraphics.fillRect(0, Renderer.fontHeights[1] + 4, 128, slideHeight - Renderer.fontHeights[1] - 4);
                            slideGraphics.setColor(100, 100, 100);
                            slideGraphics.fillRect(0, slideHeight - 1, 127, 1);
                            // The two labels are centred on the band and on the line below it, one
                            // band height apart.
                            int y1 = 2 + Renderer.fontHeights[1] / 2;
                            Renderer.drawText(slideGraphics, 1, Main.strings[128], 64, y1, 3);
                            int y2 = y1 + (Renderer.fontHeights[1] + 4);
                            Renderer.drawText(slideGraphics, 1, slideLabel, 64, y2, 3);
                        }
                    }
                }
                else if (nextMode == 7)
                {
                    // Mode 7 lists only the vibration row, and only when vibration works. Its text
                    // pair goes into `dynamicItems`, which the list uses when `pendingMode` is 7.
                    itemRows = 0;
                    if (GameCanvas.vibraEnabled)
                    {
                        itemRows++;
                    }
                    if (GameCanvas.vibraEnabled)
                    {
                        dynamicItems[itemRows - 1] = itemTextByMode[7][1];
                    }
                }
                else
                {
                    items = itemTextByMode[nextMode];
                    itemRows = items.length;
                }
                itemSpacing = 15;
                // Vertical centring of the rows in a 104 px area. For example, a font height of 10
                // and two rows give 10 + 15 = 25, so rows start 51 px below
                // `Renderer.lineOffsets[1]`.
                int totalHeight = Renderer.fontHeights[1] + (itemRows - 1) * itemSpacing;
                int startY = Renderer.lineOffsets[1] + ((104 - totalHeight) / 2 + 12);
                if (nextMode == 5)
                {
                    // Shifts the list up by half of the slide plus its 5 px gap, so list and slide
                    // are centred together with the slide just below the last row.
                    startY -= (slideHeight + 5) / 2;
                    slideY = startY + totalHeight + 5;
                }
                if (nextMode == 15)
                {
                    // Leaves room above the list for the text block that mode 15 draws at y 32.
                    startY += 16;
                }
                lastSelection = 0;
                // Keyed on `pendingMode`, which still holds the requested mode here because it is
                // only overwritten at the end of `enterMode`.
                short[][] slotItems = pendingMode == 7 ? dynamicItems : items;
                SlotReel.initList(slotItems, 64, startY, itemSpacing, 0, itemRows, 5, 65535, 1, 0, 0, 0, true);
                if (nextMode == 5 && hasSavedCareer)
                {
                    // A saved career starts the cursor on the second row.
                    SlotReel.selected = 1;
                }
                else if (nextMode == 7)
                {
                    if (GameCanvas.vibraEnabled)
                    {
                        // The vibration row opens on cell 0 when vibration is on and on cell 1
                        // when it is off.
                        SlotReel.setIndex(itemRows - 1, GameCanvas.vibraAvailable ? 0 : 1);
                    }
                    // Coming from mode 1, the cursor starts on the last row.
                    if (previousMode == 1)
                    {
                        SlotReel.selected = (byte)(itemRows - 1);
                    }
                }
                else if (previousMode == 11)
                {
                    SlotReel.selected = 1;
                }
                // List screens use overlay 1 and 2, and overlay 2 is dropped when the front end
                // was reached from the splash.
                GameCanvas.primaryOverlay = 1;
                GameCanvas.secondaryOverlay = 2;
                if (returnToMenu)
                {
                    GameCanvas.secondaryOverlay = 0;
                }
                break;
            }
            case 12:
            {
                GameCanvas.primaryOverlay = 1;
                GameCanvas.secondaryOverlay = 0;
                // The chosen ring item's second value is the tab icon sprite, and `tabPositions`
                // gives the mode to open after the zoom.
                iconId = SlotReel.items[SlotReel.selected][1];
                selectedRow = tabPositions[SlotReel.selected];
                // Mode 12 starts the zoom out at full strength; `paintMode` halves it to zero.
                fadeAmount = 256;
                selectedTab = SlotReel.selected;
                break;
            }
            case 13:
            {
                // Modes 13 and 3 rebuild the ring and fade in from `fadeAmount` 256, then continue
                // to mode 4.
                fadeAmount = 256;
                buildTabMenu();
                break;
            }
            case 3:
            {
                fadeAmount = 256;
                buildTabMenu();
                break;
            }
            case 4:
            {
                GameCanvas.primaryOverlay = 1;
                GameCanvas.secondaryOverlay = 0;
                returnToMenu = false;
                playerCount = 1;
                // The ring is rebuilt only when SlotReel is not already in ring mode, so an
                // existing ring keeps its position.
                if (!SlotReel.ringMode)
                {
                    buildTabMenu();
                }
                break;
            }
            case 6:
            {
                // Match setup always reopens with the cursor on the first row and default values.
                cursorPos = 0;
                itemRows = matchTypeCount;
                matchType = 0;
                playerCount = 1;
                roundCount = 1;
                GameCanvas.primaryOverlay = 1;
                GameCanvas.secondaryOverlay = 2;
                break;
            }
            case 10:
            {
                stageIndex = 0;
                GameCanvas.primaryOverlay = 4;
                GameCanvas.secondaryOverlay = 2;
                break;
            }
            case 11:
            {
                tierIndex = 0;
                GameCanvas.primaryOverlay = 4;
                GameCanvas.secondaryOverlay = 2;
                break;
            }
            case 14:
            {
                // Mode 14 leaves the menus: it retries the current fighter's match when
                // `retryEnabled` is set, and quits otherwise.
                if (retryEnabled)
                {
                    Main.retryMatch(Main.currentFighter);
                    break;
                }
                Main.ms_Main.quit();
                break;
            }
            case 16:
            {
                // Starts sprite 39 just off the right edge, using the width from sprite table
                // column 5, so it slides in to x 64.
                scrollX = (short)(128 + Renderer.spriteTable[39][5]);
                GameCanvas.primaryOverlay = 1;
                GameCanvas.secondaryOverlay = 2;
                break;
            }
            case 17:
            case 18:
            {
                // Fighter picking starts with focus on the first slot, showing fighter 0 against
                // fighter 1.
                focusField = 0;
                selectedFighter = 0;
                selectedOpponent = 1;
                // Match types 8 and 9 open the second slot near the end of the fighter list.
                // `fighterTotal - 2` is 8, which is the last index the wrap in `handleInput` can
                // reach.
                if (matchType == 8 || matchType == 9)
                {
                    selectedOpponent = (byte)(fighterTotal - 2);
                }
                // Redraws every fighter icon in the unselected style. Icons that have not been built
                // yet are created here.
                for (int i = 0; i < fighterTotal; i++)
                {
                    updateFighterIcon(i, 0);
                }
                GameCanvas.primaryOverlay = 1;
                GameCanvas.secondaryOverlay = 2;
                break;
            }
            case 19:
            {
                // Name entry always starts blank with the cursor on the first letter.
                nameCursor = 0;
                GameCanvas.primaryOverlay = 0;
                GameCanvas.secondaryOverlay = 2;
                for (int i = 0; i < 8; i++)
                {
                    nameLetters[i] = 0;
                }
                break;
            }
            case 20:
            {
                // `updateMode` waits in mode 20 until the loader clears this flag.
                Renderer.loading = true;
                Renderer.loadImages(new short[]{1, 23, 3, 4, 5, 6, 0, 21, Renderer.spriteTable[39][0]});
                Renderer.loadPending();
                break;
            }
            case 21:
            {
                GameCanvas.primaryOverlay = 4;
                GameCanvas.secondaryOverlay = 0;
                // Closing sequence setup. `isFirstRun` and `returnToMenu` are cleared so a later
                // `startGame` skips the splash and goes on to the title path.
                modeStage = 0;
                modeTicks = 0;
                modeFrame = 0;
                hasStarted = false;
                isFirstRun = false;
                returnToMenu = false;
                scrollX = (short)(128 + Renderer.spriteTable[39][3]);
                // Spawns 22 particles spread down the screen at x 1 to 127, each with a random
                // colour whose red, green and blue parts lie between 100 and 254.
                for (int i = 0; i < 128; i += 6)
                {
                    Renderer.spawnParticle(
                            64 + GameCanvas.random.nextInt() % 64,
                            i + (-5 + GameCanvas.random.nextInt() % 10),
                            (byte)(GameCanvas.random.nextInt() % 2),
                            (byte)3,
                            (byte)2,
                            (byte)2,
                            (byte)47,
                            (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16)
                                    + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8)
                                    + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));
                }
                break;
            }
            default:
                break;
        }
        // Storing the mode last means the setup above still sees the old value through
        // `previousMode` and `mode`.
        pendingMode = nextMode;
        mode = nextMode;
        modeActive = true;
    }

    /**
     * Builds the tab ring from `tabRows`: always rows 0, 1, 3, 4 and 5, plus row 2 when
     * `hasBonusTab` is set and row 6 when `Main.extraTabEnabled` is set. That gives 5, 6 or 7
     * items, with `tabPositions` holding the mode each item opens.
     */
    private static void buildTabMenu()
    {
        // Five fixed rows, since the two optional rows are added below.
        itemRows = tabRows.length - 2;
        if (Main.extraTabEnabled)
        {
            itemRows++;
        }
        if (hasBonusTab)
        {
            itemRows++;
        }
        short[][] items = new short[itemRows][];
        tabPositions = new int[itemRows];
        int count = 0;
        tabPositions[0] = tabWidths[0];
        items[0] = tabRows[count++];
        tabPositions[1] = tabWidths[1];
        items[1] = tabRows[count++];
        // When the bonus tab is absent, the items after row 1 move up one slot, so `count` tracks
        // the next free position.
        if (hasBonusTab)
        {
            tabPositions[2] = tabWidths[2];
            items[2] = tabRows[count++];
        }
        tabPositions[count] = tabWidths[3];
        items[count++] = tabRows[3];
        tabPositions[count] = tabWidths[4];
        items[count++] = tabRows[4];
        tabPositions[count] = tabWidths[5];
        items[count++] = tabRows[5];
        if (Main.extraTabEnabled)
        {
            tabPositions[count] = tabWidths[6];
            items[count] = tabRows[6];
        }
        // Opens the ring on `selectedTab`, the tab chosen last time.
        SlotReel.initRing(items, null, 111, 82, 46, 384, selectedTab, 102, 93, 65, 1, 0);
    }

    /**
     * Builds or refreshes the 26x26 icon for a fighter. `state` selects the colour scheme: 0 adds
     * blue and 1 adds red. The icon is redrawn only when it is new or its state changed, and
     * `fighterIconState` records the state that was last drawn.
     */
    public static void updateFighterIcon(int fighter, int state)
    {
        boolean needUpdate = false;
        // A cached icon drawn in the other colour state is repainted over its existing image
        // instead of being rebuilt.
        if (fighterIcons[fighter] != null && fighterIconState[fighter] != state)
        {
            tempImage = Renderer.loadImage(Renderer.spriteTable[31+fighter][0]);
            needUpdate = true;
        }
        if (fighterIcons[fighter] == null)
        {
            tempImage = Renderer.loadImage(Renderer.spriteTable[31+fighter][0]);
            fighterIcons[fighter] = Image.createImage(26, 26);
            fighterGraphics[fighter] = fighterIcons[fighter].getGraphics();
            needUpdate = true;
        }
        if (needUpdate)
        {
        	Renderer.target = fighterGraphics[fighter];
            // Eight overlapping 5 px bands, 4 px apart, brighten by 16 per band from the top. The
            // chosen state adds 125 to the red or the blue channel.
            for (int y = 0; y < 8; y++)
            {
                fighterGraphics[fighter].setColor(
                        (state == 1 ? 125 : 0) + y * 16,
                        y * 16,
                        (state == 0 ? 125 : 0) + y * 16);
                fighterGraphics[fighter].fillRect(0, y * 4, 26, 5);
            }
            // Centres the sprite on pixel 13,13 of the icon. The sprite's own offset is
            // subtracted, then the per-fighter crop from `iconOffsets`.
            fighterGraphics[fighter].drawImage(tempImage, 13 - Renderer.spriteTable[31+fighter][1] - iconOffsets[fighter][0], 13 - Renderer.spriteTable[31+fighter][2] - iconOffsets[fighter][1], 0);
            // The one-pixel border is light blue for state 0 and light red otherwise, and the four
            // corner pixels are then darkened.
            fighterGraphics[fighter].setColor(state == 0 ? 11513855 : 16756655);
            fighterGraphics[fighter].drawRect(0, 0, 25, 25);
            fighterGraphics[fighter].setColor(3355443);
            fighterGraphics[fighter].fillRect(0, 0, 1, 1);
            fighterGraphics[fighter].fillRect(25, 0, 1, 1);
            fighterGraphics[fighter].fillRect(0, 25, 1, 1);
            fighterGraphics[fighter].fillRect(25, 25, 1, 1);
            fighterIconState[fighter] = (byte)state;
        }
        // Drops the sprite reference so only the finished icon stays cached.
        tempImage = null;
    }

    /**
     * Drops every cached icon. The next call to `updateFighterIcon` rebuilds them from the sprites.
     */
    public static void clearFighterIcons()
    {
        // `fighterIconState` is left as is. That is harmless because a null icon is always rebuilt
        // and restamped.
        for (int i = 0; i < fighterTotal; i++)
        {
            fighterIcons[i] = null;
            fighterGraphics[i] = null;
        }
    }

    /**
     * Per-frame logic. It first applies any pending screen switch, so a request made during the
     * last frame takes effect here, then runs the current mode's update and finally advances
     * `modeTime` and `animTick`.
     */
    public static void updateMode()
    {
        // While the pause menu is up, only modes 0 to 2 keep updating, and for those the pause
        // flag is cleared.
        if (Main.ms_bPauseMenu)
        {
            if (mode > 2)
            {
                return;
            }
            Main.ms_bPauseMenu = false;
        }
        if (pendingMode != mode)
        {
            enterMode(pendingMode);
        }
        // Modes 4, 12 and 13 freeze `elapsedTicks`, so the bar stack keeps its height during the
        // ring and zoom screens.
        if (mode != 4 && mode != 12 && mode != 13)
        {
            elapsedTicks = elapsedTicks + Main.ms_iFrameTicks;
        }

		switch (mode)
		{
		case 0:
		{
			// After the last splash, the intro hands over to `startGame`, which now loads assets
			// in mode 20 and continues to mode 1 because `returnToMenu` is set.
			if (introPhase == 3)
			{
				isFirstRun = false;
				returnToMenu = true;
				Main.playMusic((byte)0);
				startGame();
				return;
			}
			currentTime = System.currentTimeMillis();
			// Each splash is shown for 2000 ms. When the fourth (index 3) has run its time,
			// `introPhase` becomes 3 and the next update leaves the intro.
			if (currentTime - phaseStartTime > 2000L)
			{
				if (introIndex == 3)
				{
					introPhase = 3;
					break;
				}
				phaseStartTime = System.currentTimeMillis();
				introIndex = Math.min(3, introIndex + 1);
				introIconHalfW = ((Image)Renderer.images[introIconIds[introIndex]][0]).getWidth() / 2;
				introIconHalfH = ((Image)Renderer.images[introIconIds[introIndex]][0]).getHeight() / 2;
			}
			break;
		}
		case 1:
		{
			// Mode 1 only passes through to the zoom-in of mode 3.
			setPendingMode(3);
			break;
		}
		case 19:
		{
			// Soft key 2 blanks the letter under the cursor.
			if (GameCanvas.consumeSoftKey(2))
			{
				nameLetters[nameCursor] = 0;
			}
			else if (Main.isPressed(0, false))
			{
				nameHoldCount++;
			}
			else if (Main.isPressed(1, false))
			{
				nameHoldCount--;
			}
			else
			{
				nameHoldCount = 0;
			}
			// a fresh press steps once, a long hold steps every third tick
			if (nameHoldCount != 1 && (nameHoldCount <= 10 || animTick % 3 != 0))
			{
				if (nameHoldCount == -1 || nameHoldCount < -10 && animTick % 3 == 0)
				{
					nameLetters[nameCursor] = (byte)((nameLetters[nameCursor] + 1) % letterTable.length);
				}
			}
			else
			{
				nameLetters[nameCursor] = (byte)((nameLetters[nameCursor] + (letterTable.length - 1)) % letterTable.length);
			}
			// `primaryOverlay` becomes 1 as soon as any letter is non-blank; that value is what
			// lets `handleInput` accept the name.
			int i;
			for (i = 0; i < 8; i++)
			{
				if (nameLetters[i] != 0)
				{
					GameCanvas.primaryOverlay = 1;
					break;
				}
			}
			// When all eight letters are blank, the overlay is cleared and `screenTime` is zeroed
			// so the background is fully redrawn.
			if (i == 8 && GameCanvas.primaryOverlay == 1)
			{
				GameCanvas.primaryOverlay = 0;
				screenTime = 0;
			}
			break;
		}
		case 21:
		{
			modeTicks++;
			GameCanvas.primaryOverlay = 4;
			GameCanvas.secondaryOverlay = 0;
			// Only stage 1 (the credit scroll) does work here; stages 0 and 2 are driven by
			// `handleInput` and `paintMode`.
			if (modeStage == 0 || modeStage != 1)
			{
				break;
			}
			// Holding key 1 adds 4 per update on top of the normal 1, scrolling five times as
			// fast.
			if (Main.isPressed(1, false))
			{
				animTick += 4;
			}
			// Ends the scroll once `animTick` reaches 1280, that is, 10 times 128.
			if (animTick / 128 > tierItems.length)
			{
				modeStage = 2;
				animTick = 0;
			}
			break;
		}
		case 2:
		case 7:
		case 9:
		case 15:
		case 5:
		{
			int action = 0;
			// A confirmed choice is acted on once: `nextModeByItem` gives the next mode for the
			// chosen row. A -1 entry keeps the screen and clears `done` so the list stays usable.
			if (SlotReel.done)
			{
				if (mode == 5)
				{
					// In mode 5, row 0 flags a reset and row 1 starts the game in mode 2. Both
					// release the slide image, which is no longer needed.
					if (SlotReel.selected == 0)
					{
						GameScreen.resetPending = true;
						slideImage = null;
						slideGraphics = null;
					}
					if (SlotReel.selected == 1)
					{
						GameScreen.resetPending = false;
						Main.StartMode(2, -1, true, false, 0);
						slideImage = null;
						slideGraphics = null;
					}
				}
				else if (mode == 7 && GameCanvas.vibraEnabled)
				{
					// The vibration row's cell index becomes the vibration setting: cell 0 means
					// on.
					GameCanvas.vibraAvailable = SlotReel.cellIndex[itemRows - 1] == 0;
				}
				if (nextModeByItem[mode][SlotReel.selected] == -1)
				{
					SlotReel.done = false;
					break;
				}
				if (mode == 6)
				{
					if (SlotReel.selected < matchTypeCount)
					{
						setPendingMode(nextModeByItem[mode][SlotReel.selected]);
						break;
					}
					nextModeByItem[mode][SlotReel.selected] = -1;
					break;
				}
				setPendingMode(nextModeByItem[mode][SlotReel.selected]);
				break;
			}
			if (SlotReel.moved)
			{
				if (mode == 7 && GameCanvas.vibraEnabled)
				{
					GameCanvas.vibraAvailable = SlotReel.cellIndex[itemRows - 1] == 0;
					// Moving onto the vibration row while it is on gives a 150 ms buzz as
					// feedback.
					if (GameCanvas.vibraAvailable && SlotReel.selected == itemRows - 1)
					{
						GameCanvas.vibrate(150);
					}
				}
				SlotReel.moved = false;
				break;
			}
			break;
		}
		case 4:
		{
			// A confirmed ring choice starts the zoom out of mode 12 and restarts the bar growth
			// from zero.
			if (SlotReel.done)
			{
				setPendingMode(12);
				elapsedTicks = 0;
			}
			break;
		}
		case 13:
		{
			break;
		}
		case 10:
		{
			if (stageIndex == 0)
			{
				stageLeftArrow = false;
				stageRightArrow = true;
				break;
			}
			if (stageIndex == stageFrames.length - 1)
			{
				stageLeftArrow = true;
				stageRightArrow = false;
				break;
			}
			stageLeftArrow = true;
			stageRightArrow = true;
			break;
		}
		case 11:
		{
			if (tierIndex == 0)
			{
				tierLeftArrow = false;
				tierRightArrow = true;
				break;
			}
			if (tierIndex == tierItems.length - 1)
			{
				tierLeftArrow = true;
				tierRightArrow = false;
				break;
			}
			tierLeftArrow = true;
			tierRightArrow = true;
			break;
		}
		case 20:
			// After loading, the splash path goes to mode 1. Otherwise title music starts and the
			// game goes to the closing sequence if `hasStarted` is set, or to the tab zoom in mode
			// 3.
			if (!Renderer.loading)
			{
				if (returnToMenu)
				{
					setPendingMode(1);
				}
				else
				{
					Main.playMusic((byte)1);
					setPendingMode(hasStarted ? 21 : 3);
				}
			}
			break;
		case 3:
		default:
			break;
		}

        modeTime += Main.ms_iFrameTicks;
        animTick++;
    }

    /**
     * Draws up to five shaded bands 20 px apart. Band i is twice (`height - 3*i`) pixels tall,
     * capped at 20. For example, a height of 5 gives bands of 10 and 4 px, and from a height of 22
     * all five bands are full.
     */
    private static void drawBarStack(Graphics g, int x, int y, int width, int height, int color)
    {
        for (int i = 0; i < 5; i++)
        {
            int v = height - i * 3;
            if (v > 0)
            {
                int h = (20 * v / 10) >> 1 << 1;
                if (h > 20)
                {
                    h = 20;
                }
                Renderer.shadeRect(g, x, y + 20 * i, width + 1, h);
            }
        }
    }


    private static void drawHud(Graphics g)
    {
        // The header lines grow with `elapsedTicks` at 23.3 px per tick. For example, 5 ticks
        // gives a width of 116, so the top line is 13 px long and, since 116 exceeds 104, a 13 px
        // line also appears at y 112.
        int width = 233 * elapsedTicks / 10;
        drawVerticalFade(g, 0, 12 - headerHeight, 128, headerHeight);
        g.setColor(11415855);
        g.fillRect(-1, 12, 1 + width - 104, 1);
        if (width > 104)
        {
            g.fillRect(-1, 112, 1 + width - 104, 1);
        }
        // The tab icon is hidden in mode 2 and in mode 1 when the front end was reached from the
        // splash.
        if (mode != 2 && (mode != 1 || !returnToMenu))
        {
        	Renderer.drawSprite(iconId, 17, 12, 0, 0);
        }
        if (mode != 1)
        {
			// The mode's title is typed out one character per update tick.
			int count = Math.min(animTick, Main.strings[titleIndexByMode[mode]].length());
	        Renderer.drawText(g, 0, Main.strings[titleIndexByMode[mode]].substring(0, count), 37, 6, 2);
        }
    }

    private static void drawTopBar(Graphics g)
    {
        // Reveals the SlotReel rows one every two ticks.
        int count = Math.min(animTick / 2, SlotReel.values.length);
        drawBarStack(g, -1, 12, 129, elapsedTicks, -1442840576);
        SlotReel.render(g, count);
        // Resets the clip to the full 128x128 screen after the reel is rendered.
        g.setClip(0, 0, 128, 128);
    }

    public static void drawBackground(Graphics g)
    {
        // Eleven 10 px bands are drawn from y 118 upward, fading from blue 160 down to 27, and
        // black fills the top. Mode 20 draws no background.
        int height = 118;
        if (mode != 20)
        {
            for (int i = 0; i < 11; i++)
            {
                g.setColor(0, 0, 160 - 160 * i / 12);
                g.fillRect(0, height, 128, 10);
                height -= 10;
            }
            g.setColor(0);
            g.fillRect(0, 0, 128, height + 10);
        }
    }

    public static void drawVerticalFade(Graphics g, int x, int y, int width, int height)
    {
        drawRedGradient(g, x, y, width, height);
    }

    /**
     * Red falls by one step per row, from 255 at the top toward black, in 8.8 fixed point. For
     * example, a height of 16 gives reds 255, 239, 223 and so on. `height` must not be zero, since
     * it is the divisor.
     */
    public static void drawRedGradient(Graphics g, int x, int y, int width, int height)
    {
        int r = 65280;
        int step = 65280 / height;
        for (int i = 0; i < height; i++)
        {
            g.setColor(r >> 8, 0, 0);
            g.fillRect(x, y + i, width, 1);
            r -= step;
        }
    }


	/**
	 * Draws the current screen. Modes 3, 12, 13 and 21 also advance animation state while
	 * painting, so their timing follows paint calls rather than updates.
	 */
	public static void paintMode(Graphics g)
	{
		if (!modeActive)
		{
			return;
		}

		int y;

		switch (mode)
		{
		case 0:
		{
			if (introIndex < 3)
			{
				// The first three splash screens fill with `introColors` and centre their sprite;
				// the fourth shows the title scene on the normal background.
				g.setColor(introColors[introIndex]);
				g.fillRect(0, 0, 128, 128);
				Renderer.drawSprite(introBgColors[introIndex], 64 - introIconHalfW, 64 - introIconHalfH, 0, 0);
			}
			else
			{
				drawBackground(g);
				Renderer.drawSprite(32, 32, 84, 0, 0);
				Renderer.drawSprite(40, 96, 84, 0, 0);
				Renderer.drawSprite(39, 64, 84, 0, 0);
				Renderer.drawSprite(75, 64, 128 - Renderer.spriteTable[75][4] - 3, 0, 0);
			}
			g.drawString(" ", 0, 0, 0);
			break;
		}
		case 2:
		{
			drawBackground(g);
			drawTopBar(g);
			drawHud(g);
			Renderer.drawText(g, 0, Main.strings[157], 64, 6, 3);
			break;
		}
		case 3:
		case 12:
		case 13:
		{
			drawBackground(g);
			// Mode 12 fades out from `fadeAmount`, while modes 3 and 13 fade in as 256 minus it.
			// For example, an alpha of 128 gives a `yOff` of 32, pushing the logo 96 px right and
			// the panel 64 px down.
			int alpha = (mode == 12) ? fadeAmount : 256 - fadeAmount;
			int yOff = 64 * (256 - alpha) / 256;
			fadeAmount >>= 1;
			// Once the fade reaches zero, mode 12 opens the chosen tab's mode and modes 3 and 13
			// open the ring in mode 4.
			if (fadeAmount <= 0)
			{
				if (mode == 12)
				{
					setPendingMode(selectedRow);
				}
				else
				{
					setPendingMode(4);
				}
				fadeAmount = 0;
				SlotReel.idleTicks = 0;
			}
			if (mode != 3)
			{
				drawVerticalFade(g, -(128 * alpha) / 256, 12 - headerHeight, 128, headerHeight);
			}
			Renderer.drawSprite(75, 64 + yOff * 3, 6, 0, 0);
			drawPanel(g, 0, 76 + yOff * 2, 128, 13, 1, 15610624);
			if (mode != 3)
			{
				// The icon moves between the ring position `SlotReel.lastX`/`lastY` at full alpha
				// and the header spot 17,12 at zero alpha.
				int x = Math.max(17, 17 + (SlotReel.lastX - 17) * alpha / 256);
				y = Math.max(12, 12 + (SlotReel.lastY - 12) * alpha / 256);
				Renderer.drawSprite(iconId, x, y, 0, 0);
			}
			if (mode == 3)
			{
				SlotReel.render(g, 0);
			}
			break;
		}
		case 4:
		{
			drawBackground(g);
			Renderer.drawSprite(75, 64, 6, 0, 0);
			drawPanel(g, 0, 76, 128, 13, 1, 15610624);
			// Text of the selected ring item in its current cell. Without the bonus tab, items
			// after the second skip one row of `itemTextByMode[4]`, so their text still matches
			// their tab.
			String s = Main.strings[itemTextByMode[mode][SlotReel.selected][SlotReel.cellIndex[SlotReel.selected]]];
			if (!hasBonusTab && SlotReel.selected > 1)
			{
				s = Main.strings[itemTextByMode[mode][SlotReel.selected + 1][SlotReel.cellIndex[SlotReel.selected]]];
			}
			// The label is typed out over `SlotReel.idleTicks` and centred on x 83.
			Renderer.drawText(g, 0, s.substring(0, Math.min(s.length(), SlotReel.idleTicks)), 83 - Renderer.textWidth(0, s) / 2, 82, 6);
			SlotReel.render(g, -1);
			GameCanvas.primaryOverlay = 1;
			GameCanvas.secondaryOverlay = 0;
			break;
		}
		case 5:
		{
			drawBackground(g);
			Renderer.target = g;
			drawTopBar(g);
			drawHud(g);
			if (hasSavedCareer)
			{
				// Row 0 shows the preview text block, and row 1 reveals the saved-career slide.
				// Along the row-1 path the counter is bumped twice per paint.
				slideCounter++;
				if (SlotReel.selected == 0)
				{
					Renderer.drawTextBlock(g, previewTextIds, 6, slideY - 1, 116, 1, Renderer.fontHeights[1] - 2, 20, slideCounter * 2);
					break;
				}
				if (SlotReel.selected == 1 && slideImage != null)
				{
					slideCounter++;
					// The first paints sweep a grey line with a white head across the top of the
					// slide; after that the clip opens 8 px further on each step.
					if (slideCounter < 8)
					{
						g.setClip(0, slideY - 1, 128, 2);
						g.setColor(100, 100, 100);
						g.fillRect(0, slideY - 1, 18 * slideCounter, 1);
						g.setColor(255, 255, 255);
						g.fillRect(18 * slideCounter - 8, slideY - 1, 18 * slideCounter, 1);
					}
					else
					{
						int visibleHeight = (slideCounter - 7) * 8;
						g.setClip(0, slideY - 1, 128, Math.min(visibleHeight, slideHeight + 1));
						g.drawImage(slideImage, 0, slideY - 1, 0);
						short h = Renderer.spriteTable[13][3];
						// Centres `GameScreen.unlockedLevels + 1` level sprites on x 64. For
						// example, 2 levels with a sprite width of 8 gives icons at 56, 64 and 72.
						int startX = 64 - GameScreen.unlockedLevels * h / 2;
						y = slideY - 1 + Renderer.fontHeights[1] * 3 + h / 2 + Renderer.fontHeights[1] / 2;
						if (y < slideY - 1 + visibleHeight)
						{
							for (int i = 0; i < GameScreen.unlockedLevels + 1; i++)
							{
								Renderer.drawSprite(13, startX + i * h, y, 0, 0);
							}
						}
					}
					g.setClip(0, 0, 128, 128);
				}
			}
			break;
		}
		case 6:
		{
			drawBackground(g);
			drawBarStack(g, -1, 12, 129, elapsedTicks, -1442840576);
			drawHud(g);
			// Four rows at 15 px pitch centred on 64 give a `baseY` of 34.
			int baseY = 64 - 15 * menuItemCount / 2;
			for (int i = 0; i < menuItemCount - 1; i++)
			{
				for (int j = 0; j < 6; j += 2)
				{
					// The row under the cursor blinks orange for 4 of every 8 ticks; other rows
					// stay red.
					if (i == cursorPos && animTick % 8 < 4)
					{
						g.setColor(255 - j * 10, 100, 10);
					}
					else
					{
						g.setColor(255 - j * 10, 10, 10);
					}
					g.fillRect(0, baseY + 15 * i + 6 - j, 64 - j + 1, 2);
				}
				if (i < menuItemCount - 1)
				{
					g.setColor(0);
					if (i == cursorPos && animTick % 8 < 4)
					{
						g.setColor(45, 45, 45);
					}
					g.fillRect(0, baseY + 15 * i + 6, 128, 6);
					if (i == cursorPos && animTick % 8 < 4)
					{
						g.setColor(255, 100, 10);
					}
					else
					{
						g.setColor(255, 10, 10);
					}
					g.fillRect(0, baseY + 15 * i + 6, 128, 1);
					g.fillRect(0, baseY + 15 * i + 12, 128, 1);
				}
				Renderer.drawText(g, 1, Main.strings[menuTextIds[i]], 12, baseY + 15 * i + 3 + 1, 6);
			}
			// The confirm row is drawn as a bracketed label centred on x 64 and blinks like the
			// other rows.
			if (cursorPos == menuItemCount - 1 && animTick % 8 < 4)
			{
				g.setColor(255, 100, 10);
			}
			else
			{
				g.setColor(255, 10, 10);
			}
			g.fillRect(42, baseY + 15 * (menuItemCount - 1) + 6 + 2 + 6 + 1, 42, 1);
			g.fillRect(42, baseY + 15 * (menuItemCount - 1) + 6 + 2, 42, 1);
			for (int i = 0; i < 3; i += 2)
			{
				if (cursorPos == menuItemCount - 1 && animTick % 8 < 4)
				{
					g.setColor(255 - i * 10, 100, 10);
				}
				else
				{
					g.setColor(255 - i * 10, 10, 10);
				}
				g.fillRect(36 - i, baseY + 15 * (menuItemCount - 1) + 6 + 2 + i, 6, 2);
				g.fillRect(84 + i, baseY + 15 * (menuItemCount - 1) + 6 + 2 + 6 - i, 6, 2);
			}
			Renderer.drawText(g, 1, Main.strings[menuTextIds[menuItemCount - 1]], 64, baseY + 15 * (menuItemCount - 1) + 6 + 3, 17);
			baseY = baseY + 1;
			// Match type text ids follow on from 83, one per matchType value.
			Renderer.drawText(g, 1, Main.strings[83 + matchType], 116, baseY + 9, 10);
			// Current values are drawn at x 116, one per row, in the same order as the rows.
			Renderer.drawText(g, 1, String.valueOf(playerCount), 116, baseY + 15 + 9, 10);
			Renderer.drawText(g, 1, String.valueOf(roundCount), 116, baseY + 15 * 2 + 9, 10);
			String selStr = "";
			if (cursorPos == 0)
			{
				selStr = Main.strings[83 + matchType];
			}
			else if (cursorPos == 1)
			{
				selStr = String.valueOf(playerCount);
			}
			else if (cursorPos == 2)
			{
				selStr = String.valueOf(roundCount);
			}
			int arrowY = baseY + 15 * cursorPos + 9;
			// Draws bouncing arrowheads on both sides of the value in the selected row. The left
			// one is placed past the value's text width, and the bounce follows `Main.ms_iFrame`.
			if (cursorPos < 3)
			{
				for (int i = 0; i < Renderer.fontHeights[1] / 3; i++)
				{
					g.setColor(16777215);
					y = 116 + i - Renderer.fontHeights[0] / 2 - Renderer.textWidth(1, selStr) - Main.ms_iFrame / 2 % (Renderer.fontHeights[0] / 2);
					g.fillRect(y, arrowY - i, 1, i * 2);
					int x = 116 - i + Renderer.fontHeights[0] / 2 + Main.ms_iFrame / 2 % (Renderer.fontHeights[0] / 2);
					g.fillRect(x, arrowY - i, 1, i * 2);
				}
			}
			break;
		}
		case 7:
		case 9:
		case 15:
		{
			drawBackground(g);
			drawTopBar(g);
			drawHud(g);
			if (mode == 15)
			{
				Renderer.drawTextBlock(g, titleTextIds[0], 6, 32, 116, 1, Renderer.fontHeights[1] - 2, 20, animTick * 2);
			}
			break;
		}
		case 10:
		{
			drawBackground(g);
			drawBarStack(g, -1, 12, 129 * elapsedTicks / elapsedTicks >> 1 << 1, elapsedTicks, -1442840576);
			drawHud(g);
			// The arrows blink off on one frame in every 20.
			if (stageLeftArrow && Main.ms_iFrame % 20 != 1)
			{
				Renderer.drawSprite(18, 5, 64, 0, 0);
			}
			if (stageRightArrow && Main.ms_iFrame % 20 != 1)
			{
				Renderer.drawSprite(19, 122, 64, 0, 0);
			}
			Renderer.drawTextBlock(g, stageFrames[stageIndex], 11, 30, 107, 1, 9, 64, 1000);
			// The last page uses overlay 0 instead of 4.
			if (stageIndex == stageFrames.length - 1)
			{
				GameCanvas.primaryOverlay = 0;
				GameCanvas.secondaryOverlay = 2;
			}
			else
			{
				GameCanvas.primaryOverlay = 4;
				GameCanvas.secondaryOverlay = 2;
			}
			break;
		}
		case 11:
		{
			drawBackground(g);
			drawBarStack(g, -1, 12, 129 * elapsedTicks / elapsedTicks >> 1 << 1, elapsedTicks, -1442840576);
			drawHud(g);
			if (tierLeftArrow && Main.ms_iFrame % 20 != 1)
			{
				Renderer.drawSprite(18, 5, 64, 0, 0);
			}
			if (tierRightArrow && Main.ms_iFrame % 20 != 1)
			{
				Renderer.drawSprite(19, 122, 64, 0, 0);
			}
			int startY = 64 - tierItems[tierIndex].length * 9 / 2;
			for (int i = 0; i < tierItems[tierIndex].length; i++)
			{
				Renderer.drawText(g, 1, Main.strings[tierItems[tierIndex][i]], 64, startY + i * 9, 17);
			}
			if (tierIndex == tierItems.length - 1)
			{
				GameCanvas.primaryOverlay = 0;
				GameCanvas.secondaryOverlay = 2;
			}
			else
			{
				GameCanvas.primaryOverlay = 4;
				GameCanvas.secondaryOverlay = 2;
			}
			break;
		}
		case 1:
		{
			break;
		}
		case 16:
		{
			// During the first 20 ticks the background is redrawn on every paint while the bars
			// grow; afterwards only the first paints redraw it.
			if (elapsedTicks < 20)
			{
				screenTime = 0;
			}
			if (screenTime <= 2)
			{
				drawBackground(g);
				drawBarStack(g, -1, 12, 129, elapsedTicks, -1442840576);
			}
			drawHud(g);
			int h = 64 - Renderer.fontHeights[0];
			// Eases sprite 39 toward x 64 by a third of the gap plus one pixel per paint. The step
			// never exceeds the gap, so it stops exactly on 64.
			if (scrollX > 64)
			{
				scrollX -= (scrollX - 64) / 3 + 1;
			}
			Renderer.drawSprite(39, scrollX, 64, 0, 0);
			g.setColor(0);
			g.fillRect(0, 64, 128, h);
			g.setColor(11415855);
			g.fillRect(0, 64, 128, 1);
			g.fillRect(0, 64 + h - 1, 128, 1);
			// Vertically centres the banner text inside the black box using `Renderer.lineCount`.
			Renderer.drawTextBlock(g, bannerTextIds, 6, 64 + h / 2 - (Renderer.lineCount - 1) * (Renderer.fontHeights[1] - 2) / 2, 116, 1, Renderer.fontHeights[1] - 2, 6, (animTick - 1) * 2);
			break;
		}
		case 17:
		case 18:
		{
			// The fighter counter shows 8 fighters, or 9 on the mode-17 second page. This must match
			// the wrap count in `handleInput`.
			int fighterCount = (mode == 17 && secondPageFlag) ? fighterTotal - 1 : fighterTotal - 2;
			if (screenTime <= 2)
			{
				drawBackground(g);
				drawBarStack(g, -1, 12, 129, 50, -1442840576);
			}
			drawHud(g);
			// Two slots are shown only for mode 17 match types other than 8 and 9, moving the
			// first slot up from y 44 to y 24.
			int rowCount = 1;
			// Match types 8 and 9 use a single slot. All other match types in mode 17 show two
			// slots stacked.
			if (mode == 17 && matchType != 8 && matchType != 9)
			{
				rowCount = 2;
			}
			int rowY = (rowCount == 1) ? 44 : 24;
			// The label is string 123 without its last character, followed by the slot number.
			String playerLabel = Main.strings[123].substring(0, Main.strings[123].length() - 1);
			drawPanel(g, -1, rowY, 129, 40, 1, 11415855);
			int iconY = (rowCount == 1) ? 50 : 31;
			g.drawImage(fighterIcons[selectedFighter], 19, iconY, 0);
			// The counter is one-based, for example "1/8" for fighter 0.
			Renderer.drawText(g, 1, (selectedFighter + 1) + "/" + fighterCount, 32, iconY + 26 + 1, 17);
			if (focusField == 0)
			{
				// The focused slot gets side arrows that bob 0 to 4 px every third frame.
				Renderer.drawSprite(18, 13 - Main.ms_iFrame / 3 % 5, iconY + 13, 0, 0);
				Renderer.drawSprite(19, 51 + Main.ms_iFrame / 3 % 5, iconY + 13, 0, 0);
			}
			int textY = iconY + 1;
			Renderer.drawText(g, 0, playerLabel + " 1:", 96, textY, 17);
			textY += 12;
			Renderer.drawText(g, 1, Main.strings[fighterTextIds[selectedFighter][0]] + " " + Main.strings[fighterTextIds[selectedFighter][2]], 96, textY, 17);
			textY += 7;
			Renderer.drawText(g, 1, "'" + Main.strings[fighterTextIds[selectedFighter][1]] + "'", 96, textY, 17);
			if (rowCount == 2)
			{
				drawPanel(g, -1, 70, 129, 40, 1, 11415855);
				g.drawImage(fighterIcons[selectedOpponent], 83, 76, 0);
				Renderer.drawText(g, 1, (selectedOpponent + 1) + "/" + fighterCount, 96, 103, 17);
				if (focusField != 0)
				{
					Renderer.drawSprite(18, 77 - Main.ms_iFrame / 3 % 5, 89, 0, 0);
					Renderer.drawSprite(19, 115 + Main.ms_iFrame / 3 % 5, 89, 0, 0);
				}
				Renderer.drawText(g, 0, playerLabel + " 2:", 32, 77, 17);
				Renderer.drawText(g, 1, Main.strings[fighterTextIds[selectedOpponent][0]] + " " + Main.strings[fighterTextIds[selectedOpponent][2]], 32, 89, 17);
				// When `playerCount` is 1, the second slot shows the fighter's count from `fighterData`
				// column 4 as repeated sprites centred at x 32. A count of 6 is shown as one
				// special sprite instead.
				if (playerCount != 1)
				{
					Renderer.drawText(g, 1, "'" + Main.strings[fighterTextIds[selectedOpponent][1]] + "'", 32, 96, 17);
				}
				else if (fighterData[selectedOpponent][4] == 6)
				{
					Renderer.drawSprite(14, 32, 103, 0, 0);
				}
				else
				{
					short w = Renderer.spriteTable[13][3];
					// Centres the count sprites on x 32. For example, a count of 3 with width 8
					// gives x 24, 32 and 40.
					int countX = 32 + (w / 2 - fighterData[selectedOpponent][4] * w / 2);
					for (int i = 0; i < fighterData[selectedOpponent][4]; i++)
					{
						Renderer.drawSprite(13, countX + w * i, 103, 0, 0);
					}
				}
				// The slot without focus is shaded over.
				if (focusField == 0)
				{
					Renderer.shadeRect(g, -1, 70, 129, 40);
				}
				else if (focusField == 1)
				{
					Renderer.shadeRect(g, -1, 24, 129, 40);
				}
			}
			break;
		}
		case 19:
		{
			if (screenTime <= 2)
			{
				drawBackground(g);
				drawBarStack(g, -1, 12, 129, 50, -1442840576);
			}
			drawHud(g);
			drawPanel(g, 0, 41, 128, 46, 1, 11415855);
			// Carets above and below the cursor letter blink off on one frame in every 6.
			if (Main.ms_iFrame % 6 != 1)
			{
				Renderer.drawSprite(16, 22 + 12 * nameCursor, 64 - fontHeight, 0, 0);
			}
			if (Main.ms_iFrame % 6 != 1)
			{
				Renderer.drawSprite(17, 22 + 12 * nameCursor, 64 + fontHeight, 0, 0);
			}
			g.setColor(16777215);
			// Each of the 8 letters is centred 12 px apart from x 23 and underlined with the width
			// of "W".
			int charWidth = Renderer.textWidth(0, "W");
			for (int i = 0; i < 8; i++)
			{
				Renderer.drawText(g, 0, String.valueOf(letterTable[nameLetters[i]]), 23 + 12 * i, 64, 3);
				g.fillRect(23 + 12 * i - charWidth / 2, 64 + Renderer.fontHeights[0] / 2 + 1, charWidth, 1);
			}
			break;
		}
		case 21:
		{
			drawBackground(g);
			// One new particle is spawned above the screen on every paint, so particles keep
			// falling through all stages.
			Renderer.spawnParticle(64 + GameCanvas.random.nextInt() % 64, -20 + GameCanvas.random.nextInt() % 15, (byte)(GameCanvas.random.nextInt() % 2), (byte)3, (byte)2, (byte)2, (byte)47,
					(100 + Math.abs(GameCanvas.random.nextInt() % 155) << 16) + (100 + Math.abs(GameCanvas.random.nextInt() % 155) << 8) + (100 + Math.abs(GameCanvas.random.nextInt() % 155)));
			Renderer.drawParticles(g, 1);
			if (modeStage == 0)
			{
				Renderer.drawText(g, 0, Main.strings[273], 64, Renderer.fontHeights[0], 3);
				// While sprite 39 is still easing toward x 112, `modeTicks` is held at 0.
				if (scrollX > 112)
				{
					scrollX -= (scrollX - 112) / 3 + 1;
					modeTicks = 0;
				}
				Renderer.drawPanel(g, 0, 0, 42, 128, 42);
				g.setColor(15663104);
				g.fillRect(0, 42, 128, 1);
				g.fillRect(0, 84, 128, 1);
				Renderer.drawSprite(39, scrollX, 43 + 40, 0, 0);
				Renderer.drawTextBlock(g, endFrames[modeFrame], 6, 42 + Renderer.fontHeights[1], 64, 1, Renderer.fontHeights[1] - 2, 6, animTick * 2);
			}
			else if (modeStage == 1)
			{
				for (int i = 0; i < tierItems.length; i++)
				{
					for (int j = 0; j < tierItems[i].length; j++)
					{
						// Page i starts at y 128*(i+1) and moves up one pixel per tick. Only lines
						// within the screen are drawn.
						y = 128 * (i + 1) + j * 9 - animTick;
						if (y > -Renderer.fontHeights[1] && y < 128)
						{
							Renderer.drawText(g, 1, Main.strings[tierItems[i][j]], 64, y, 17);
						}
					}
				}
			}
			else if (modeStage == 2)
			{
				drawVerticalFade(g, 0, 32 - headerHeight, 128, headerHeight);
				g.setClip(0, 32, 128, 64);
				Renderer.shadeRect(g, 0, 32, 128, 64);
				g.setColor(15663104);
				g.setClip(0, 0, 128, 128);
				g.fillRect(0, 32, 128, 1);
				g.fillRect(0, 32 + 64 - 1, 128, 1);
				// The heading blinks, showing on 4 of every 6 frames.
				if (Main.ms_iFrame % 6 < 4)
				{
					Renderer.drawText(g, 0, Main.strings[273], 64, 32 - headerHeight / 2, 3);
				}
				Renderer.drawTextBlock(g, endFrames[modeFrame], 6, 64 - Renderer.fontHeights[1], 116, 1, Renderer.fontHeights[1] - 2, 6, animTick * 3);
			}
			break;
		}
		}
		// Counts completed paints. The early-return path above leaves it unchanged.
		screenTime++;
	}

	/**
	 * Draws the panel body, then top and bottom border strips `border` pixels thick in
	 * `borderColor`.
	 */
	private static void drawPanel(Graphics g, int x, int y, int width, int height, int border, int borderColor)
	{
		Renderer.drawPanel(g, 0, x, y, width, height);
		g.setColor(borderColor);
		g.fillRect(x, y, width, border);
		g.fillRect(x, y + height - border, width, border);
	}

	/**
	 * Handles keys for the current screen. While paused, only the resume key is read. Afterwards
	 * the back key on the listed screens requests the screen from `nextModeOnBack`, and
	 * resources held by the screen being left are released.
	 */
	public static void handleInput()
	{
		if (Main.ms_bPauseMenu)
		{
			// Resuming zeroes `screenTime`, so screens that draw their background only on early
			// paints repaint it fully.
			if (Main.isPressed(5, true))
			{
				Main.ms_bPauseMenu = false;
				screenTime = 0;
			}
			return;
		}
		// Key 5 goes back on the listed screens. For example, mode 17 returns to 6, mode 19 to 18
		// and mode 16 to 13. The switch below still handles the current mode's keys in this same
		// call.
		if ((mode == 5 || mode == 7 || mode == 16 || mode == 6 || (mode == 1 && !returnToMenu) || mode == 9 || mode == 15 || mode == 10 || mode == 11 || mode == 18 || mode == 17 || mode == 19) && Main.isPressed(5, true))
		{
			setPendingMode(nextModeOnBack[mode]);
			if (mode == 17)
			{
				clearFighterIcons();
			}
			else if (mode == 5)
			{
				slideGraphics = null;
				slideImage = null;
			}
		}
		switch (mode)
		{
		case 2:
			break;
		case 4:
		case 7:
		case 9:
		case 15:
		case 5:
			// List and ring screens forward keys to SlotReel. A changed selection restarts the
			// mode-5 reveal and ends this call.
			SlotReel.handleKey();
			if (SlotReel.selected != lastSelection)
			{
				slideCounter = 0;
			}
			if (SlotReel.selected != lastSelection)
			{
				lastSelection = SlotReel.selected;
				return;
			}
			break;
		case 10:
			// Key 2 pages back and keys 3 and 4 page forward within 0..10. Page 4 is stepped over
			// unless `Main.showBonusPage` is set, so forward from 3 lands on 5.
			if (Main.isPressed(2, true) && stageIndex > 0)
			{
				stageIndex--;
				if (stageIndex == 4 && !Main.showBonusPage)
				{
					stageIndex--;
					return;
				}
				break;
			}
			if (!Main.isPressed(3, true) && !Main.isPressed(4, true) || stageIndex >= stageFrames.length - 1)
			{
				break;
			}
			stageIndex++;
			if (stageIndex == 4 && !Main.showBonusPage)
			{
				stageIndex++;
				return;
			}
			break;
		case 16:
			if (Main.isPressed(4, false))
			{
				setPendingMode(6);
				return;
			}
			break;
		case 11:
		{
			int oldTier = tierIndex;
			if (Main.isPressed(2, true) && tierIndex > 0)
			{
				tierIndex--;
			}
			else if ((Main.isPressed(3, true) || Main.isPressed(4, true)) && tierIndex < tierItems.length - 1)
			{
				tierIndex++;
			}
			// A page change lays out the new page's text for width 107.
			if (oldTier != tierIndex)
			{
				Renderer.layoutText(tierItems[tierIndex], 107, 1, 0);
				return;
			}
			break;
		}
		case 6:
			if (Main.isPressed(0, true))
			{
				// Keys 0 and 1 move the cursor with wraparound over the four rows. For example, up
				// from row 0 gives row 3.
				cursorPos = (byte)((cursorPos + menuItemCount - 1) % menuItemCount);
			}
			else if (Main.isPressed(1, true))
			{
				cursorPos = (byte)((cursorPos + menuItemCount + 1) % menuItemCount);
			}
			else if (Main.isPressed(4, true))
			{
				// Key 4 on the confirm row enters fighter picking at once; on other rows it moves
				// the cursor down.
				if (cursorPos == 3)
				{
					enterMode(17);
				}
				else
				{
					cursorPos++;
				}
			}
			else if (Main.isPressed(2, true))
			{
				if (cursorPos == 0)
				{
					// The match type wraps within `matchTypeCount`, which starts at 4, so from 0 it goes
					// to 3.
					matchType = (matchType + matchTypeCount - 1) % matchTypeCount;
				}
				else if (cursorPos == 2)
				{
					roundCount--;
					if (roundCount < 1)
					{
						roundCount = 5;
					}
				}
				else if (cursorPos == 1)
				{
					playerCount--;
					if (playerCount < 1)
					{
						playerCount = 2;
					}
				}
			}
			else if (Main.isPressed(3, true))
			{
				if (cursorPos == 0)
				{
					matchType = (matchType + matchTypeCount + 1) % matchTypeCount;
				}
				else if (cursorPos == 1)
				{
					playerCount++;
					if (playerCount > 2)
					{
						playerCount = 1;
					}
				}
				else if (cursorPos == 2)
				{
					roundCount++;
					if (roundCount > 5)
					{
						roundCount = 1;
					}
				}
				else if (cursorPos == 3)
				{
					enterMode(17);
				}
			}
			// Match types 8 and 9 lock both values to 1.
			if (matchType == 8 || matchType == 9)
			{
				playerCount = 1;
				roundCount = 1;
			}
			break;
		case 17:
		{
			// Same fighter count as `paintMode` uses for mode 17, so the wrap and the "n/count"
			// display agree.
			int fighterCount = (mode == 17 && secondPageFlag) ? fighterTotal - 1 : fighterTotal - 2;
			if (Main.isPressed(4, true))
			{
				// Confirming the first slot moves focus to the second slot, except for match types
				// 8 and 9, which start at once.
				if (focusField == 0)
				{
					if (matchType != 8 && matchType != 9)
					{
						focusField = 1;
						return;
					}
					// The fourth argument passed here (`true` or `false`) depends on `playerCount` and
					// is used when both slots are in play.
					Main.StartMode(3, -1, true, false, selectedOpponent);
					return;
				}
				// Confirming the second slot starts the match, with the third argument false only
				// for two players.
				if (playerCount == 2)
				{
					Main.StartMode(3, -1, false, false, selectedOpponent);
					return;
				}
				Main.StartMode(3, -1, true, false, selectedOpponent);
				return;
			}
			if (Main.isPressed(0, true))
			{
				// Keys 0 and 1 switch focus between the slots, which only matters when both slots
				// are shown.
				if (matchType != 8 && matchType != 9 && focusField == 1)
				{
					focusField = 0;
					return;
				}
				break;
			}
			if (Main.isPressed(1, true))
			{
				if (matchType != 8 && matchType != 9 && focusField == 0)
				{
					focusField = 1;
					return;
				}
				break;
			}
			if (Main.isPressed(2, true))
			{
				if (focusField == 0)
				{
					// Wraps the fighter across the visible count. For example, with 8 fighters,
					// stepping back from 0 gives 7.
					selectedFighter = (byte)((selectedFighter - 1 + fighterCount) % fighterCount);
					return;
				}
				if (focusField == 1)
				{
					selectedOpponent = (byte)((selectedOpponent - 1 + fighterCount) % fighterCount);
					return;
				}
				break;
			}
			if (Main.isPressed(3, true))
			{
				if (focusField == 0)
				{
					// Forward wrap. For example, with 8 fighters, stepping on from 7 gives (7 + 1
					// + 8) % 8 = 0.
					selectedFighter = (byte)((selectedFighter + 1 + fighterCount) % fighterCount);
					return;
				}
				if (focusField == 1)
				{
					selectedOpponent = (byte)((selectedOpponent + 1 + fighterCount) % fighterCount);
					return;
				}
			}
			break;
		}
		case 18:
		{
			// Mode 18 has a single slot and always cycles through 8 fighters.
			int fighterCount = fighterTotal - 2;
			if (Main.isPressed(4, true))
			{
				// Hands the chosen fighter to GameScreen and opens name entry directly.
				GameScreen.selectedFighter = selectedFighter;
				enterMode(19);
				return;
			}
			if (Main.isPressed(2, true))
			{
				selectedFighter = (byte)((selectedFighter - 1 + fighterCount) % fighterCount);
				return;
			}
			if (Main.isPressed(3, true))
			{
				selectedFighter = (byte)((selectedFighter + 1 + fighterCount) % fighterCount);
				return;
			}
			break;
		}
		case 19:
			if (Main.isPressed(4, true))
			{
				// Only accepted when `updateMode` has set overlay 1, which happens only when at
				// least one letter is non-blank.
				if (GameCanvas.primaryOverlay == 1)
				{
					char[] name = new char[8];
					for (int i = 0; i < 8; i++)
					{
						name[i] = letterTable[nameLetters[i]];
					}
					// `trim` drops the blank (space) letters at both ends. For example, " AB     "
					// becomes "AB".
					playerName = new String(name).trim();
					Main.StartMode(2, -1, true, true, 0);
					return;
				}
				break;
			}
			if (Main.isPressed(2, true))
			{
				// Keys 2 and 3 move the letter cursor, wrapping between positions 0 and 7.
				nameCursor--;
				if (nameCursor < 0)
				{
					nameCursor = 7;
					return;
				}
				break;
			}
			if (Main.isPressed(3, true))
			{
				nameCursor++;
				if (nameCursor > 7)
				{
					nameCursor = 0;
					return;
				}
			}
			break;
		case 13:
			break;
		case 3:
			break;
		case 21:
			if (modeStage == 0)
			{
				if (Main.isPressed(4, true))
				{
					// In stage 0, key 4 first skips the typing by jumping `animTick` past half the
					// length of the frame's first string. A second press goes on to frame 1, and
					// after frame 1 it starts the credit scroll with `modeFrame` at 2.
					if (animTick < Main.strings[endFrames[modeFrame][0]].length() / 2)
					{
						animTick = Main.strings[endFrames[modeFrame][0]].length() / 2 + 1;
						return;
					}
					if (modeFrame < 1)
					{
						modeFrame++;
						animTick = 0;
						return;
					}
					modeFrame++;
					modeStage = 1;
					animTick = 0;
				}
			}
			else if (modeStage == 1)
			{
				// Key 4 skips the rest of the credit scroll.
				if (Main.isPressed(4, true))
				{
					modeStage = 2;
					animTick = 0;
					return;
				}
			}
			else if (modeStage == 2)
			{
				// No key is read in stage 2. Each call steps `modeFrame` once until frame 3, and
				// the following call restarts the front end through `startGame`.
				if (modeFrame < endFrames.length - 1)
				{
					modeFrame++;
					animTick = 0;
					return;
				}
				hasStarted = false;
				returnToMenu = false;
				isFirstRun = false;
				startGame();
			}
			break;
		case 0:
		case 1:
		case 8:
		case 12:
		case 14:
		case 20:
		default:
			break;
		}
	}

	/**
	 * 0 while the splashes run, and 3 once the last one has shown for 2000 ms.
	 */
	public static int introPhase;
	/**
	 * Time when the current splash began, in milliseconds, compared against `currentTime`.
	 */
	public static long phaseStartTime;
	public static long currentTime;
	/**
	 * Splash being shown, from 0 to 3. Values below 3 pick a coloured splash, and 3 shows the
	 * title scene.
	 */
	public static int introIndex;
	/**
	 * Images whose sizes are used to centre each splash sprite on the screen.
	 */
	public static final int[] introIconIds = {9, 10, 49, 11};
	/**
	 * Used as sprite ids for the splash drawn in `paintMode`.
	 */
	public static final int[] introBgColors = {57, 58, 60, 59};
	/**
	 * Splash fill colours. `Graphics.setColor(int)` uses only the low 24 bits, so -1 gives white
	 * and 0 gives black.
	 */
	public static final int[] introColors = {-1, 0, -1, 0};
	public static int introIconHalfW;
	public static int introIconHalfH;

	/**
	 * Letters offered in name entry: index 0 is a space and indexes 1 to 26 are 'A' to 'Z'.
	 */
	public static char[] letterTable = new char[27];
	/**
	 * Copied once at class load, like `headerHeight`, so Renderer's font and sprite tables must be
	 * set up before this class is first used.
	 */
	public static final int fontHeight = Renderer.fontHeights[0];

	static
	{
		letterTable[0] = ' ';
		for (int i = 1; i < 27; i++)
		{
			// 65 is 'A' in ASCII, so i = 1 gives 'A' and i = 26 gives 'Z'.
			letterTable[i] = (char)(65 + (i - 1));
		}

		for (int i = 0; i < fighterData.length; i++)
		{
			// Every fighter's best value starts at 31.
			fighterBest[i] = 31;
		}

		for (int i = 0; i < fighterData.length; i++)
		{
			// Each fighter gets three consecutive text ids starting at 2. Fighter 0 uses 2, 3 and 4,
			// fighter 1 uses 5, 6 and 7, and so on.
			fighterTextIds[i][0] = i * 3 + 2;
			fighterTextIds[i][1] = i * 3 + 2 + 1;
			fighterTextIds[i][2] = i * 3 + 2 + 2;
		}
	}
}
