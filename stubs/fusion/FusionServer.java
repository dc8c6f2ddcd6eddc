/*
 * A stand-in for the Fusion server, not Fusion itself: a small in-memory replacement of the parts
 * of Fusion's REST API that this program calls (webapps, their WARs and editing sessions, and the
 * blob store), written from the program's calls. Nothing is kept once it stops.
 *
 * Run: java stubs/fusion/FusionServer.java [port]   (default port 8764)
 * The tests compile it too and start it in-process with FusionServer.start(0).
 */
package fusion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FusionServer {

    private static final String JSON = "application/json";

    private final Map<String, String> webapps = new HashMap<>();
    private final Map<String, byte[]> wars = new HashMap<>();
    private final Map<String, String> sessionOfWebapp = new HashMap<>();
    private final Map<String, byte[]> sessionWars = new HashMap<>();
    private final Map<String, byte[]> blobs = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8764);
        System.out.println("Fusion replacement listening on port " + server.getAddress().getPort());
    }

    /**
     * Starts a replacement with nothing in it on localhost; port 0 takes a free port.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/", new FusionServer()::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            byte[] body = readAll(exchange.getRequestBody());
            Reply reply;
            synchronized (this) {
                reply = route(method, path, body);
            }
            System.out.println(method + " /api/" + path + " -> " + reply.status + user(exchange));
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.body.length == 0) {
                exchange.sendResponseHeaders(reply.status, -1);
            } else {
                exchange.sendResponseHeaders(reply.status, reply.body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(String method, String path, byte[] body) {
        String[] parts = path.split("/");
        if (parts[0].equals("blobs") && parts.length > 1) {
            String id = path.substring("blobs/".length());
            if (method.equals("PUT")) {
                blobs.put(id, body);
                return message(200, "stored " + id);
            }
            return method.equals("GET") ? found(blobs.get(id), "application/octet-stream") : notAllowed();
        }
        if (method.equals("POST") && (path.equals("webapps") || parts.length == 3 && parts[0].equals("apps") && parts[2].equals("webapps"))) {
            return createWebapp(new String(body, StandardCharsets.UTF_8));
        }
        if (method.equals("PUT") && parts.length == 5 && parts[0].equals("apps") && parts[2].equals("webapps") && parts[4].equals("war")) {
            return uploadWar(parts[3], body);
        }
        if (!parts[0].equals("webapps") || parts.length < 2) {
            return message(404, "no such API: " + path);
        }
        String id = parts[1];
        if (parts.length == 2 && method.equals("GET")) {
            return found(webapps.containsKey(id) ? webapps.get(id).getBytes(StandardCharsets.UTF_8) : null, JSON);
        }
        if (parts.length == 2 && method.equals("DELETE")) {
            return deleteWebapp(id);
        }
        if (parts.length == 3 && parts[2].equals("war") && method.equals("GET")) {
            return found(wars.get(id), "application/octet-stream");
        }
        if (parts.length == 3 && parts[2].equals("edits") && method.equals("GET")) {
            if (!webapps.containsKey(id)) {
                return message(404, "no webapp " + id);
            }
            String session = sessionOfWebapp.get(id);
            String list = session == null ? "[]" : "[{\"id\":\"" + session + "\"}]";
            return new Reply(200, JSON, list.getBytes(StandardCharsets.UTF_8));
        }
        if (parts.length == 5 && parts[2].equals("edits") && parts[4].equals("action") && method.equals("POST")) {
            return sessionAction(id, parts[3], new String(body, StandardCharsets.UTF_8));
        }
        return message(404, "no such API: " + method + " " + path);
    }

    private Reply createWebapp(String json) {
        String id = field(json, "id");
        if (id == null || id.isEmpty()) {
            return message(400, "a webapp needs an id");
        }
        if (webapps.containsKey(id)) {
            return message(409, "webapp " + id + " already exists");
        }
        webapps.put(id, json);
        return new Reply(200, JSON, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Stores the WAR of a webapp; the webapp's editing session then holds it.
     */
    private Reply uploadWar(String id, byte[] war) {
        if (!webapps.containsKey(id)) {
            return message(404, "no webapp " + id);
        }
        wars.put(id, war);
        String session = sessionOfWebapp.get(id);
        if (session == null) {
            session = UUID.randomUUID().toString();
            sessionOfWebapp.put(id, session);
        }
        sessionWars.put(session, war);
        return message(200, "stored the WAR of " + id);
    }

    private Reply deleteWebapp(String id) {
        if (webapps.remove(id) == null) {
            return message(404, "no webapp " + id);
        }
        wars.remove(id);
        sessionWars.remove(sessionOfWebapp.remove(id));
        return message(200, "deleted " + id);
    }

    /**
     * <code>save_as</code> makes the session's WAR the WAR of the webapp named by appId.
     */
    private Reply sessionAction(String id, String session, String json) {
        if (!session.equals(sessionOfWebapp.get(id))) {
            return message(404, "no editing session " + session + " of " + id);
        }
        if (!"save_as".equals(field(json, "type"))) {
            return message(400, "unknown action " + field(json, "type"));
        }
        String target = field(json, "appId");
        if (target == null || !webapps.containsKey(target)) {
            return message(404, "no webapp " + target);
        }
        wars.put(target, sessionWars.get(session));
        return new Reply(204, JSON, new byte[0]);
    }

    /**
     * @return the text of a string property of a flat JSON object, or null
     */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static Reply found(byte[] content, String type) {
        return content == null ? message(404, "not found") : new Reply(200, type, content);
    }

    private static Reply notAllowed() {
        return message(405, "method not allowed");
    }

    private static Reply message(int status, String text) {
        String json = "{\"message\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        return new Reply(status, JSON, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only reads the user name out of a Basic Authorization header for the log line. No request is
     * ever refused for missing or wrong credentials, whereas Fusion's REST API answers
     * unauthenticated calls with 401.
     */
    private static String user(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return "";
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        return " (user " + credentials.split(":", 2)[0] + ")";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static final class Reply {

        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}
