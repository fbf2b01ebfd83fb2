package com.dalvolin.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the download server of the recommended app, which can't be had (JVM only, not
 * part of the app). It answers over HTTPS, with the key and certificate of a PKCS12 key store.
 * <ul>
 * <li>GET /get_version/version.json: {"NewVer", "DownUrl", "Md5"}; DownUrl names this server
 * (the request's Host) and /d/&lt;file name&gt;.</li>
 * <li>GET /d/&lt;file name&gt;: the APK with Content-Length; "Range: bytes=N-" gets 206 with
 * the rest, or 416 when N is at or past the end.</li>
 * </ul>
 * Run: {@code java -cp <classes> com.dalvolin.standin.DownloadServer <apk> <keystore> <password> [version] [port]};
 * the MD5 in the JSON is that of the file, the port 443 by default.
 */
public class DownloadServer implements HttpHandler {

    private final String fileName;
    private final byte[] apk;
    private final String version;
    private final String md5;
    private HttpServer server;

    /**
     * @param md5 the MD5 the JSON names (hex); null for that of apk
     */
    public DownloadServer(String fileName, byte[] apk, String version, String md5) {
        this.fileName = fileName;
        this.apk = apk;
        this.version = version;
        this.md5 = md5 != null ? md5 : md5Hex(apk);
    }

    public DownloadServer start(int port, InputStream keyStore, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(keyStore, password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        server = https;
        server.createContext("/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static String md5Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        OutputStream out = exchange.getResponseBody();
        if (path.equals("/get_version/version.json")) {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String json = String.format("{\"NewVer\":\"%s\",\"DownUrl\":\"https://%s/d/%s\",\"Md5\":\"%s\"}",
                    version, host, fileName, md5);
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        } else if (path.equals("/d/" + fileName)) {
            int from = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
            }
            if (from >= apk.length) {
                exchange.sendResponseHeaders(416, -1);
            } else if (from > 0) {
                exchange.getResponseHeaders().set("Content-Range",
                        String.format("bytes %d-%d/%d", from, apk.length - 1, apk.length));
                exchange.sendResponseHeaders(206, apk.length - from);
                out.write(apk, from, apk.length - from);
            } else {
                exchange.sendResponseHeaders(200, apk.length);
                out.write(apk);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        out.close();
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        File file = new File(args[0]);
        byte[] apk = Files.readAllBytes(file.toPath());
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 443;
        new DownloadServer(file.getName(), apk, args.length > 3 ? args[3] : "1.0", null)
                .start(port, new FileInputStream(args[1]), args[2].toCharArray());
        System.out.println("download stand-in on 127.0.0.1:" + port + ", " + file.getName());
    }
}
