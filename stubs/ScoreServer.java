/*
 * Stand-in for the game's online high-score server, which can't be had here. It serves this
 * machine only: it speaks the game's binary protocol (NetUtil's codec) over HTTP, registers
 * clients under unique ids, stores submitted scores and answers a join with the best scores
 * formatted by the request's template. Clients and scores are kept in a file, so they survive a
 * restart.
 *
 * Start: java -cp "target/lib/*:target/game.jar" ScoreServer [port] [data file]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScoreServer {
    // the poll settings it hands to clients with every heartbeat
    static final int POLL_FREQUENCY = 15000;
    static final int POLL_IDLE = 60000;
    static final int POLL_MULTIPLIER = 2;
    private static final Pattern FIELD = Pattern.compile("\\{(\\w+)(?:,(\\d+))?\\}");

    private final File dataFile;
    private final List<String> clients = new ArrayList<>();
    // board, score, then the custom strings
    private final List<String[]> scores = new ArrayList<>();

    ScoreServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        if (dataFile.exists()) {
            for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
                String[] fields = line.split("\t", -1);
                if (fields[0].equals("client")) {
                    clients.add(fields[1]);
                } else if (fields[0].equals("score")) {
                    String[] entry = new String[fields.length - 1];
                    System.arraycopy(fields, 1, entry, 0, entry.length);
                    scores.add(entry);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "score-server.txt");
        start(port, data);
        System.out.println("score server on http://localhost:" + port + "/router/, data in " + data);
    }

    /** Serves on the loopback address of this machine until the returned server is stopped. */
    public static HttpServer start(int port, File dataFile) throws IOException {
        ScoreServer scores = new ScoreServer(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", scores::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            answer = answer(readAll(in));
        } catch (IOException e) {
            status = 400;
            answer = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Decodes one request and encodes its response. */
    synchronized byte[] answer(byte[] body) throws IOException {
        Hashtable request = new Hashtable();
        NetUtil.decode(new ByteArrayInputStream(body), request, false);
        byte op = (Byte) request.get(NetUtil.KEY_OP_CODE);
        short id = (short) (int) (Integer) request.get(NetUtil.KEY_REQUEST_ID);
        Hashtable response = new Hashtable();
        int rc = 0;
        switch (op) {
            case NetUtil.OP_REGISTER: {
                String known = (String) request.get(NetUtil.uniqueIdKey);
                if (known == null || !clients.contains(known)) {
                    known = UUID.randomUUID().toString();
                    clients.add(known);
                    save();
                }
                response.put(NetUtil.uniqueIdKey, known);
                break;
            }
            case NetUtil.OP_CONNECTION:
                rc = request.get(NetUtil.appIdKey) == null ? 1 : 0;
                break;
            case NetUtil.OP_DATA: {
                String[] custom = (String[]) request.get(NetUtil.targetsKey);
                String[] entry = new String[2 + custom.length];
                entry[0] = (String) request.get(NetUtil.playerNameKey);
                entry[1] = String.valueOf(request.get(NetUtil.timestampKey));
                System.arraycopy(custom, 0, entry, 2, custom.length);
                scores.add(entry);
                save();
                break;
            }
            case NetUtil.OP_JOIN:
            case NetUtil.OP_RAISE:
                join(request, response);
                break;
            case NetUtil.OP_HEARTBEAT: {
                Hashtable settings = new Hashtable();
                settings.put("PollFreq", POLL_FREQUENCY);
                settings.put("PollIdle", POLL_IDLE);
                settings.put("PollMult", POLL_MULTIPLIER);
                response.put(NetUtil.KEY_EVENT_CODE, 53);
                response.put(NetUtil.KEY_EVENT_DATA, settings);
                break;
            }
            default:
                rc = 2;
                break;
        }
        response.put(NetUtil.KEY_RESULT_CODE, rc);
        return NetUtil.encode(response, true, op, id);
    }

    /** The best scores of the request's board, each formatted by the template's $$-separated fields. */
    private void join(Hashtable request, Hashtable response) {
        String board = (String) request.get(NetUtil.playerNameKey);
        int max = (Integer) request.get(NetUtil.codeKey);
        String[] fields = ((String) request.get(NetUtil.templateKey)).split("\\$\\$", -1);
        List<String[]> best = new ArrayList<>();
        for (String[] entry : scores) {
            if (entry[0].equals(board)) {
                best.add(entry);
            }
        }
        best.sort((a, b) -> Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1])));
        best = best.subList(0, Math.min(max, best.size()));
        String[] list = new String[best.size() * fields.length];
        String[] players = new String[best.size() * 6];
        for (int place = 1; place <= best.size(); place++) {
            String[] entry = best.get(place - 1);
            for (int f = 0; f < fields.length; f++) {
                list[(place - 1) * fields.length + f] = format(fields[f], place, entry);
            }
            String[] player = {String.valueOf(place), entry.length > 2 ? entry[2] : "", "1", entry[1], "", board};
            System.arraycopy(player, 0, players, (place - 1) * 6, 6);
        }
        response.put(NetUtil.KEY_SCORES, list);
        response.put(NetUtil.KEY_SESSION_NAME, board);
        response.put(NetUtil.KEY_GAME_NAME, "room " + request.get(NetUtil.roomIdKey));
        response.put(NetUtil.KEY_MATCH_STATE, (byte) 1);
        response.put(NetUtil.KEY_PLAYER_COUNT, best.size());
        response.put(NetUtil.KEY_LOCAL_USER_ID, 0);
        response.put(NetUtil.KEY_PLAYERS, players);
        response.put(NetUtil.KEY_MASTER_ID, best.isEmpty() ? 0 : 1);
    }

    /** {i} the entry's number, {p,n} the place in n digits, {s} the score, {csN} custom string N. */
    static String format(String field, int place, String[] entry) {
        Matcher m = FIELD.matcher(field);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = m.group(1);
            String value = "";
            if (name.equals("i")) {
                value = String.valueOf(place - 1);
            } else if (name.equals("p")) {
                value = String.valueOf(place);
                int width = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
                while (value.length() < width) {
                    value = "0" + value;
                }
            } else if (name.equals("s")) {
                value = entry[1];
            } else if (name.startsWith("cs")) {
                int n = Integer.parseInt(name.substring(2));
                value = 2 + n < entry.length ? entry[2 + n] : "";
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    private void save() throws IOException {
        StringBuilder text = new StringBuilder();
        for (String client : clients) {
            text.append("client\t").append(client).append('\n');
        }
        for (String[] entry : scores) {
            text.append("score\t").append(String.join("\t", entry)).append('\n');
        }
        Files.write(dataFile.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
