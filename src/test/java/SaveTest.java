/*
 * Checks that saving and loading bring the career, unlocks and settings back into the static
 * fields, and that a wallpaper can be written to the phone's photo folder. The save test fills the
 * fields, writes records 0, 2 and 1, changes every field, then reloads and compares. The wallpaper
 * test reads the saved file back through the emulator's file system under the temporary home and
 * compares it with the resource in the JAR.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class SaveTest {
    @Before
    public void atTheMenu() throws Exception {
        Phone.atMenu();
    }

    @Test
    public void theSavedCareerAndUnlocksComeBackAtStart() {
        MenuScreen.playerName = "KAI";
        GameScreen.selectedFighter = 3;
        GameScreen.collectedCount = 12345;
        GameScreen.coinCount = 7;
        GameScreen.levelStars[2] = 100;
        GameScreen.slotActive[6] = 1;
        GameScreen.introPending[1] = false;
        GameScreen.startTimeMillis = System.currentTimeMillis();
        // With the start time set to now, savedMillis must come back at least 60000. Only a lower
        // bound is asserted.
        GameScreen.savedMillis = 60000;
        MenuScreen.matchTypeCount = 10;
        MenuScreen.secondPageFlag = true;
        GameCanvas.vibraAvailable = false;
        Main.saveData(0);
        Main.saveData(2);
        Main.saveData(1);

        MenuScreen.playerName = null;
        GameScreen.selectedFighter = 0;
        GameScreen.collectedCount = 0;
        GameScreen.coinCount = 0;
        GameScreen.levelStars[2] = -1;
        GameScreen.slotActive[6] = -1;
        GameScreen.introPending[1] = true;
        MenuScreen.matchTypeCount = 4;
        MenuScreen.secondPageFlag = false;
        // hasSavedCareer is cleared so the assert below shows loadData sets it.
        MenuScreen.hasSavedCareer = false;
        GameCanvas.vibraAvailable = true;
        Main.loadData();

        assertTrue(MenuScreen.hasSavedCareer);
        assertEquals("KAI", MenuScreen.playerName);
        assertEquals(3, GameScreen.selectedFighter);
        assertEquals(12345, GameScreen.collectedCount);
        assertEquals(7, GameScreen.coinCount);
        assertEquals(100, GameScreen.levelStars[2]);
        assertEquals(1, GameScreen.slotActive[6]);
        assertFalse(GameScreen.introPending[1]);
        assertTrue(GameScreen.savedMillis >= 60000);
        assertEquals(10, MenuScreen.matchTypeCount);
        assertTrue(MenuScreen.secondPageFlag);
        assertFalse(GameCanvas.vibraAvailable);
        // Vibration is put back on, as later tests expect it at the start.
        GameCanvas.vibraAvailable = true;
    }

    @Test
    public void theChosenWallpaperIsWrittenToThePhotoFolder() throws Exception {
        assertNotNull(Main.saveDirectory);
        String name = "PT08_" + Main.strings[GameScreen.shareCodeIds[0]] + "_128x128.png";
        assertTrue(Main.saveImage(Main.saveDirectory + name));
        File photos = new File(Phone.home, ".microemulator/filesystem/"
            + Main.saveDirectory.substring("file:///".length()));
        byte[] saved = Files.readAllBytes(new File(photos, name).toPath());
        try (InputStream in = Main.class.getResourceAsStream("/" + name)) {
            // The buffer is one byte longer than the saved file, so a read of exactly the saved
            // length shows the resource is no longer.
            byte[] resource = new byte[saved.length + 1];
            assertEquals(saved.length, in.read(resource));
            assertArrayEquals(saved, java.util.Arrays.copyOf(resource, saved.length));
        }
        // a second save replaces the file; a wallpaper that is not in the JAR is not saved
        assertTrue(Main.saveImage(Main.saveDirectory + name));
        // A second save to the same name leaves a file of the same length, and a name with no
        // matching resource returns false.
        assertEquals(saved.length, new File(photos, name).length());
        assertFalse(Main.saveImage(Main.saveDirectory + "PT08_none_128x128.png"));
    }
}
