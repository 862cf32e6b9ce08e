/*
 * Drives the game through a simulated phone: Phone presses keys and lets frames pass, and the
 * tests then assert on the static state of GameScreen, MenuScreen, MatchScreen and Main. The first
 * test walks one career in a fixed order, from name entry through the hub's stats, records and
 * challenges screens, a title match, an offered rule match and the end sequence, each step
 * starting from the state the previous one left. The second test puts the score exactly at the
 * first record's unlock threshold and checks the summaries shown on entering the hub. The helper
 * loops stop after a fixed number of presses, so a screen that never closes fails an assertion
 * instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A career, played through the menu and the hub in one go, as its screens depend on each other. */
public class CareerTest {
    /**
     * Lets three frames pass, then presses fire at most 40 times while the current intro set still
     * has pages; the assertion fails if that was not enough.
     */
    private static void readPages() throws InterruptedException {
        Phone.frames(3);
        for (int i = 0; i < 40 && GameScreen.introPending[GameScreen.introSet]; i++) {
            Phone.fire();
        }
        assertFalse(GameScreen.introPending[GameScreen.introSet]);
    }

    private static void hub() throws InterruptedException {
        // The hub counts as reached only once it has been redrawn with no hub screen open, which
        // screenId -1 marks.
        Phone.waitFor("the hub", () -> Main.gameState == 2 && GameScreen.screenDirty && GameScreen.screenId == -1, 10000);
        Phone.frames(3);
        // close the unlock summaries, and turn down an offer
        for (int i = 0; i < 40 && (GameScreen.summaryOpen || GameScreen.overlayOpen); i++) {
            // DOWN is pressed only on the question page, before its fire; on the other pages, fire
            // alone moves on.
            if (GameScreen.overlayOpen && GameScreen.offerPage == GameScreen.offerQuestion) {
                Phone.action(Canvas.DOWN);
            }
            Phone.fire();
            Phone.frames(10);
        }
    }

    private static void openHubItem(int item) throws InterruptedException {
        // The loop has no bound, so it ends only if LEFT reaches item while cycling through the
        // hub items.
        while (GameScreen.selectedItem != item) {
            Phone.action(Canvas.LEFT);
        }
        Phone.fire();
        Phone.waitFor("hub screen " + item, () -> GameScreen.screenId == item, 5000);
    }

    @Test
    public void aCareerFromNameToTitleChallengeOfferAndEnd() throws Exception {
        Phone.atMenu();
        // new career: fighter, name (the clear key empties a letter), intro pages; an earlier
        // career's play time is not carried over
        GameScreen.savedMillis = 60000;
        Phone.openTab(5);
        if (SlotReel.selected == 1) {
            Phone.action(Canvas.UP);
        }
        Phone.fire();
        Phone.waitFor("the fighter select", () -> MenuScreen.mode == 18, 5000);
        Phone.action(Canvas.RIGHT);
        Phone.fire();
        assertEquals(19, MenuScreen.mode);
        // In name entry (mode 19), DOWN steps the first letter from 0 to 1 and key code -8 clears
        // it to 0; two more DOWN presses give letter 2, which the name shows as "B".
        Phone.hold(Phone.code(Canvas.DOWN));
        assertEquals(1, MenuScreen.nameLetters[0]);
        Phone.hold(-8);
        assertEquals(0, MenuScreen.nameLetters[0]);
        Phone.hold(Phone.code(Canvas.DOWN));
        Phone.hold(Phone.code(Canvas.DOWN));
        Phone.fire();
        assertEquals("B", MenuScreen.playerName);
        Phone.waitFor("the hub", () -> Main.gameState == 2, 5000);
        // Fighter 1 follows from the single RIGHT press on the fighter select.
        assertEquals(1, GameScreen.selectedFighter);
        assertEquals(0, GameScreen.collectedCount);
        assertEquals(0, GameScreen.savedMillis);
        // the keypad phone's demo hub: records, stats and challenges; Extras stays locked
        assertFalse(Main.hasTouch);
        assertEquals(3, GameScreen.menuCount);
        readPages();

        // the key sequence opens every record and match type
        int[] sequence = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
        // The sequence's arrow keys also move the hub selection, so it is saved here and restored
        // afterwards with at most 20 RIGHT presses.
        int item = GameScreen.selectedItem;
        // Twelve presses play UP, DOWN, LEFT, RIGHT three times; afterwards ten match types are
        // open and the first record's stars read 0.
        for (int i = 0; i < 12; i++) {
            Phone.action(sequence[i % 4]);
        }
        assertTrue(GameScreen.cheatUnlocked);
        assertEquals(10, MenuScreen.matchTypeCount);
        assertEquals(0, GameScreen.levelStars[0]);
        Phone.frames(10);
        for (int i = 0; i < 20 && GameScreen.selectedItem != item; i++) {
            Phone.action(Canvas.RIGHT);
        }

        // stats: three columns
        openHubItem(1);
        readPages();
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        // The stats cursor wraps: two RIGHT presses reach column 2, and a third returns to 0.
        assertEquals(2, GameScreen.cursorColumn);
        Phone.action(Canvas.RIGHT);
        assertEquals(0, GameScreen.cursorColumn);
        Phone.rightSoft();
        hub();

        // records: list, detail, title match, result in the hub
        openHubItem(0);
        readPages();
        assertEquals(GameScreen.levelSlotCount, GameScreen.visibleRowCount);
        Phone.fire();
        Phone.waitFor("the detail", () -> GameScreen.detailMode && GameScreen.slideFrames == 0, 5000);
        // Totals are saved before the match: points must then grow by its totalScore, and coins
        // plus deaths by one unless winner is -1.
        int points = GameScreen.collectedCount;
        int results = GameScreen.coinCount + GameScreen.deathCount;
        Phone.fire();
        Phone.playMatch();
        assertTrue(MatchScreen.title);
        assertEquals(3, MatchScreen.rounds);
        hub();
        assertEquals(points + MatchScreen.totalScore, GameScreen.collectedCount);
        assertEquals(results + (MatchScreen.winner == -1 ? 0 : 1), GameScreen.coinCount + GameScreen.deathCount);
        // The first record's stars reach 100 exactly when fighter 0 won.
        assertEquals(MatchScreen.winner == 0, GameScreen.levelStars[0] >= 100);

        // challenges: list, confirm, match
        openHubItem(2);
        readPages();
        Phone.fire();
        assertTrue(GameScreen.confirmingRow);
        Phone.fire();
        Phone.waitFor("the challenge", () -> Main.gameState == 3, 5000);
        // The match type started is the slot-order entry for the row under the cursor.
        assertEquals(GameScreen.slotOrder[GameScreen.rowTable[GameScreen.rowCursor][1]], MatchScreen.matchType);
        Phone.playMatch();
        hub();

        // the offer overlay: a rule match against the offered fighter
        for (int i = 0; i < 30 && GameScreen.pendingRule == -1; i++) {
            Main.StartMode(2, -1, true, false, 0);
            Phone.waitFor("the hub", () -> Main.gameState == 2 && GameScreen.screenDirty, 10000);
            Phone.frames(1);
        }
        Phone.waitFor("the offer", () -> GameScreen.overlayOpen, 5000);
        Phone.frames(10);
        // Challenger and rule are saved before accepting, so the started match can be checked
        // against them.
        int variant = GameScreen.challenger;
        int rule = GameScreen.ruleIds[GameScreen.pendingRule];
        Phone.fire();
        Phone.fire();
        assertEquals(GameScreen.offerQuestion, GameScreen.offerPage);
        Phone.fire();
        assertEquals(GameScreen.offerAccepted, GameScreen.offerPage);
        Phone.fire();
        Phone.waitFor("the rule match", () -> Main.gameState == 3, 5000);
        assertEquals(rule, MatchScreen.matchType);
        assertEquals(variant, MatchScreen.fighters[1]);
        Phone.playMatch();
        hub();

        // the end sequence plays in the menu once the last title is won; a minute in the hub
        // since the stats were seen still counts to the play time
        MenuScreen.hasStarted = true;
        // Moving the start time a minute earlier must show up in savedMillis once the hub is left.
        GameScreen.startTimeMillis -= 60000;
        long playTime = GameScreen.savedMillis;
        Phone.rightSoft();
        assertTrue(GameScreen.pauseMenuOpen);
        // UP then FIRE in the pause menu leads back to the menu (state 1), where hasStarted set
        // above starts the end sequence (mode 21).
        Phone.hold(Phone.code(Canvas.UP));
        Phone.hold(Phone.code(Canvas.FIRE));
        Phone.waitFor("the end sequence", () -> Main.gameState == 1 && MenuScreen.mode == 21, 10000);
        assertTrue(GameScreen.savedMillis >= playTime + 60000);
        // Up to 200 fire presses run through the end sequence, which ends in the tab ring with
        // hasStarted cleared.
        for (int i = 0; i < 200 && MenuScreen.mode == 21; i++) {
            Phone.fire();
        }
        Phone.waitFor("the tab ring", () -> MenuScreen.mode == 4, 10000);
        assertFalse(MenuScreen.hasStarted);
    }

    @Test
    public void pointsPastAThresholdOpenARecordWithItsSummary() throws Exception {
        Phone.atMenu();
        // With reset and intro pages off and every record at -1, the hub opens nothing but the
        // unlock summaries.
        GameScreen.resetPending = false;
        GameScreen.readingIntro = false;
        for (int i = 0; i < GameScreen.introPending.length; i++) {
            GameScreen.introPending[i] = false;
        }
        for (int i = 0; i < GameScreen.levelSlotCount; i++) {
            GameScreen.levelStars[i] = -1;
        }
        // A score exactly at the first threshold, with bonusReady set, should unlock record 0
        // alone, so record 1 stays at -1.
        GameScreen.collectedCount = GameScreen.levelUnlockScores[0];
        GameScreen.bonusReady = true;
        Main.StartMode(2, -1, true, false, 0);
        Phone.waitFor("the summary", () -> Main.gameState == 2 && GameScreen.summaryOpen, 5000);
        assertEquals(0, GameScreen.levelStars[0]);
        assertEquals(-1, GameScreen.levelStars[1]);
        // the bonus entry shows first, then the record's
        assertEquals(1, GameScreen.pendingResults[GameScreen.resultCount][0]);
        Phone.frames(10);
        Phone.fire();
        Phone.waitFor("the next summary", () -> GameScreen.summaryOpen && GameScreen.summaryTimer < 6000, 5000);
        assertEquals(0, GameScreen.pendingResults[GameScreen.resultCount][0]);
        assertEquals(0, GameScreen.pendingResults[GameScreen.resultCount][1]);
        Phone.toMenu();
    }
}
