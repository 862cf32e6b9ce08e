/*
 * Drives the settings, help, credits, saved-careers, exit and suspend screens through emulated
 * keys, starting from the tab ring each time. Each test opens a tab by its mode, checks the
 * screen's static state after each key, and returns to the ring with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void atTheMenu() throws Exception {
        Phone.atMenu();
    }

    @Test
    public void settingsTurnVibrationOffAndOn() throws Exception {
        Phone.openTab(7);
        assertTrue(GameCanvas.vibraAvailable);
        Phone.action(Canvas.RIGHT);
        assertFalse(GameCanvas.vibraAvailable);
        Phone.action(Canvas.RIGHT);
        assertTrue(GameCanvas.vibraAvailable);
        Phone.rightSoft();
        Phone.waitFor("the tab ring", () -> MenuScreen.mode == 4, 5000);
    }

    @Test
    public void helpPagesTurnWithFireAndSkipTheBonusPage() throws Exception {
        Phone.openTab(10);
        for (int page = 1; page < 4; page++) {
            Phone.fire();
            assertEquals(page, MenuScreen.stageIndex);
        }
        Phone.fire();
        assertEquals(5, MenuScreen.stageIndex);
        Phone.action(Canvas.LEFT);
        assertEquals(3, MenuScreen.stageIndex);
        Phone.rightSoft();
    }

    @Test
    public void creditsTurnPages() throws Exception {
        Phone.openTab(11);
        Phone.fire();
        Phone.fire();
        assertEquals(2, MenuScreen.tierIndex);
        Phone.rightSoft();
    }

    @Test
    public void aKeyThatKeepsTheRowLetsTheSavedCareersSlideGoOn() throws Exception {
        boolean saved = MenuScreen.hasSavedCareer;
        MenuScreen.hasSavedCareer = true;
        Phone.openTab(5);
        Phone.action(Canvas.LEFT);
        Phone.frames(10);
        int counter = MenuScreen.slideCounter;
        Phone.action(Canvas.LEFT);
        assertTrue(MenuScreen.slideCounter > counter);
        Phone.rightSoft();
        Phone.waitFor("the tab ring", () -> MenuScreen.mode == 4, 5000);
        MenuScreen.hasSavedCareer = saved;
    }

    @Test
    public void theExitQuestionDefaultsToNo() throws Exception {
        Phone.openTab(9);
        // The exit question opens with entry 0 selected, and FIRE on it returns to the tab ring.
        assertEquals(0, SlotReel.selected);
        Phone.fire();
        Phone.waitFor("the tab ring", () -> MenuScreen.mode == 4, 5000);
    }

    @Test
    public void hidingTheAppPausesUntilTheRightSoftKey() throws Exception {
        GameCanvas.instance.hideNotify();
        assertTrue(Main.suspended);
        assertTrue(Main.ms_bPauseMenu);
        int frame = Main.ms_iFrame;
        Thread.sleep(300);
        assertEquals(frame, Main.ms_iFrame);
        GameCanvas.instance.showNotify();
        Phone.frames(2);
        assertFalse(Main.suspended);
        // the tab ring (a mode past 2) stays paused until the right soft key
        assertTrue(Main.ms_bPauseMenu);
        Phone.rightSoft();
        assertFalse(Main.ms_bPauseMenu);
    }
}
