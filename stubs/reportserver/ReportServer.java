// Stand-in for the analytics report server: checks each posted batch's signature and JSON, keeps and prints it.
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

/**
 * Listens on 127.0.0.1. A body is a 32-character signature, the first 32 hex characters of
 * SHA-1(payload + sign key), followed by the Base64 payload, a JSON array of events. Answers
 * {"status":103} for a wrong signature, {"status":104} for a payload that is not a JSON array,
 * else {"status":0}.
 */
public final class ReportServer {
    private final HttpServer server;
    private final String signKey;
    private final List<JSONArray> batches = new ArrayList<>();

    public ReportServer(int port, String signKey) throws IOException {
        this.signKey = signKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized List<JSONArray> getBatches() {
        return new ArrayList<>(batches);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        byte[] reply = ("{\"status\":" + check(body) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private int check(String body) {
        if (body.length() < 32 || !body.substring(0, 32).equals(sign(body.substring(32)))) {
            return 103;
        }
        try {
            String payload = new String(Base64.getMimeDecoder().decode(body.substring(32)), StandardCharsets.UTF_8);
            JSONArray batch = new JSONArray(payload);
            synchronized (this) {
                batches.add(batch);
            }
            System.out.println("report server received: " + batch);
            return 0;
        } catch (IllegalArgumentException | JSONException e) {
            return 104;
        }
    }

    private String sign(String payload) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((payload + signKey).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest).substring(0, 32);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Usage: ReportServer PORT SIGN_KEY
     */
    public static void main(String[] args) throws IOException {
        ReportServer server = new ReportServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("report server on http://127.0.0.1:" + server.getPort() + "/");
    }
}
