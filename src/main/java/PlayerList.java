/*
 * Holds the roster of a session built from a server response. Each player is a row of six strings:
 * id, name, status, skill, user id and lobby. players has one slot more than playerCount, and the
 * spare slot at index playerCount keeps the row of the last player to leave. A null row below that
 * index marks a place freed by a leaving player, and addPlayer reuses such places before it grows
 * the array. handleEvent applies events from tables keyed by names such as ActorNr, changing a
 * row's status, the match state or NetUtil's poll settings.
 */
import java.util.Hashtable;

public final class PlayerList {

    public int playerCount;
    /**
     * While this is 1, a leaving player's row is removed rather than marked. Events 3 and 4 set it
     * to 3 and 2.
     */
    public byte matchState = 1;
    public String sessionName;
    public static final Integer defaultLimit = new Integer(15);
    public String[][] players;
    public String[] currentPlayer;

    /**
     * The player count, local user id, player list and master id must all be in the response, or a
     * cast or unboxing exception is thrown; the match state is optional. The constructor also sets
     * NetUtil's current poll interval to the poll frequency.
     */
    public PlayerList(NetRequest request, RouterClient client) {
        this.sessionName = (String) request.getResponse(NetUtil.KEY_SESSION_NAME);
        if (request.getResponse(NetUtil.KEY_MATCH_STATE) != null) {
            this.matchState = ((Byte) request.getResponse(NetUtil.KEY_MATCH_STATE)).byteValue();
        }
        this.playerCount = ((Integer) request.getResponse(NetUtil.KEY_PLAYER_COUNT)).intValue();
        int localUserId = ((Integer) request.getResponse(NetUtil.KEY_LOCAL_USER_ID)).intValue();
        String[] players = (String[]) request.getResponse(NetUtil.KEY_PLAYERS);
        // A negative count still gives one slot. The flat list is cut into rows of six, at most
        // one per slot: with playerCount 3 and 12 strings the array has 4 slots and only rows 0
        // and 1 are filled.
        this.players = new String[(Math.max(this.playerCount, 0) + 1)][];
        int playerCnt = Math.min(players.length / 6, this.players.length);
        for (int counter = 0; counter < playerCnt; counter++) {
            this.players[counter] = new String[6];
            System.arraycopy(players, counter * 6, this.players[counter], 0, 6);
        }
        int masterId = ((Integer) request.getResponse(NetUtil.KEY_MASTER_ID)).intValue();
        NetUtil.currentPollInterval = NetUtil.pollFrequency;
    }

    private String getPlayerName(int id) {
        return getPlayerField(id, 1);
    }

    /**
     * Ids are compared as decimal strings with field 0. Every slot is searched, the spare one
     * included, so a player who has left is still found. currentPlayer is left pointing at the
     * last row checked.
     */
    private String getPlayerField(int id, int fieldIdx) {
        String player = String.valueOf(id);
        if (fieldIdx > 5 || fieldIdx < 0) {
            return null;
        }
        for (int counter = 0; counter < this.players.length; counter++) {
            this.currentPlayer = this.players[counter];
            if (this.currentPlayer != null && player.equals(this.currentPlayer[0])) {
                return this.currentPlayer[fieldIdx];
            }
        }
        return null;
    }

    /**
     * Searches only below playerCount, so the spare slot is never returned.
     */
    private int indexOfPlayer(String id, int recordIndex) {
        for (int counter = 0; counter < this.playerCount; counter++) {
            this.currentPlayer = this.players[counter];
            if (this.currentPlayer != null && id.equals(this.currentPlayer[recordIndex])) {
                return counter;
            }
        }
        return -1;
    }

    private void addPlayer(String[] player) {
        int index = 0;
        // The first null place is one left by a player who has gone.
        while (index < this.playerCount && this.players[index] != null) {
            index++;
        }
        if (index == this.playerCount) {
            // Every place is taken: the new player gets one more, and the place for the last
            // player who left moves up behind it.
            String[][] grown = new String[index + 2][];
            System.arraycopy(this.players, 0, grown, 0, index);
            grown[index + 1] = this.players[index];
            this.players = grown;
            this.playerCount++;
        }
        this.players[index] = new String[6];
        // Only the first six strings of player are copied.
        System.arraycopy(player, 0, this.players[index], 0, 6);
        System.out.println("playerAdd done");
    }

    private void markPlayerLeft(Integer clientId) {
        int playerIndex = indexOfPlayer(clientId.toString(), 0);
        if (playerIndex != -1) {
            // The status becomes 3 and the row moves to the spare slot, replacing any earlier
            // leaver there. Nulling the old place lets addPlayer reuse it.
            this.players[playerIndex][2] = String.valueOf(3);
            this.players[this.playerCount] = this.players[playerIndex];
            this.players[playerIndex] = null;
        }
    }

    private void setPlayerStatus(Integer clientId, int status) {
        int playerIndex = indexOfPlayer(clientId.toString(), 0);
        if (playerIndex != -1) {
            this.players[playerIndex][2] = String.valueOf(status);
        }
    }

    public final void handleEvent(int evCode, Hashtable table) {
        // ActorNr must hold an Integer for events 0, 1, 2 and 5, the events that use it.
        Integer clientId = (Integer) table.get("ActorNr");
        switch (evCode) {
            case 0:
                setPlayerStatus(clientId, 1);
                return;
            case 1:
                setPlayerStatus(clientId, 2);
                return;
            case 2:
                // A player who leaves while the match state is still 1 is removed. After that,
                // leaving only sets the status to 3.
                if (this.matchState == 1) {
                    markPlayerLeft(clientId);
                    return;
                } else {
                    setPlayerStatus(clientId, 3);
                    return;
                }
            case 3:
                this.matchState = 3;
                return;
            case 4:
                this.matchState = 2;
                return;
            case 5:
                String status = (String) table.get("Status");
                if (status == null) {
                    status = String.valueOf(1);
                }
                // A join for an id that is already known is ignored, even if that id is only in
                // the spare slot. Skill must be present, because toString is called on it.
                if (getPlayerName(clientId.intValue()) == null) {
                    addPlayer(new String[]{clientId.toString(), (String) table.get("Username"), status, table.get("Skill").toString(), (String) table.get("UserID"), (String) table.get("Lobby")});
                    return;
                }
                return;
            case 53:
                // Event 53 updates the three poll settings and skips any value that is negative.
                // All three keys must be present.
                int value = ((Integer) table.get("PollFreq")).intValue();
                if (value >= 0) {
                    NetUtil.pollFrequency = value;
                }
                value = ((Integer) table.get("PollIdle")).intValue();
                if (value >= 0) {
                    NetUtil.pollIdle = value;
                }
                value = ((Integer) table.get("PollMult")).intValue();
                if (value >= 0) {
                    NetUtil.pollMultiplier = value;
                    return;
                }
                return;
            default:
                return;
        }
    }
}
