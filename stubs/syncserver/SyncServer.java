/*
 * Stand-in for the vendor's web sync service and the exchange-rates service, which can't be had
 * here: a small HTTP server that keeps users and their synced records in memory and serves rates
 * from rates.txt beside this file. Run it with a port (and the rates file) as arguments, or start
 * it in-process with start(0).
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class SyncServer {
    static final int MIN_PASSWORD = 6;
    private static final String[] SECTIONS = {"Accounts", "Categories", "Payments", "Parts"};

    private final HttpServer server;
    private final String ratesFile;
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> tokens = new HashMap<>();

    private static class User {
        String email;
        String password;
        final Map<String, Map<String, JSONObject>> records = new HashMap<>();

        User() {
            for (String s : SECTIONS) {
                records.put(s, new LinkedHashMap<String, JSONObject>());
            }
        }
    }

    private SyncServer(int port, String ratesFile) throws IOException {
        this.ratesFile = ratesFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static SyncServer start(int port) throws IOException {
        return start(port, "stubs/syncserver/rates.txt");
    }

    public static SyncServer start(int port, String ratesFile) throws IOException {
        SyncServer s = new SyncServer(port, ratesFile);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        SyncServer s = args.length > 1 ? start(Integer.parseInt(args[0]), args[1]) : start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("sync stand-in on 127.0.0.1:" + s.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String answer;
        try {
            if (path.startsWith("/currencies/getrates/")) {
                answer = rates();
            } else if (path.startsWith("/vapi/")) {
                JSONObject in = new JSONObject(readBody(ex.getRequestBody()));
                synchronized (this) {
                    answer = api(path, in).toString();
                }
            } else {
                send(ex, 404, "");
                return;
            }
        } catch (JSONException e) {
            send(ex, 400, "");
            return;
        }
        send(ex, 200, answer);
    }

    private JSONObject api(String path, JSONObject in) throws JSONException {
        switch (path) {
            case "/vapi/test/":
                return status(0, "OK");
            case "/vapi/signup/":
                return signUp(in.getString("Email"), in.getString("Pwd"));
            case "/vapi/signin/":
                return signIn(in.getString("Email"), in.getString("Pwd"));
            case "/vapi/setpreferences/":
                return setPreferences(tokens.get(in.getString("Token")), in.getString("Email"), in.getString("Password"));
            case "/vapi/sync/":
                return sync(tokens.get(in.getString("Token")), in);
            default:
                return status(2, "Unknown method");
        }
    }

    private JSONObject signUp(String email, String password) throws JSONException {
        if (users.containsKey(email.toLowerCase())) {
            return status(8, "E-mail used");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return status(9, "E-mail invalid");
        }
        if (password.length() < MIN_PASSWORD) {
            return status(10, "Password too short");
        }
        User u = new User();
        u.email = email;
        u.password = password;
        users.put(email.toLowerCase(), u);
        return status(0, "OK").put("Token", newToken(u));
    }

    private JSONObject signIn(String email, String password) throws JSONException {
        User u = users.get(email.toLowerCase());
        if (u == null || !u.password.equals(password)) {
            return status(1, "Not authorized");
        }
        return status(0, "OK").put("Token", newToken(u))
                .put("Accounts", new JSONArray(u.records.get("Accounts").values()))
                .put("Categories", new JSONArray(u.records.get("Categories").values()));
    }

    private JSONObject setPreferences(User u, String email, String password) throws JSONException {
        if (u == null) {
            return status(1, "Not authorized");
        }
        if (!email.isEmpty()) {
            if (users.containsKey(email.toLowerCase()) && users.get(email.toLowerCase()) != u) {
                return status(8, "E-mail used");
            }
            users.remove(u.email.toLowerCase());
            u.email = email;
            users.put(email.toLowerCase(), u);
        }
        if (!password.isEmpty()) {
            if (password.length() < MIN_PASSWORD) {
                return status(10, "Password too short");
            }
            u.password = password;
        }
        return status(0, "OK");
    }

    /** Keeps the newer version of each record and answers with what the client lacks or has older. */
    private JSONObject sync(User u, JSONObject in) throws JSONException {
        if (u == null) {
            return status(1, "Not authorized");
        }
        JSONObject out = status(0, "OK");
        for (String section : SECTIONS) {
            Map<String, JSONObject> stored = u.records.get(section);
            Map<String, Long> client = new HashMap<>();
            JSONArray posted = in.getJSONArray(section);
            for (int i = 0; i < posted.length(); i++) {
                JSONObject r = posted.getJSONObject(i);
                String key = key(section, r);
                client.put(key, r.getLong("Modified"));
                JSONObject old = stored.get(key);
                if (old == null || old.getLong("Modified") < r.getLong("Modified")) {
                    stored.put(key, r);
                }
            }
            JSONArray answer = new JSONArray();
            for (Map.Entry<String, JSONObject> e : stored.entrySet()) {
                Long has = client.get(e.getKey());
                if (has == null || has < e.getValue().getLong("Modified")) {
                    answer.put(e.getValue());
                }
            }
            out.put(section, answer);
        }
        return out;
    }

    private static String key(String section, JSONObject r) throws JSONException {
        return section.equals("Parts") ? r.getString("PaymentSId") + "/" + r.getInt("Date") : r.getString("SId");
    }

    private String newToken(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return token;
    }

    private String rates() throws IOException, JSONException {
        JSONArray list = new JSONArray();
        for (String line : Files.readAllLines(Paths.get(ratesFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2) {
                list.put(new JSONObject().put("code", f[0]).put("rate", Double.parseDouble(f[1])));
            }
        }
        return new JSONObject().put("rates", list).toString();
    }

    private static JSONObject status(int status, String message) throws JSONException {
        return new JSONObject().put("Status", status).put("Message", message);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }
}
