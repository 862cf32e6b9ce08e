/*
 * Plays a quick match through the real menus with emulated key presses, then replays it from the
 * retry tab. The match setup is opened from the tab for mode 16, the round count is set to 2, and
 * Phone.playMatch taps fire until the match ends. The replay must bring back the same fighters and
 * round count. It is then paused and left through the pause list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MatchTest {
    @Before
    public void atTheMenu() throws Exception {
        Phone.atMenu();
    }

    @Test
    public void aQuickMatchOfTwoRoundsIsPlayedAndTheRetryTabReplaysIt() throws Exception {
        Phone.openTab(16);
        Phone.fire();
        Phone.waitFor("the match setup", () -> MenuScreen.mode == 6, 5000);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.RIGHT);
        // Two DOWN presses reach the round row, and RIGHT raises the count to 2.
        assertEquals(2, MenuScreen.roundCount);
        Phone.action(Canvas.DOWN);
        Phone.fire();
        assertEquals(17, MenuScreen.mode);
        Phone.action(Canvas.RIGHT);
        Phone.fire();
        Phone.fire();
        Phone.waitFor("the match", () -> Main.gameState == 3, 5000);
        assertEquals(2, MatchScreen.rounds);
        assertTrue(MatchScreen.vsCpu);
        assertEquals(1, MatchScreen.fighters[0]);
        // The opponent is kept so the replay can be checked against it.
        int opponent = MatchScreen.fighters[1];
        Phone.playMatch();
        // The match ends either by reaching the last round or by a knockout.
        assertTrue(MatchScreen.round == 2 || MatchScreen.health[0] <= 0 || MatchScreen.health[1] <= 0);
        Phone.waitFor("the tab ring", () -> Main.gameState == 1 && MenuScreen.mode == 4, 10000);
        // A finished match turns on the extra tab, which the retry tab below relies on.
        assertTrue(Main.extraTabEnabled);

        Phone.openTab(15);
        Phone.action(Canvas.DOWN);
        Phone.fire();
        Phone.waitFor("the replay", () -> Main.gameState == 3, 5000);
        assertEquals(1, MatchScreen.fighters[0]);
        assertEquals(opponent, MatchScreen.fighters[1]);
        assertEquals(2, MatchScreen.rounds);
        assertEquals(1, MatchScreen.round);

        // the right soft key pauses the match, and its list's exit item leaves it
        Phone.rightSoft();
        assertTrue(MatchScreen.paused);
        assertEquals(220, MatchScreen.overlayId);
        // The round timer stays the same over five frames while the game is paused.
        int timer = MatchScreen.roundTimer;
        Phone.frames(5);
        assertEquals(timer, MatchScreen.roundTimer);
        Phone.action(Canvas.DOWN);
        Phone.fire();
        Phone.waitFor("the tab ring", () -> Main.gameState == 1 && MenuScreen.mode == 4, 10000);
    }
}
