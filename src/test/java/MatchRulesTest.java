/*
 * Exercises MatchScreen's strike, match-ending and career rules by calling them directly on its
 * static fields, with the emulated phone parked at the tab ring. The phone runs once per test JVM,
 * so every field a rule reads is reset or set by hand before each call. Each test drives one rule
 * and asserts the counters, scores, winner or unlock flags it leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MatchRulesTest {
    @Before
    public void aMatchSetUpOffScreen() throws Exception {
        Phone.atMenu();
        MatchScreen.fighters[0] = 0;
        MatchScreen.fighters[1] = 1;
        MatchScreen.health[0] = MatchScreen.health[1] = MatchScreen.HEALTH;
        MatchScreen.roundWins[0] = MatchScreen.roundWins[1] = 0;
        MatchScreen.damageDealt[0] = MatchScreen.damageDealt[1] = 0;
        MatchScreen.hits = MatchScreen.blocked = 0;
        MatchScreen.career = false;
    }

    /**
     * An unguarded strike at charge 10 takes 9 health. The same strike against a guard takes only
     * 2 more, which is 9 divided by 4 in integer arithmetic, and it counts as blocked rather than
     * as a hit.
     */
    @Test
    public void aGuardCutsAStrikeToAQuarter() {
        // fighter 0 has strength 1: 3 + 10 / 2 + 1 = 9
        MatchScreen.charge[0] = 10;
        MatchScreen.guarding[1] = false;
        MatchScreen.strike(0);
        assertEquals(MatchScreen.HEALTH - 9, MatchScreen.health[1]);
        assertEquals(1, MatchScreen.hits);
        // A charge of -1 is the resting value once a strike has landed.
        assertEquals(-1, MatchScreen.charge[0]);
        MatchScreen.charge[0] = 10;
        MatchScreen.guarding[1] = true;
        MatchScreen.strike(0);
        assertEquals(MatchScreen.HEALTH - 9 - 2, MatchScreen.health[1]);
        assertEquals(1, MatchScreen.blocked);
        // Damage dealt adds up both strikes, guarded or not: 9 + 2 = 11.
        assertEquals(11, MatchScreen.damageDealt[0]);
    }

    @Test
    public void roundsDecideTheMatchThenDamageThenItIsADraw() {
        MatchScreen.roundWins[1] = 1;
        MatchScreen.damageDealt[0] = 50;
        MatchScreen.endMatch();
        assertEquals(1, MatchScreen.winner);
        assertEquals(500, MatchScreen.totalScore);

        MatchScreen.roundWins[1] = 0;
        MatchScreen.endMatch();
        assertEquals(0, MatchScreen.winner);
        assertEquals(500 + 500, MatchScreen.totalScore);

        MatchScreen.damageDealt[0] = 0;
        MatchScreen.endMatch();
        assertEquals(-1, MatchScreen.winner);
        assertEquals(0, MatchScreen.totalScore);
    }

    /**
     * In career mode a won match of the rule type at ruleIds[3] scores 250 + 500 plus that rule's
     * entry in ruleScores.
     */
    @Test
    public void aWonRuleMatchAddsTheRulesPoints() {
        MatchScreen.career = true;
        MatchScreen.matchType = GameScreen.ruleIds[3];
        MatchScreen.roundWins[0] = 1;
        MatchScreen.endMatch();
        assertEquals(250 + 500 + GameScreen.ruleScores[3], MatchScreen.totalScore);
    }

    @Test
    public void aWonChallengeOpensTheNextMatchType() {
        // Slots 0 to 3 are open (1), slot 4 is -1 and slot 5 is 0, so a win has a next slot to
        // open.
        byte[] slots = {1, 1, 1, 1, -1, 0, -1, -1, -1, -1};
        System.arraycopy(slots, 0, GameScreen.slotActive, 0, slots.length);
        GameScreen.maxSlots = 4;
        GameScreen.bonusReady = false;
        MatchScreen.title = false;
        MatchScreen.matchType = 2;
        MatchScreen.winner = 1;
        // Winner 1 is a loss, and it leaves the slots, maxSlots and the bonus flag as they were.
        MatchScreen.applyCareerResult();
        assertEquals(0, GameScreen.slotActive[5]);
        assertFalse(GameScreen.bonusReady);

        MatchScreen.winner = 0;
        // A win sets slot 5 to 1, slot 4 from -1 to 0 and maxSlots from 4 to 5, and raises
        // bonusReady.
        MatchScreen.applyCareerResult();
        assertEquals(1, GameScreen.slotActive[5]);
        assertEquals(0, GameScreen.slotActive[4]);
        assertEquals(5, GameScreen.maxSlots);
        assertTrue(GameScreen.bonusReady);
    }

    @Test
    public void winsLossesAndPointsGoToTheCareerStats() {
        GameScreen.coinCount = 0;
        GameScreen.deathCount = 0;
        GameScreen.collectedCount = 10900;
        GameScreen.unlockedLevels = 0;
        MatchScreen.title = false;
        MatchScreen.matchType = 12;
        MatchScreen.totalScore = 200;
        MatchScreen.winner = 1;
        MatchScreen.applyCareerResult();
        assertEquals(1, GameScreen.deathCount);
        assertEquals(11100, GameScreen.collectedCount);
        // 11000 points pass the first limit of levelTimeLimits
        assertEquals(1, GameScreen.unlockedLevels);
        MatchScreen.winner = 0;
        MatchScreen.applyCareerResult();
        assertEquals(1, GameScreen.coinCount);
    }

    @Test
    public void theLastTitleCompletesTheCareer() {
        // Winning a title sets its slot's stars to 100, and a repeat win raises them by one.
        // hasStarted is set only when the won title is the last slot, levelSlotCount - 1.
        MatchScreen.title = true;
        MatchScreen.winner = 0;
        MenuScreen.hasStarted = false;
        MatchScreen.titleSlot = 0;
        GameScreen.levelStars[0] = 0;
        MatchScreen.applyCareerResult();
        assertEquals(100, GameScreen.levelStars[0]);
        MatchScreen.applyCareerResult();
        assertEquals(101, GameScreen.levelStars[0]);
        assertFalse(MenuScreen.hasStarted);
        MatchScreen.titleSlot = GameScreen.levelSlotCount - 1;
        MatchScreen.applyCareerResult();
        assertTrue(MenuScreen.hasStarted);
        // hasStarted is shared static state, so it is put back for later tests.
        MenuScreen.hasStarted = false;
    }

    @Test
    public void releasingAStrikeKeyLandsTheChargedStrike() {
        MatchScreen.phase = 0;
        MatchScreen.paused = false;
        MatchScreen.vsCpu = false;
        MatchScreen.charge[0] = MatchScreen.charge[1] = -1;
        MatchScreen.guarding[0] = MatchScreen.guarding[1] = false;
        GameCanvas.instance.keyPressed(MatchScreen.P2_STRIKE_KEY);
        MatchScreen.handleInput();
        assertEquals(0, MatchScreen.charge[1]);
        MatchScreen.handleKeyRelease();
        assertEquals(0, MatchScreen.charge[1]);
        GameCanvas.instance.keyReleased(MatchScreen.P2_STRIKE_KEY);
        MatchScreen.handleKeyRelease();
        assertEquals(-1, MatchScreen.charge[1]);
        assertTrue(MatchScreen.health[0] < MatchScreen.HEALTH);
        assertEquals(MatchScreen.HEALTH, MatchScreen.health[1]);
        // vsCpu goes back to true so the match state does not carry into later tests.
        MatchScreen.vsCpu = true;
    }
}
