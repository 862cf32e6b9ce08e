/*
 * Client side of the score service. encode and decode turn a Hashtable of Byte-keyed parameters
 * into a framed binary body and back. Each call to poll hands at most one request to a single
 * RequestWorker, pendingRequest ahead of the queue head, and retries or drops requests left
 * unanswered. processResponse removes an answered request and routes it by op code to
 * currentClient and messageHandler. sent, sentAt, nextTry and failures carry poll's progress
 * between calls, and reset clears them with the queue. The unique id lives in its own record
 * store.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The high-score service's client side: the parameter keys, the binary codec, the request queue
 * that a RequestWorker sends, the dispatch of the answers, and the client's stored unique id.
 */
public final class NetUtil {
    private NetUtil() {}

    // parameter keys
    public static final Byte KEY_RESULT_CODE = new Byte((byte) 0);
    public static final Byte KEY_REQUEST_DATA = new Byte((byte) 1);
    public static final Byte KEY_SESSION_NAME = new Byte((byte) 2);
    public static final Byte KEY_GAME_NAME = new Byte((byte) 3);
    public static final Byte KEY_MATCH_STATE = new Byte((byte) 5);
    public static final Byte KEY_PLAYER_COUNT = new Byte((byte) 6);
    public static final Byte KEY_LOCAL_USER_ID = new Byte((byte) 7);
    public static final Byte KEY_PLAYERS = new Byte((byte) 8);
    public static final Byte KEY_MASTER_ID = new Byte((byte) 9);
    public static final Byte KEY_SCORES = new Byte((byte) 10);
    public static final Byte KEY_EVENT_CODE = new Byte((byte) 11);
    public static final Byte KEY_EVENT_DATA = new Byte((byte) 12);
    public static final Byte KEY_OP_CODE = new Byte((byte) 13);
    public static final Byte KEY_REQUEST_ID = new Byte((byte) 14);
    public static final Byte appIdKey = new Byte((byte) 20);
    public static final Byte appVersionKey = new Byte((byte) 21);
    public static final Byte clientInfoKey = new Byte((byte) 22);
    public static final Byte clientKeyKey = new Byte((byte) 23);
    public static final Byte clientVersionKey = new Byte((byte) 24);
    public static final Byte codeKey = new Byte((byte) 25);
    public static final Byte customKey = new Byte((byte) 26);
    public static final Byte dataTypeKey = new Byte((byte) 27);
    public static final Byte eventNameKey = new Byte((byte) 28);
    public static final Byte eventTypeKey = new Byte((byte) 29);
    public static final Byte payloadKey = new Byte((byte) 30);
    public static final Byte payloadLengthKey = new Byte((byte) 31);
    public static final Byte platformKey = new Byte((byte) 32);
    public static final Byte playerNameKey = new Byte((byte) 33);
    public static final Byte propertiesKey = new Byte((byte) 34);
    public static final Byte regionKey = new Byte((byte) 35);
    public static final Byte roomIdKey = new Byte((byte) 36);
    public static final Byte serialKey = new Byte((byte) 37);
    public static final Byte targetsKey = new Byte((byte) 38);
    public static final Byte templateKey = new Byte((byte) 39);
    public static final Byte timestampKey = new Byte((byte) 40);
    public static final Byte uniqueIdKey = new Byte((byte) 41);
    public static final Byte upsubIdKey = new Byte((byte) 42);

    // operation codes, as RouterClient sends them
    public static final byte OP_DATA = 6;
    public static final byte OP_JOIN = 8;
    public static final byte OP_RAISE = 9;
    public static final byte OP_HEARTBEAT = 20;
    public static final byte OP_REGISTER = 22;
    public static final byte OP_CONNECTION = 70;

    // value types of the codec
    private static final byte TYPE_INT = 'i';
    private static final byte TYPE_LONG = 'l';
    private static final byte TYPE_BYTE = 'b';
    private static final byte TYPE_STRING = 's';
    private static final byte TYPE_STRINGS = 'a';
    private static final byte TYPE_BYTES = 'x';
    private static final byte TYPE_TABLE = 'h';

    public static short requestCounter;
    public static Vector queue = new Vector();
    public static NetRequest pendingRequest;
    public static RouterClient currentClient;
    public static ScoreboardForm messageHandler;
    public static short seed;
    public static int pollFrequency = 15000;
    public static int pollIdle = 60000;
    public static int pollMultiplier = 2;
    public static int currentPollInterval = 15000;
    public static int retryInterval = 5000;
    public static boolean useKeepAlive;
    public static short lastResponseTime;

    // the request handed to the worker, when, and how often the head request has failed
    public static final int MAX_TRIES = 3;
    /**
     * poll creates the worker when it first needs one, and reset stops and drops it.
     */
    private static RequestWorker worker;
    /**
     * sent is the request handed over but not yet judged, compared by identity.
     */
    private static NetRequest sent;
    private static long sentAt;
    /**
     * nextTry is the earliest time poll hands anything over after a failure.
     */
    private static long nextTry;
    private static int failures;

    /**
     * This store holds one record, the id as UTF-8.
     */
    public static final String ID_STORE = "PT3netid";

    /** A request or response body: magic, kind, op code, request id, typed parameters, terminator. */
    public static byte[] encode(Hashtable params, boolean response, byte opCode, short requestId) throws IOException {
        // Layout: magic bytes, response flag, op byte, request id as a short, parameter count as a
        // short, then key byte and typed value pairs, then the terminator.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(NetRequest.magic);
        out.writeBoolean(response);
        out.writeByte(opCode);
        out.writeShort(requestId);
        // The count uses the same test as the writing loop, so it equals the pairs written.
        int count = 0;
        for (Enumeration e = params.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            if (key instanceof Byte && params.get(key) != null) {
                count++;
            }
        }
        out.writeShort(count);
        for (Enumeration e = params.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            if (key instanceof Byte && params.get(key) != null) {
                out.writeByte(((Byte) key).byteValue());
                writeValue(out, params.get(key));
            }
        }
        out.write(NetRequest.terminator);
        return bytes.toByteArray();
    }

    /**
     * A tag byte comes first, then the value: Integer 7 becomes 'i' 00 00 00 07, and strings use
     * writeUTF with a two-byte length. Any other type throws IOException, which fails the whole
     * encode.
     */
    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Integer) {
            out.writeByte(TYPE_INT);
            out.writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            out.writeByte(TYPE_LONG);
            out.writeLong(((Long) value).longValue());
        } else if (value instanceof Byte) {
            out.writeByte(TYPE_BYTE);
            out.writeByte(((Byte) value).byteValue());
        } else if (value instanceof String) {
            out.writeByte(TYPE_STRING);
            out.writeUTF((String) value);
        } else if (value instanceof String[]) {
            String[] strings = (String[]) value;
            out.writeByte(TYPE_STRINGS);
            out.writeShort(strings.length);
            for (int i = 0; i < strings.length; i++) {
                // null entries go out as "", so decode returns "" in their place.
                out.writeUTF(strings[i] == null ? "" : strings[i]);
            }
        } else if (value instanceof byte[]) {
            byte[] data = (byte[]) value;
            out.writeByte(TYPE_BYTES);
            out.writeInt(data.length);
            out.write(data);
        } else if (value instanceof Hashtable) {
            Hashtable table = (Hashtable) value;
            out.writeByte(TYPE_TABLE);
            out.writeShort(table.size());
            for (Enumeration e = table.keys(); e.hasMoreElements(); ) {
                // Nested tables are keyed by strings.
                String key = (String) e.nextElement();
                out.writeUTF(key);
                writeValue(out, table.get(key));
            }
        } else {
            throw new IOException("cannot encode " + value);
        }
    }

    /**
     * Reads a body into params, with its op code and request id under KEY_OP_CODE and
     * KEY_REQUEST_ID. Fails when the body is not the expected kind or is cut short.
     */
    public static void decode(InputStream in, Hashtable params, boolean response) throws IOException {
        DataInputStream data = new DataInputStream(in);
        expect(data, NetRequest.magic);
        if (data.readBoolean() != response) {
            throw new IOException(response ? "not a response" : "not a request");
        }
        // The op code and request id go in first, so a body parameter keyed 13 or 14 overwrites
        // them.
        params.put(KEY_OP_CODE, new Byte(data.readByte()));
        // The id is read as a signed short, so 0xFFFF comes back as -1.
        params.put(KEY_REQUEST_ID, new Integer(data.readShort()));
        // A negative count reads no parameters.
        int count = data.readShort();
        for (int i = 0; i < count; i++) {
            Byte key = new Byte(data.readByte());
            params.put(key, readValue(data));
        }
        // The terminator must follow the last pair at once; anything else fails with "bad frame"
        // or an EOFException.
        expect(data, NetRequest.terminator);
    }

    private static void expect(DataInputStream in, byte[] bytes) throws IOException {
        for (int i = 0; i < bytes.length; i++) {
            // The first mismatched byte fails the frame; a body that is cut short fails with an
            // EOFException from readByte.
            if (in.readByte() != bytes[i]) {
                throw new IOException("bad frame");
            }
        }
    }

    private static Object readValue(DataInputStream in) throws IOException {
        byte type = in.readByte();
        switch (type) {
            case TYPE_INT:
                return new Integer(in.readInt());
            case TYPE_LONG:
                return new Long(in.readLong());
            case TYPE_BYTE:
                return new Byte(in.readByte());
            case TYPE_STRING:
                return in.readUTF();
            case TYPE_STRINGS: {
                String[] strings = new String[in.readShort()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = in.readUTF();
                }
                return strings;
            }
            case TYPE_BYTES: {
                byte[] data = new byte[in.readInt()];
                // readFully fails if the body holds fewer bytes than the length given.
                in.readFully(data);
                return data;
            }
            case TYPE_TABLE: {
                Hashtable table = new Hashtable();
                int count = in.readShort();
                for (int i = 0; i < count; i++) {
                    String key = in.readUTF();
                    table.put(key, readValue(in));
                }
                return table;
            }
            default:
                throw new IOException("unknown type " + type);
        }
    }

    /**
     * Hands the pending register request, then the queued requests in order, to the worker. A
     * request that comes back unanswered is tried again after retryInterval, and given up with a
     * message after MAX_TRIES.
     */
    public static void poll() {
        if (worker == null) {
            worker = new RequestWorker();
        }
        long now = System.currentTimeMillis();
        if (sent != null) {
            // poll keeps waiting while the worker is busy or has not started since this hand-over;
            // the request is judged once the worker is idle with a start time at or after sentAt.
            if (worker.busy || RequestWorker.requestStartTime < sentAt) {
                return;
            }
            // An answer is seen through processResponse, which drops the request; if it is still
            // pending or queued, it came back unanswered. With MAX_TRIES 3, the first two failures
            // wait retryInterval and the third drops it and reports.
            if (sent == pendingRequest || queue.contains(sent)) {
                if (++failures >= MAX_TRIES) {
                    failures = 0;
                    drop(sent);
                    if (messageHandler != null) {
                        messageHandler.onMessage("<> IOException: no answer from " + sent.url);
                    }
                } else {
                    nextTry = now + retryInterval;
                }
            } else {
                failures = 0;
            }
            sent = null;
        }
        // No hand-over happens before the retry time.
        if (now < nextTry) {
            return;
        }
        // pendingRequest goes ahead of the queue, and the queue head stays queued until
        // processResponse or drop removes it.
        NetRequest next = pendingRequest;
        if (next == null && !queue.isEmpty()) {
            next = (NetRequest) queue.firstElement();
        }
        if (next == null) {
            return;
        }
        if (next == pendingRequest && currentClient != null && !currentClient.hasNoId) {
            // a known client registers under its stored id
            next.putParam(uniqueIdKey, currentClient.uniqueId);
        }
        sent = next;
        sentAt = now;
        worker.setRequest(next);
    }

    private static void drop(NetRequest request) {
        if (request == pendingRequest) {
            pendingRequest = null;
        }
        queue.removeElement(request);
    }

    /** Applies an answered request, by its op code, to the client and the scoreboard. */
    public static void processResponse(NetRequest request) {
        // The request is dropped before the handler and client are checked, so poll counts it as
        // answered even when nothing handles it.
        drop(request);
        int rc = request.resultCode;
        ScoreboardForm handler = messageHandler;
        RouterClient client = currentClient;
        if (handler == null || client == null) {
            return;
        }
        // These result codes also reach the handler as a text message before the op dispatch.
        if (rc == 40 || rc == 41 || rc == 203 || rc == 404 || rc == 503) {
            handler.onMessage(">> HTTP-ResponseCode " + rc);
        }
        switch (request.protocolVersion) {
            case OP_REGISTER:
                client.handleResponse(request);
                break;
            case OP_CONNECTION:
                // The event is 0 on success; otherwise it is 202 for a client without an id and
                // 203 for one with an id.
                handler.onEvent(rc == 0 ? 0 : (client.hasNoId ? 202 : 203));
                break;
            case OP_JOIN:
            case OP_RAISE:
                // A successful join or raise replaces the client's listener; the score list goes
                // to the handler either way and may be null.
                if (rc == 0) {
                    client.listener = new PlayerList(request, client);
                }
                handler.onScoreList(rc, (String[]) request.getResponse(KEY_SCORES));
                break;
            case OP_DATA:
                handler.onResult(rc);
                break;
            case OP_HEARTBEAT:
                Integer event = (Integer) request.getResponse(KEY_EVENT_CODE);
                // Events are passed on only when the answer carries an event code and a listener
                // exists; the status is reported in every case.
                if (event != null && client.listener != null) {
                    client.listener.handleEvent(event.intValue(), (Hashtable) request.getResponse(KEY_EVENT_DATA));
                }
                handler.onStatus(rc);
                break;
            default:
                break;
        }
    }

    /** Stops the worker and forgets every request; full also forgets the client and its handler. */
    public static void reset(boolean full) {
        if (worker != null) {
            worker.stop();
            worker = null;
        }
        queue.removeAllElements();
        pendingRequest = null;
        // With sent cleared, the next poll starts from the head of whatever is queued.
        sent = null;
        failures = 0;
        nextTry = 0;
        if (full) {
            currentClient = null;
            messageHandler = null;
        }
    }

    /** The unique id the service gave this phone, or "" when none is stored. */
    public static String deviceId() {
        try {
            // Opening without create fails when no id was ever stored, and that failure ends in
            // "".
            RecordStore store = RecordStore.openRecordStore(ID_STORE, false);
            try {
                byte[] data = store.getRecord(1);
                if (data != null && data.length > 0) {
                    // The id is decoded as UTF-8, as storeUniqueId writes it.
                    return new String(data, "UTF-8");
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return "";
    }

    public static void storeUniqueId(String id) {
        try {
            byte[] data = id.getBytes("UTF-8");
            RecordStore store = RecordStore.openRecordStore(ID_STORE, true);
            try {
                // In a new store the first record added gets id 1, which later calls overwrite.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
