// Stand-in for the app's REST API server (R.string.api_url + "msa/api/"): accounts and tokens, init data from init-data.json, sync, cards, reviews, profile pictures, and Facebook Graph's "me".
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class ApiServer {
    static final String API = "/msa/api/";
    /** Lifetime of an Authorization token; a test may shorten it. */
    public static long tokenLifetimeMillis = 60 * 60 * 1000L;
    /** The mails the server "sent", by address (the last one wins): validation links and password codes. */
    public static final Map<String, String> mails = new ConcurrentHashMap<>();

    private static HttpServer server;
    private static JsonObject data;
    private static final SecureRandom random = new SecureRandom();
    private static final Map<Integer, User> users = new ConcurrentHashMap<>();
    private static final Map<String, Object[]> accessTokens = new ConcurrentHashMap<>(); // token -> {userId, expiry}
    private static final Map<String, Integer> refreshTokens = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final Map<String, List<JsonObject>> reviews = new ConcurrentHashMap<>(); // sku|culture -> reviews
    private static int nextUserId = 1, nextReviewId = 1;

    static class User {
        JsonObject account;
        String password, resetCode, validationToken;
        boolean validated;
        JsonObject settings;
        final JsonObject store = new JsonObject(); // everything the app synced, by SyncRequest list name
    }

    public static synchronized HttpServer start(int port) {
        try {
            data = new JsonParser().parse(new InputStreamReader(ApiServer.class.getResourceAsStream("/stubserver/init-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        server.createContext("/", ApiServer::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        users.clear(); accessTokens.clear(); refreshTokens.clear(); files.clear(); reviews.clear(); mails.clear();
        nextUserId = 1;
        nextReviewId = 1;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String m = ex.getRequestMethod();
        try {
            synchronized (ApiServer.class) {
                if (path.startsWith("/files/")) { sendFile(ex, files.get(path.substring(7)), "application/octet-stream"); return; }
                if (path.startsWith("/media/")) { media(ex, path.substring(7)); return; }
                if (path.endsWith("/me")) { facebookMe(ex); return; }
                if (!path.startsWith(API)) { error(ex, 404, 404, "Not found"); return; }
                route(ex, m, path.substring(API.length()).split("/"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, 500, String.valueOf(e));
        }
    }

    private static void route(HttpExchange ex, String m, String[] p) throws IOException {
        String p0 = p[0], p1 = p.length > 1 ? p[1] : "", p2 = p.length > 2 ? p[2] : "";
        // calls without auth
        if (m.equals("GET") && p0.equals("cultures")) { ok(ex, data.get("cultures")); return; }
        if (m.equals("GET") && p0.equals("initialize")) { initialize(ex); return; }
        if (p0.equals("users") && p1.equals("accounts") && m.equals("POST")) {
            switch (p.length == 3 ? p2 : "") {
                case "": register(ex); return;
                case "login": login(ex); return;
                case "refresh": refresh(ex); return;
                case "forgotPassword": forgotPassword(ex); return;
                case "resetPassword": resetPassword(ex); return;
            }
        }
        if (m.equals("GET") && p0.equals("users") && p1.equals("emailValid")) {
            User u = users.get(Integer.parseInt(p2));
            if (u == null) { error(ex, 404, 400012, "Account not found"); return; }
            JsonObject o = new JsonObject();
            o.addProperty("valid", u.validated);
            ok(ex, o);
            return;
        }
        if (m.equals("GET") && p0.equals("users") && p1.equals("validateEmail")) { validateEmail(ex, p2); return; }
        if (m.equals("POST") && p0.equals("users") && p1.equals("resendValidationEmail")) {
            User u = byEmail(str(Servers.readJson(ex).getAsJsonObject(), "email"));
            if (u == null) { error(ex, 400, 400012, "Email not registered"); return; }
            mailValidation(ex, u);
            success(ex);
            return;
        }
        if (m.equals("GET") && p0.equals("users") && p1.equals("accounts") && p2.equals("culture")) { // asked before a Facebook login
            User other = byEmail(p.length > 3 ? p[3] : "");
            if (other == null) { error(ex, 404, 400012, "Email not registered"); return; }
            ok(ex, other.account.get("culture"));
            return;
        }
        // calls with auth
        User u = auth(ex);
        if (u == null) { error(ex, 403, 403, "Token invalid or expired"); return; }
        int uid = u.account.get("id").getAsInt();
        if (p0.equals("users") && p1.equals("accounts")) {
            if (p2.equals("skinAnalysis") && m.equals("POST")) {
                JsonObject acc = Servers.readJson(ex).getAsJsonObject();
                if (acc.has("skinAnalysisResult")) {
                    u.account.add("skinAnalysisResult", acc.get("skinAnalysisResult"));
                    list(u.store, "skinAnalysis").add(acc.get("skinAnalysisResult"));
                }
                if (acc.has("avatar")) u.account.add("avatar", acc.get("avatar"));
                success(ex);
                return;
            }
            if (!String.valueOf(uid).equals(p2)) { error(ex, 403, 403, "Not your account"); return; }
            if (p.length == 4 && p[3].equals("changePassword") && m.equals("PUT")) { changePassword(ex, u); return; }
            switch (m) {
                case "GET": ok(ex, accountOut(u)); return;
                case "PUT": updateAccount(ex, u); return;
                case "DELETE":
                    users.remove(uid);
                    accessTokens.values().removeIf(t -> (int) t[0] == uid);
                    refreshTokens.values().removeIf(id -> id == uid);
                    success(ex);
                    return;
            }
        }
        if (p0.equals("notificationPreferences") && m.equals("PUT")) {
            if (!String.valueOf(uid).equals(p1)) { error(ex, 403, 403, "Not your account"); return; }
            u.settings = Servers.readJson(ex).getAsJsonObject();
            success(ex);
            return;
        }
        if (p0.equals("sync") && m.equals("POST")) { sync(ex, u); return; }
        if (p0.equals("contentcards") && m.equals("GET")) {
            if (p1.isEmpty()) {
                // the catalogue: every culture's cards, each listing its translations to the other cultures
                JsonArray all = new JsonArray();
                for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("contentCards").entrySet()) all.addAll(e.getValue().getAsJsonArray());
                ok(ex, all);
                return;
            }
            int id = Integer.parseInt(p1.equals("translate") ? p[3] : p1);
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("contentCards").entrySet())
                for (JsonElement c : e.getValue().getAsJsonArray())
                    if (c.getAsJsonObject().get("id").getAsInt() == id) { ok(ex, c); return; }
            error(ex, 404, 404, "Content card not found");
            return;
        }
        if (p0.equals("products")) { products(ex, m, p1, u); return; }
        if (p0.equals("uploads") && p1.equals("images") && p2.equals("profile") && m.equals("POST")) {
            byte[] image = Servers.multipart(ex).get("image");
            if (image == null || image.length == 0) { error(ex, 400, 400, "Missing image"); return; }
            String name = uid + "-" + token(8) + ".jpg";
            files.put(name, image);
            JsonObject o = new JsonObject();
            o.addProperty("url", base(ex) + "files/" + name);
            ok(ex, o);
            return;
        }
        error(ex, 404, 404, "Not found");
    }

    // ---- accounts

    private static void register(HttpExchange ex) throws IOException {
        JsonObject acc = Servers.readJson(ex).getAsJsonObject();
        String email = str(acc, "email");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) { error(ex, 400, 110001, "Invalid email"); return; }
        if (byEmail(email) != null) { error(ex, 400, 110004, "Email already registered"); return; }
        boolean facebook = str(acc, "facebookAccessToken") != null;
        if (!facebook && (str(acc, "password") == null || str(acc, "password").length() < 6)) { error(ex, 400, 110002, "Password too short"); return; }
        User u = new User();
        u.password = str(acc, "password");
        acc.remove("password");
        acc.addProperty("id", nextUserId++);
        acc.addProperty("encryptKey", token(32));
        acc.addProperty("mscRegistrationDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        u.account = acc;
        u.validated = facebook;
        users.put(acc.get("id").getAsInt(), u);
        if (!facebook) mailValidation(ex, u);
        issueTokens(ex, u);
        ok(ex, accountOut(u));
    }

    /** Facebook's Graph API "me" (GET /{version}/me?access_token=..): id, email and names of the account registered with that Facebook token. */
    private static void facebookMe(HttpExchange ex) throws IOException {
        String token = Servers.query(ex).get("access_token");
        for (User u : users.values()) {
            if (token == null || !token.equals(str(u.account, "facebookAccessToken"))) continue;
            JsonObject me = new JsonObject();
            me.add("id", u.account.get("id"));
            me.addProperty("email", str(u.account, "email"));
            me.addProperty("first_name", str(u.account, "name"));
            me.addProperty("last_name", str(u.account, "lastname"));
            ok(ex, me);
            return;
        }
        error(ex, 400, 190, "Invalid OAuth access token");
    }

    private static void login(HttpExchange ex) throws IOException {
        JsonObject req = Servers.readJson(ex).getAsJsonObject();
        User u = byEmail(str(req, "email"));
        String password = str(req, "password"), fb = str(req, "facebookAccessToken");
        if (u == null) { error(ex, 400, 400012, "Email not registered"); return; }
        boolean fbAccount = str(u.account, "facebookAccessToken") != null;
        if (fb != null) {
            if (!fbAccount) { error(ex, 400, 100004, "Email not registered with Facebook"); return; }
            u.account.addProperty("facebookAccessToken", fb);
        } else if (password == null && fbAccount) {
            error(ex, 400, 400018, "Email registered with Facebook"); return;
        } else if (password == null || !password.equals(u.password)) {
            error(ex, 400, fbAccount ? 400018 : 100004, "Wrong password"); return;
        }
        if (!u.validated) { error(ex, 400, 400017, "Account not validated"); return; }
        String device = str(req, "deviceId"), current = str(u.account, "deviceId");
        boolean overwrite = req.has("overwriteDeviceId") && req.get("overwriteDeviceId").getAsBoolean();
        if (current != null && device != null && !current.equals(device) && !overwrite) { error(ex, 400, 400014, "Wrong device Id"); return; }
        if (device != null) u.account.addProperty("deviceId", device);
        JsonObject to = new JsonObject();
        to.add("userAccount", accountOut(u));
        to.add("skinImpactIndexHistory", list(u.store, "skinImpactIndexHistory"));
        to.add("geolocations", list(u.store, "geolocations"));
        to.add("notificationPreferences", u.settings != null ? u.settings : defaultSettings());
        to.add("lifestyleHistory", list(u.store, "lifestyle"));
        to.add("manualLifestyleInputs", list(u.store, "manualLifestyleInputs"));
        JsonArray analyses = list(u.store, "skinAnalysis");
        if (analyses.size() > 0) to.add("skinAnalysis", analyses.get(analyses.size() - 1));
        to.add("favoritesContentCards", list(u.store, "favoritesContentCards"));
        to.add("completedTaskCards", list(u.store, "completedTaskCards"));
        issueTokens(ex, u);
        ok(ex, to);
    }

    private static void refresh(HttpExchange ex) throws IOException {
        Integer uid = refreshTokens.remove(String.valueOf(str(Servers.readJson(ex).getAsJsonObject(), "token")));
        User u = uid == null ? null : users.get(uid);
        if (u == null) { error(ex, 403, 403, "Refresh token invalid"); return; }
        issueTokens(ex, u);
        success(ex);
    }

    private static void updateAccount(HttpExchange ex, User u) throws IOException {
        JsonObject acc = Servers.readJson(ex).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : acc.entrySet()) {
            if (e.getKey().equals("id") || e.getKey().equals("encryptKey") || e.getKey().equals("password") || e.getKey().equals("email")) continue;
            u.account.add(e.getKey(), e.getValue());
        }
        ok(ex, accountOut(u));
    }

    private static void changePassword(HttpExchange ex, User u) throws IOException {
        JsonObject req = Servers.readJson(ex).getAsJsonObject();
        String newPass = str(req, "newPassword");
        if (!String.valueOf(str(req, "oldPassword")).equals(u.password)) { error(ex, 400, 100004, "Wrong password"); return; }
        if (newPass == null || newPass.length() < 6 || !newPass.equals(str(req, "confirmation"))) { error(ex, 400, 110002, "Invalid new password"); return; }
        u.password = newPass;
        success(ex);
    }

    private static void forgotPassword(HttpExchange ex) throws IOException {
        User u = byEmail(str(Servers.readJson(ex).getAsJsonObject(), "email"));
        if (u == null) { error(ex, 404, 400012, "Email not registered"); return; }
        u.resetCode = String.format("%06d", random.nextInt(1000000));
        mail(str(u.account, "email"), "Your password reset code: " + u.resetCode);
        success(ex);
    }

    private static void resetPassword(HttpExchange ex) throws IOException {
        JsonObject req = Servers.readJson(ex).getAsJsonObject();
        User u = byEmail(str(req, "email"));
        if (u == null) { error(ex, 400, 400012, "Email not registered"); return; }
        if (u.resetCode == null || !u.resetCode.equals(str(req, "code"))) { error(ex, 400, 110003, "Wrong code"); return; }
        String pass = str(req, "newPassword");
        if (pass == null || pass.length() < 6) { error(ex, 400, 110002, "Password too short"); return; }
        u.password = pass;
        u.resetCode = null;
        success(ex);
    }

    private static void mailValidation(HttpExchange ex, User u) {
        u.validationToken = token(24);
        mail(str(u.account, "email"), "Validate your email: " + base(ex) + API.substring(1) + "users/validateEmail/" + u.validationToken);
    }

    private static void validateEmail(HttpExchange ex, String token) throws IOException {
        for (User u : users.values()) {
            if (token.equals(u.validationToken)) {
                u.validated = true;
                u.validationToken = null;
                Servers.sendText(ex, 200, "Email validated");
                return;
            }
        }
        Servers.sendText(ex, 404, "Unknown validation link");
    }

    private static void mail(String to, String text) {
        mails.put(to.toLowerCase(), text);
        System.out.println("[ApiServer] mail to " + to + ": " + text);
    }

    private static JsonObject accountOut(User u) {
        JsonObject o = u.account.deepCopy();
        JsonArray versions = new JsonArray();
        JsonObject init = cultureInit(u);
        if (init != null) versions = init.getAsJsonArray("appVersions");
        o.add("appVersions", versions);
        return o;
    }

    private static JsonObject defaultSettings() {
        JsonObject s = new JsonObject();
        for (String k : new String[]{"routineCards", "completionFeedback", "discoverNewCards", "skinIndexAlert", "skinProgramAlert", "skinAnalysisAlert", "lifeCardsAlerts"})
            s.addProperty(k, true);
        return s;
    }

    // ---- tokens

    private static void issueTokens(HttpExchange ex, User u) {
        String access = token(32), refresh = token(32);
        int uid = u.account.get("id").getAsInt();
        accessTokens.put(access, new Object[]{uid, System.currentTimeMillis() + tokenLifetimeMillis});
        refreshTokens.put(refresh, uid);
        ex.getResponseHeaders().set("Authorization", "Bearer " + access);
        ex.getResponseHeaders().set("Refresh", refresh);
    }

    private static User auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null) return null;
        Object[] t = accessTokens.get(h.replaceFirst("^Bearer ", ""));
        if (t == null) return null;
        if ((long) t[1] < System.currentTimeMillis()) {
            accessTokens.remove(h.replaceFirst("^Bearer ", ""));
            return null;
        }
        return users.get((int) t[0]);
    }

    private static String token(int len) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- init data

    private static void initialize(HttpExchange ex) throws IOException {
        String culture = Servers.query(ex).get("culture");
        JsonObject init = data.getAsJsonObject("initialize");
        JsonElement res = culture != null ? init.get(culture) : null;
        if (res == null) res = init.entrySet().iterator().next().getValue();
        ok(ex, res);
    }

    private static String cultureCode(User u) {
        JsonElement c = u.account.get("culture");
        if (c != null && c.isJsonObject() && c.getAsJsonObject().has("cultureCode")) return c.getAsJsonObject().get("cultureCode").getAsString();
        return data.getAsJsonArray("cultures").get(0).getAsJsonObject().get("cultureCode").getAsString();
    }

    private static JsonObject cultureInit(User u) {
        JsonObject init = data.getAsJsonObject("initialize");
        return init.has(cultureCode(u)) ? init.getAsJsonObject(cultureCode(u)) : init.entrySet().iterator().next().getValue().getAsJsonObject();
    }

    private static JsonElement cultureData(User u, String key) {
        JsonObject all = data.getAsJsonObject(key);
        return all.has(cultureCode(u)) ? all.get(cultureCode(u)) : all.entrySet().iterator().next().getValue();
    }

    // ---- sync

    private static void sync(HttpExchange ex, User u) throws IOException {
        JsonObject req = Servers.readJson(ex).getAsJsonObject();
        String device = str(req, "deviceId"), current = str(u.account, "deviceId");
        if (current != null && device != null && !current.equals(device)) { error(ex, 400, 160002, "Account in use on another device"); return; }
        for (String key : new String[]{"chatStepLogs", "analyticsLogs", "lifestyle", "manualLifestyleInputs", "skinAnalysis", "currentContentCards", "completedTaskCards"})
            if (req.has(key) && req.get(key).isJsonArray()) list(u.store, key).addAll(req.getAsJsonArray(key));
        if (req.has("favoritesContentCards") && req.get("favoritesContentCards").isJsonArray()) {
            JsonArray favs = list(u.store, "favoritesContentCards");
            for (JsonElement f : req.getAsJsonArray("favoritesContentCards")) {
                for (int i = favs.size() - 1; i >= 0; i--)
                    if (favs.get(i).getAsJsonObject().get("contentCardId").equals(f.getAsJsonObject().get("contentCardId"))) favs.remove(i);
                favs.add(f);
            }
        }
        JsonObject res = new JsonObject();
        JsonArray geos = new JsonArray();
        if (req.has("geolocations") && req.get("geolocations").isJsonArray()) {
            for (JsonElement g : req.getAsJsonArray("geolocations")) {
                JsonObject o = g.getAsJsonObject().deepCopy();
                environment(o);
                o.addProperty("uploaded", true);
                geos.add(o);
                list(u.store, "geolocations").add(o);
            }
        }
        res.add("geolocations", geos);
        JsonArray sii = new JsonArray();
        if (req.has("skinImpactIndexHistory") && req.get("skinImpactIndexHistory").isJsonArray()) {
            for (JsonElement s : req.getAsJsonArray("skinImpactIndexHistory")) {
                JsonObject o = s.getAsJsonObject().deepCopy();
                o.addProperty("uploaded", true);
                sii.add(o);
                list(u.store, "skinImpactIndexHistory").add(o);
            }
        }
        res.add("skinImpactIndexHistory", sii);
        JsonObject init = cultureInit(u);
        JsonArray flows = new JsonArray();
        Date last = parseDate(str(req, "lastUpdate"));
        for (JsonElement f : init.getAsJsonArray("chatbotFlows")) {
            Date changed = parseDate(str(f.getAsJsonObject(), "lastUpdate"));
            if (last == null || changed == null || changed.after(last)) flows.add(f);
        }
        res.add("chatbotFlows", flows);
        res.add("siiVariableConfigs", init.get("siiVariableConfigs"));
        res.add("skinTypes", init.get("skinTypes"));
        res.add("appVersions", init.get("appVersions"));
        Set<Integer> held = new HashSet<>();
        if (req.has("currentContentCardsIds") && req.get("currentContentCardsIds").isJsonArray())
            for (JsonElement id : req.getAsJsonArray("currentContentCardsIds")) held.add(id.getAsInt());
        JsonArray cards = new JsonArray();
        for (JsonElement c : cultureData(u, "contentCards").getAsJsonArray())
            if (!held.contains(c.getAsJsonObject().get("id").getAsInt())) cards.add(c);
        res.add("contentCards", cards);
        res.add("taskCards", cultureData(u, "taskCards"));
        res.add("insightCards", cultureData(u, "insightCards"));
        res.add("currentContentCards", new JsonArray());
        res.addProperty("resultOk", true);
        ok(ex, res);
    }

    /** Environment values for a position: warmer and more UV near the equator, humidity and pollution varying with the place. */
    static void environment(JsonObject geo) {
        double lat = num(geo, "latitude", "lat"), lon = num(geo, "longitude", "lng", "lon");
        geo.addProperty("temperature", Math.round((32 - 0.45 * Math.abs(lat)) * 10) / 10.0);
        geo.addProperty("humidity", Math.round(35 + 50 * Math.abs(Math.sin(Math.toRadians(lon + lat)))));
        geo.addProperty("pollution", Math.round(20 + Math.abs(lat * lon * 7) % 230));
        geo.addProperty("uv", Math.round(Math.max(0, 12 - Math.abs(lat) / 6)));
    }

    private static double num(JsonObject o, String... keys) {
        for (String k : keys) if (o.has(k) && o.get(k).isJsonPrimitive()) return o.get(k).getAsDouble();
        return 0;
    }

    private static Date parseDate(String s) {
        if (s == null) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- products

    private static void products(HttpExchange ex, String m, String op, User u) throws IOException {
        Map<String, String> q = Servers.query(ex);
        if (m.equals("GET")) {
            List<JsonObject> list = reviews.getOrDefault(q.get("sku") + "|" + q.get("culture_code"), new ArrayList<>());
            JsonObject entity = new JsonObject();
            if (op.equals("rating")) {
                double sum = 0;
                for (JsonObject r : list) sum += r.get("Rating").getAsInt();
                entity.addProperty("RatingCount", list.size());
                entity.addProperty("AverageRating", list.isEmpty() ? 0 : Math.round(sum / list.size() * 10) / 10.0);
            } else if (op.equals("reviews")) {
                List<JsonObject> sorted = new ArrayList<>(list);
                String order = q.getOrDefault("order", "recent");
                Comparator<JsonObject> c = Comparator.comparing(r -> r.get("Id").getAsInt());
                if (order.equals("helpful")) c = Comparator.comparing(r -> r.get("TotalHelpfulVotes").getAsInt());
                if (order.equals("highest")) c = Comparator.comparing(r -> r.get("Rating").getAsInt());
                if (order.equals("lowest")) c = Comparator.comparing(r -> -r.get("Rating").getAsInt());
                sorted.sort(c.reversed());
                int page = Integer.parseInt(q.getOrDefault("page", "1")), size = Integer.parseInt(q.getOrDefault("size", "10"));
                JsonArray arr = new JsonArray();
                for (int i = (page - 1) * size; i < Math.min(sorted.size(), page * size); i++) if (i >= 0) arr.add(sorted.get(i));
                entity.add("Reviews", arr);
            } else { error(ex, 404, 404, "Not found"); return; }
            JsonObject res = new JsonObject();
            JsonArray entities = new JsonArray();
            entities.add(entity);
            res.add("Entities", entities);
            ok(ex, res);
            return;
        }
        JsonObject req = Servers.readJson(ex).getAsJsonObject();
        if (op.equals("reviews")) {
            int rating = req.has("rating") ? req.get("rating").getAsInt() : 0;
            if (str(req, "sku") == null || rating < 1 || rating > 5) { error(ex, 400, 400, "sku and a rating of 1 to 5 are required"); return; }
            JsonObject r = new JsonObject();
            r.addProperty("Id", nextReviewId++);
            r.addProperty("RatedOn", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS").format(new Date()));
            r.addProperty("ContributorName", str(req, "nickname"));
            r.addProperty("ReviewTitle", str(req, "title"));
            r.addProperty("ReviewComment", str(req, "comment"));
            r.addProperty("Rating", rating);
            r.addProperty("TotalHelpfulVotes", 0);
            r.addProperty("TotalUnHelpfulVotes", 0);
            reviews.computeIfAbsent(str(req, "sku") + "|" + str(req, "culture_code"), k -> new ArrayList<>()).add(r);
            success(ex);
        } else if (op.equals("report")) {
            int id = req.has("reviewId") ? req.get("reviewId").getAsInt() : -1;
            for (List<JsonObject> list : reviews.values()) {
                for (JsonObject r : new ArrayList<>(list)) {
                    if (r.get("Id").getAsInt() != id) continue;
                    if (bool(req, "isHelpful")) r.addProperty("TotalHelpfulVotes", r.get("TotalHelpfulVotes").getAsInt() + 1);
                    if (bool(req, "isUnHelpful")) r.addProperty("TotalUnHelpfulVotes", r.get("TotalUnHelpfulVotes").getAsInt() + 1);
                    if (bool(req, "isReported")) list.remove(r);
                    success(ex);
                    return;
                }
            }
            error(ex, 404, 404, "Review not found");
        } else {
            error(ex, 404, 404, "Not found");
        }
    }

    // ---- media named in the data file: a plain coloured picture per name

    private static void media(HttpExchange ex, String name) throws IOException {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (!ext.equals("png") && !ext.equals("jpg") && !ext.equals("gif")) { Servers.sendText(ex, 404, "No such media"); return; }
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 320, 240);
        if (name.startsWith("flag_")) { // a culture's button: its code, as the word on it
            g.setColor(Color.BLACK);
            g.setFont(g.getFont().deriveFont(48f));
            g.drawString(name.substring(5, name.lastIndexOf('.')), 24, 140);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, ext.equals("jpg") ? "jpg" : ext, out);
        sendFile(ex, out.toByteArray(), "image/" + (ext.equals("jpg") ? "jpeg" : ext));
    }

    private static void sendFile(HttpExchange ex, byte[] bytes, String type) throws IOException {
        if (bytes == null) { Servers.sendText(ex, 404, "Not found"); return; }
        Servers.send(ex, 200, type, bytes);
    }

    // ---- helpers

    private static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + ex.getLocalAddress().getPort()) + "/";
    }

    private static void ok(HttpExchange ex, JsonElement body) throws IOException {
        String json = body.toString().replace("${base}", base(ex));
        Servers.send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A success answer that carries no data. */
    private static void success(HttpExchange ex) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("result", "Success");
        ok(ex, o);
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonArray arr = new JsonArray();
        arr.add(e);
        JsonObject o = new JsonObject();
        o.add("errors", arr);
        Servers.sendJson(ex, status, o);
    }

    private static User byEmail(String email) {
        if (email == null) return null;
        for (User u : users.values()) if (email.equalsIgnoreCase(str(u.account, "email"))) return u;
        return null;
    }

    private static JsonArray list(JsonObject store, String key) {
        if (!store.has(key)) store.add(key, new JsonArray());
        return store.getAsJsonArray(key);
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }
}
