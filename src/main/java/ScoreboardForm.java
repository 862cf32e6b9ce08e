/*
 * Form that opens a RouterClient score session when it is built and starts a thread that calls
 * NetUtil.poll every 500 ms until release clears worker. The handlers onEvent, onScoreList,
 * onResult, onStatus and onMessage store their codes in static fields, where -1 means no answer
 * yet and 203 marks a failure. On event 0, mode 1 asks for the score list, which onScoreList
 * writes into scoreTable, and mode 0 sends the last match score.
 */
import javax.microedition.lcdui.Form;

public final class ScoreboardForm extends Form implements Runnable {

    private final Main midlet;
    public RouterClient session;
    private long submittedScore = 10;
    private byte[] payload = new byte[]{1, 2, 3};
    public static String[] infoLabels = new String[]{"info1", "info2"};
    public Thread worker = new Thread(this);
    public int phase;
    public static int mode;
    public static int eventCode = -1;
    public static int listCode = -1;
    public static String[][] scoreTable = new String[8][3];
    public static int resultCode = -1;
    public static int statusCode = -1;

    /**
     * The static codes are reset so that a new form does not see answers left from an earlier one.
     * The poll frequency and retry interval are set before the session is created.
     */
    public ScoreboardForm(int gameMode) {
        super("Shadow Demo");
        midlet = Main.ms_Main;
        eventCode = -1;
        resultCode = -1;
        listCode = -1;
        statusCode = -1;
        mode = gameMode;
        NetUtil.pollFrequency = 15000;
        NetUtil.retryInterval = 5000;
        session = new RouterClient(midlet, "cns2://a=APP_ID;b=None-UK;", "APP_SECRET", this);
        if (session == null) {
            throw new IllegalStateException("no neutron session created - check setup");
        }
        // the JAD's Score-Endpoint setting points the scores at another server
        if (midlet.getAppProperty("Score-Endpoint") != null) {
            session.setEndpoint(midlet.getAppProperty("Score-Endpoint"));
        }
        // The poll thread starts only after the session and its endpoint are set.
        worker.start();
        selectLanguage();
    }

    private void selectLanguage() {
        session.sendPlatformInfo("en-");
    }

    public final void refresh() {
        // A heartbeat is sent only after event 0 has been recorded.
        if (eventCode == 0) {
            session.sendHeartbeat();
        }
    }

    /**
     * Nulling worker ends the run loop at its next check.
     */
    public final void release() {
        NetUtil.reset(true);
        session = null;
        worker = null;
        System.gc();
    }

    private void sendScoreQuery() {
        // Phase 2 tells onResult that the next answer belongs to this submission.
        phase = 2;
        session.playerName = "hts://APP_ID-Scores";
        infoLabels[0] = "Mr Brackwell";
        // The menu's player name, when one is set, replaces the default first label.
        if (MenuScreen.playerName != null) {
            infoLabels[0] = MenuScreen.playerName;
        }
        // The score sent is the match total, or 10 when that total is 0.
        submittedScore = 10;
        if (MatchScreen.totalScore != 0) {
            submittedScore = MatchScreen.totalScore;
        }
        infoLabels[1] = "info_2";
        session.sendCustomData(submittedScore, payload, (byte) 3, infoLabels, "{cs0}$${cs1}");
    }

    private void sendScoreRequest(String eventName) {
        session.playerName = "hts://APP_ID-Scores";
        // With no event name the list is requested by joining a room; otherwise it is requested by
        // raising the named event.
        if (eventName == null) {
            session.sendJoinRoom(1, 8, "{i}$${p,2}.{cs0} ({s})", "o", null);
        } else {
            session.sendRaiseEvent(eventName, -2, 8, "{i}$${p,2}.{cs0} ({s})", "o", null);
        }
    }

    public final void onEvent(int event) {
        switch (event) {
            case 0:
                if (mode == 1) {
                    sendScoreRequest(null);
                    break;
                } else if (mode == 0) {
                    sendScoreQuery();
                    break;
                }
                break;
            case 202:
                // For event 202 with hasNoId, a hint is appended to the form. The code of every
                // event is stored after it is handled.
                if (session.hasNoId) {
                    append("\nYou never had a successful connection - check phone settings.");
                    break;
                }
                break;
        }
        eventCode = event;
    }

    public final void onScoreList(int rc, String[] scoreList) {
        listCode = rc;
        switch (rc) {
            case 0:
            case 68:
            case 114:
                int counter;
                // All eight rows are first reset to their rank, such as "3.", followed by two
                // dashes, so any entries that are missing show as dashes.
                for (counter = 0; counter < scoreTable.length; counter++) {
                    scoreTable[counter][0] = "" + (counter + 1) + ".";
                    scoreTable[counter][1] = "-";
                    scoreTable[counter][2] = "-";
                }
                if (scoreList != null) {
                    for (counter = 0; counter < scoreTable.length; counter++) {
                        // The list holds pairs, and only the second string of each pair is read.
                        // The name runs from index 3 to two characters before the first '(', and
                        // the score lies between that '(' and the last character. For "ab.Name
                        // (42)", pos is 8, which gives "Name" and "42".
                        if (counter < scoreList.length / 2) {
                            int pos;
                            for (pos = 0; scoreList[(counter * 2) + 1].length() > pos && scoreList[(counter * 2) + 1].charAt(pos) != '('; pos++) {
                            }
                            scoreTable[counter][1] = scoreList[(counter * 2) + 1].substring(3, pos - 1);
                            scoreTable[counter][2] = scoreList[(counter * 2) + 1].substring(pos + 1, scoreList[(counter * 2) + 1].length() - 1);
                        }
                    }
                }
            case 101:
            default:
        }
    }

    public final void onResult(int rc) {
        resultCode = rc;
        if (phase == 1) {
            return;
        }
        // For a submission, a non-zero answer is stored as 203 and the phase goes back to 0.
        if (phase == 2) {
            phase = 0;
            if (rc != 0) {
                resultCode = 203;
                return;
            }
            return;
        }
    }

    public final void onStatus(int status) {
        statusCode = status;
    }

    public final void onMessage(String msg) {
        // A message starting with either prefix sets all three codes to 203.
        if (msg.startsWith(">> HTTP-ResponseCode") || msg.startsWith("<> IOException")) {
            eventCode = 203;
            resultCode = 203;
            listCode = 203;
        }
    }

    public final void run() {
        try {
            while (this.worker != null) {
                // Polling pauses while Main.suspended is set.
                if (!Main.suspended) {
                    NetUtil.poll();
                    Thread.sleep(500);
                }
            }
        } catch (Exception e) {
            // An exception from polling sets all three codes to 203 and releases the session,
            // which ends the loop.
            eventCode = 203;
            resultCode = 203;
            listCode = 203;
            release();
        }
    }
}
