/*
 * Runs one match of game state 3. start fills the setup and resets the counters, then Main's loop
 * calls tick once a frame, handleInput and handleKeyRelease begin and land strikes from the keys,
 * and paint draws from the same static fields. charge is the shared signal between these methods:
 * -1 means not charging, and 0 and up counts the frames held; guarding is worked out again on
 * every tick. phase moves from 0 (fighting) to 1 (a 30-tick pause, then the next round or
 * endMatch) to 2 (result shown, fire calls finish, which leaves through Main.StartMode). A career
 * match writes its result into GameScreen's stats.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A match (game state 3): two fighters, rounds against the clock. Holding fire charges a strike
 * and releasing it (or a full charge) lands it; holding down guards, which cuts a strike to a
 * quarter. A second player strikes with 1 and guards with 3. The keys decide every hit, and the
 * hits decide the rounds, the winner and the score.
 */
public final class MatchScreen {
    private MatchScreen() {}

    /**
     * Health at the start of every round; the bar scales against it, so 30 health fills 28 of its
     * 56 pixels.
     */
    public static final int HEALTH = 60;
    /**
     * At the 20 fps that StartMode sets this is 20 seconds, and paint shows (timer+19)/20, so 400
     * shows 20 and 1 shows 1.
     */
    public static final int ROUND_FRAMES = 400;
    /**
     * A charge that reaches this many frames strikes by itself in tick, and at full it adds 10
     * damage (20/2).
     */
    public static final int MAX_CHARGE = 20;
    public static final int P2_STRIKE_KEY = 49;
    public static final int P2_GUARD_KEY = 51;
    // texts of the match screen
    public static final int TEXT_ROUND = 403;
    public static final int TEXT_WINS = 404;
    public static final int TEXT_DRAW = 405;
    public static final int TEXT_SCORE = 406;
    public static final int TEXT_CONTINUE = 407;

    // the pause overlay: its title text, and how far its list sits below the centre
    public static int overlayId = 220;
    public static int yOffset = 16;
    /**
     * A one-element cache for drawTextBlock, rebuilt only when overlayId changes.
     */
    private static short[] overlayText = {220};

    // the setup of the current, or last, match
    public static final int[] fighters = {0, 1};
    public static boolean vsCpu = true;
    /**
     * True when the hub started the match; career then picks the opponent and books the result in
     * GameScreen.
     */
    public static boolean career;
    public static boolean title;
    public static int matchType;
    public static int rounds = 1;
    /**
     * The hub row the match came from; it indexes levelStars for a title win.
     */
    public static int titleSlot;

    // play
    public static final int[] health = new int[2];
    public static final int[] charge = {-1, -1};
    public static final boolean[] guarding = new boolean[2];
    public static final int[] roundWins = new int[2];
    public static final int[] damageDealt = new int[2];
    /**
     * Frames of white flash left after an unguarded hit; strike sets 4 and tick counts it down in
     * every phase.
     */
    private static final int[] hitFrames = new int[2];
    /**
     * hits and blocked count only player one's strikes, landed and guarded.
     */
    public static int hits;
    public static int blocked;
    public static int round;
    public static int roundTimer;
    // 0 fighting, 1 a round has ended, 2 the match has ended
    public static int phase;
    private static int phaseTimer;
    // the winner of the last round, then of the match: 0 player one, 1 the other side, -1 a draw
    public static int winner;
    public static int totalScore;
    public static boolean paused;
    /**
     * cpuWait is how many free ticks remain before the CPU starts its next charge; cpuTarget is
     * the charge at which it lets go.
     */
    private static int cpuWait;
    private static int cpuTarget;

    /** Sets up a match; Main.StartMode(3, ...) calls it before the state changes. */
    public static void start(int fighter, boolean cpu, boolean titleMatch, int sub) {
        // Main.gameState still holds the state being left, because setState applies only at the
        // next tick, so 2 means the hub started this match.
        career = Main.gameState == 2;
        // A non-career call with a fighter index, as retryMatch makes, replays the last match and
        // keeps its matchType and rounds.
        boolean retry = !career && fighter >= 0;
        vsCpu = cpu || career;
        title = titleMatch;
        if (career) {
            fighters[0] = GameScreen.selectedFighter;
            matchType = MenuScreen.matchType;
            // A title match runs three rounds, any other career match one.
            rounds = title ? 3 : 1;
            titleSlot = GameScreen.cursorRow;
            // Match types 10 and up fight GameScreen.challenger.
            if (matchType >= 10) {
                fighters[1] = GameScreen.challenger;
            } else if (title) {
                // Each title slot maps to a fixed opponent: slot 2 with 8 fighters gives (2*3+1)%6
                // = 1. The range leaves out the last two fighters.
                fighters[1] = (titleSlot * 3 + 1) % (MenuScreen.fighterTotal - 2);
            } else {
                fighters[1] = GameCanvas.random.nextInt(MenuScreen.fighterTotal - 2);
            }
            // This avoids a mirror match by taking the next fighter in the same range: both on 5
            // with 8 fighters gives 6%6 = 0.
            if (fighters[1] == fighters[0]) {
                fighters[1] = (fighters[0] + 1) % (MenuScreen.fighterTotal - 2);
            }
        } else {
            fighters[0] = retry ? fighter : MenuScreen.selectedFighter;
            fighters[1] = sub;
            if (!retry) {
                matchType = MenuScreen.matchType;
                // This gives at least one round even when roundCount is 0.
                rounds = Math.max(1, MenuScreen.roundCount);
            }
        }
        Main.currentFighter = fighters[0];
        Main.extraTabEnabled = true;
        roundWins[0] = roundWins[1] = 0;
        damageDealt[0] = damageDealt[1] = 0;
        hits = 0;
        blocked = 0;
        round = 1;
        paused = false;
        totalScore = 0;
        startRound();
        GameCanvas.primaryOverlay = 0;
        GameCanvas.secondaryOverlay = 5;
        Renderer.compactLoading = true;
        // Loads both fighters' sprites and four fixed images before the first frame.
        Renderer.loadImages(new short[]{Renderer.spriteTable[31 + fighters[0]][0],
            Renderer.spriteTable[31 + fighters[1]][0], 3, 4, 5, 21});
        Renderer.loadPending();
    }

    /**
     * Only per-round values are reset; roundWins, damageDealt, hits and blocked run for the whole
     * match. A cpuWait of 15 gives the player 15 ticks before the CPU's first charge.
     */
    private static void startRound() {
        for (int p = 0; p < 2; p++) {
            health[p] = HEALTH;
            charge[p] = -1;
            guarding[p] = false;
            hitFrames[p] = 0;
        }
        roundTimer = ROUND_FRAMES;
        phase = 0;
        phaseTimer = 0;
        cpuWait = 15;
    }

    /** Strength of a fighter: the stars the fighter select shows, 1 to 6. */
    private static int strength(int fighter) {
        // Column 4 of fighterData.
        return MenuScreen.fighterData[fighter][4];
    }

    public static void tick() {
        // The pause menu or the in-match list freezes the timers, the charges and the CPU.
        if (Main.ms_bPauseMenu || paused) {
            return;
        }
        phaseTimer++;
        for (int p = 0; p < 2; p++) {
            if (hitFrames[p] > 0) {
                hitFrames[p]--;
            }
        }
        if (phase == 0) {
            roundTimer--;
            // Down is read without consuming it, so holding it keeps the guard on every tick; a
            // charging fighter cannot guard.
            guarding[0] = charge[0] < 0 && Main.isPressed(1, false);
            if (vsCpu) {
                cpuTick();
            } else {
                guarding[1] = charge[1] < 0 && GameCanvas.consumeKey(P2_GUARD_KEY, false);
            }
            for (int p = 0; p < 2; p++) {
                // A charge counts up one per tick; held from 0, it reaches MAX_CHARGE on the 20th
                // tick and strikes even while the key is still down.
                if (charge[p] >= 0 && ++charge[p] >= MAX_CHARGE) {
                    strike(p);
                }
            }
            // Both sides can strike in the same tick, so both health values can fall to zero or
            // below; endRound then decides by what is left.
            if (health[0] <= 0 || health[1] <= 0 || roundTimer <= 0) {
                endRound();
            }
        } else if (phase == 1 && phaseTimer > 30) {
            if (round < rounds) {
                round++;
                startRound();
            } else {
                endMatch();
            }
        }
    }

    /** The CPU guards against a charging player as often as its skill allows, and strikes between waits. */
    private static void cpuTick() {
        // With strength 4 and matchType 6, skill is 4 + 2 = 6.
        int skill = strength(fighters[1]) + matchType % 4;
        if (charge[1] < 0) {
            // The CPU guards only once the player has charged more than 2 frames, and it keeps
            // guarding until that charge ends; otherwise each tick starts a guard with chance
            // skill/24, so 1 in 4 at skill 6.
            guarding[1] = charge[0] > 2 && (guarding[1] || GameCanvas.random.nextInt(24) < skill);
            // The wait runs down only in ticks when the CPU neither charges nor guards.
            if (!guarding[1] && --cpuWait <= 0) {
                charge[1] = 0;
                // This sets a release point of 2 to 17 frames, always below MAX_CHARGE, so the CPU
                // lets go before an automatic strike.
                cpuTarget = 2 + GameCanvas.random.nextInt(16);
            }
        } else if (charge[1] >= cpuTarget) {
            strike(1);
        }
    }

    static void strike(int p) {
        int q = 1 - p;
        // A charge of 10 with strength 4 deals 3+5+4 = 12 damage, and a guard cuts it to 12/4 = 3
        // with integer division.
        int damage = 3 + charge[p] / 2 + strength(fighters[p]);
        // The charge is cleared first, so tick and handleKeyRelease cannot land the same strike
        // twice.
        charge[p] = -1;
        if (guarding[q]) {
            damage /= 4;
            if (p == 0) {
                blocked++;
            }
        } else {
            hitFrames[q] = 4;
            if (p == 0) {
                hits++;
            } else {
                // The phone vibrates only when the other side lands an unguarded hit on player
                // one.
                GameCanvas.vibrate(100);
            }
        }
        // Health can drop below zero; paint clamps the bar at zero and tick sees <= 0 as a
        // knockout.
        health[q] -= damage;
        // Guarded damage counts too, for the tiebreak and the score.
        damageDealt[p] += damage;
        if (p == 1) {
            // After any side-two strike, the CPU waits 8 to 27 ticks.
            cpuWait = 8 + GameCanvas.random.nextInt(20);
        }
    }

    private static void endRound() {
        // Dropping both charges stops a charge bar or lunge from showing under the banner.
        charge[0] = charge[1] = -1;
        // Equal health, for example a timeout at 40 each, is a draw that gives neither side a
        // round.
        winner = health[0] == health[1] ? -1 : (health[0] > health[1] ? 0 : 1);
        if (winner >= 0) {
            roundWins[winner]++;
        }
        phase = 1;
        phaseTimer = 0;
    }

    static void endMatch() {
        // Rounds won decide first, then total damage dealt: with rounds at 1 each and damage 80
        // against 75, player one wins; if both tie, the match is a draw.
        if (roundWins[0] != roundWins[1]) {
            winner = roundWins[0] > roundWins[1] ? 0 : 1;
        } else if (damageDealt[0] != damageDealt[1]) {
            winner = damageDealt[0] > damageDealt[1] ? 0 : 1;
        } else {
            winner = -1;
        }
        // Only player one scores: 10 per damage point plus 250 per round won. A win adds 500, and
        // in a career also the ruleScores of every rule from index 1 whose id equals matchType. 70
        // damage, 2 rounds and a win give 700+500+500 = 1700 before rules.
        totalScore = damageDealt[0] * 10 + roundWins[0] * 250;
        if (winner == 0) {
            totalScore += 500;
            for (int r = 1; career && r < GameScreen.ruleCount; r++) {
                if (GameScreen.ruleIds[r] == matchType) {
                    totalScore += GameScreen.ruleScores[r];
                }
            }
        }
        phase = 2;
        phaseTimer = 0;
        GameCanvas.primaryOverlay = 4;
        GameCanvas.secondaryOverlay = 0;
    }

    /** Leaves the match: a career match returns to the hub with its result, a quick match to the menu. */
    static void finish() {
        if (career) {
            // The result is booked before the hub starts, and the previous activeRecord is
            // released before a new one replaces it.
            applyCareerResult();
            if (GameScreen.activeRecord != null) {
                GameScreen.activeRecord.release();
            }
            GameScreen.activeRecord = new ScoreboardForm(0);
            Main.StartMode(2, -1, true, false, 0);
        } else {
            Main.StartMode(1, 0, false, false, 0);
        }
    }

    /** Books the result in the career stats that the hub shows. */
    static void applyCareerResult() {
        if (winner == 0) {
            // A win counts in coinCount and a loss in deathCount; a draw counts in neither.
            GameScreen.coinCount++;
        } else if (winner == 1) {
            GameScreen.deathCount++;
        }
        GameScreen.collectedCount += totalScore;
        GameScreen.hitCount += hits;
        // missCount is a byte, so it stops at 127.
        GameScreen.missCount = (byte) Math.min(127, GameScreen.missCount + blocked);
        // scoreValue keeps the best single-match score.
        GameScreen.scoreValue = Math.max(GameScreen.scoreValue, totalScore);
        // The running score can pass several levelTimeLimits thresholds at once, so one match may
        // unlock more than one level, up to 4.
        while (GameScreen.unlockedLevels < 4
            && GameScreen.collectedCount >= GameScreen.levelTimeLimits[GameScreen.unlockedLevels]) {
            GameScreen.unlockedLevels++;
        }
        // Everything below is for wins only.
        if (winner != 0) {
            return;
        }
        if (title) {
            byte stars = GameScreen.levelStars[titleSlot];
            // The first title win sets the slot to 100, and each later win adds one, up to 127.
            GameScreen.levelStars[titleSlot] = (byte) (stars >= 100 ? Math.min(127, stars + 1) : 100);
            // the last title completes the career, and the menu plays the end sequence
            if (GameScreen.levelStars[GameScreen.levelSlotCount - 1] >= 100) {
                MenuScreen.hasStarted = true;
            }
        } else if (matchType < 10) {
            // a won challenge opens the next match type
            for (int i = 0; i < GameScreen.slotActive.length; i++) {
                // The first slot at 0 is opened and counted, and then the first slot at -1 becomes
                // 0, so the next won challenge opens that one.
                if (GameScreen.slotActive[i] == 0) {
                    GameScreen.slotActive[i] = 1;
                    GameScreen.maxSlots++;
                    GameScreen.bonusReady = true;
                    for (int j = 0; j < GameScreen.slotActive.length; j++) {
                        if (GameScreen.slotActive[j] == -1) {
                            GameScreen.slotActive[j] = 0;
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    public static void handleInput() {
        // While the pause menu shows, only the right soft key acts, and it closes the menu.
        if (Main.ms_bPauseMenu) {
            if (Main.isPressed(5, true)) {
                Main.ms_bPauseMenu = false;
            }
            return;
        }
        if (paused) {
            // In the in-match list, the right soft key or the first entry resumes; choosing any
            // other entry leaves for the hub in a career or for the menu otherwise.
            SlotReel.handleKey();
            if (Main.isPressed(5, true) || (SlotReel.done && SlotReel.selected == 0)) {
                paused = false;
            } else if (SlotReel.done) {
                paused = false;
                Main.StartMode(career ? 2 : 1, 0, false, false, 0);
            }
            return;
        }
        if (Main.isPressed(5, true)) {
            overlayId = 220;
            // Two 15-pixel rows are centred at 64 - 15 + yOffset = 65.
            SlotReel.initList(new short[][]{GameScreen.menuIcons[0], GameScreen.menuIcons[3]}, 64,
                64 - 2 * 15 / 2 + yOffset, 15, 0, 2, 5, 65535, 1, 0, 0, 0, true);
            paused = true;
            return;
        }
        if (phase == 2) {
            // Fire is ignored for the first 11 ticks after the match ends, so a held strike key
            // does not skip the result.
            if (phaseTimer > 10 && Main.isPressed(4, true)) {
                finish();
            }
            return;
        }
        if (phase == 0) {
            // Fire is read without consuming it, so that handleKeyRelease can tell when it is let
            // go.
            if (charge[0] < 0 && !guarding[0] && Main.isPressed(4, false)) {
                charge[0] = 0;
            }
            if (!vsCpu && charge[1] < 0 && !guarding[1] && GameCanvas.consumeKey(P2_STRIKE_KEY, false)) {
                charge[1] = 0;
            }
        }
    }

    /** A released strike key lands the strike it was charging. */
    public static void handleKeyRelease() {
        if (phase != 0 || paused) {
            return;
        }
        // Not pressed means both fire and the left soft key are up.
        if (charge[0] >= 0 && !Main.isPressed(4, false)) {
            strike(0);
        }
        if (!vsCpu && charge[1] >= 0 && !GameCanvas.consumeKey(P2_STRIKE_KEY, false)) {
            strike(1);
        }
    }

    private static String name(int fighter) {
        // Each fighter has three entries in Main.strings, and its name is at 2, 5, 8 and so on.
        return Main.strings[2 + fighter * 3];
    }

    public static void paint(Graphics g) {
        // Eight 13-pixel bands shade the 104-pixel sky.
        for (int i = 0; i < 8; i++) {
            g.setColor(20 + i * 6, 0, 40 + i * 10);
            g.fillRect(0, i * 13, 128, 13);
        }
        g.setColor(60, 40, 30);
        g.fillRect(0, 104, 128, 24);
        g.setColor(15663104);
        g.fillRect(0, 104, 128, 1);
        for (int p = 0; p < 2; p++) {
            drawFighter(g, p, p == 0 ? 36 : 92);
            // Health 45 gives 56*45/60 = 42 pixels; the bar turns red at 15 or less.
            int barWidth = 56 * Math.max(0, health[p]) / HEALTH;
            g.setColor(0x444444);
            g.fillRect(p == 0 ? 4 : 68, 3, 56, 5);
            g.setColor(health[p] > HEALTH / 4 ? 0x30D030 : 0xE03030);
            // Player two's bar starts at 124-barWidth, so it shrinks toward the right edge.
            g.fillRect(p == 0 ? 4 : 124 - barWidth, 3, barWidth, 5);
            Renderer.drawText(g, 1, name(fighters[p]), p == 0 ? 4 : 124, 10, p == 0 ? 20 : 24);
            for (int w = 0; w < roundWins[p]; w++) {
                g.setColor(0xFFD000);
                g.fillRect(p == 0 ? 4 + w * 5 : 120 - w * 5, 22, 3, 3);
            }
        }
        // (timer+19)/20 rounds up to whole seconds.
        Renderer.drawText(g, 0, String.valueOf((Math.max(0, roundTimer) + 19) / 20), 64, 16, 3);
        Renderer.drawText(g, 1, Main.strings[TEXT_ROUND] + " " + round + "/" + rounds, 64, 118, 3);
        if (phase > 0) {
            String result = winner < 0 ? Main.strings[TEXT_DRAW]
                : name(fighters[winner]) + " " + Main.strings[TEXT_WINS];
            drawBanner(g, result, phase == 2 ? Main.strings[TEXT_SCORE] + " " + totalScore : null);
            // After 10 ticks the prompt blinks, shown in 6 of every 10 frames.
            if (phase == 2 && phaseTimer > 10 && Main.ms_iFrame % 10 < 6) {
                Renderer.drawText(g, 1, Main.strings[TEXT_CONTINUE], 64, 80, 3);
            }
        }
        if (paused) {
            drawOverlay(g);
        }
    }

    private static void drawFighter(Graphics g, int p, int x) {
        // The sprite shifts by a quarter of the charge, player one to the left and the other to
        // the right, at most 4 pixels at a charge of 19.
        int lunge = charge[p] >= 0 ? (p == 0 ? -charge[p] / 4 : charge[p] / 4) : 0;
        Renderer.drawSprite(31 + fighters[p], x + lunge, 104, 0, 0);
        g.setColor(hitFrames[p] > 0 ? 0xFFFFFF : (p == 0 ? 0x3060E0 : 0xD03030));
        g.fillRect(x - 7 + lunge, 66, 14, 38);
        g.fillRect(x - 5 + lunge, 54, 10, 10);
        if (guarding[p]) {
            g.setColor(0xC0C0C0);
            g.fillRect(p == 0 ? x + 9 : x - 12, 60, 3, 30);
        }
        if (charge[p] >= 0) {
            g.setColor(0xFFD000);
            // The bar is 20 pixels at a full charge, so a charge of 10 draws 10.
            g.fillRect(x - 10, 108, 20 * charge[p] / MAX_CHARGE, 3);
        }
    }

    private static void drawBanner(Graphics g, String line1, String line2) {
        // The panel is 20 pixels tall for one line and 34 with the score line.
        Renderer.drawPanel(g, 0, 0, 40, 128, line2 == null ? 20 : 34);
        g.setColor(15663104);
        g.fillRect(0, 40, 128, 1);
        g.fillRect(0, line2 == null ? 59 : 73, 128, 1);
        Renderer.drawText(g, 0, line1, 64, 50, 3);
        if (line2 != null) {
            Renderer.drawText(g, 1, line2, 64, 64, 3);
        }
    }

    /** Shades the screen and draws the text overlayId over the list that the caller set up. */
    public static void drawOverlay(Graphics g) {
        if (overlayText[0] != overlayId) {
            overlayText = new short[]{(short) overlayId};
        }
        Renderer.shadeRect(g, 0, 0, 128, 128);
        Renderer.drawPanel(g, 0, 0, 24, 128, 80);
        g.setColor(15663104);
        g.fillRect(0, 24, 128, 1);
        g.fillRect(0, 103, 128, 1);
        Renderer.drawTextBlock(g, overlayText, 64, 36, 116, 0, Renderer.fontHeights[0], 3, 1000);
        SlotReel.render(g, -1);
    }
}
