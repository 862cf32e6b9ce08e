/*
 * Tests the scoreboard client over HTTP against ScoreServer, or a bare JDK HttpServer, on
 * Phone.scorePort, the port the phone's JAD sends scores to. Each test opens a ScoreboardForm in
 * mode 0 to submit MatchScreen.totalScore or mode 1 to fetch the table, then polls the form's
 * static result fields until they leave -1. The teardown releases the form and stops whichever
 * server the test started, so the port is free for the next test. Other tests call the session's
 * response handling, the player list's event handling or the NetUtil codec directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NetTest {
    private HttpServer server;
    private ScoreboardForm form;

    @Before
    public void aPhone() throws Exception {
        // Unlike the menu tests, these need only the running phone, not the tab ring.
        Phone.start();
    }

    @After
    public void stop() {
        if (form != null) {
            form.release();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The form is kept in the field so stop() can release it, and the retry interval is made
     * short.
     */
    private ScoreboardForm open(int mode) {
        form = new ScoreboardForm(mode);
        NetUtil.retryInterval = 50;
        return form;
    }

    @Test
    public void aSubmittedScoreIsListedWithThePlayersName() throws Exception {
        server = ScoreServer.start(Phone.scorePort, new java.io.File(Phone.home, "scores-list.txt"));
        MenuScreen.playerName = "ZED";
        MatchScreen.totalScore = 4321;
        open(0);
        // resultCode stays -1 until the server answers, and 0 is the success value asserted here.
        Phone.waitFor("the score's result", () -> ScoreboardForm.resultCode != -1, 10000);
        assertEquals(0, ScoreboardForm.resultCode);
        form.release();
        MatchScreen.totalScore = 99;
        open(0);
        Phone.waitFor("the score's result", () -> ScoreboardForm.resultCode != -1, 10000);
        form.release();

        open(1);
        Phone.waitFor("the score list", () -> ScoreboardForm.listCode != -1, 10000);
        assertEquals(0, ScoreboardForm.listCode);
        assertArrayEquals(new String[]{"1.", "ZED", "4321"}, ScoreboardForm.scoreTable[0]);
        assertArrayEquals(new String[]{"2.", "ZED", "99"}, ScoreboardForm.scoreTable[1]);
        assertArrayEquals(new String[]{"3.", "-", "-"}, ScoreboardForm.scoreTable[2]);
        assertEquals(2, form.session.listener.playerCount);
        assertEquals("ZED", form.session.listener.players[0][1]);
    }

    @Test
    public void anEmptyBoardListsDashes() throws Exception {
        server = ScoreServer.start(Phone.scorePort, new java.io.File(Phone.home, "scores-empty.txt"));
        open(1);
        Phone.waitFor("the score list", () -> ScoreboardForm.listCode != -1, 10000);
        assertEquals(0, ScoreboardForm.listCode);
        assertArrayEquals(new String[]{"1.", "-", "-"}, ScoreboardForm.scoreTable[0]);
    }

    @Test
    public void withTheServerDownTheTableReportsAnError() throws Exception {
        open(1);
        Phone.waitFor("the error", () -> ScoreboardForm.listCode == 203, 10000);
        assertEquals(203, ScoreboardForm.eventCode);
    }

    @Test
    public void aBadHttpCodeReportsAnError() throws Exception {
        // This server answers every request with 503 and no body, and that also ends at list code
        // 203.
        server = HttpServer.create(new InetSocketAddress("localhost", Phone.scorePort), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        open(1);
        Phone.waitFor("the error", () -> ScoreboardForm.listCode == 203, 10000);
    }

    @Test
    public void anAnswerWithoutItsCodeOrIdLeavesTheClientAsItWas() throws Exception {
        // This server answers with an encoded table that holds no result code and no id, and the
        // bare request still returns 0 from execute.
        server = HttpServer.create(new InetSocketAddress("localhost", Phone.scorePort), 0);
        server.createContext("/", exchange -> {
            byte[] body = NetUtil.encode(new Hashtable(), true, NetUtil.OP_REGISTER, (short) 0);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        NetRequest request = new NetRequest("http://localhost:" + Phone.scorePort + "/router/", null, NetUtil.OP_REGISTER);
        assertEquals(0, request.execute());
        server.stop(0);
        server = null;

        // a register answer that succeeds but sends no id keeps the client's id
        open(1);
        String id = form.session.uniqueId;
        // The stored response is given result code 0 and passed to the session twice. The
        // session's id must stay as it was both times.
        request.responseData.put(NetUtil.KEY_RESULT_CODE, new Integer(0));
        form.session.handleResponse(request);
        form.session.handleResponse(request);
        assertEquals(id, form.session.uniqueId);
    }

    /**
     * Builds the event table that PlayerList.handleEvent reads, with the actor number, name and
     * skill keys.
     */
    private static Hashtable actor(int number, String name) {
        Hashtable table = new Hashtable();
        table.put("ActorNr", new Integer(number));
        table.put("Username", name);
        table.put("Skill", new Integer(0));
        return table;
    }

    @Test
    public void playersWhoJoinTheListChangeStatusAndLeaveWithoutTakingAnothersPlace() throws Exception {
        server = ScoreServer.start(Phone.scorePort, new java.io.File(Phone.home, "scores-join.txt"));
        open(1);
        Phone.waitFor("the score list", () -> ScoreboardForm.listCode != -1, 10000);
        PlayerList list = form.session.listener;
        assertEquals(0, list.playerCount);
        list.handleEvent(5, actor(7, "ANN"));
        list.handleEvent(5, actor(8, "BOB"));
        list.handleEvent(1, actor(7, "ANN"));
        assertEquals(2, list.playerCount);
        assertEquals("2", list.players[0][2]);
        // a player who leaves shows last, and the place opens for the next one
        list.handleEvent(2, actor(7, "ANN"));
        assertEquals("BOB", list.players[1][1]);
        assertEquals("3", list.players[2][2]);
        list.handleEvent(5, actor(9, "CAT"));
        assertEquals("CAT", list.players[0][1]);
        assertEquals("BOB", list.players[1][1]);
    }

    @Test
    public void eachClientKeepsItsOwnIdAcrossRestarts() throws Exception {
        java.io.File data = new java.io.File(Phone.home, "scores-ids.txt");
        try {
            RecordStore.deleteRecordStore(NetUtil.ID_STORE);
        } catch (Exception e) {
            // no id stored yet
        }
        server = ScoreServer.start(Phone.scorePort, data);
        open(1);
        assertTrue(form.session.hasNoId);
        Phone.waitFor("the score list", () -> ScoreboardForm.listCode != -1, 10000);
        String first = NetUtil.deviceId();
        assertFalse(first.isEmpty());
        assertEquals(first, form.session.uniqueId);
        form.release();
        server.stop(0);

        server = ScoreServer.start(Phone.scorePort, data);
        open(1);
        assertFalse(form.session.hasNoId);
        Phone.waitFor("the score list", () -> ScoreboardForm.listCode != -1, 10000);
        assertEquals(first, form.session.uniqueId);
        form.release();

        RecordStore.deleteRecordStore(NetUtil.ID_STORE);
        open(1);
        Phone.waitFor("the score list", () -> ScoreboardForm.listCode != -1, 10000);
        assertNotEquals(first, form.session.uniqueId);
        assertEquals(form.session.uniqueId, NetUtil.deviceId());
    }

    @Test
    public void theCodecKeepsEveryTypeAndRejectsABrokenBody() throws Exception {
        Hashtable params = new Hashtable();
        Hashtable event = new Hashtable();
        event.put("PollFreq", new Integer(5));
        params.put(NetUtil.KEY_RESULT_CODE, new Integer(7));
        params.put(NetUtil.timestampKey, new Long(1L << 40));
        params.put(NetUtil.dataTypeKey, new Byte((byte) 3));
        params.put(NetUtil.templateKey, "{cs0}");
        params.put(NetUtil.targetsKey, new String[]{"a", "b"});
        params.put(NetUtil.payloadKey, new byte[]{1, 2, 3});
        params.put(NetUtil.KEY_EVENT_DATA, event);
        byte[] body = NetUtil.encode(params, true, NetUtil.OP_JOIN, (short) 12);
        Hashtable back = new Hashtable();
        NetUtil.decode(new ByteArrayInputStream(body), back, true);
        assertEquals(new Byte(NetUtil.OP_JOIN), back.get(NetUtil.KEY_OP_CODE));
        assertEquals(new Integer(12), back.get(NetUtil.KEY_REQUEST_ID));
        assertEquals(new Integer(7), back.get(NetUtil.KEY_RESULT_CODE));
        assertEquals(new Long(1L << 40), back.get(NetUtil.timestampKey));
        assertEquals(new Byte((byte) 3), back.get(NetUtil.dataTypeKey));
        assertEquals("{cs0}", back.get(NetUtil.templateKey));
        assertArrayEquals(new String[]{"a", "b"}, (String[]) back.get(NetUtil.targetsKey));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) back.get(NetUtil.payloadKey));
        assertEquals(event, back.get(NetUtil.KEY_EVENT_DATA));

        // A response body decoded as a request, a body one byte short, and a body with its first
        // byte changed must each throw.
        expectBroken(body, false);
        expectBroken(java.util.Arrays.copyOf(body, body.length - 1), true);
        byte[] badMagic = body.clone();
        badMagic[0]++;
        expectBroken(badMagic, true);
    }

    /**
     * Passes only if decode throws an IOException. A decode that returns normally fails the test.
     */
    private static void expectBroken(byte[] body, boolean response) {
        try {
            NetUtil.decode(new ByteArrayInputStream(body), new Hashtable(), response);
            fail("decoded a broken body");
        } catch (IOException e) {
            // expected
        }
    }
}
