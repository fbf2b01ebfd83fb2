package com.dalvolin.standin;

import com.dalvolin.husubao.pb.Data;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the manager server, which can't be had (JVM only, not part of the app).
 * <ul>
 * <li>POST /userAction (manager port, body Data.UserActionList), POST /feedbackAdd and
 * /uploadLogs (port 8082): each body is kept, in memory and, if a folder is given, as a file
 * "&lt;name&gt;-&lt;n&gt;.bin" there; the answer is an empty 200.</li>
 * <li>POST /feedbackReply (port 8082, body Data.UserFeedbackQueryReply), kept the same way: the
 * answer is a Data.UserFeedbackReplyList of the replies added for that user id by addReply.</li>
 * <li>GET /rules/&lt;app|game|node&gt;?ver=N (manager port), the rule-version check of
 * thread.VersionChecker: the first line is the version held, followed by the rule lines when
 * that version is newer than N.</li>
 * </ul>
 * Run: {@code java -cp <classes> com.dalvolin.standin.ManagerServer [folder] [managerPort]};
 * the folder may hold rules-app.txt, rules-game.txt, rules-node.txt (first line: version).
 */
public class ManagerServer implements HttpHandler {

    public static final int LOG_PORT = 8082;

    private final List<HttpServer> servers = new ArrayList<>();
    private final Map<String, List<byte[]>> received = new HashMap<>();
    private final Map<String, Long> ruleVersions = new HashMap<>();
    private final Map<String, String> ruleTexts = new HashMap<>();
    private final Map<String, Data.UserFeedbackReplyList.Builder> replies = new HashMap<>();
    private final File folder;

    public ManagerServer(File folder) {
        this.folder = folder;
    }

    /** Listens on 127.0.0.1 at the manager port and at 8082. */
    public ManagerServer start(int managerPort) throws IOException {
        for (int port : new int[]{managerPort, LOG_PORT}) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", this);
            server.start();
            servers.add(server);
        }
        return this;
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    public synchronized void setRules(String kind, long version, String lines) {
        ruleVersions.put(kind, version);
        ruleTexts.put(kind, lines);
    }

    /** Replies now to the user's feedback with the given uuid. */
    public synchronized void addReply(String userId, UUID feedback, String content) {
        if (!replies.containsKey(userId)) {
            replies.put(userId, Data.UserFeedbackReplyList.newBuilder());
        }
        replies.get(userId).addListBuilder().setContent(content).setReplyTime(System.currentTimeMillis())
                .getUuidBuilder().setUuidMost(feedback.getMostSignificantBits()).setUuidLeast(feedback.getLeastSignificantBits());
    }

    /** @return the bodies received at the path, e.g. "/userAction", oldest first */
    public synchronized List<byte[]> received(String path) {
        List<byte[]> list = received.get(path);
        return list == null ? new ArrayList<byte[]>() : new ArrayList<>(list);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] answer = new byte[0];
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            byte[] body = readAll(exchange.getRequestBody());
            keep(path, body);
            if ("/feedbackReply".equals(path)) {
                answer = replies(Data.UserFeedbackQueryReply.parseFrom(body).getUserId());
            }
        } else if (path.startsWith("/rules/")) {
            answer = rules(path.substring("/rules/".length()), exchange.getRequestURI().getQuery());
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private synchronized void keep(String path, byte[] body) throws IOException {
        List<byte[]> list = received.get(path);
        if (list == null) {
            list = new ArrayList<>();
            received.put(path, list);
        }
        list.add(body);
        if (folder != null) {
            File file = new File(folder, path.substring(1) + "-" + list.size() + ".bin");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(body);
            }
        }
    }

    private synchronized byte[] replies(String userId) {
        Data.UserFeedbackReplyList.Builder list = replies.get(userId);
        return list == null ? new byte[0] : list.build().toByteArray();
    }

    private synchronized byte[] rules(String kind, String query) {
        Long version = ruleVersions.get(kind);
        if (version == null) {
            return new byte[0];
        }
        long clientVersion = Long.MAX_VALUE;
        if (query != null && query.startsWith("ver=")) {
            clientVersion = Long.parseLong(query.substring(4));
        }
        String text = version + "\n" + (version > clientVersion ? ruleTexts.get(kind) : "");
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        File folder = args.length > 0 ? new File(args[0]) : null;
        ManagerServer server = new ManagerServer(folder);
        for (String kind : new String[]{"app", "game", "node"}) {
            File file = folder == null ? null : new File(folder, "rules-" + kind + ".txt");
            if (file != null && file.isFile()) {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                int lineEnd = text.indexOf('\n');
                server.setRules(kind, Long.parseLong(text.substring(0, lineEnd).trim()), text.substring(lineEnd + 1));
            }
        }
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("manager stand-in on 127.0.0.1:" + (args.length > 1 ? args[1] : "8081") + " and :" + LOG_PORT);
    }
}
