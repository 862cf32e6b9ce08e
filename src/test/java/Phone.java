import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Test helper: runs the game once per test JVM in MicroEmulator's headless phone, as the keypad
 * phone of stubs/device/keypad-phone.xml, with the MIDlet's classes on the test's class path, a JAD
 * that points the scores at a local port, and a file system under a temporary home. Keys go in as
 * the phone sends them.
 */
final class Phone {
    static int scorePort;
    static File home;
    private static boolean started;

    private Phone() {}

    /**
     * The phone starts once per JVM. The synchronized flag makes later calls return at once.
     */
    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        // Port 0 picks a free port. The socket is closed right away so the score server can bind
        // that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            scorePort = socket.getLocalPort();
        }
        home = Files.createTempDirectory("phone").toFile();
        // The emulator keeps its file system and record stores under user.home, so every test run
        // starts from an empty temporary home.
        System.setProperty("user.home", home.getPath());
        File jad = new File(home, "game.jad");
        String text = "MIDlet-1: Game,,Main\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n"
            + "Score-Endpoint: http://localhost:" + scorePort + "/router/\n";
        Files.write(jad.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The system class loader makes the game and the tests share the same static classes. This
        // is how the tests read and set MatchScreen and the rest.
        Headless.main(new String[]{"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
            "--device", "device/keypad-phone.xml", "--propertiesjad", jad.getPath(), "Main"});
        waitFor("the menu", () -> Main.gameState == 1 && MenuScreen.mode == 4, 30000);
    }

    interface Condition {
        boolean holds();
    }

    /**
     * Polls every 20 ms. A timeout fails the test with an AssertionError that names what it waited
     * for.
     */
    static void waitFor(String what, Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void frames(int n) throws InterruptedException {
        // The timeout is 10 s plus 200 ms per frame, so 5 frames allow 11 s.
        int end = Main.ms_iFrame + n;
        waitFor(n + " frames", () -> Main.ms_iFrame >= end, 10000 + n * 200L);
    }

    static int code(int gameAction) {
        return GameCanvas.instance.getKeyCode(gameAction);
    }

    /** Presses and releases a key code, then lets two frames pass. */
    static void key(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        // Two frames give the game time to handle both the press and the release before the next
        // key.
        frames(2);
    }

    static void action(int gameAction) throws InterruptedException {
        key(code(gameAction));
    }

    static void fire() throws InterruptedException {
        action(Canvas.FIRE);
    }

    /** Holds a key for one frame, so the screens that read held keys see it. */
    static void hold(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        frames(1);
        GameCanvas.instance.keyReleased(keyCode);
        frames(1);
    }

    /** Taps fire until the match is over, and returns to where it leads. */
    static void playMatch() throws InterruptedException {
        waitFor("the match", () -> Main.gameState == 3, 5000);
        long end = System.currentTimeMillis() + 120000;
        // Stops at phase 2 or after 120 s. The 12 frames and the final FIRE then move past the
        // match's end.
        while (MatchScreen.phase != 2 && System.currentTimeMillis() < end) {
            hold(code(Canvas.FIRE));
        }
        frames(12);
        fire();
        waitFor("the end of the match", () -> Main.gameState != 3, 5000);
    }

    static void rightSoft() throws InterruptedException {
        key(-7);
    }

    /** From the tab ring, turns to the tab that leads to mode and opens it. */
    static void openTab(int mode) throws InterruptedException {
        waitFor("the tab ring", () -> Main.gameState == 1 && MenuScreen.mode == 4 && SlotReel.ringMode, 10000);
        int tab = 0;
        // If no tab leads to the mode, this runs past the array and throws
        // ArrayIndexOutOfBoundsException.
        while (MenuScreen.tabPositions[tab] != mode) {
            tab++;
        }
        while (SlotReel.selected != tab) {
            action(Canvas.UP);
        }
        fire();
        waitFor("mode " + mode, () -> MenuScreen.mode == mode, 10000);
        // Three frames let the opened screen settle before the test reads it.
        frames(3);
    }

    /** Starts the phone, and goes back to the tab ring unless it is there. */
    static void atMenu() throws Exception {
        start();
        if (Main.gameState != 1 || MenuScreen.mode != 4) {
            toMenu();
        }
    }

    /** Goes back to the tab ring as a finished match or the hub's exit does. */
    static void toMenu() throws InterruptedException {
        Main.StartMode(1, 0, false, false, 0);
        waitFor("the tab ring", () -> Main.gameState == 1 && MenuScreen.mode == 4, 10000);
    }

    static void startServer() throws IOException {
        ScoreServer.start(scorePort, new File(home, "scores.txt"));
    }
}
