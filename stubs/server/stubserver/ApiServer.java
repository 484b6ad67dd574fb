// Stand-in for the app's own server, which can't be had: a small working replacement of every Api
// call on the loopback port that R.string.api_url names. Users are registered and kept in memory,
// passwords checked, access and refresh tokens issued and checked on each call that sends a
// Bearer (401 otherwise). Sponsors, routes (with their GPX files, served here too) and points
// are read from stubs/server/data. No Google exists to exchange a Google sign-in's server auth
// code, so here the code names the Google user's email.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.startapp.smtrail.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class ApiServer {

    /** Points farther than this from the posted position are not near it. */
    static final double NEAR_METRES = 5000;

    private static ApiServer running;

    private final Gson gson = new Gson();
    private final String base;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, User> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, User> invites = new ConcurrentHashMap<>();

    static final class User {
        int id;
        String name;
        String email;
        String password;
        int isFirstTime = 1;
        int profile;
    }

    private static final class Reply extends Exception {
        final int code;

        Reply(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private ApiServer(String base) {
        this.base = base;
    }

    /** Starts the server once per JVM on the port of R.string.api_url. */
    public static synchronized ApiServer startOnce() {
        if (running != null) return running;
        URI uri = URI.create(RuntimeEnvironment.getApplication().getString(R.string.api_url));
        ApiServer server = new ApiServer(uri.toString());
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
            http.createContext("/", server::handle);
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "ApiServer");
                t.setDaemon(true);
                return t;
            }));
            http.start();
        } catch (BindException e) {
            // Already serving in this JVM: another test sandbox's class loader started it.
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        running = server;
        return server;
    }

    /**
     * A token for this user, registered first when the server doesn't know the email; for tests
     * that start signed in. Goes through HTTP, so it reaches the server whichever loader started it.
     */
    public static String tokenFor(String email, String password) throws IOException {
        startOnce();
        JsonObject user = new JsonObject();
        user.addProperty("name", email);
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("password_repeat", password);
        post("register", user);
        JsonObject login = new JsonObject();
        login.addProperty("grant_type", "password");
        login.addProperty("username", email);
        login.addProperty("password", password);
        return JsonParser.parseString(post("oauth/token", login)).getAsJsonObject().get("access_token").getAsString();
    }

    private static String post(String path, JsonObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(running.base + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] p = path.substring(1).split("/");
        boolean post = ex.getRequestMethod().equals("POST");
        int code = 200;
        Object body;
        try {
            if (path.startsWith("/gpx/")) {
                byte[] gpx = data(path.substring(1));
                if (gpx == null) throw new Reply(404, "Not Found");
                send(ex, 200, "application/gpx+xml", gpx);
                return;
            }
            JsonObject in = post ? JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject() : null;
            if (post && path.equals("/oauth/token")) {
                body = login(in);
            } else if (post && path.equals("/oauth/google")) {
                String email = str(in, "code");
                if (email.isEmpty()) throw new Reply(400, "Bad Request");
                User user = users.get(email);
                if (user == null) {
                    user = newUser(email, email, UUID.randomUUID().toString());
                    code = 201;
                }
                JsonObject token = tokens(user);
                token.addProperty("username", user.email);
                token.addProperty("password", user.password);
                body = token;
            } else if (post && path.equals("/register")) {
                String email = str(in, "email"), password = str(in, "password");
                if (!email.contains("@") || password.isEmpty() || !password.equals(str(in, "password_repeat"))
                        || users.containsKey(email)) throw new Reply(400, "Bad Request");
                User user = newUser(str(in, "name"), email, password);
                ex.getResponseHeaders().add("Location", base + "user/" + user.id);
                code = 201;
                body = "";
            } else if (post && path.equals("/password/reset")) {
                User user = users.get(str(in, "email"));
                if (user == null) throw new Reply(404, "Not Found");
                System.out.println("[ApiServer] password reset mail to " + user.email);
                body = new JsonObject();
            } else {
                User user = accessTokens.get(bearer(ex));
                if (user == null) throw new Reply(401, "Unauthorized");
                if (!post && path.equals("/user")) {
                    JsonObject account = new JsonObject();
                    account.addProperty("id", user.id);
                    account.addProperty("is_first_time", user.isFirstTime);
                    body = account;
                } else if (post && path.equals("/user/profile")) {
                    user.profile = in.get("id_type_profile").getAsInt();
                    user.isFirstTime = 0;
                    code = 201;
                    body = "";
                } else if (!post && path.equals("/tracking/invite")) {
                    String invite = UUID.randomUUID().toString().substring(0, 8);
                    invites.put(invite, user);
                    body = invite;
                } else if (!post && p.length == 2 && p[0].equals("sponsors")) {
                    body = list("sponsors.json");
                } else if (!post && p.length == 3 && p[0].equals("tracks")) {
                    body = tracks(Integer.parseInt(p[1]));
                } else if (post && path.equals("/pois/nearby")) {
                    body = pois(in.get("smart_lat").getAsDouble(), in.get("smart_lon").getAsDouble());
                } else {
                    throw new Reply(404, "Not Found");
                }
            }
        } catch (Reply r) {
            code = r.code;
            body = r.getMessage();
        } catch (RuntimeException e) {
            code = 400;
            body = "Bad Request";
        }
        send(ex, code, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject login(JsonObject in) throws Reply {
        String grant = str(in, "grant_type");
        User user;
        if (grant.equals("refresh_token")) {
            // Refresh tokens are used once: the new login hands out the next one.
            user = refreshTokens.remove(str(in, "refresh_token"));
        } else if (grant.equals("password") || grant.equals("oauth2")) {
            user = users.get(str(in, "username"));
            if (user != null && !user.password.equals(str(in, "password"))) user = null;
        } else {
            throw new Reply(400, "Bad Request");
        }
        if (user == null) throw new Reply(401, "Unauthorized");
        return tokens(user);
    }

    private synchronized User newUser(String name, String email, String password) {
        User user = new User();
        user.id = users.size() + 1;
        user.name = name;
        user.email = email;
        user.password = password;
        users.put(email, user);
        return user;
    }

    private JsonObject tokens(User user) {
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", access);
        token.addProperty("refresh_token", refresh);
        return token;
    }

    /** The sponsor's routes, their GPX paths made URLs of this server. */
    private JsonArray tracks(int sponsor) throws IOException {
        JsonArray tracks = new JsonArray();
        for (JsonElement e : list("routes.json")) {
            JsonObject track = e.getAsJsonObject();
            if (track.get("id_entity").getAsInt() != sponsor) continue;
            track.addProperty("gpx", base + track.get("gpx").getAsString());
            tracks.add(track);
        }
        return tracks;
    }

    private JsonArray pois(double lat, double lon) throws IOException {
        JsonArray near = new JsonArray();
        for (JsonElement e : list("points.json")) {
            JsonObject poi = e.getAsJsonObject();
            if (metres(lat, lon, poi.get("poi_lat").getAsDouble(), poi.get("poi_lon").getAsDouble()) <= NEAR_METRES) {
                near.add(poi);
            }
        }
        return near;
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private JsonArray list(String name) throws IOException {
        return JsonParser.parseString(new String(data(name), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    /** A data file, from stubs/server/data under the project dir or else the test classpath; null if neither has it. */
    private static byte[] data(String name) throws IOException {
        if (name.contains("..")) return null;
        File file = new File("stubs/server/data", name);
        if (file.isFile()) return Files.readAllBytes(file.toPath());
        InputStream in = ApiServer.class.getResourceAsStream("/data/" + name);
        return in == null ? null : readAll(in);
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    private static String str(JsonObject in, String key) {
        JsonElement e = in.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
