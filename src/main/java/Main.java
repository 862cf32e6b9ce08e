import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It puts the GameCanvas on the display and runs the loop that ticks the current
 * state (1 menu, 2 career hub, 3 match) and repaints; it also holds the texts, the keys, the
 * saved game, the sounds and the wallpaper export.
 */
public class Main extends MIDlet implements Runnable {
    public static Main ms_Main;
    public static int ms_iFrame;
    public static int ms_iFrameTicks = 1;
    private static int frameMillis = 50;

    public static byte gameState;
    private static byte nextState;
    public static boolean stateReady;
    public static boolean inputBlocked;

    public static boolean ms_bPauseMenu;
    public static boolean suspended;
    public static boolean ms_bUnpauseFirstFrame;

    public static String[] strings;

    public static boolean hasTouch;
    public static boolean hasKeyboard = true;
    public static boolean showBonusPage;
    public static boolean hideExtraSlot;
    // The full-version flag of the demo build: this build is the demo.
    public static final boolean fullGame = false;

    // the last match, which the menu's retry tab replays
    public static boolean extraTabEnabled;
    public static int currentFighter = -1;

    public static String saveDirectory;
    public static final String SAVE_STORE = "PT3save";

    private static final String[] SOUND_FILES = {"/title.wav", "/menu.wav", "/select.wav"};
    private static final Player[] sounds = new Player[SOUND_FILES.length];

    private Thread loop;
    private volatile boolean running;

    public Main() {
        ms_Main = this;
    }

    protected void startApp() {
        // A second startApp after pauseApp only resumes; the setup below runs once.
        if (loop != null) {
            onShow();
            return;
        }
        strings = readLines(Renderer.readResource("/strings.txt"));
        Display.getDisplay(this).setCurrent(new GameCanvas());
        // The canvas is set as current before hasTouch reads GameCanvas.instance.
        hasTouch = GameCanvas.instance.hasPointerEvents();
        // A phone without this property gives null, which is not "None", so hasKeyboard stays
        // true.
        hasKeyboard = !"None".equals(System.getProperty("com.nokia.keyboard.type"));
        saveDirectory = photoDirectory();
        // The saved game is read before the menu starts, so the menu already sees hasSavedCareer.
        loadData();
        StartMode(1, -1, false, false, 0);
        // running is set before the thread starts, or run would end at once.
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        onHide();
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
        // Players are closed and dropped; loadSound builds a new one when a sound is needed again.
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                sounds[i].close();
                sounds[i] = null;
            }
        }
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Counts the frames the last pass took, at least 1 and at most 4: at 50 ms a frame, a
            // 130 ms pass gives 2, and a stall of several seconds still gives only 4.
            ms_iFrameTicks = (int) Math.max(1, Math.min(4, (now - last) / frameMillis));
            last = now;
            // While suspended, no frame is counted, no state ticks and nothing repaints, but the
            // loop keeps running so it can resume.
            if (!suspended) {
                ms_iFrame++;
                // A state asked for by setState takes over here, at the start of a pass, and keys
                // work again from this tick on.
                if (nextState != 0) {
                    gameState = nextState;
                    nextState = 0;
                    inputBlocked = false;
                }
                // A runtime exception in one tick is printed and the loop goes on, so the frame is
                // still repainted.
                try {
                    tick();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
            }
            // The sleep is at least 5 ms even when the tick ran long: a 60 ms pass at 50 ms a
            // frame gives -10, so it sleeps 5.
            long wait = frameMillis - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(Math.max(5, wait));
            } catch (InterruptedException e) {
            }
        }
    }

    private static void tick() {
        switch (gameState) {
            case 1:
                MenuScreen.updateMode();
                break;
            case 2:
                GameScreen.tick();
                break;
            case 3:
                MatchScreen.tick();
                break;
            default:
                break;
        }
    }

    /**
     * Switches to state at the start of the next tick, so the code that starts a state still sees
     * the one it leaves; keys wait until then.
     */
    public static void setState(byte state) {
        nextState = state;
        inputBlocked = true;
    }

    /** A state's screen is set up: it paints from now on, at fps frames a second. */
    public static void initScreen(int fps) {
        // Integer division: 20 fps gives 50 ms, 30 gives 33; fps must not be 0.
        frameMillis = 1000 / fps;
        stateReady = true;
    }

    /**
     * Starts state 1 (menu), 2 (career hub) or 3 (a match). For a match, vsCpu chooses a CPU or a
     * second player, title marks a records title match and sub is the second fighter.
     */
    public static void StartMode(int state, int fighter, boolean vsCpu, boolean title, int sub) {
        // Starting any state closes the pause menu.
        ms_bPauseMenu = false;
        switch (state) {
            case 1:
                setState((byte) 1);
                MenuScreen.startGame();
                break;
            case 2:
                GameScreen.startRound();
                break;
            case 3:
                // The match is set up before setState, and gameState only changes on the next
                // tick, so start still sees the state it leaves.
                MatchScreen.start(fighter, vsCpu, title, sub);
                setState((byte) 3);
                initScreen(20);
                break;
            default:
                break;
        }
    }

    public static void retryMatch(int fighter) {
        // Replays with the last opponent; with fighter at 0 or above outside the hub, start keeps
        // the last match type and round count.
        StartMode(3, fighter, MatchScreen.vsCpu, false, MatchScreen.fighters[1]);
    }

    public static void onHide() {
        // The pause menu comes up only when a state is running and the app was not already hidden.
        if (gameState > 0 && !suspended) {
            ms_bPauseMenu = true;
        }
        suspended = true;
    }

    public static void onShow() {
        if (suspended) {
            suspended = false;
            // Set only on a real resume, not when startApp is called while already showing.
            ms_bUnpauseFirstFrame = true;
        }
    }

    /**
     * Keys 0 up, 1 down, 2 left, 3 right, 4 fire or the left soft key, 5 the right soft key.
     * consume clears the key once it has been read.
     */
    public static boolean isPressed(int key, boolean consume) {
        switch (key) {
            case 0:
                return GameCanvas.consumeGameAction(Canvas.UP, consume);
            case 1:
                return GameCanvas.consumeGameAction(Canvas.DOWN, consume);
            case 2:
                return GameCanvas.consumeGameAction(Canvas.LEFT, consume);
            case 3:
                return GameCanvas.consumeGameAction(Canvas.RIGHT, consume);
            case 4:
                // With consume, a pressed fire key stops the || there, so the left soft key is not
                // read or cleared in the same call.
                return GameCanvas.consumeGameAction(Canvas.FIRE, consume) || softKey(0, consume);
            case 5:
                return softKey(1, consume);
            default:
                return false;
        }
    }

    private static boolean softKey(int key, boolean consume) {
        return consume ? GameCanvas.consumeSoftKey(key) : GameCanvas.softKeyPressed[key];
    }

    /** Splits text into its lines, with no line ends kept. */
    public static String[] readLines(String text) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Drops the '\r' of a "\r\n" end: "a\r\nb\n" gives {"a", "b"}. A last line end adds no
            // empty line, an empty text gives an empty array, and empty lines between others are
            // kept.
            int cut = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
            lines.addElement(text.substring(start, cut));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // ---------- saved game ----------

    /**
     * Writes data set n of the saved game to its record (record n + 1): 0 the career, 1 the menu's
     * unlocks, 2 the settings.
     */
    public static void saveData(int n) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            switch (n) {
                case 0:
                    writeCareer(out);
                    break;
                case 1:
                    out.writeByte(MenuScreen.matchTypeCount);
                    out.writeBoolean(MenuScreen.secondPageFlag);
                    break;
                default:
                    out.writeBoolean(GameCanvas.vibraAvailable);
                    break;
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
            try {
                // The store is padded to three records, so data set n always has record n + 1 to
                // overwrite, in any save order.
                while (store.getNumRecords() < 3) {
                    store.addRecord(null, 0, 0);
                }
                // n must be 0 to 2; any other n has no record, and the failure is caught below.
                store.setRecord(n + 1, data, 0, data.length);
                // a saved career can be continued
                MenuScreen.hasSavedCareer |= n == 0;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // a phone with no room left goes on without saving
        }
    }

    private static void writeCareer(DataOutputStream out) throws IOException {
        out.writeUTF(MenuScreen.playerName == null ? "" : MenuScreen.playerName);
        out.writeByte(GameScreen.selectedFighter);
        out.writeByte(GameScreen.unlockedLevels);
        out.writeInt(GameScreen.collectedCount);
        out.writeShort(GameScreen.coinCount);
        out.writeShort(GameScreen.deathCount);
        out.writeShort(GameScreen.hitCount);
        out.writeByte(GameScreen.missCount);
        out.writeInt(GameScreen.scoreValue);
        // Stores the whole play time: the time saved before plus this session since
        // startTimeMillis.
        out.writeLong(GameScreen.savedMillis + System.currentTimeMillis() - GameScreen.startTimeMillis);
        out.writeByte(GameScreen.maxSlots);
        // levelStars and slotActive are written raw and read back with readFully into the same
        // arrays, so their lengths must not change between a save and a load.
        out.write(GameScreen.levelStars);
        out.write(GameScreen.slotActive);
        for (int i = 0; i < GameScreen.introPending.length; i++) {
            out.writeBoolean(GameScreen.introPending[i]);
        }
        out.writeBoolean(GameScreen.readingIntro);
        out.writeBoolean(GameScreen.cheatUnlocked);
    }

    /** Reads the saved game back; a saved career makes the career screen offer "continue". */
    static void loadData() {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
            try {
                // A store with fewer than three records reads only those it has; the empty padding
                // records are skipped.
                for (int n = 0; n < 3 && n < store.getNumRecords(); n++) {
                    byte[] data = store.getRecord(n + 1);
                    if (data == null || data.length == 0) {
                        continue;
                    }
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    switch (n) {
                        case 0:
                            readCareer(in);
                            MenuScreen.hasSavedCareer = true;
                            break;
                        case 1:
                            MenuScreen.matchTypeCount = in.readByte();
                            MenuScreen.secondPageFlag = in.readBoolean();
                            break;
                        default:
                            GameCanvas.vibraAvailable = in.readBoolean();
                            break;
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // no saved game yet
        }
    }

    private static void readCareer(DataInputStream in) throws IOException {
        // Fields are read in the exact order writeCareer writes them; a change to one must change
        // the other.
        MenuScreen.playerName = in.readUTF();
        GameScreen.selectedFighter = in.readByte();
        GameScreen.unlockedLevels = in.readByte();
        GameScreen.collectedCount = in.readInt();
        GameScreen.coinCount = in.readShort();
        GameScreen.deathCount = in.readShort();
        GameScreen.hitCount = in.readShort();
        GameScreen.missCount = in.readByte();
        GameScreen.scoreValue = in.readInt();
        GameScreen.savedMillis = in.readLong();
        GameScreen.maxSlots = in.readByte();
        in.readFully(GameScreen.levelStars);
        in.readFully(GameScreen.slotActive);
        for (int i = 0; i < GameScreen.introPending.length; i++) {
            GameScreen.introPending[i] = in.readBoolean();
        }
        GameScreen.readingIntro = in.readBoolean();
        GameScreen.cheatUnlocked = in.readBoolean();
    }

    // ---------- sound ----------

    /** Prepares sound n; a phone without audio goes on silently. */
    public static void loadSound(int n) {
        // A ready player is kept; a failed load leaves null, so the next call tries again.
        if (sounds[n] != null) {
            return;
        }
        try {
            InputStream in = Main.class.getResourceAsStream(SOUND_FILES[n]);
            sounds[n] = Manager.createPlayer(in, "audio/x-wav");
            sounds[n].realize();
            sounds[n].prefetch();
        } catch (Exception e) {
            sounds[n] = null;
        }
    }

    /** Stops whatever plays and starts sound n from its beginning. */
    public static void playMusic(byte n) {
        try {
            for (int i = 0; i < sounds.length; i++) {
                // Every other sound is stopped; sound n is stopped too and rewound, so it always
                // starts from its beginning.
                if (sounds[i] != null && i != n) {
                    sounds[i].stop();
                }
            }
            if (sounds[n] != null) {
                sounds[n].stop();
                sounds[n].setMediaTime(0);
                sounds[n].start();
            }
        } catch (Exception e) {
        }
    }

    // ---------- wallpaper ----------

    /** The phone's photo folder as a file URL ending in '/', or null when the phone has no file system. */
    private static String photoDirectory() {
        // The file connection property for the photo folder; without it the first file system root
        // gets a "Photos/" folder.
        String dir = System.getProperty("fileconn.dir.photos");
        if (dir == null) {
            try {
                java.util.Enumeration roots = javax.microedition.io.file.FileSystemRegistry.listRoots();
                if (roots.hasMoreElements()) {
                    dir = "file:///" + roots.nextElement() + "Photos/";
                }
            } catch (Throwable e) {
                // A phone without the file connection API throws here, and wallpapers cannot be
                // saved.
                return null;
            }
        }
        return dir;
    }

    /**
     * Writes the wallpaper resource named by path's file name to path (a file URL in the photo
     * folder). Returns false when the phone could not save it.
     */
    public static boolean saveImage(String path) {
        InputStream in = null;
        OutputStream out = null;
        FileConnection file = null;
        try {
            in = Main.class.getResourceAsStream(path.substring(path.lastIndexOf('/')));
            if (in == null || saveDirectory == null) {
                return false;
            }
            // The folder is made first and closed before the file itself is opened.
            file = (FileConnection) Connector.open(saveDirectory, Connector.READ_WRITE);
            if (!file.exists()) {
                file.mkdir();
            }
            file.close();
            file = (FileConnection) Connector.open(path, Connector.READ_WRITE);
            if (!file.exists()) {
                file.create();
            } else {
                // An existing file is cut to zero, so a shorter image leaves none of the old bytes
                // behind.
                file.truncate(0);
            }
            out = file.openOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read gives -1 at the end of the resource, which ends the copy.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
