/*
 * Runs a hub screen and four sub-screens as a frame-driven state machine, with all state held in
 * static fields that other classes also read and write. startRound prepares a round: it either
 * wipes progress or may draw a random rule offer, unlocks levels whose score thresholds are met,
 * queues result notices, loads images and enters the hub through setScreen(-1). setScreen(n)
 * initialises sub-screen n (0 to 3) and makes paint active. tick advances timers and opens the
 * queued panels, handleInput reacts to keys, and paint draws the current screen. Intro text pages,
 * a results summary and the rule offer are drawn on top of these screens. saveProgress persists
 * progress through Main.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
  /**
   * On screen 2 this is the cursor's slot inside the four-row visible window, from 0 to 3. On
   * screen 3 in menu mode 1, paint overwrites it with the item index of each row it draws.
   */
  public static int scrollPos;
  /**
   * X of the sprite that slides in with the panels. Panels pull it toward 96, the intro panel
   * pulls it toward 110, and closing panels push it back out toward coinsLabelX or rightColumnX.
   */
  public static int sliderX;
  /**
   * Bottom edge of the backdrop band on screen 2. paint sets it to 69, and the panel and highlight
   * bars are laid out from it.
   */
  public static int panelY;
  /**
   * Height of image 30, read when the hub is entered. drawBackground draws sprite 54 at y = 128 -
   * imageHeight.
   */
  public static int imageHeight;
  /**
   * When set, the next startRound wipes every counter, unlock and slot, and restarts all intro
   * page sets. startRound then clears it.
   */
  public static boolean resetPending;
  /**
   * paint draws nothing while this is false. setScreen clears it during setup and sets it at the
   * end, and it is cleared whenever Main.StartMode hands control elsewhere.
   */
  public static boolean screenDirty;
  /**
   * Twelve key codes that must be matched in order on the hub. A call to handleInput in which the
   * expected key is not seen sets sequenceIndex back to 0.
   */
  public static final int[] keySequence = new int[] {0, 1,
    2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
  public static int sequenceIndex;
  public static boolean cheatUnlocked = false;
  /**
   * True while at least one intro page set is unread. handleInput clears it once every
   * introPending flag is false, or when option 0 of the help dialog skips them all.
   */
  public static boolean readingIntro;
  /**
   * Frames shown on the current intro page. paint passes (animFrame - 1) * 2 to drawTextBlock, and
   * handleInput treats the page as complete once animFrame reaches half the length of the page's
   * string.
   */
  public static int animFrame;
  public static byte pageIndex;
  /**
   * Index of the intro page set that applies to the current screen. While readingIntro is set,
   * setScreen keeps it at screenId + 1.
   */
  public static int introSet;
  /**
   * Five page sets, indexed as screenId + 1. Each page is a one-element array holding a string id.
   * On devices without touch, handleInput skips pages 3 and 4 of set 1 (screen 0).
   */
  public static short[][][] introPages = new short[][][] {{{247}, {248}, {249},
    {250}, {251}, {252}, {253}}, {{256}, {257}, {258}, {259}, {260}, {261}},
    {{262}, {263}}, {{254}, {255}}, {{264}, {265}, {266}}};
  /**
   * One flag per page set, true while that set must still be read. While the flag for the current
   * set is true, paint hides most of the screen's content and handleInput only pages through the
   * text.
   */
  public static boolean[] introPending = new boolean[] {false, false, false, false,
    false};
  public static final byte introSetCount = (byte) introPending.length;
  public static boolean showingHelp;
  /**
   * Number of hub items the cursor cycles through. It is 3 without the full game, so selection
   * modulo 3 never reaches item 3.
   */
  public static byte menuCount = 4;
  /**
   * -1 is the hub. 0 to 3 are the sub-screens; handleInput enters them as setScreen(selectedItem),
   * so each one matches its hub item.
   */
  public static int screenId = -1;
  /**
   * For each hub item, the x and y that spriteX and spriteY ease toward while that item is
   * selected.
   */
  public static final int[][] scrollTargets = new int[][] {{32, 64}, {84, 64},
    {20, 96}, {84, 96}};
  public static int selectedItem = 2;
  /**
   * Number of title characters shown on the hub. tick adds one per frame, and every cursor move
   * resets it so the title is typed out again.
   */
  public static int textCharIndex = 0;
  public static int spriteX = 64;
  public static int spriteY = 64;
  public static byte backdropStyle;
  /**
   * Frames counted by tick since the last reset. setScreen and many input paths reset it, which
   * restarts text reveals, blinking and timeouts.
   */
  public static int stateTimer;
  /**
   * String ids of the hub items' titles. The sub-screens also use them as their headers.
   */
  public static final short[] itemNameIds = new short[] {175, 176, 177, 178};
  public static boolean pauseMenuOpen;
  /**
   * Pause-menu entries. handleInput uses entries 0, 2 (only when vibration is enabled) and 3
   * (always last).
   */
  public static final short[][] menuIcons = new short[][] {{172}, {166, 167, 168, 169}, {163, 164}, {173}};
  /**
   * Size of the pause menu: 2, or 3 when vibration is enabled. The last entry quits, and when
   * vibration is enabled the second-to-last toggles it.
   */
  public static byte optionCount;
  /**
   * These layout heights are read from Renderer's tables once, when the class is initialised, so
   * later changes to those tables do not move them.
   */
  public static final int rowHeightTop = Renderer.spriteTable[21][4];
  public static final int rowHeightMid = rowHeightTop / 2;
  public static final int rowHeightBottom = Renderer.spriteTable[49][4];
  public static byte selectedFighter;
  /**
   * Number of levels unlocked beyond the first, from 0 to 4. One icon is drawn for each of
   * unlockedLevels + 1, and the value indexes levelTimeLimits and levelUnlockScores, where 4 means
   * no further threshold.
   */
  public static byte unlockedLevels = 0;
  /**
   * Points compared with levelUnlockScores in startRound to unlock levels.
   */
  public static int collectedCount = 0;
  public static short coinCount;
  public static short deathCount;
  public static short hitCount;
  public static byte missCount;
  public static int percentValue;
  public static int scoreValue;
  public static byte clearedCount;
  /**
   * Play time is kept as savedMillis (time already banked) plus the time since startTimeMillis.
   * totalMillis holds the last sum computed by the pause-quit path or by the time stat.
   */
  public static long startTimeMillis;
  public static long elapsedMillis;
  public static long savedMillis;
  public static long totalMillis;
  /**
   * Values shown by stat 2 as the next target. Entries 0 to 3 also become levelUnlockScores 1 to
   * 4.
   */
  public static final int[] levelTimeLimits = new int[] {11000, 23000, 36000,
    52000, 0};
  public static int cursorColumn;
  /**
   * Stat ids shown on each of the three tabs of screen 1. Each id goes to drawStatLine and indexes
   * labelIds.
   */
  public static final byte[][] columnRows = new byte[][] {{0, 1, 2, 13},
    {4, 5, 6, 7, 8, 9}, {11, 12, 14}};
  /**
   * Label string id for each stat id, from 0 to 14.
   */
  public static final short[] labelIds = new short[] {179, 180, 181, 182, 183,
    184, 185, 186, 187, 188, 197, 198, 199, 182, 200};
  public static final byte columnCount = (byte) columnRows.length;
  /**
   * Rows of the screen-2 list. Column 0 holds a level count from 0 to 4, drawn as that many icons
   * plus one; column 1 is an index into slotOrder. A value of -1 in column 0 marks a row that
   * setScreen(2) fills in.
   */
  public static int[][] rowTable = new int[10][4];
  public static int rowCount;
  /**
   * Shared cursor. On screen 0 it is the highlighted row among the three visible rows, on screen 2
   * the absolute row, and on screen 3 the item index.
   */
  public static int rowCursor;
  /**
   * scrollOffset is a pixel shift that paint moves a quarter of the way toward its target, plus
   * one pixel, each frame.
   */
  public static int scrollOffsetTarget;
  public static int scrollOffset;
  public static final int rowSpacing = Renderer.fontHeights[1];
  public static boolean confirmingRow;
  public static final short[] spinnerIcon = new short[] {195};
  /**
   * Reset to 4. setScreen(2) recounts it as the number of active slots, and saveProgress raises
   * MenuScreen.matchTypeCount to at least this value.
   */
  public static byte maxSlots = 4;
  /**
   * Only value 1 counts as active when setScreen(2) builds slotOrder. After a reset, indices 0 to
   * 3 hold 1, index 5 holds 0 and the rest hold -1.
   */
  public static byte[] slotActive = new byte[] {1, 1, 1, 1, -1, -1, -1,
    -1, -1, -1};
  /**
   * Compacted indices of the active slots, filled by setScreen(2), with -1 after the last one.
   */
  public static byte[] slotOrder = new byte[] {-1, -1, -1, -1, -1, -1,
    -1, -1, -1, -1};
  /**
   * Two-entry list shown for every confirmation. Selection 0 takes the first branch, for example
   * accepting the offer or starting the level.
   */
  public static final short[][] dialogIcons = new short[][] {{161}, {162}};
  /**
   * State of each of the six levels: -1 while locked and 0 once unlocked. Values of 100 or more
   * count as cleared, and paint uses the value modulo 100 to pick a text id.
   */
  public static byte[] levelStars = new byte[] {-1, -1, -1, -1, -1, -1};
  /**
   * Compacted indices of the unlocked levels, listed by screen 0. Only the first visibleRowCount
   * entries are filled by setScreen(0).
   */
  public static byte[] rowLevelIds = new byte[] {-1, -1, -1, -1, -1, -1};
  public static short[] levelScores = new short[levelStars.length];
  public static final byte levelSlotCount = (byte) levelStars.length;
  /**
   * Number of levels listed on screen 0. drawStatLine also uses it to index levelUnlockScores for
   * stat 13.
   */
  public static byte visibleRowCount;
  /**
   * cursorRow is the absolute index into rowLevelIds, and pageOffset is the index of the first
   * visible row, so cursorRow = pageOffset + rowCursor.
   */
  public static byte cursorRow;
  public static byte pageOffset;
  public static boolean detailMode;
  public static boolean detailConfirm;
  /**
   * Counts down from 10 in paint while screen 0 slides between the list and the detail view.
   * handleInput ignores screen-0 keys until it reaches 0.
   */
  public static int slideFrames;
  /**
   * Text of the bottom ticker on screen 0. hintWidth is its pixel width and serves as the ticker's
   * wrap period.
   */
  public static String hintText;
  public static int hintWidth;
  /**
   * collectedCount thresholds that unlock levels 0 to 4. Level 5 instead unlocks once level 4 is
   * cleared.
   */
  public static final int[] levelUnlockScores = new int[] {2000, levelTimeLimits[0],
    levelTimeLimits[1], levelTimeLimits[2], levelTimeLimits[3]};
  /**
   * For each level, two string ids that the detail view joins with a comma.
   */
  public static final short[][] itemSpriteIds = new short[][] {{230, 221},
    {232, 228}, {234, 221}, {233, 229}, {236, 223}, {237, 224}};
  /**
   * Number of icons drawn for each level in the detail view. A count above 5 draws the single
   * sprite 14 instead.
   */
  public static final byte[] starCounts = new byte[] {1, 2, 3, 4, 5, 6};
  public static boolean fullGameUnlocked;
  /**
   * Sub-state of screen 3. 0 is the top list, 1 the item list, 2 the dialog list, 3 waiting on
   * ScoreboardForm codes, 4 a message showing textIdA and textIdB, and 5 the score table.
   */
  public static byte menuMode;
  public static final short[][] menuItemIcons = new short[][] {{190}, {191}};
  public static int bottomPanelTop = 128 - Renderer.fontHeights[0] * 2;
  public static int bottomPanelHeight = Renderer.fontHeights[0];
  public static int statsPanelY = 74;
  public static int lineHeight = Renderer.fontHeights[1];
  /**
   * String ids of the ten entries on the screen-3 list. The same index picks shareCodeIds when the
   * file name is built.
   */
  public static final short[] itemNameIdsList = new short[] {41, 32, 33, 34, 35, 36, 37, 38, 39, 40};
  /**
   * Built by paint each frame while the screen-3 list is shown. handleInput uses it for the image
   * file name.
   */
  public static String shareFileName;
  public static final byte[] shareCodeIds = new byte[] {29, 2, 5, 8, 11, 14, 17, 20, 23, 26};
  /**
   * Number of list entries that count as available: 1 + clearedCount + unlockedLevels, computed by
   * setScreen(3). Rows at or beyond it show string 271.
   */
  public static int totalItems;
  /**
   * The last pendingDeletes available entries blink string 205 in the screen-3 list. Leaving the
   * list sets it back to 0.
   */
  public static int pendingDeletes;
  /**
   * When set, the next startRound queues a type-1 result and clears this flag.
   */
  public static boolean bonusReady;
  public static final byte itemMenuCount = (byte) itemNameIdsList.length;
  /**
   * 0 while browsing the screen-3 item list, 1 while the selected item's text is shown.
   */
  public static int subMode;
  public static final short[][] separatorIcons = new short[][] {{196}, {197}, {270}};
  /**
   * Form that is alive only while screen 3 is in menu modes 3 and 4. It is released and nulled
   * when mode 4 ends.
   */
  public static ScoreboardForm activeRecord;
  public static int textIdA;
  public static int textIdB;
  /**
   * Offer pages. Entries 1 to 4 are the intro pages chosen by pendingRule, and the last three are
   * the question, accepted and declined pages.
   */
  public static final short[][] offerTexts = new short[][] {{205}, {206},
    {207}, {208}, {209}, {213}, {210}, {211}, {212}};
  public static final byte offerQuestion = (byte) (offerTexts.length - 3);
  public static final byte offerAccepted = (byte) (offerTexts.length - 2);
  public static final byte offerDeclined = (byte) (offerTexts.length - 1);
  /**
   * matchType started for each rule. pendingRule only takes the values 1 to ruleCount - 1, so the
   * offer never starts entry 0.
   */
  public static final byte[] ruleIds = new byte[] {1, 10, 11, 12, 13};
  public static final short[] ruleScores = new short[] {500, 500, 1000, 2500, 750};
  public static final byte ruleCount = (byte) ruleIds.length;
  public static final int rightColumnX = 128
    + Renderer.spriteTable[31][5];
  /**
   * Page of offerTexts shown by the rule overlay. startRound sets it to pendingRule, or to 0 when
   * no offer is drawn.
   */
  public static byte offerPage;
  /**
   * -1 when no rule is offered, otherwise 1 to ruleCount - 1. tick opens the overlay while it is
   * set, and recordResult clears it.
   */
  public static byte pendingRule;
  public static byte challenger;
  /**
   * Frames since the rule overlay opened. Frames 0 to 7 open the box, 8 to 6000 show content, 6001
   * to 6008 close it, and tick closes the overlay after 6008.
   */
  public static int overlayTimer;
  /**
   * Rule offered last time. startRound never offers the same rule twice in a row.
   */
  public static int lastRule;
  public static boolean overlayOpen;
  public static final short[] rankHeaderIcon = new short[] {215};
  public static final short[] retryIcon = new short[] {216};
  /**
   * Queue of notices as (type, value) pairs. Type 0 means the level given by value was unlocked,
   * and type 1 is the bonus notice.
   */
  public static byte[][] pendingResults = new byte[8][2];
  public static byte resultCount;
  /**
   * Frames since the current summary panel opened. It uses the same 0 to 6008 phases as
   * overlayTimer.
   */
  public static int summaryTimer;
  public static boolean summaryOpen;
  public static final int coinsLabelX = 128 + Renderer.spriteTable[31][5];
  /**
   * -1 while no event crosses the hub backdrop. Otherwise 0 or 1 selects a path in backdropPoints.
   */
  public static byte backdropEvent = -1;
  public static int eventX;
  public static int eventY;
  public static int backdropTimer;
  /**
   * Each of the three swaying lines on backdrop style 1 has a rest x and a sway period in frames.
   */
  public static final int[] backdropXs = new int[] {32, 96, 108};
  public static final int[] backdropPeriods = new int[] {100, 25, 32};
  /**
   * Start x, start y, end x and end y of each backdrop event path, crossed in 40 steps.
   */
  public static final short[][] backdropPoints = new short[][] {
    {0, 140, 256, 60}, {256, 78, 0, 158}};
  /**
   * Entry 4 places sprite 143 at x = 128 - spriteTable[143][3].
   */
  public static final short[][] backdropIcons = new short[][] {{99, 29}, {22, 45}, {10, 80},
    {70, 76}, {(short) (128 - Renderer.spriteTable[143][3]), 65}};

  /**
   * Prepares the hub for a new round and must run before tick, paint and handleInput use the state
   * it sets. Either every progress field is wiped or a rule offer may be drawn, then unlocks are
   * applied and images are loaded before setScreen(-1).
   */
  public static void startRound() {
    Renderer.loading = true;
    Main.setState((byte) 2);
    Main.initScreen(20);
    pauseMenuOpen = false;
    showingHelp = false;
    // The fourth hub item is available when the game is full or the device has touch.
    if (!Main.fullGame && !Main.hasTouch) {
      fullGameUnlocked = false;
      menuCount = 3;
    } else {
      fullGameUnlocked = true;
      menuCount = 4;
    }
    if (resetPending) {
      selectedItem = 2;
      spriteX = 64;
      spriteY = 64;
      unlockedLevels = 0;
      collectedCount = 0;
      coinCount = 0;
      deathCount = 0;
      hitCount = 0;
      missCount = 0;
      scoreValue = 0;
      clearedCount = 0;
      elapsedMillis = 0L;
      savedMillis = 0L;
      visibleRowCount = 0;
      for (int idx = 0; idx < levelSlotCount; idx++) {
        levelStars[idx] = -1;
        rowLevelIds[idx] = -1;
      }
      for (int idx = 0; idx < pendingResults.length; idx++) {
        pendingResults[idx][0] = -1;
        pendingResults[idx][1] = -1;
      }
      for (int idx = 0; idx < MenuScreen.unlockedFlags.length; idx++) {
        MenuScreen.unlockedFlags[idx] = false;
      }
      totalItems = 0;
      bonusReady = false;
      maxSlots = 4;
      // With maxSlots 4 this sets indices 0 to 3 to 1, index 5 to 0, and indices 4 and 6 to 9 to
      // -1, and empties slotOrder.
      for (int idx = 0; idx < slotActive.length; idx++) {
        if (idx < maxSlots) {
          slotActive[idx] = 1;
        } else if (idx == maxSlots + 1) {
          slotActive[idx] = 0;
        } else {
          slotActive[idx] = -1;
        }
        slotOrder[idx] = -1;
      }
      resetPending = false;
      pendingRule = -1;
      readingIntro = true;
      animFrame = 0;
      pageIndex = 0;
      // Every page set is made unread again. Set 4 belongs to screen 3, which cannot be reached
      // when menuCount is 3, so it starts as read.
      for (int idx = 0; idx < introPending.length; idx++) {
        introPending[idx] = true;
      }
      if (!fullGameUnlocked) {
        introPending[4] = false;
      }
      // introSet is the screen id plus one, so it indexes introPages and introPending from 0 to
      // 4.
      introSet = screenId + 1;
      backdropStyle = 0;
    } else {
      pendingRule = -1;
      // Drawing from the frame counter gives a roughly one-in-three chance per round. Coming back
      // from an accepted offer suppresses it, so the offer does not repeat at once.
      if (Main.ms_iFrame % 3 == 0 && offerPage != offerAccepted) {
        // The challenger is drawn as sprite 31 + challenger. A clash with selectedFighter is
        // replaced by 9, so the drawn challenger is never the selected fighter.
        challenger = (byte) (Main.ms_iFrame % (MenuScreen.fighterTotal - 2));
        if (challenger == selectedFighter) {
          challenger = 9;
        }
        // With ruleCount 5 this is frame % 4 + 1, in 1 to 4. Frame 10, for example, gives 3.
        pendingRule = (byte) (Main.ms_iFrame % (ruleCount - 1) + 1);
        if (pendingRule == lastRule) {
          // The redraw keeps pendingRule in 1..ruleCount-1 and always different from the previous
          // value. With 5 rules, 1 goes to 3, 2 to 4, 3 to 1 and 4 to 2.
          pendingRule = (byte) ((pendingRule + 1) % (ruleCount - 1) + 1);
        }
        lastRule = pendingRule;
        offerPage = pendingRule;
      } else {
        offerPage = 0;
      }
      // The backdrop style is picked from the frame counter each round. Only style 0 shows the
      // crossing events.
      backdropStyle = (byte) (Main.ms_iFrame % 2);
      if (introPending[0]) {
        introPending[0] = false;
      }
    }
    confirmingRow = false;
    detailMode = false;
    // In game state 1, every row of rowTable is marked empty, so the next setScreen(2) refills
    // each row with the current unlockedLevels.
    if (Main.gameState == 1) {
      for (int idx = 0; idx < slotOrder.length; idx++) {
        rowTable[idx][0] = -1;
      }
    }
    // Every locked level whose threshold is met is unlocked and queued. With collectedCount 25000
    // and all levels locked, levels 0 (2000), 1 (11000) and 2 (23000) unlock. Each recordResult
    // also clears pendingRule, which cancels the offer.
    for (int idx = 0; idx < levelUnlockScores.length; idx++) {
      if (levelStars[idx] == -1
        && collectedCount >= levelUnlockScores[idx]) {
        levelStars[idx] = 0;
        recordResult(0, idx);
      }
    }
    // Level 5 has no score threshold. It unlocks once level 4 reaches 100 or more.
    if (levelStars[levelSlotCount - 2] >= 100
      && levelStars[levelSlotCount - 1] == -1) {
      levelStars[levelSlotCount - 1] = 0;
      recordResult(0, levelSlotCount - 1);
    }
    if (bonusReady) {
      recordResult(1, 0);
      bonusReady = false;
    }
    if (Main.gameState == 1) {
      startTimeMillis = System.currentTimeMillis();
    }
    // Entries set to -1 skip images that will not be drawn. The banner image is loaded only
    // without the full game, the panel sprite only when results are queued or the intro is
    // running, and the challenger only when a rule is offered.
    Renderer.loadImages(new short[] {1, 23, 3, 4, 5, 6, 19, 30, 31, 34, 42,
      50, 51, 52, 53, 54, 55, 
      (short) (!fullGameUnlocked ? 25 : -1), Renderer.spriteTable[40][0],
      resultCount <= 0 && !readingIntro ? (short) -1 : Renderer.spriteTable[39][0],
      pendingRule != -1 ? Renderer.spriteTable[31 + challenger][0] : (short) -1
    });
    Renderer.loadPending();
    // Called whenever a sub-screen is entered or left. It resets the overlay levels, stateTimer
    // and the cached image, then sets up the target screen while screenDirty is false so paint
    // skips the half-prepared state.
    setScreen(-1);
  }

  private static void setScreen(int screen) {
    GameCanvas.primaryOverlay = 1;
    GameCanvas.secondaryOverlay = 2;
    stateTimer = 0;
    screenDirty = false;
    Renderer.cachedImage = null;
    switch (screen) {
      case -1:
        GameCanvas.secondaryOverlay = 5;
        // The height is read from the loaded image, so startRound must load images before entering
        // the hub.
        imageHeight = ((Image) Renderer.images[30][0]).getHeight();
        textCharIndex = 0;
        sliderX = coinsLabelX;
        sequenceIndex = 0;
        saveProgress();
        break;
      case 0:
        pageOffset = 0;
        cursorRow = 0;
        rowCursor = 0;
        detailConfirm = false;
        visibleRowCount = 0;
        // Unlocked levels are compacted into rowLevelIds. With levelStars {0, -1, 100, -1, -1,
        // -1}, rowLevelIds begins {0, 2} and visibleRowCount is 2.
        for (byte lvl = 0; lvl < levelStars.length; lvl++) {
          if (levelStars[lvl] > -1) {
            rowLevelIds[visibleRowCount++] = lvl;
          }
        }
        hintText = " ";
        // The hint shows only while no level is listed and another threshold remains. The loop
        // stops at the first 'X'; the text before and after it is kept and the X itself is
        // dropped.
        if (visibleRowCount == 0 && unlockedLevels < 4
          && levelStars[levelSlotCount - 1] == -1) {
          // The 'X' in the hint text is replaced by the points still needed
          hintText = Main.strings[204];
          int splitIndex;
          for (splitIndex = 0; splitIndex < hintText.length()
            && hintText.charAt(splitIndex) != 'X'; splitIndex++) {
          }
          String prefix = hintText.substring(0, splitIndex);
          String suffix = hintText.substring(splitIndex + 1, hintText.length());
          // With unlockedLevels 0 and collectedCount 500, this is 2000 - 500 = 1500.
          int remaining = levelUnlockScores[unlockedLevels] - collectedCount;
          hintText = (new StringBuffer()).append(prefix).append(remaining)
            .append(suffix).append("   ").toString();
        }
        // paint uses this width as the wrap period of the ticker.
        hintWidth = Renderer.textWidth(1, hintText);
        break;
      case 1:
        cursorColumn = 0;
        MenuScreen.updateFighterIcon(selectedFighter, 0);
        clearedCount = 0;
        // Levels at 100 or more are counted for stat 12.
        for (int idx = 0; idx < levelSlotCount; idx++) {
          if (levelStars[idx] >= 100) {
            clearedCount++;
          }
        }
        break;
      case 2:
        sliderX = coinsLabelX;
        // maxSlots becomes the number of active slots, and slotOrder lists their indices in order.
        // With slotActive {1, 1, 1, 1, -1, 0, ...}, slotOrder becomes {0, 1, 2, 3, -1, ...} and
        // maxSlots is 4.
        maxSlots = 0;
        for (byte slot = 0; slot < slotOrder.length; slot++) {
          slotOrder[slot] = -1;
        }
        for (byte slot = 0; slot < slotOrder.length; slot++) {
          if (slotActive[slot] == 1) {
            slotOrder[maxSlots++] = slot;
          }
        }
        rowCount = maxSlots;
        // Only rows marked -1 are filled. They get unlockedLevels clamped to 0 to 4 and point at
        // the slotOrder entry with their own index, while rows already filled keep their values.
        for (int row = 0; row < rowCount; row++) {
          if (rowTable[row][0] == -1) {
            rowTable[row][0] = unlockedLevels;
            if (rowTable[row][0] < 0) {
              rowTable[row][0] = -rowTable[row][0];
            }
            if (rowTable[row][0] > 4) {
              rowTable[row][0] = 4;
            }
            rowTable[row][1] = row;
          }
        }
        scrollPos = 0;
        rowCursor = 0;
        break;
      case 3:
        // A touch-only device starts in dialog mode 2 and a keyboard-only device in list mode 1.
        // Devices with both, or neither, start at list mode 0.
        menuMode = 0;
        if (!Main.hasKeyboard && Main.hasTouch) {
          menuMode = 2;
        }
        if (Main.hasKeyboard && !Main.hasTouch) {
          menuMode = 1;
        }
        rowCursor = 0;
        scrollOffset = 0;
        subMode = 0;
        clearedCount = 0;
        for (int idx = 0; idx < levelSlotCount; idx++) {
          if (levelStars[idx] >= 100) {
            clearedCount++;
          }
        }
        // With 2 levels cleared and unlockedLevels 3, six list entries are available.
        totalItems = 1 + clearedCount + unlockedLevels;
        textIdA = 1;
        textIdB = 1;
        // Modes 0 and 2 draw SlotReel, so it is set up here. Mode 1 draws its own list.
        if (menuMode == 0 || menuMode == 2) {
          SlotReel.initList(menuMode == 0 ? menuItemIcons : dialogIcons,
            64, 85, 15, 0, menuItemIcons.length, 5, 65535, 1, 0, 0, 0, true);
        }
        break;
    }
    screenId = screen;
    if (readingIntro) {
      // introSet only follows the screen while page sets are still being read.
      introSet = screen + 1;
    }
    screenDirty = true;
  }

  /**
   * Advances one frame of state. It does nothing while the pause menu is up, except that menu mode
   * 3 closes the pause menu.
   */
  public static void tick() {
    if (Main.ms_bPauseMenu) {
      if (menuMode == 3) {
        Main.ms_bPauseMenu = false;
      }
      return;
    }
    stateTimer++;
    switch (screenId) {
      case -1:
        // The hub title reveals one more character each frame.
        textCharIndex++;
        if (overlayOpen) {
          if (overlayTimer > 6008) {
            overlayOpen = false;
            pendingRule = -1;
          }
          break;
        }
        // While the pause menu is open, key 5 or option 0 resumes. The last option starts mode 1
        // and adds the time since startTimeMillis to savedMillis.
        if (pauseMenuOpen) {
          if (Main.isPressed(5, true)) {
            GameCanvas.primaryOverlay = 1;
            GameCanvas.secondaryOverlay = 5;
            pauseMenuOpen = false;
            break;
          }
          SlotReel.handleKey();
          if (SlotReel.done) {
            if (SlotReel.selected == 0) {
              GameCanvas.primaryOverlay = 1;
              GameCanvas.secondaryOverlay = 5;
              pauseMenuOpen = false;
              break;
            }
            if (SlotReel.selected == optionCount - 1) {
              Main.StartMode(1, 0, false, false, 0);
              screenDirty = false;
              totalMillis = savedMillis + System.currentTimeMillis() - startTimeMillis;
              savedMillis = totalMillis;
            }
            break;
          }
          // The vibration entry is read as off when its cell index is 1. Turning it on calls
          // vibrate(150) at once.
          if (SlotReel.moved && SlotReel.selected == optionCount - 2
            && GameCanvas.vibraEnabled) {
            GameCanvas.vibraAvailable = SlotReel.cellIndex[optionCount - 2] != 1;
            if (GameCanvas.vibraAvailable) {
              GameCanvas.vibrate(150);
            }
          }
        }
        break;
      case 3:
        if (menuMode == 3) {
          // Checked in order: eventCode 203 gives mode 4 with the current text ids. Any positive
          // code, or listCode 203, gives mode 4 with texts 286 and 284. listCode 0 gives the score
          // table, and after 600 frames mode 4 with 286 and 284 is forced.
          if (ScoreboardForm.eventCode == 203) {
            GameCanvas.primaryOverlay = 1;
            activeRecord.refresh();
            menuMode = 4;
            stateTimer = 0;
          }
          if (ScoreboardForm.listCode == 203
            || ScoreboardForm.eventCode > 0
            || ScoreboardForm.listCode > 0) {
            GameCanvas.primaryOverlay = 0;
            GameCanvas.secondaryOverlay = 0;
            textIdA = 286;
            textIdB = 284;
            activeRecord.refresh();
            menuMode = 4;
            stateTimer = 0;
          } else if (ScoreboardForm.listCode == 0) {
            GameCanvas.primaryOverlay = 0;
            GameCanvas.secondaryOverlay = 2;
            activeRecord.refresh();
            menuMode = 5;
            stateTimer = 0;
          }
          if (stateTimer > 600) {
            GameCanvas.primaryOverlay = 0;
            GameCanvas.secondaryOverlay = 0;
            textIdA = 286;
            textIdB = 284;
            activeRecord.refresh();
            menuMode = 4;
            stateTimer = 0;
          }
        } else if (menuMode == 4
          && (stateTimer > 160 || ScoreboardForm.statusCode != -1)) {
          ScoreboardForm.statusCode = -1;
          activeRecord.release();
          activeRecord = null;
          System.gc();
          GameCanvas.primaryOverlay = 1;
          GameCanvas.secondaryOverlay = 2;
          if (Main.hasKeyboard) {
            SlotReel.initList(menuItemIcons, 64, 85, 15, 0,
              menuItemIcons.length, 5, 65535, 1, 0, 0, 0, true);
          } else {
            setScreen(-1);
          }
          SlotReel.selected = 1;
          menuMode = 0;
        }
        break;
    }
    if (summaryOpen) {
      summaryTimer++;
      // summaryTimer 6008 is the last closing frame, so the panel disappears on the next frame.
      if (summaryTimer > 6008) {
        GameCanvas.primaryOverlay = 1;
        GameCanvas.secondaryOverlay = 5;
        summaryOpen = false;
      }
    }
    // Queued results are popped from the end, so the most recent is shown first. resultCount is
    // decremented before paint reads pendingResults[resultCount].
    if (!summaryOpen && resultCount > 0) {
      GameCanvas.primaryOverlay = 1;
      GameCanvas.secondaryOverlay = 0;
      resultCount--;
      summaryTimer = 0;
      summaryOpen = true;
    }
    if (overlayOpen) {
      overlayTimer++;
    }
    // The rule overlay waits until no summary is open, so every queued result is shown before the
    // offer.
    if (!overlayOpen && !summaryOpen && pendingRule != -1) {
      GameCanvas.primaryOverlay = 1;
      GameCanvas.secondaryOverlay = 0;
      overlayTimer = 0;
      overlayOpen = true;
    }
  }

  /**
   * Draws the current screen, then the intro panel on top while the current page set is unread.
   * Returns at once while screenDirty is false.
   */
  public static void paint(Graphics graphics) {
    if (!screenDirty) {
      return;
    }
    switch (screenId) {
      case -1:
        drawBackground(graphics);
        if (!pauseMenuOpen && !showingHelp) {
          Renderer.drawText(graphics, 0, Main.strings[174], 64, 5, 3);
        }
        // The hub menu is drawn only when no panel covers it and this screen's intro has been
        // read.
        if (!pauseMenuOpen && !summaryOpen && !overlayOpen
          && !introPending[introSet]) {
          String title = (new StringBuffer()).append("- ")
            .append(Main.strings[itemNameIds[selectedItem]]).append(" -")
            .toString();
          int titleWidth = Renderer.textWidth(0, title);
          // Ten one-pixel rows under the title, with grey levels from 100 to 145, widening by one
          // pixel per row on each side.
          for (int row = 0; row < 10; row++) {
            graphics.setColor(Math.min(255, 100 + row * 5),
              Math.min(255, 100 + row * 5), Math.min(255, 100 + row * 5));
            graphics.fillRect(64 - titleWidth / 2, 118 + row, titleWidth, 1);
            graphics.fillRect(64 - titleWidth / 2 - row, 118 + row, row, 1);
            graphics.fillRect(64 + titleWidth / 2, 118 + row, row, 1);
          }
          Renderer.drawText(graphics, 0,
            title.substring(0, Math.min(title.length(), textCharIndex)),
            64 - titleWidth / 2, 124, 6);
          // Moves a quarter of the way plus one pixel, so the sprite lands exactly on the target.
          // From 64 toward 32: 64 - 8 = 56, then 55.
          spriteX -= (spriteX - scrollTargets[selectedItem][0]) / 4;
          if (spriteX > scrollTargets[selectedItem][0]) {
            spriteX--;
          } else if (spriteX < scrollTargets[selectedItem][0]) {
            spriteX++;
          }
          spriteY -= (spriteY - scrollTargets[selectedItem][1]) / 4;
          if (spriteY > scrollTargets[selectedItem][1]) {
            spriteY--;
          } else if (spriteY < scrollTargets[selectedItem][1]) {
            spriteY++;
          }
          // Alternates between sprites 132 and 133 every four frames.
          Renderer.drawSprite(stateTimer % 8 < 4 ? 132 : 133, spriteX, spriteY, 0, 0);
          short iconSize = Renderer.spriteTable[13][3];
          int textY = Renderer.fontHeights[0] + 1;
          Renderer.drawText(graphics, 1,
            Main.strings[179].substring(0, Main.strings[179].length() - 1),
            127, textY + 1, 10);
          Renderer.drawText(graphics, 1,
            Main.strings[180].substring(0, Main.strings[180].length() - 1),
            1, textY + 1, 6);
          int iconRowY = textY + iconSize;
          // One icon per unlocked level plus one, placed from the right edge leftward.
          for (int lvl = 0; lvl < unlockedLevels + 1; lvl++) {
            Renderer.drawSprite(13, 128 - iconSize * (lvl + 1), iconRowY + iconSize / 2, 0, 0);
          }
          Renderer.drawText(graphics, 0, String.valueOf(collectedCount),
            1 + iconSize / 2, iconRowY, 6);
        }
        if (pauseMenuOpen) {
          MatchScreen.overlayId = 220;
          MatchScreen.drawOverlay(graphics);
        }
        // Defaults to 5 each frame, and an open summary or overlay lowers it to 0.
        GameCanvas.secondaryOverlay = 5;
        if (summaryOpen) {
          GameCanvas.secondaryOverlay = 0;
          int boxY;
          int boxHeight;
          // The box grows from the centre for 8 frames by 8 pixels per frame. At frame 4 it spans
          // y 48 with height 32, and once fully open it spans y 32 to 96. Frames 6001 to 6008
          // shrink it back to 0.
          if (summaryTimer < 8) {
            boxY = 64 - 8 * summaryTimer / 2;
            boxHeight = 8 * summaryTimer;
            if (sliderX > 96) {
              sliderX -= (sliderX - 96) / 3 + 1;
            }
          } else if (summaryTimer > 6000) {
            boxY = 64 - (8 * (6008 - summaryTimer)) / 2;
            boxHeight = 8 * (6008 - summaryTimer);
            // The slider returns only after the last queued result, so it stays put between
            // consecutive notices.
            if (sliderX < coinsLabelX && resultCount == 0) {
              sliderX += (coinsLabelX - sliderX) / 3 + 1;
            }
          } else {
            boxY = 32;
            boxHeight = 64;
            if (sliderX > 96) {
              sliderX -= (sliderX - 96) / 3 + 1;
            }
          }
          Renderer.drawPanel(graphics, 0, 0, boxY, 128, boxHeight);
          graphics.fillRect(0, boxY, 128, 1);
          graphics.fillRect(0, boxY + boxHeight - 1, 128, 1);
          if (summaryTimer >= 8 && summaryTimer <= 6000) {
            // For a type-0 notice, level 2 shows string 93 + 6 + 2 = 101 and "(3)".
            if (pendingResults[resultCount][0] == 0) {
              Renderer.drawText(graphics, 1, Main.strings[rankHeaderIcon[0]],
                64, 56, 3);
              Renderer.drawText(graphics, 0,
                (new StringBuffer()).append(Main.strings[93 + levelSlotCount + pendingResults[resultCount][1]])
                .append(" (").append(pendingResults[resultCount][1] + 1)
                .append(")").toString(), 64, 72, 3);
            } else if (pendingResults[resultCount][0] == 1) {
              Renderer.drawTextBlock(graphics, retryIcon, 64, 56, 116, 0,
                Renderer.fontHeights[0] - 2, 3, 1000);
            }
          }
          Renderer.drawSprite(39, sliderX, 134, 0, 0);
          Renderer.drawSprite(127, sliderX, 134, 0, 0);
        }
        if (overlayOpen) {
          GameCanvas.secondaryOverlay = 0;
          int boxY;
          int boxHeight;
          // Uses the same open, hold and close phases as the summary, but the slider returns to
          // rightColumnX.
          if (overlayTimer < 8) {
            boxY = 64 - 8 * overlayTimer / 2;
            boxHeight = 8 * overlayTimer;
            if (sliderX > 96) {
              sliderX -= (sliderX - 96) / 3 + 1;
            }
          } else if (overlayTimer > 6000) {
            boxY = 64 - (8 * (6008 - overlayTimer)) / 2;
            boxHeight = 8 * (6008 - overlayTimer);
            if (sliderX < rightColumnX) {
              sliderX += (rightColumnX - sliderX) / 3 + 1;
            }
          } else {
            boxY = 32;
            boxHeight = 64;
            if (sliderX > 96) {
              sliderX -= (sliderX - 96) / 3 + 1;
            }
          }
          // The box has header strips above and below it, and the title string 214 is centred in
          // the upper strip.
          Renderer.drawPanel(graphics, 1, 0, boxY, 128, boxHeight);
          Renderer.drawPanel(graphics, 0, 0, boxY + boxHeight, 128, MenuScreen.headerHeight);
          MenuScreen.drawVerticalFade(graphics, 0, boxY - MenuScreen.headerHeight, 128, MenuScreen.headerHeight);
          graphics.setColor(8912896);
          graphics.fillRect(0, boxY, 128, 1);
          graphics.setColor(5592456);
          graphics.fillRect(0, boxY + boxHeight, 128, 1);
          graphics.fillRect(0, boxY + boxHeight + MenuScreen.headerHeight, 128, 1);
          if (overlayTimer >= 8 && overlayTimer <= 6000) {
            Renderer.drawText(graphics, 0, Main.strings[214], 64,
              boxY - MenuScreen.headerHeight / 2, 3);
            // offerPage chooses the text. Frames are paced from overlayTimer - 8, so the text
            // starts once the box is fully open.
            Renderer.drawTextBlock(graphics, offerTexts[offerPage],
              6, 44, 116, 1, Renderer.fontHeights[1] - 2, 20, (overlayTimer - 8) * 2);
            // Only the question page shows the two-entry choice list.
            if (offerPage == offerQuestion) {
              SlotReel.render(graphics, -1);
            }
          }
          Renderer.drawSprite(31 + challenger, sliderX, 128, 0, 0);
        }
        break;
      case 0: {
        MenuScreen.drawVerticalFade(graphics, 0, 0, 128, MenuScreen.headerHeight);
        Renderer.drawText(graphics, 0, Main.strings[itemNameIds[selectedItem]], 64, rowHeightMid, 3);
        // separatorY is the bottom of the backdrop band, and gapHeight is the space between it and
        // the bottom panel.
        int separatorY = rowHeightTop + rowHeightBottom;
        int gapHeight = bottomPanelTop - (rowHeightTop + rowHeightBottom);
        // The backdrop is clipped to the band under the header.
        graphics.setClip(0, rowHeightTop, 128, rowHeightTop + rowHeightBottom - 1);
        drawBackground(graphics);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(8847360);
        graphics.fillRect(0, rowHeightTop, 128, 1);
        graphics.fillRect(0, rowHeightTop + rowHeightBottom - 1, 128, 1);
        Renderer.drawPanel(graphics, 1, 0, rowHeightTop + rowHeightBottom, 128,
          128 - (rowHeightTop + rowHeightBottom));
        // With no level listed, screen 0 shows only a caption and the scrolling hint once its
        // intro has been read.
        if (visibleRowCount == 0) {
          if (readingIntro) {
            GameCanvas.primaryOverlay = 1;
            GameCanvas.secondaryOverlay = 5;
            if (!introPending[introSet]) {
              GameCanvas.primaryOverlay = 0;
              GameCanvas.secondaryOverlay = 2;
            }
          }
          if (!introPending[introSet]) {
            graphics.setColor(0);
            graphics.fillRect(0, separatorY + gapHeight / 2 - lineHeight / 2 - 2, 128, lineHeight + 6);
            drawBars(graphics, separatorY + gapHeight / 2 - lineHeight / 2, lineHeight + 2, lineHeight);
            graphics.setColor(4013373);
            graphics.fillRect(0, bottomPanelTop, 128, bottomPanelHeight);
            graphics.setColor(16777215);
            graphics.drawRect(-1, bottomPanelTop, 130, bottomPanelHeight);
            Renderer.drawText(graphics, 1, Main.strings[203], 64,
              separatorY + gapHeight / 2 + 1, 3);
            // The hint is drawn twice in a row so that it scrolls as a ticker
            Renderer.drawText(graphics, 1,
              (new StringBuffer()).append(hintText).append(hintText).toString(),
              -stateTimer % hintWidth, bottomPanelTop + bottomPanelHeight / 2 + 1,
              6);
            GameCanvas.primaryOverlay = 0;
            GameCanvas.secondaryOverlay = 2;
          }
          break;
        }
        // Returning to the list: during frames 10 to 6 the 52-pixel detail area collapses downward
        // from separatorY - 10, and during frames 5 to 1 the 32-pixel list area grows from
        // separatorY + 10. At frame 6 the detail top has moved 41 pixels; at frame 1 the list
        // height is 26.
        if (!detailMode) {
          if (slideFrames > 0) {
            if (slideFrames > 5) {
              int slideBase = separatorY - 10;
              graphics.setColor(0);
              graphics.fillRect(0, slideBase + 52 * (10 - slideFrames) / 5 - 2, 128, 52
                - (52 * (10 - slideFrames)) / 5 + 4);
              drawBars(graphics, slideBase + 52 * (10 - slideFrames) / 5, 52
                - (52 * (10 - slideFrames)) / 5, rowSpacing);
            } else {
              int slideBase = separatorY + 10;
              graphics.setColor(0);
              graphics.fillRect(0, slideBase + 6 * slideFrames - 2, 128, 32
                - 6 * slideFrames + 4);
              drawBars(graphics, slideBase + 6 * slideFrames, 32
                - 6 * slideFrames, rowSpacing);
            }
            slideFrames--;
            break;
          }
          graphics.setColor(0);
          graphics.fillRect(0, separatorY + 10 - 2, 128, 34);
          graphics.setColor(stateTimer % 6 < 3 ? 4013373 : 0);
          // Each row is 10 pixels high. The highlight under rowCursor blinks every three frames.
          graphics.fillRect(0, separatorY + 10 * (rowCursor + 1), 128, 10);
          graphics.setColor(7829367);
          graphics.fillRect(0, separatorY + 10, 128, 1);
          // Up to three rows are drawn, numbered from pageOffset + 1.
          for (int row = 0; row < rowLevelIds.length && rowLevelIds[row] != -1
            && row <= 2; row++) {
            Renderer.drawText(graphics, 1,
              (new StringBuffer()).append(row + 1 + pageOffset).append(". ")
              .append(Main.strings[93 + levelSlotCount + rowLevelIds[row + pageOffset]]).toString(),
              12, separatorY + 5 + 10 * (row + 1) + 1, 6);
            if (levelStars[row + pageOffset] >= 100) {
              Renderer.drawSprite(61, 121, separatorY + 5 + 10 * (row + 1)
                + Renderer.spriteTable[61][3] / 2, 0, 0);
            }
            graphics.fillRect(0, separatorY + 10 * (row + 2), 128, 1);
          }
          drawBars(graphics, separatorY + 10, 32, rowSpacing);
          break;
        }
        // Opening the detail view reverses the slide: the list area shrinks during frames 10 to 6,
        // then the 52-pixel detail area grows from separatorY - 10 by 10 pixels per frame.
        if (detailMode) {
          if (slideFrames > 0) {
            if (slideFrames > 5) {
              int slideBase = separatorY + 10;
              graphics.setColor(0);
              graphics.fillRect(0, slideBase + 32 * (10 - slideFrames) / 5 - 2, 128, 32
                - (32 * (10 - slideFrames)) / 5 + 4);
              drawBars(graphics, slideBase + 32 * (10 - slideFrames) / 5, 32
                - (32 * (10 - slideFrames)) / 5, rowSpacing);
            } else {
              int slideBase = separatorY - 10;
              graphics.setColor(0);
              graphics.fillRect(0, slideBase + 10 * slideFrames - 2, 128, 52
                - 10 * slideFrames + 4);
              drawBars(graphics, slideBase + 10 * slideFrames, 52
                - 10 * slideFrames, rowSpacing);
            }
            slideFrames--;
            break;
          }
          int detailTop = rowHeightTop + rowHeightBottom;
          graphics.setColor(0);
          graphics.fillRect(0, detailTop - 10 - 2, 128, 54);
          drawBars(graphics, detailTop - 10, 52, rowSpacing);
          if (!detailConfirm) {
            Renderer.drawText(graphics, 0,
              (new StringBuffer()).append(Main.strings[93 + levelSlotCount + rowLevelIds[cursorRow]])
              .append(" (").append(rowLevelIds[cursorRow] + 1).append(")").toString(),
              64, detailTop, 3);
            int line2Y;
            // The second line sits max(8, fontHeights[0] - 1) pixels below the title line.
            if (8 < Renderer.fontHeights[0] - 1) {
              line2Y = detailTop + (Renderer.fontHeights[0] - 1);
            } else {
              line2Y = detailTop + 8;
            }
            Renderer.drawText(graphics, 1, Main.strings[93 + rowLevelIds[cursorRow]],
              64, line2Y, 3);
            int line3Y = line2Y + 8;
            Renderer.drawText(graphics, 1,
              (new StringBuffer()).append(Main.strings[itemSpriteIds[rowLevelIds[cursorRow]][0]])
              .append(", ").append(Main.strings[itemSpriteIds[rowLevelIds[cursorRow]][1]]).toString(),
              64, line3Y, 3);
            int line4Y = line3Y + 8;
            // Uses string 303 plus the stored value modulo 100.
            Renderer.drawText(graphics, 1,
              Main.strings[13 + (290
              + levelStars[cursorRow] % 100)], 64, line4Y, 3);
            short starSize = Renderer.spriteTable[13][3];
            // The icons are centred on x 64. With an icon width of 8 and a count of 3, starsX is
            // 56 and the icons fall at 56, 64 and 72.
            int starsX = 64 - starSize * (starCounts[rowLevelIds[cursorRow]] - 1) / 2;
            int starsY = line4Y + 8;
            if (starCounts[rowLevelIds[cursorRow]] <= 5) {
              for (int star = 0; star < starCounts[rowLevelIds[cursorRow]]; star++) {
                Renderer.drawSprite(13, starsX + starSize * star, starsY + starSize / 2, 0, 0);
              }
            } else {
              Renderer.drawSprite(14, 64, starsY + starSize / 2, 0, 0);
            }
          } else if (detailConfirm) {
            // Shown for a level already cleared: an explanatory block, a caption and the two-entry
            // choice.
            graphics.setColor(0);
            graphics.fillRect(0, rowHeightTop + rowHeightTop / 3, 128, rowHeightBottom - rowHeightTop
              * 2);
            Renderer.drawTextBlock(graphics, separatorIcons[2], 6, rowHeightTop + rowHeightTop / 3
              + Renderer.fontHeights[1], 116, 1, Renderer.fontHeights[1] - 2, 6, stateTimer * 2);
            int confirmY = detailTop + Renderer.fontHeights[1] / 2;
            Renderer.drawText(graphics, 1, Main.strings[269], 64, confirmY, 3);
            SlotReel.render(graphics, -1);
          }
        }
      }
      break;
      case 1: {
        drawBackground(graphics);
        Renderer.drawText(graphics, 0, Main.strings[itemNameIds[selectedItem]], 64, 6, 3);
        graphics.drawImage(MenuScreen.fighterIcons[selectedFighter], 6, 12, 0);
        Renderer.drawText(graphics, 1,
          (new StringBuffer()).append(Main.strings[2 + selectedFighter * 3]).append(" ")
          .append(Main.strings[4 + selectedFighter * 3]).toString(), 38, 13, 20);
        Renderer.drawText(graphics, 1,
          (new StringBuffer()).append("'").append(MenuScreen.playerName).append("'")
          .toString(), 38, 12 + Renderer.fontHeights[1] + 3, 20);
        graphics.setColor(2236996);
        // With three tabs, each is 116 / 3 = 38 pixels wide.
        int columnWidth = 116 / columnCount;
        graphics.fillRect(6, 50, 116, 62);
        graphics.setColor(16777215);
        graphics.fillRect(7, 112, 115, 1);
        graphics.fillRect(6, 51, 1, 61);
        graphics.fillRect(122, 51, 1, 61);
        for (int col = 0; col < columnCount; col++) {
          graphics.setColor(1118498);
          // The selected tab is filled with the panel's colour and gets no line beneath it, while
          // the others get a line at y 50.
          if (col == cursorColumn) {
            graphics.setColor(2236996);
          }
          graphics.fillRect(6 + columnWidth * col + 3 + 1, 44, columnWidth - 6,
            6);
          graphics.setColor(16777215);
          if (col != cursorColumn) {
            graphics.fillRect(6 + columnWidth * col + 3 + 1, 50, columnWidth - 6, 1);
            graphics.setColor(12303291);
          }
          graphics.fillRect(6 + columnWidth * col + 3, 44, 1, 6);
          graphics.fillRect(6 + columnWidth * (col + 1) - 6 + 2, 44, 1, 6);
          graphics.fillRect(6 + columnWidth * col + 3 + 1, 43, columnWidth
            - 6 - 2, 1);
          graphics.setColor(16777215);
          graphics.fillRect(6 + columnWidth * col + 1, 50, 3, 1);
          graphics.fillRect(6 + columnWidth * (col + 1) - 3, 50, 4, 1);
        }
        if (readingIntro) {
          GameCanvas.primaryOverlay = 1;
          GameCanvas.secondaryOverlay = 5;
          if (!introPending[introSet]) {
            GameCanvas.primaryOverlay = 1;
            GameCanvas.secondaryOverlay = 2;
          }
        }
        if (!introPending[introSet]) {
          // Stats are spaced evenly over the 62-pixel panel. Tab 0 has four stats, so the step is
          // 12 and the rows sit at y 62, 74, 86 and 98.
          int rowStep = 62 / (columnRows[cursorColumn].length + 1);
          for (int idx = 0; idx < columnRows[cursorColumn].length; idx++) {
            drawStatLine(graphics, 50 + (idx + 1) * rowStep, columnRows[cursorColumn][idx]);
          }
          Renderer.drawText(graphics, 0,
            (new StringBuffer()).append(cursorColumn + 1).append("/")
            .append(columnCount).toString(), 64, 126, 65);
        }
        break;
      }
      case 2:
        graphics.setColor(0);
        graphics.fillRect(0, panelY + 1, 128, 128 - panelY);
        graphics.setClip(0, rowHeightTop, 128, panelY - rowHeightTop);
        panelY = 69;
        drawBackground(graphics);
        graphics.setClip(0, 0, 128, 128);
        if (!introPending[introSet]) {
          // The target shifts the list so that row rowCursor lands in window slot scrollPos. With
          // rowCursor 5, scrollPos 3 and rowSpacing 10 the target is -20.
          scrollOffsetTarget = -((rowCursor - scrollPos) * rowSpacing);
          if (scrollOffset > scrollOffsetTarget) {
            scrollOffset -= (scrollOffset - scrollOffsetTarget) / 4 + 1;
          } else if (scrollOffset < scrollOffsetTarget) {
            scrollOffset += (scrollOffsetTarget - scrollOffset) / 4 + 1;
          }
          for (int row = 0; row < rowCount; row++) {
            int rowY;
            // Only rows with data that fall between one row above the window and the window's
            // fourth row are drawn. Row y is 85 + row * rowSpacing + scrollOffset.
            if (rowTable[row][0] != -1
              && (rowY = 85 + row * rowSpacing + scrollOffset) >= 85
                - rowSpacing
              && rowY < 85 + rowSpacing * 4) {
              graphics.setColor(0);
              if (row == rowCursor) {
                if (!confirmingRow && stateTimer % 6 < 3) {
                  graphics.setColor(4013373);
                }
                if (confirmingRow) {
                  graphics.setColor(10592673);
                }
                graphics.fillRect(1, rowY - rowSpacing / 2 - 1, 119, rowSpacing);
              }
              short iconSize = Renderer.spriteTable[13][3];
              // One icon per stored level count plus one, stepping left from x 115 by half an icon
              // width.
              for (int lvl = 0; lvl < rowTable[row][0] + 1; lvl++) {
                Renderer.drawSprite(13, 115 - iconSize / 2 * lvl - 1, rowY + iconSize / 2, 0, 0);
              }
              Renderer.drawText(graphics, 1,
                (new StringBuffer()).append(row + 1).append(".").toString(), 6,
                rowY, 3);
              Renderer.drawText(graphics, 1,
                (new StringBuffer()).append("   ").append(Main.strings[83
                + slotOrder[rowTable[row][1]]]).toString(), 6,
                rowY, 6);
              graphics.setColor(7829367);
              graphics.drawRect(-1, rowY - rowSpacing / 2 - 1, 121, rowSpacing);
            }
          }
          graphics.setColor(10592673);
          graphics.drawRect(120, 85 - rowSpacing / 2 - 1, 7, 4 * rowSpacing);
          // With more than four rows, the thumb shrinks to 4 / rowCount of the track, and its top
          // follows the first visible row (rowCursor - scrollPos). With rowSpacing 10 and eight
          // rows, the track is 36, the thumb 18, and it moves 4.5 pixels per row.
          int scrollBarH = 4 * rowSpacing - 4;
          if (rowCount > 4) {
            scrollBarH = 4 * scrollBarH / rowCount;
          }
          graphics.fillRect(122, 85 - rowSpacing / 2 + 1
            + ((4 * rowSpacing - 4) * (rowCursor - scrollPos)) / rowCount, 4, scrollBarH + 1);
          // These panels cover rows that have scrolled above or below the four-row window.
          Renderer.drawPanel(graphics, 1, 0, panelY + 1, 128, rowSpacing);
          Renderer.drawPanel(graphics, 1, 0, 85 - rowSpacing / 2 + rowSpacing * 4,
            128, rowSpacing * 3);
          graphics.setColor(7829367);
          graphics.drawRect(-1, 85 - rowSpacing / 2 - 1, 121, rowSpacing * 4);
          drawBars(graphics, 85 - rowSpacing / 2, rowSpacing * 4, rowSpacing);
          Renderer.drawText(graphics, 1, Main.strings[171], 6,
            85 - rowSpacing - 2, 6);
          Renderer.drawText(graphics, 1,
            Main.strings[labelIds[0]].substring(0, Main.strings[labelIds[0]].length() - 1),
            115, 85 - rowSpacing - 2, 10);
        } else {
          Renderer.drawPanel(graphics, 1, 0, panelY + 1, 128, 128 - panelY);
        }
        graphics.setClip(0, rowHeightTop, 128, panelY - rowHeightTop);
        panelY = 69;
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(8847360);
        graphics.fillRect(0, rowHeightTop, 128, 1);
        graphics.fillRect(0, panelY, 128, 1);
        MenuScreen.drawVerticalFade(graphics, 0, 0, 128, MenuScreen.headerHeight);
        Renderer.drawText(graphics, 0, Main.strings[itemNameIds[selectedItem]], 64, 6, 3);
        if (!introPending[introSet]) {
          if (sliderX > 96) {
            sliderX -= (sliderX - 96) / 3 + 1;
          }
          if (!confirmingRow) {
            // The text box sits above the sprite 40 slider and grows with Renderer.lineCount.
            int barTop = panelY - Renderer.spriteTable[40][6] + 6;
            Renderer.drawPanel(graphics, 0, 3, barTop - 3, 67, Renderer.lineCount
              * (Renderer.fontHeights[1] - 2) + 3);
            graphics.setColor(12582912);
            graphics.drawRect(3, barTop - 3, 67, Renderer.lineCount
              * (Renderer.fontHeights[1] - 2) + 3);
            Renderer.drawTextBlock(graphics, spinnerIcon, 6, barTop,
              64, 1, Renderer.fontHeights[1] - 2, 20, (stateTimer - 1) * 2);
          } else {
            Renderer.drawText(graphics, 0, Main.strings[210], 32,
              SlotReel.centerY - 15 - 1, 3);
            SlotReel.render(graphics, -1);
          }
          Renderer.drawSprite(40, sliderX, panelY - 1, 0, 0);
        }
        break;
      case 3:
        MenuScreen.drawVerticalFade(graphics, 0, 0, 128, MenuScreen.headerHeight);
        Renderer.drawText(graphics, 0, Main.strings[itemNameIds[selectedItem]], 64,
          rowHeightMid, 3);
        // List modes 0 and 1 keep the backdrop band under the header. The other modes cover
        // everything below the header with a panel.
        if (menuMode == 0 || menuMode == 1) {
          graphics.setClip(0, rowHeightTop, 128, rowHeightTop + rowHeightBottom
            - 1);
          drawBackground(graphics);
          graphics.setClip(0, 0, 128, 128);
          graphics.setColor(8847360);
          graphics.fillRect(0, rowHeightTop, 128, 1);
          graphics.fillRect(0, rowHeightTop + rowHeightBottom - 1, 128, 1);
          Renderer.drawPanel(graphics, 1, 0, rowHeightTop + rowHeightBottom,
            128, 128 - (rowHeightTop + rowHeightBottom));
        } else {
          Renderer.drawPanel(graphics, 1, 0, rowHeightTop, 128, 128
            - rowHeightTop + 1);
        }
        if (introPending[introSet]) {
          break;
        }
        if (menuMode == 0) {
          SlotReel.render(graphics, -1);
          break;
        }
        if (menuMode == 1) {
          graphics.setColor(0);
          graphics.fillRect(0, statsPanelY - lineHeight / 2 - 2, 128, lineHeight * 3
            + 4);
          // handleInput sets scrollOffset to plus or minus lineHeight on each move. Here it moves
          // back by a quarter of the gap to scrollOffsetTarget plus one each frame, and the
          // middle-row highlight is drawn only once it is exactly 0.
          if (scrollOffset > 0) {
            scrollOffset -= (scrollOffset - scrollOffsetTarget) / 4 + 1;
          } else if (scrollOffset < 0) {
            scrollOffset += (scrollOffsetTarget - scrollOffset) / 4 + 1;
          } else if (scrollOffset == 0) {
            graphics.setColor(subMode == 1 ? 10592673 : 4013373);
            graphics.fillRect(0, statsPanelY + lineHeight / 2, 128, lineHeight);
          }
          for (int row = 0; row < 3; row++) {
            // Row 0 is the cursor item, drawn in the middle slot, row 1 the next item in the
            // bottom slot, and row 2 the previous item in the top slot. With 10 items and
            // rowCursor 0, they show items 0, 1 and 9.
            scrollPos = (rowCursor + row + itemMenuCount + (row == 2 ? -3 : 0)) % itemMenuCount;
            int rowY;
            if ((rowY = statsPanelY + (row + 1 + 3) % 3 * lineHeight
              + scrollOffset) > statsPanelY - 1
              && rowY < statsPanelY + lineHeight + lineHeight + 1) {
              Renderer.drawText(graphics, 1,
                (new StringBuffer()).append(scrollPos + 1).append(".").toString(),
                10, rowY, 3);
              if (scrollPos < totalItems) {
                Renderer.drawText(graphics, 1,
                  (new StringBuffer()).append("   ")
                  .append(Main.strings[itemNameIdsList[scrollPos]]).append(" ")
                  .append(Main.strings[193]).toString(), 10, rowY, 6);
                // Entries within the last pendingDeletes available ones blink every three frames.
                if (scrollPos >= totalItems - pendingDeletes) {
                  if (Main.ms_iFrame % 6 < 3) {
                    Renderer.drawText(graphics, 1,
                      Main.strings[205], 123, rowY, 10);
                  }
                }
              } else {
                Renderer.drawText(graphics, 1,
                  (new StringBuffer()).append("   ").append(Main.strings[271]).toString(),
                  10, rowY, 6);
              }
              graphics.setColor(7829367);
              if (row == 2) {
                graphics.fillRect(0, rowY - lineHeight / 2, 128, 1);
              }
              graphics.fillRect(0, rowY + lineHeight / 2, 128, 1);
            }
          }
          drawBars(graphics, statsPanelY - lineHeight / 2, lineHeight * 3 + 2,
            lineHeight);
          graphics.setColor(4013373);
          graphics.fillRect(0, bottomPanelTop, 128, bottomPanelHeight);
          graphics.setColor(16777215);
          graphics.drawRect(-1, bottomPanelTop, 130, bottomPanelHeight);
          if (readingIntro) {
            GameCanvas.primaryOverlay = 1;
            GameCanvas.secondaryOverlay = 5;
            if (!introPending[introSet]) {
              GameCanvas.primaryOverlay = 1;
              GameCanvas.secondaryOverlay = 2;
            }
          }
          if (!introPending[introSet] && subMode == 0) {
            // Builds names such as "PT08_" plus the code string for the cursor item plus
            // "_128x128", revealed two characters per frame.
            shareFileName = (new StringBuffer()).append("PT08_")
              .append(Main.strings[shareCodeIds[rowCursor]]).append("_").append(128)
              .append("x").append(128).toString();
            String shareText = (new StringBuffer()).append("'")
              .append(shareFileName).append("'").toString();
            Renderer.drawText(graphics, 1, shareText.substring(0,
              Math.min(shareText.length(), stateTimer * 2)), 64
              - Renderer.textWidth(1, shareText) / 2, bottomPanelTop
              + bottomPanelHeight / 2 + 1, 6);
          }
          if (subMode == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, rowHeightTop * 2, 128, rowHeightBottom
              - rowHeightTop * 2);
            Renderer.drawTextBlock(graphics, separatorIcons[0], 6, rowHeightTop
              + Renderer.fontHeights[1], 116, 1, Renderer.fontHeights[1] - 3, 6, stateTimer * 2);
          }
          break;
        }
        if (menuMode == 2) {
          SlotReel.render(graphics, -1);
          Renderer.drawTextBlock(graphics, separatorIcons[1], 6, rowHeightTop * 2
            + Renderer.fontHeights[1], 116, 1, Renderer.fontHeights[1] - 2, 6, stateTimer * 2);
          break;
        }
        if (menuMode == 3) {
          // While waiting, the title depends on whether eventCode is still -1. The subtitle
          // blinks, visible 12 of every 20 frames.
          Renderer.drawText(graphics, 0, ScoreboardForm.eventCode == -1
            ? Main.strings[281] : Main.strings[283], 64, 63, 65);
          if (stateTimer % 20 < 12) {
            Renderer.drawText(graphics, 1, Main.strings[285], 64, 65, 17);
          }
          break;
        }
        if (menuMode == 5) {
          // Eight rows of the score table, with three columns taken from
          // ScoreboardForm.scoreTable.
          for (int row = 0; row < 8; row++) {
            Renderer.drawText(graphics, 0, ScoreboardForm.scoreTable[row][0], 14,
              (row + 2) * Renderer.fontHeights[0], 10);
            Renderer.drawText(graphics, 1,
              (new StringBuffer()).append(" ").append(ScoreboardForm.scoreTable[row][1]).toString(),
              14, (row + 2) * Renderer.fontHeights[0], 6);
            Renderer.drawText(graphics, 0, ScoreboardForm.scoreTable[row][2],
              120, (row + 2) * Renderer.fontHeights[0], 10);
          }
          break;
        }
        if (menuMode == 4) {
          Renderer.drawText(graphics, 0, Main.strings[textIdA], 64, 62, 65);
          if (stateTimer % 20 < 12) {
            Renderer.drawText(graphics, 1, Main.strings[textIdB], 64, 66, 17);
          }
        }
        break;
    }
    // The intro panel is drawn over every screen until this screen's page set is read. When the
    // help dialog is open it is shown instead.
    if (readingIntro && introPending[introSet]) {
      if (showingHelp) {
        MatchScreen.overlayId = 272;
        MatchScreen.drawOverlay(graphics);
        return;
      }
      // Text does not advance while the pause menu is up.
      if (!Main.ms_bPauseMenu) {
        animFrame++;
      }
      int panelHeight = 42;
      int rowHeight = Renderer.fontHeights[1] - 3;
      // Height is the larger of 42 and (lineCount + 1) * rowHeight. With lineCount 4 and rowHeight
      // 9 that is 45, so the panel top is 73.
      if ((Renderer.lineCount - 1) * rowHeight + rowHeight * 2 > 42) {
        panelHeight = (Renderer.lineCount - 1) * rowHeight + rowHeight * 2;
      }
      int panelTop = 118 - panelHeight;
      if (screenId == -1 || screenId == 1) {
        Renderer.drawPanel(graphics, 0, 0, panelTop, 128, panelHeight);
      } else {
        graphics.setColor(0);
        graphics.fillRect(0, panelTop, 128, panelHeight);
      }
      graphics.setColor(11415855);
      graphics.fillRect(0, panelTop, 128, 1);
      graphics.fillRect(0, panelTop + panelHeight, 128, 1);
      // While the slider is still moving in, animFrame is held at 0, so the text starts only after
      // the slider arrives.
      if (sliderX > 110) {
        sliderX -= (sliderX - 110) / 3 + 1;
        animFrame = 0;
      }
      Renderer.drawSprite(39, sliderX, panelTop + panelHeight - 1, 0, 0);
      // Sprite 128 is drawn for 3 of every 70 frames.
      if (Main.ms_iFrame % 70 < 3) {
        Renderer.drawSprite(128, sliderX, panelTop + panelHeight - 1, 0, 0);
      }
      // The text block is centred vertically in the panel.
      int textStartY = panelTop + panelHeight / 2 - (Renderer.lineCount - 1) * rowHeight / 2;
      Renderer.drawTextBlock(graphics,
        introPages[introSet][pageIndex], 6, textStartY, 77,
        1, Renderer.fontHeights[1] - 3, 6, (animFrame - 1) * 2);
    }
  }

  /**
   * Draws the label for stat id stat at x 16 and its value at x 112. Stat ids without a case, such
   * as 3 and 10, show only the label.
   */
  private static void drawStatLine(Graphics graphics, int y, int stat) {
    Renderer.drawText(graphics, 1, Main.strings[labelIds[stat]], 16, y, 6);
    switch (stat) {
      case 0:
        for (int lvl = 0; lvl < unlockedLevels + 1; lvl++) {
          Renderer.drawSprite(13, 112
            - Renderer.spriteTable[13][3] / 2 - (Renderer.spriteTable[13][3] + 1) * lvl - 1, y
            + Renderer.spriteTable[13][3] / 2 - 1, 0, 0);
        }
        return;
      case 1:
        Renderer.drawText(graphics, 1, String.valueOf(collectedCount), 112, y, 10);
        return;
      case 2:
        // At 4 unlocked levels there is no next time limit, so a dash is shown.
        if (unlockedLevels == 4) {
          Renderer.drawText(graphics, 1, "-", 112, y, 10);
          return;
        }
        Renderer.drawText(graphics, 1,
          String.valueOf(levelTimeLimits[unlockedLevels]), 112, y, 10);
        return;
      case 4:
        Renderer.drawText(graphics, 1, String.valueOf(coinCount), 112, y, 10);
        return;
      case 5:
        Renderer.drawText(graphics, 1, String.valueOf(deathCount), 112, y, 10);
        return;
      case 6:
        percentValue = 0;
        // Coins as a share of coins plus deaths. 3 coins and 1 death give 75%, no coins give 0%
        // and coins without deaths give 100%.
        if (coinCount > 0) {
          percentValue = 100;
          if (deathCount > 0) {
            percentValue = (coinCount * 100) / (deathCount + coinCount);
          }
        }
        Renderer.drawText(graphics, 1,
          (new StringBuffer()).append(percentValue).append("%").toString(), 112, y, 10);
        return;
      case 7:
        Renderer.drawText(graphics, 1, String.valueOf(hitCount), 112, y, 10);
        return;
      case 8:
        Renderer.drawText(graphics, 1, String.valueOf(missCount), 112, y, 10);
        return;
      case 9:
        Renderer.drawText(graphics, 1, String.valueOf(scoreValue), 112, y, 10);
        return;
      case 11:
        Renderer.drawText(graphics, 1,
          (new StringBuffer()).append(maxSlots).append("/").append(10).toString(),
          112, y, 10);
        return;
      case 12:
        Renderer.drawText(graphics, 1,
          (new StringBuffer()).append(clearedCount).append("/")
          .append(levelSlotCount).toString(), 112, y, 10);
        return;
      case 13:
        // Shows the threshold at index visibleRowCount, or a dash once four or more levels are
        // listed.
        if (visibleRowCount >= 4) {
          Renderer.drawText(graphics, 1, "-", 112, y, 10);
          return;
        }
        Renderer.drawText(graphics, 1, String.valueOf(levelUnlockScores[visibleRowCount]),
          112, y, 10);
        return;
      case 14: {
        // Total play time shown as h:mm:ss
        elapsedMillis = System.currentTimeMillis() - startTimeMillis;
        totalMillis = savedMillis + elapsedMillis;
        int secs = (int) ((totalMillis % 60000L) / 1000L);
        int mins = (int) ((totalMillis % 3600000L) / 60000L);
        int hours = (int) (totalMillis / 3600000L);
        String secText;
        if (secs < 10) {
          secText = (new StringBuffer()).append("0").append(secs).toString();
        } else {
          secText = String.valueOf(secs);
        }
        Renderer.drawText(graphics, 1, secText, 112, y, 10);
        String minText;
        if (mins < 10) {
          minText = (new StringBuffer()).append("0").append(mins).append(":").toString();
        } else {
          minText = (new StringBuffer()).append(mins).append(":").toString();
        }
        // Minutes and hours are offset by the width of sample digit strings, so the parts line up
        // however wide the digits are.
        Renderer.drawText(graphics, 1, minText, 112 - Renderer.textWidth(1, " 00"),
          y, 10);
        Renderer.drawText(graphics, 1,
          (new StringBuffer()).append(hours).append(":").toString(),
          112 - Renderer.textWidth(1, " 00: 00"), y, 10);
        break;
      }
    }
  }

  /**
   * Frames a horizontal band from top to top + height. A thick strip sits above and below, with
   * one-pixel lines just outside, plus stepped stripes that go up and left above the band and down
   * and right below it. Each stripe is two pixels high, and its red component drops by 20 per
   * step.
   */
  private static void drawBars(Graphics graphics, int top, int height, int thick) {
    graphics.setColor(8847360);
    graphics.fillRect(0, top - thick, 128, thick - 2);
    graphics.fillRect(0, top + height, 128, thick - 2);
    graphics.setColor(255, 10, 10);
    graphics.fillRect(0, top - 3, 128, 1);
    graphics.fillRect(0, top + height + 1, 128, 1);
    for (int step = 0; step < thick; step += 2) {
      graphics.setColor(255 - step * 10, 10, 10);
      // With thick 10, the steps are 0, 2, 4, 6 and 8, and the upper stripes are 49 - step pixels
      // wide.
      graphics.fillRect(0, top - 4 - step, 64 - thick - thick / 2 - step, 2);
      graphics.fillRect(64 + thick + thick / 2
        + step, top + height + 1 + step, 64, 2);
    }
  }

  private static void drawBackground(Graphics graphics) {
    // Style 0 is six 8-pixel bands with blue rising from 100 to 200. Style 1 is five bands plus
    // three swaying lines.
    if (backdropStyle == 0) {
      for (int idx = 0; idx < 6; idx++) {
        graphics.setColor(idx * 10, 0, 100 + idx * 20);
        graphics.fillRect(0, 8 * idx, 128, 8);
      }
    } else if (backdropStyle == 1) {
      for (int idx = 0; idx < 5; idx++) {
        graphics.setColor(20 + idx, 20 + idx, 20 + idx * 20);
        graphics.fillRect(0, 8 * idx, 128, 8);
      }
      for (int band = 0; band < 3; band++) {
        int startX = backdropXs[band];
        int base = backdropXs[band] - backdropPeriods[band] / 2;
        int pos;
        // A triangle wave: pos climbs from base to base + period over one period, then falls back.
        // For band 1 (x 96, period 25, base 84), frame 30 gives 30 % 50 = 30, so pos = 84 + (25 -
        // 5) = 104 and delta is 8.
        if (Main.ms_iFrame % (backdropPeriods[band] * 2) < backdropPeriods[band]) {
          pos = base + (Main.ms_iFrame % backdropPeriods[band]);
        } else {
          pos = base + (backdropPeriods[band] - (Main.ms_iFrame % backdropPeriods[band]));
        }
        int delta = pos - startX;
        int xPos = startX;
        int accum = 0;
        int dir = 1;
        if (delta < 0) {
          dir = -1;
          delta = -delta;
        }
        if (delta > 31) {
          delta = 31;
        }
        // Draws 33 rows upward from y 32. The x position shifts by dir whenever twice the running
        // sum of delta reaches 32, so the top is offset about delta pixels. With delta 8 it shifts
        // every fourth row. Rows widen from 1 to 3 pixels and fade toward blue.
        for (int line = 0; line <= 32; line++) {
          int shade;
          if ((shade = 255 - line * 2) < 25) {
            shade = 25;
          }
          graphics.setColor(shade, shade, 255);
          graphics.fillRect(xPos, 32 - line, 1 + line / 12, 1);
          if (((accum += delta) << 1) >= 32) {
            xPos += dir;
            accum -= 32;
          }
        }
      }
    }

    Renderer.drawSprite(54, 0, (128 - imageHeight), 0, 0);
    if (!fullGameUnlocked
      && (screenId == -1 || screenId == 1)) {
      Renderer.drawSprite(143, backdropIcons[4][0],
        backdropIcons[4][1], 0, 0);
    }
    if (screenId == -1 && backdropStyle == 0) {
      // On style 0 of the hub, each 25th frame has about a one-in-three chance of starting an
      // event when none is running.
      if (GameCanvas.random.nextInt() % 3 == 0 && stateTimer % 25 == 0
        && backdropEvent == -1) {
        backdropEvent = (byte) Math.abs(GameCanvas.random.nextInt() % 2);
        backdropTimer = 0;
      }
      if (backdropEvent != -1) {
        backdropTimer++;
        // Each step is the integer (end - start) / 40. Event 0 moves x by 6 and y by -2 per frame,
        // from (0, 140) to (240, 60). Event 1 moves from (256, 78) to (16, 158), and the event
        // ends at step 40.
        eventX = backdropPoints[backdropEvent][0] + (backdropPoints[backdropEvent][2]
          - backdropPoints[backdropEvent][0]) / 40 * backdropTimer;
        eventY = backdropPoints[backdropEvent][1] + (backdropPoints[backdropEvent][3]
          - backdropPoints[backdropEvent][1]) / 40 * backdropTimer;
        Renderer.drawSprite(96 + backdropEvent, eventX, eventY, 0, 0);
        if (backdropTimer >= 40) {
          backdropEvent = -1;
        }
      }
    }
  }

  /**
   * Handles keys for the current screen. The pause menu comes first, then unread intro pages and
   * the help dialog, and only then screen-specific keys. Most branches return after acting on a
   * single key.
   */
  public static void handleInput() {
    if (Main.ms_bPauseMenu) {
      if (Main.isPressed(5, true)) {
        Main.ms_bPauseMenu = false;
      }
      return;
    }
    if (introPending[introSet]) {
      if (!showingHelp) {
        // Key 5 opens the help dialog with entry 1 preselected. Key 4 pages through the text.
        if (Main.isPressed(5, true)) {
          SlotReel.initList(dialogIcons, 64, 64, 15, 0, dialogIcons.length,
            5, 65535, 1, 0, 0, 0, true);
          SlotReel.selected = 1;
          showingHelp = true;
          return;
        }
        if (Main.isPressed(4, true)) {
          // First press completes the text that is still being typed out
          if (animFrame < Main.strings[introPages[introSet][pageIndex][0]].length() / 2) {
            animFrame = Main.strings[introPages[introSet][pageIndex][0]].length() / 2 + 1;
            return;
          }
          animFrame = 0;
          pageIndex++;
          // Without touch, set 1 jumps from page 3 to page 5.
          if (introSet == 1 && pageIndex == 3 && !Main.hasTouch) {
            pageIndex += 2;
          }
          if (pageIndex >= introPages[introSet].length) {
            introPending[introSet] = false;
            pageIndex = 0;
            stateTimer = 0;
            // readingIntro is cleared only when every page set has been read.
            for (int idx = 0; idx < introPending.length; idx++) {
              if (introPending[idx]) {
                return;
              }
            }
            readingIntro = false;
          }
          return;
        }
        return;
      }
      // Option 0 marks every page set as read and saves. Screen 3 then rebuilds its SlotReel list,
      // which the dialog had replaced.
      if (showingHelp) {
        SlotReel.handleKey();
        if (SlotReel.done) {
          if (SlotReel.selected == 0) {
            readingIntro = false;
            for (int idx = 0; idx < introPending.length; idx++) {
              introPending[idx] = false;
            }
            showingHelp = false;
            saveProgress();
            if (screenId == 3) {
              SlotReel.initList(menuMode == 0 ? menuItemIcons : dialogIcons,
                64, 85, 15, 0, menuItemIcons.length, 5, 65535, 1, 0, 0, 0, true);
            }
          } else if (SlotReel.selected == 1) {
            showingHelp = false;
          }
        }
      }
      return;
    }
    switch (screenId) {
      case -1:
        if (!cheatUnlocked) {
          // Entering the full key sequence unlocks every level
          if ((Main.isPressed(0, false)
            && keySequence[sequenceIndex] == 0)
            || (Main.isPressed(1, false)
            && keySequence[sequenceIndex] == 1)
            || (Main.isPressed(2, false)
            && keySequence[sequenceIndex] == 2)
            || (Main.isPressed(3, false)
            && keySequence[sequenceIndex] == 3)) {
            sequenceIndex++;
          } else {
            sequenceIndex = 0;
          }
          // Every level, cleared ones included, is set back to 0. unlockedLevels and the menu's
          // match types are raised to their maximum.
          if (sequenceIndex == keySequence.length) {
            for (int idx = 0; idx < levelStars.length; idx++) {
              levelStars[idx] = 0;
            }
            unlockedLevels = 4;
            MenuScreen.matchTypeCount = 10;
            MenuScreen.secondPageFlag = true;
            cheatUnlocked = true;
            saveProgress();
            // saveProgress saves the menu's unlocks only when it raises matchTypeCount itself
            Main.saveData(1);
          }
        }
        if (summaryOpen) {
          if (Main.isPressed(4, true)) {
            // Jumping to 6000 starts the closing animation on the next tick.
            summaryTimer = 6000;
          }
          return;
        }
        if (overlayOpen) {
          // On the reading pages, the first key 4 sets overlayTimer to 1000 so the whole text is
          // revealed. The next press moves to the question with entry 0 preselected.
          if (offerPage < offerQuestion) {
            if (Main.isPressed(4, true)) {
              if ((overlayTimer - 8) * 2 < Main.strings[offerTexts[offerPage][0]].length()) {
                overlayTimer = 1000;
              } else {
                SlotReel.initList(dialogIcons, 32, 60, Renderer.fontHeights[1],
                  0, dialogIcons.length, 5, 65535, 1, 0, 0, 0, true);
                SlotReel.selected = 0;
                offerPage = offerQuestion;
                // Resetting the timer to 8 restarts the text reveal for the next offer page
                // without replaying the opening animation.
                overlayTimer = 8;
              }
              return;
            }
          } else if (offerPage == offerQuestion) {
            SlotReel.handleKey();
            if (SlotReel.done) {
              if (SlotReel.selected == 0) {
                offerPage = offerAccepted;
                overlayTimer = 8;
              } else if (SlotReel.selected == 1) {
                offerPage = offerDeclined;
                overlayTimer = 8;
              }
            }
          } else if (offerPage == offerAccepted) {
            if (Main.isPressed(4, true)) {
              // The accepted rule's matchType starts mode 3, and the offer is cleared so it does
              // not reopen.
              MenuScreen.matchType = ruleIds[pendingRule];
              Main.StartMode(3, -1, true, false, 0);
              screenDirty = false;
              overlayOpen = false;
              pendingRule = -1;
              return;
            }
          } else if (offerPage == offerDeclined) {
            // Jumping to 6000 starts the closing animation. The check on overlayTimer makes a
            // second press while it is closing do nothing.
            if (Main.isPressed(4, true) && overlayTimer < 6000) {
              overlayTimer = 6000;
              GameCanvas.secondaryOverlay = 5;
              return;
            }
          }
          return;
        }
        if (!pauseMenuOpen) {
          if (Main.isPressed(4, true)) {
            setScreen(selectedItem);
            return;
          }
          if (Main.isPressed(1, true)) {
            // Keys 0 and 1 move two items and keys 2 and 3 move one, wrapping modulo menuCount.
            // With menuCount 4 and item 2, key 1 gives 0, key 3 gives 3, key 0 gives 0 and key 2
            // gives 1.
            selectedItem = (selectedItem + (menuCount + 2)) % menuCount;
            textCharIndex = 0;
            return;
          }
          if (Main.isPressed(3, true)) {
            selectedItem = (selectedItem + (menuCount + 1)) % menuCount;
            textCharIndex = 0;
            return;
          }
          if (Main.isPressed(0, true)) {
            selectedItem = (selectedItem + (menuCount * 2 - 2)) % menuCount;
            textCharIndex = 0;
            return;
          }
          if (Main.isPressed(2, true)) {
            selectedItem = (selectedItem + (menuCount * 2 - 1)) % menuCount;
            textCharIndex = 0;
            return;
          }
          if (!Main.isPressed(5, true)) {
            return;
          }
          // Builds the pause menu: entry 0 is resume, quit is last, and the vibration toggle sits
          // just before quit only when vibration is enabled. The list is centred around y 64 plus
          // MatchScreen.yOffset.
          optionCount = 2;
          if (GameCanvas.vibraEnabled) {
            optionCount++;
          }
          short[][] entries = new short[optionCount][];
          entries[0] = menuIcons[0];
          if (GameCanvas.vibraEnabled) {
            entries[optionCount - 2] = menuIcons[2];
          }
          entries[optionCount - 1] = menuIcons[3];
          SlotReel.initList(entries, 64, 64 - optionCount
            * 15 / 2 + MatchScreen.yOffset, 15, 0, optionCount, 5, 65535, 1,
            0, 0, 0, true);
          if (GameCanvas.vibraEnabled) {
            // The toggle shows cell 0 when vibration is available and cell 1 when it is not, which
            // is the value tick reads back.
            SlotReel.setIndex(optionCount - 2, GameCanvas.vibraAvailable
              ? 0 : 1);
          }
          GameCanvas.primaryOverlay = 1;
          GameCanvas.secondaryOverlay = 2;
          pauseMenuOpen = true;
          return;
        }
        return;
      case 0:
        if (detailMode && slideFrames == 0) {
          // The confirm dialog appears only for levels already cleared. Key 5 or option 1 returns
          // straight to the list without a slide, and option 0 starts the level.
          if (detailConfirm) {
            if (Main.isPressed(5, true)) {
              detailConfirm = false;
              stateTimer = 0;
              detailMode = false;
              return;
            }
            SlotReel.handleKey();
            if (SlotReel.done) {
              if (SlotReel.selected == 0) {
                MenuScreen.matchType = 0;
                Main.StartMode(3, 0, true, true, 0);
                screenDirty = false;
                detailMode = false;
                detailConfirm = false;
                stateTimer = 0;
                return;
              }
              if (SlotReel.selected == 1) {
                detailConfirm = false;
                stateTimer = 0;
                detailMode = false;
                return;
              }
            }
            return;
          }
          if (!detailConfirm) {
            if (Main.isPressed(5, true)) {
              detailMode = false;
              slideFrames = 10;
            } else if (Main.isPressed(4, true)) {
              // An uncleared level starts at once, without confirmation.
              if (levelStars[cursorRow] >= 100) {
                SlotReel.initList(dialogIcons, 64, rowHeightTop
                  + rowHeightBottom + Renderer.fontHeights[1] * 2, 15, 0,
                  dialogIcons.length, 5, 65535, 1, 0, 0, 0, true);
                SlotReel.selected = 0;
                stateTimer = 0;
                detailConfirm = true;
              } else {
                MenuScreen.matchType = 0;
                Main.StartMode(3, 0, true, true, 0);
                screenDirty = false;
                detailMode = false;
              }
            }
            return;
          }
          return;
        }
        if (!detailMode && slideFrames == 0) {
          if (Main.isPressed(4, true)) {
            if (visibleRowCount > 0) {
              detailMode = true;
              slideFrames = 10;
            }
            return;
          }
          if (Main.isPressed(5, true)) {
            setScreen(-1);
            return;
          }
          // Moving past the top wraps to the last level. With five levels, cursorRow becomes 4,
          // pageOffset 2 and rowCursor 2. Moving past the bottom of the window scrolls by raising
          // pageOffset instead.
          if (Main.isPressed(0, true)) {
            rowCursor--;
            if (rowCursor < 0) {
              rowCursor = 0;
              pageOffset--;
            }
            cursorRow--;
            if (cursorRow < 0) {
              cursorRow = (byte) (visibleRowCount - 1);
              pageOffset = (byte) Math.max(0, cursorRow - 2);
              rowCursor = Math.min(2, cursorRow);
            }
            return;
          }
          if (Main.isPressed(1, true)) {
            rowCursor++;
            if (rowCursor > 2) {
              rowCursor = 2;
              pageOffset++;
            }
            cursorRow++;
            // Moving past the last level wraps to the first, resetting the window.
            if (cursorRow > visibleRowCount - 1) {
              cursorRow = 0;
              pageOffset = 0;
              rowCursor = 0;
            }
            return;
          }
          return;
        }
        return;
      case 1:
        // Keys 3 and 4 go to the next tab and key 2 to the previous one, wrapping over the three
        // tabs.
        if (Main.isPressed(3, true) || Main.isPressed(4, true)) {
          cursorColumn = (cursorColumn + 1 + columnCount)
            % columnCount;
          return;
        }
        if (Main.isPressed(2, true)) {
          cursorColumn = (cursorColumn - 1 + columnCount)
            % columnCount;
          return;
        }
        if (Main.isPressed(5, true)) {
          MenuScreen.clearFighterIcons();
          setScreen(-1);
        }
        return;
      case 2:
        if (confirmingRow) {
          SlotReel.handleKey();
          if (SlotReel.done) {
            if (SlotReel.selected == 0) {
              // The chosen matchType is the slot index behind the highlighted row.
              MenuScreen.matchType = slotOrder[rowTable[rowCursor][1]];
              Main.StartMode(3, -1, true, false, 0);
              screenDirty = false;
              confirmingRow = false;
            } else if (SlotReel.selected == 1) {
              confirmingRow = false;
            }
          }
          // Key 5 closes the confirm dialog even if SlotReel did not finish.
          if (Main.isPressed(5, true)) {
            confirmingRow = false;
          }
          return;
        }
        if (!confirmingRow) {
          if (Main.isPressed(4, true)) {
            confirmingRow = true;
            SlotReel.initList(dialogIcons, 32, 73 - Renderer.spriteTable[40][6]
              / 2, Renderer.fontHeights[1], 0, dialogIcons.length, 5, 65535, 1, 0, 0,
              0, true);
            SlotReel.selected = 0;
            return;
          }
          if (Main.isPressed(5, true)) {
            setScreen(-1);
            return;
          }
          // The window slot scrollPos follows the cursor but stops at 3. With six rows, moving
          // down from row 5 wraps to row 0 in slot 0, and moving up from row 0 goes to row 5 in
          // slot 3.
          if (Main.isPressed(1, true)) {
            scrollPos++;
            rowCursor++;
            if (scrollPos > 3) {
              scrollPos = 3;
            }
            if (rowCursor >= rowCount) {
              rowCursor = 0;
              scrollPos = 0;
            }
            return;
          }
          if (Main.isPressed(0, true)) {
            scrollPos--;
            rowCursor--;
            if (scrollPos < 0) {
              scrollPos = 0;
            }
            if (rowCursor < 0) {
              if (rowCount < 4) {
                scrollPos = rowCount - 1;
              } else {
                scrollPos = 3;
              }
              rowCursor = rowCount - 1;
            }
            return;
          }
          return;
        }
        return;
      case 3:
        if (menuMode == 0) {
          // Key 5 leaves for the hub, but SlotReel is still handled in the same call.
          if (Main.isPressed(5, true)) {
            setScreen(-1);
          }
          SlotReel.handleKey();
          if (SlotReel.done) {
            if (SlotReel.selected == 0) {
              menuMode = 1;
              // Clearing done stops the finished selection from being handled again when this list
              // is shown later.
              SlotReel.done = false;
              return;
            }
            if (SlotReel.selected == 1) {
              menuMode = 2;
              SlotReel.initList(dialogIcons, 64, 85, 15, 0, menuItemIcons.length,
                5, 65535, 1, 0, 0, 0, true);
              return;
            }
          }
          return;
        }
        if (menuMode == 1) {
          if (subMode == 1) {
            if (Main.isPressed(4, true)) {
              GameCanvas.secondaryOverlay = 0;
              saveProgress();
              // Saves progress, then writes the PNG under Main.saveDirectory with the name built
              // by paint.
              Main.saveImage((new StringBuffer()).append(Main.saveDirectory)
                .append(shareFileName).append(".png").toString());
              return;
            }
            if (Main.isPressed(5, true)) {
              subMode = 0;
              stateTimer = 0;
            }
            return;
          }
          if (subMode == 0) {
            if (Main.isPressed(5, true)) {
              pendingDeletes = 0;
              // Devices with both keyboard and touch return to the top list of mode 0. Others
              // leave to the hub.
              if (Main.hasKeyboard && Main.hasTouch) {
                menuMode = 0;
                return;
              }
              setScreen(-1);
              return;
            }
            if (Main.isPressed(4, true)) {
              if (rowCursor < totalItems) {
                subMode = 1;
                stateTimer = 0;
              }
              return;
            }
            // Each move starts the rows one line away, so paint slides them back into place. The
            // cursor wraps over all ten entries, including unavailable ones.
            if (Main.isPressed(0, true)) {
              rowCursor--;
              scrollOffset = -lineHeight;
              stateTimer = 0;
              if (rowCursor < 0) {
                rowCursor = itemMenuCount - 1;
              }
              return;
            }
            if (Main.isPressed(1, true)) {
              rowCursor++;
              scrollOffset = lineHeight;
              stateTimer = 0;
              if (rowCursor >= itemMenuCount) {
                rowCursor = 0;
              }
              return;
            }
            return;
          }
          return;
        }
        if (menuMode == 1) {
          if (Main.isPressed(5, true)) {
            if (Main.hasKeyboard && Main.hasTouch) {
              subMode = 0;
              SlotReel.initList(menuItemIcons, 64, 85, 15, 0, menuItemIcons.length,
                5, 65535, 1, 0, 0, 0, true);
              return;
            }
            setScreen(-1);
            return;
          }
          return;
        }
        if (menuMode == 2) {
          if (Main.isPressed(5, true)) {
            if (Main.hasKeyboard) {
              SlotReel.initList(menuItemIcons, 64, 85, 15, 0, menuItemIcons.length,
                5, 65535, 1, 0, 0, 0, true);
            } else {
              setScreen(-1);
            }
            SlotReel.selected = 1;
            menuMode = 0;
            return;
          }
          SlotReel.handleKey();
          if (SlotReel.done) {
            if (SlotReel.selected == 0) {
              GameCanvas.primaryOverlay = 0;
              GameCanvas.secondaryOverlay = 2;
              // Any earlier form is released before a new one is made, so at most one is held.
              // Mode 3 then polls its codes in tick.
              if (activeRecord != null) {
                activeRecord.release();
                activeRecord = null;
                System.gc();
              }
              activeRecord = new ScoreboardForm(1);
              menuMode = 3;
              stateTimer = 0;
              return;
            }
            if (SlotReel.selected == 1) {
              if (Main.hasKeyboard) {
                SlotReel.initList(menuItemIcons, 64, 85, 15, 0,
                  menuItemIcons.length, 5, 65535, 1, 0, 0, 0, true);
              } else {
                setScreen(-1);
              }
              SlotReel.selected = 1;
              menuMode = 0;
              return;
            }
            return;
          }
          return;
        }
        if (menuMode == 5) {
          // Leaving the table goes to the message mode, which tick ends after 160 frames.
          if (Main.isPressed(5, true)) {
            GameCanvas.primaryOverlay = 0;
            GameCanvas.secondaryOverlay = 0;
            textIdA = 1;
            textIdB = 284;
            menuMode = 4;
            stateTimer = 0;
            return;
          }
          return;
        }
        if (menuMode == 3) {
          // Cancelling the wait refreshes the form and shows texts 287 and 284 in mode 4.
          if (Main.isPressed(5, true)) {
            GameCanvas.primaryOverlay = 0;
            GameCanvas.secondaryOverlay = 0;
            textIdA = 287;
            textIdB = 284;
            activeRecord.refresh();
            menuMode = 4;
            stateTimer = 0;
            return;
          }
          return;
        }
        return;
    }
  }

  /**
   * Appends one (type, value) notice. The count stops at 7, so once the queue holds seven entries
   * each further result rewrites index 7.
   */
  private static void recordResult(int type, int value) {
    // Clearing pendingRule keeps the rule overlay from opening in the same round as a queued
    // result.
    pendingRule = -1;
    pendingResults[resultCount][0] = (byte) type;
    pendingResults[resultCount][1] = (byte) value;
    if (resultCount < 7) {
      resultCount++;
    }
  }

  /**
   * Called when the hub is entered, when the key sequence completes, when the help dialog skips
   * the intro, and before an image is saved.
   */
  public static void saveProgress() {
    // The match type count is raised to at least maxSlots, and data set 1 is saved only when
    // it changes.
    Main.saveData(0);
    Main.saveData(2);
    if (MenuScreen.matchTypeCount < maxSlots) {
      MenuScreen.matchTypeCount = maxSlots;
      Main.saveData(1);
    }
  }
}
