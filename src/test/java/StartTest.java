/*
 * Starts the game through Phone.start, then checks the game state, menu mode, one entry of the
 * string table and the slot reel's ring flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theGameStartsIntoTheTabRing() throws Exception {
        Phone.start();
        assertEquals(1, Main.gameState);
        assertEquals(4, MenuScreen.mode);
        assertEquals("Loading", Main.strings[170]);
        assertTrue(SlotReel.ringMode);
    }
}
