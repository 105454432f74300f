// Stand-in for the app's server (/api/), the DaData address-suggestion service and the GPS tracker, on 127.0.0.1, seeded from stubs/stub-server-seed.json.
package com.jalvivia.yards.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class StubServer implements HttpHandler {

    public static final String DEFAULT_SEED = "stubs/stub-server-seed.json";

    /** A house, territory or yard object as the server keeps it: the fields the app sent, plus server-side facts. */
    private static class Rec {
        final String kind;
        final String id;
        final JsonObject body;
        String owner;
        long created;
        Long modified;
        Long deleted;

        Rec(String kind, String id, JsonObject body) {
            this.kind = kind;
            this.id = id;
            this.body = body;
        }
    }

    /** One write request the app made: method, path and JSON body (null for DELETE). */
    public static class Received {
        public final String method;
        public final String path;
        public final JsonObject body;

        Received(String method, String path, JsonObject body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final List<String> KINDS = java.util.Arrays.asList("house", "territory", "yardobject");

    private final SimpleDateFormat mDatetimeFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.US);
    private int mPort;
    private final Map<String, JsonObject> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, Map<String, Rec>> mStore = new HashMap<>();
    private final Map<Long, JsonObject> mPictures = new LinkedHashMap<>();
    private final Map<Long, byte[]> mPictureBytes = new HashMap<>();
    private final JsonArray mTerritoryTypes;
    private final JsonArray mClasses;
    private final JsonArray mAddresses;
    private final List<Received> mReceived = new ArrayList<>();
    private final List<JsonObject> mFeedback = new ArrayList<>();
    private final List<Map<String, String>> mTrackerPoints = new ArrayList<>();
    private final Map<String, String> mFcmTokens = new HashMap<>();
    private long mNextId = 1000;
    private HttpServer mServer;

    public StubServer() throws IOException {
        this(DEFAULT_SEED, 0);
    }

    public StubServer(String seedPath, int port) throws IOException {
        mPort = port;
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(new File(seedPath).toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement user : seed.getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            mUsers.put(u.get("username").getAsString(), u);
            if (u.has("token")) mTokens.put(u.get("token").getAsString(), u.get("username").getAsString());
        }
        for (String kind : KINDS) {
            mStore.put(kind, new LinkedHashMap<String, Rec>());
            for (JsonElement e : seed.getAsJsonArray(kind)) {
                JsonObject body = e.getAsJsonObject().deepCopy();
                Rec rec = new Rec(kind, body.remove("id").getAsString(), body);
                rec.owner = body.has("owner") ? body.remove("owner").getAsString() : null;
                rec.created = parseDate(body.remove("created").getAsString());
                mStore.get(kind).put(rec.id, rec);
            }
        }
        mTerritoryTypes = seed.getAsJsonArray("territory_types");
        mClasses = seed.getAsJsonArray("classes");
        mAddresses = seed.getAsJsonArray("addresses");
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(args.length > 1 ? args[1] : DEFAULT_SEED,
                args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("StubServer listening on " + server.getUrl());
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mPort = mServer.getAddress().getPort(); // a restart after stop() listens on the same port
        mServer.createContext("/", this);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The base URL, with the trailing slash Retrofit needs (API and suggestion service alike). */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public String getTrackerUrl() {
        return getUrl() + "tracker/";
    }

    public synchronized List<Received> getReceived() { return new ArrayList<>(mReceived); }
    public synchronized List<JsonObject> getFeedback() { return new ArrayList<>(mFeedback); }
    public synchronized List<Map<String, String>> getTrackerPoints() { return new ArrayList<>(mTrackerPoints); }
    public synchronized Map<String, String> getFcmTokens() { return new HashMap<>(mFcmTokens); }
    public synchronized List<JsonObject> getPictures() { return new ArrayList<>(mPictures.values()); }
    public synchronized byte[] getPictureBytes(long id) { return mPictureBytes.get(id); }

    /** The stored houses, territories or yard objects ("house", "territory", "yardobject") as the server renders them. */
    public synchronized List<JsonObject> getStored(String kind) {
        List<JsonObject> result = new ArrayList<>();
        for (Rec rec : mStore.get(kind).values()) result.add(render(rec));
        return result;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String method = ex.getRequestMethod();
            if (path.startsWith("/media/")) {
                media(ex, path);
            } else if (path.startsWith("/tracker/")) {
                Map<String, String> point = new LinkedHashMap<>(query);
                point.putAll(parseBody(ex, body));
                mTrackerPoints.add(point);
                send(ex, 200, count(mTrackerPoints.size()));
            } else if (path.equals("/suggestions/api/4_1/rs/suggest/address")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                // Any key after "Token " is accepted here, whereas DaData checks the key and
                // rejects one it does not know.
                if (auth == null || !auth.trim().startsWith("Token ")) send(ex, 401, error("detail", "No API key"));
                else send(ex, 200, suggest(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject()));
            } else if (path.equals("/api/token-auth/")) {
                tokenAuth(ex, parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if (path.startsWith("/api/")) {
                String token = ex.getRequestHeaders().getFirst("Authorization");
                token = token == null ? "" : token.trim().replaceFirst("^Token\\s+", "");
                String user = mTokens.get(token);
                if (user == null) {
                    send(ex, 401, error("detail", "Invalid token."));
                    return;
                }
                if (!method.equals("GET")) {
                    boolean json = body.length > 0 && isJson(ex);
                    mReceived.add(new Received(method, path, json ? parseJson(body) : null));
                }
                api(ex, method, path.substring("/api/".length()).split("/"), query, body, user);
            } else {
                send(ex, 404, error("detail", "Not found."));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 400, error("detail", String.valueOf(e)));
        }
    }

    private void api(HttpExchange ex, String method, String[] pathParts, Map<String, String> query, byte[] body, String user) throws IOException {
        String first = pathParts[0];
        if (first.equals("profile") && method.equals("GET")) {
            JsonObject profile = new JsonObject();
            profile.add("track_id", mUsers.get(user).getAsJsonObject("properties").get("track_id"));
            profile.addProperty("server", getTrackerUrl());
            profile.addProperty("username", user);
            send(ex, 200, profile);
        } else if (first.equals("update") && method.equals("POST")) {
            JsonObject fcm = parseJson(body);
            JsonElement token = fcm.get("token");
            mFcmTokens.put(user, token == null || token.isJsonNull() ? null : token.getAsString());
            send(ex, 200, fcm);
        } else if (first.equals("feedback") && method.equals("POST")) {
            JsonObject feedback = parseJson(body);
            feedback.addProperty("user", user);
            mFeedback.add(feedback);
            send(ex, 201, feedback);
        } else if (first.equals("territory_types")) {
            send(ex, 200, mTerritoryTypes);
        } else if (first.equals("class")) {
            send(ex, 200, classes());
        } else if (first.equals("restore")) {
            JsonElement restore = mUsers.get(user).remove("restore");
            if (restore == null) send(ex, 204, null);
            else send(ex, 200, restore);
        } else if (first.equals("picture")) {
            picture(ex, method, pathParts.length > 1 ? Long.valueOf(pathParts[1]) : null, query, body);
        } else if (first.equals("paginated") && KINDS.contains(pathParts[1])) {
            List<JsonObject> all = list(pathParts[1], query, user);
            int offset = intParam(query, "offset", 0);
            int limit = intParam(query, "limit", Math.max(all.size(), 1));
            JsonObject links = new JsonObject();
            links.addProperty("previous", offset > 0 ? pageUrl(pathParts[1], Math.max(offset - limit, 0), limit) : null);
            links.addProperty("next", offset + limit < all.size() ? pageUrl(pathParts[1], offset + limit, limit) : null);
            JsonObject page = count(all.size());
            page.add("links", links);
            page.add("results", GSON.toJsonTree(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))));
            send(ex, 200, page);
        } else if (KINDS.contains(first) && pathParts.length == 1 && method.equals("GET")) {
            List<JsonObject> all = list(first, query, user);
            if (first.equals("house")) {
                int offset = intParam(query, "offset", 0);
                int limit = intParam(query, "limit", all.size());
                JsonObject page = count(all.size());
                page.addProperty("offset", offset);
                page.add("results", GSON.toJsonTree(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))));
                send(ex, 200, page);
            } else {
                send(ex, 200, GSON.toJsonTree(all));
            }
        } else if (KINDS.contains(first) && pathParts.length == 1 && method.equals("POST")) {
            create(ex, first, parseJson(body), user);
        } else if (KINDS.contains(first)) {
            Rec rec = mStore.get(first).get(pathParts[1]);
            if (rec == null) send(ex, 404, error("detail", "Not found."));
            else if (rec.deleted != null) send(ex, 410, error("detail", "Deleted."));
            else if (method.equals("GET")) send(ex, 200, render(rec));
            else if (method.equals("DELETE")) {
                rec.deleted = System.currentTimeMillis();
                send(ex, 204, null);
            } else {
                JsonObject update = parseJson(body);
                String invalid = validate(first, update);
                if (invalid != null) {
                    send(ex, 400, error(invalid, "Invalid value."));
                    return;
                }
                if (method.equals("PUT")) for (String key : new ArrayList<>(rec.body.keySet())) rec.body.remove(key);
                for (Map.Entry<String, JsonElement> e : update.entrySet()) rec.body.add(e.getKey(), e.getValue());
                rec.modified = System.currentTimeMillis();
                send(ex, 200, render(rec));
            }
        } else {
            send(ex, 404, error("detail", "Not found."));
        }
    }

    private void tokenAuth(HttpExchange ex, Map<String, String> form) throws IOException {
        JsonObject user = mUsers.get(form.get("username"));
        if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
            send(ex, 400, error("non_field_errors", "Unable to log in with provided credentials."));
            return;
        }
        String name = form.get("username");
        String token = null;
        for (Map.Entry<String, String> e : mTokens.entrySet()) if (e.getValue().equals(name)) token = e.getKey();
        // Only a real login opens a session, and it ends the one open on another device (the app asks first);
        // check_activity merely reports whether one is open.
        if (!"1".equals(form.get("check_activity"))) {
            mTokens.values().remove(name);
            token = UUID.randomUUID().toString().replace("-", "");
            mTokens.put(token, name);
        }
        JsonObject properties = user.getAsJsonObject("properties").deepCopy();
        properties.addProperty("is_active", token != null);
        properties.addProperty("server", getTrackerUrl());
        JsonObject result = new JsonObject();
        result.addProperty("token", token);
        result.add("user_type", user.get("user_type"));
        result.add("time_zone", user.get("time_zone"));
        result.add("user_properties", properties);
        send(ex, 200, result);
    }

    private void create(HttpExchange ex, String kind, JsonObject body, String user) throws IOException {
        String invalid = validate(kind, body);
        if (invalid != null) {
            send(ex, 400, error(invalid, "Invalid value."));
            return;
        }
        // A repeated upload of the same app object updates the object made the first time.
        for (Rec rec : mStore.get(kind).values()) {
            if (body.has("app_id") && body.get("app_id").equals(rec.body.get("app_id"))) {
                for (Map.Entry<String, JsonElement> e : body.entrySet()) rec.body.add(e.getKey(), e.getValue());
                rec.modified = System.currentTimeMillis();
                send(ex, 201, render(rec));
                return;
            }
        }
        Rec rec = new Rec(kind, String.valueOf(mNextId++), body);
        rec.owner = user;
        rec.created = System.currentTimeMillis();
        mStore.get(kind).put(rec.id, rec);
        send(ex, 201, render(rec));
    }

    /** Returns the name of the first field that points at nothing the server knows, or null. */
    private String validate(String kind, JsonObject body) {
        if (kind.equals("yardobject")) {
            if (body.has("sub_class") && findClass(body.get("sub_class").getAsLong()) == null) return "sub_class";
            if (body.has("territories")) {
                for (JsonElement id : body.getAsJsonArray("territories")) {
                    if (!mStore.get("territory").containsKey(id.getAsString())) return "territories";
                }
            }
        } else if (kind.equals("territory") && body.has("houses")) {
            for (JsonElement id : body.getAsJsonArray("houses")) {
                if (!mStore.get("house").containsKey(id.getAsString())) return "houses";
            }
        }
        return null;
    }

    private List<JsonObject> list(String kind, Map<String, String> query, String user) {
        List<JsonObject> result = new ArrayList<>();
        for (Rec rec : mStore.get(kind).values()) {
            boolean keep = (rec.deleted == null || query.containsKey("deleted__gte"))
                    && (!"1".equals(query.get("my")) || kind.equals("house") || user.equals(rec.owner));
            keep &= since(rec.created, query.get("created__gte")) && since(rec.modified, query.get("modified__gte"))
                    && since(rec.deleted, query.get("deleted__gte"));
            if (keep) result.add(render(rec));
        }
        return result;
    }

    private static boolean since(Long time, String seconds) {
        return seconds == null || time != null && time >= Long.parseLong(seconds) * 1000;
    }

    private JsonObject render(Rec rec) {
        JsonObject json = new JsonObject();
        json.addProperty("id", rec.id);
        json.addProperty("created", formatDate(rec.created));
        json.addProperty("modified", formatDate(rec.modified));
        json.addProperty("deleted", formatDate(rec.deleted));
        for (Map.Entry<String, JsonElement> e : rec.body.entrySet()) json.add(e.getKey(), e.getValue());
        if (rec.kind.equals("house")) {
            json.add("territories", refs("territory", "houses", rec.id));
        } else if (rec.kind.equals("territory")) {
            if (!json.has("houses")) json.add("houses", new JsonArray());
            json.add("yard_objects", refs("yardobject", "territories", rec.id));
            if (!json.has("square") || json.get("square").isJsonNull()) {
                json.addProperty("square", String.format(Locale.US, "%.1f", area(json.get("territory"))));
            }
        } else {
            if (!json.has("is_validated")) json.addProperty("is_validated", false);
            if (!json.has("is_draft")) json.addProperty("is_draft", false);
        }
        for (JsonObject picture : mPictures.values()) {
            if (picture.get("hty").getAsString().equals(rec.kind) && picture.get("hty_id").getAsString().equals(rec.id)
                    && picture.has("hty_field")) {
                String field = picture.get("hty_field").getAsString();
                if (!json.has(field) || !json.get(field).isJsonArray()) json.add(field, new JsonArray());
                json.getAsJsonArray(field).add(picture);
            }
        }
        return json;
    }

    /** Ids of the live records of a kind whose list field names the given id. */
    private JsonArray refs(String kind, String field, String id) {
        JsonArray result = new JsonArray();
        for (Rec other : mStore.get(kind).values()) {
            if (other.deleted == null && other.body.has(field)) {
                for (JsonElement e : other.body.getAsJsonArray(field)) {
                    if (e.getAsString().equals(id)) result.add(other.id);
                }
            }
        }
        return result;
    }

    /** Area in square metres of a GeoJSON polygon's outer ring, on a spherical Earth. */
    private static double area(JsonElement polygon) {
        if (polygon == null || !polygon.isJsonObject()) return 0;
        JsonArray ring = polygon.getAsJsonObject().getAsJsonArray("coordinates").get(0).getAsJsonArray();
        double sum = 0;
        for (int i = 0; i + 1 < ring.size(); i++) {
            JsonArray a = ring.get(i).getAsJsonArray(), b = ring.get(i + 1).getAsJsonArray();
            sum += Math.toRadians(b.get(0).getAsDouble() - a.get(0).getAsDouble())
                    * (2 + Math.sin(Math.toRadians(a.get(1).getAsDouble())) + Math.sin(Math.toRadians(b.get(1).getAsDouble())));
        }
        return Math.abs(sum * 6378137.0 * 6378137.0 / 2);
    }

    private JsonArray classes() {
        JsonArray result = mClasses.deepCopy();
        for (JsonElement category : result) {
            for (JsonElement item : category.getAsJsonObject().getAsJsonArray("items")) {
                JsonObject type = item.getAsJsonObject();
                type.addProperty("image", getUrl() + "media/icons/" + type.get("id").getAsLong() + ".png");
            }
        }
        return result;
    }

    private JsonObject findClass(long id) {
        for (JsonElement category : mClasses) {
            for (JsonElement item : category.getAsJsonObject().getAsJsonArray("items")) {
                if (item.getAsJsonObject().get("id").getAsLong() == id) return item.getAsJsonObject();
            }
        }
        return null;
    }

    private void picture(HttpExchange ex, String method, Long id, Map<String, String> query, byte[] body) throws IOException {
        if (method.equals("POST")) {
            Map<String, byte[]> parts = parseMultipart(ex, body);
            String hty = text(parts.get("hty")), htyId = text(parts.get("hty_id"));
            if (hty == null || htyId == null || parts.get("photo") == null || !KINDS.contains(hty)
                    || !mStore.get(hty).containsKey(htyId)) {
                send(ex, 400, error("detail", "hty, hty_id and photo must name a stored object and a file."));
                return;
            }
            long pictureId = mNextId++;
            JsonObject picture = new JsonObject();
            picture.addProperty("id", pictureId);
            picture.addProperty("hty", hty);
            picture.addProperty("hty_id", htyId);
            if (parts.containsKey("hty_field")) picture.addProperty("hty_field", text(parts.get("hty_field")));
            picture.addProperty("photo", getUrl() + "media/pictures/" + pictureId + ".png");
            picture.addProperty("thumbnail", getUrl() + "media/pictures/" + pictureId + "_t.png");
            mPictures.put(pictureId, picture);
            mPictureBytes.put(pictureId, parts.get("photo"));
            send(ex, 201, picture);
        } else if (id != null && !mPictures.containsKey(id)) {
            send(ex, 404, error("detail", "Not found."));
        } else if (method.equals("DELETE") && id != null) {
            mPictures.remove(id);
            mPictureBytes.remove(id);
            send(ex, 204, null);
        } else if (id != null) {
            send(ex, 200, mPictures.get(id));
        } else {
            JsonArray result = new JsonArray();
            for (JsonObject picture : mPictures.values()) {
                boolean keep = true;
                for (String key : new String[]{"hty", "hty_id", "hty_field"}) {
                    keep &= !query.containsKey(key) || picture.has(key) && picture.get(key).getAsString().equals(query.get(key));
                }
                if (keep) result.add(picture);
            }
            send(ex, 200, result);
        }
    }

    private void media(HttpExchange ex, String path) throws IOException {
        Matcher picture = Pattern.compile("/media/pictures/(\\d+)(_t)?\\.png").matcher(path);
        Matcher icon = Pattern.compile("/media/icons/(\\d+)\\.png").matcher(path);
        byte[] bytes = null;
        if (picture.matches()) {
            bytes = mPictureBytes.get(Long.valueOf(picture.group(1)));
        } else if (icon.matches() && findClass(Long.parseLong(icon.group(1))) != null) {
            // A plain square in the object type's fill colour.
            JsonElement fill = findClass(Long.parseLong(icon.group(1))).get("fill");
            BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = fill != null && !fill.isJsonNull() ? Color.decode(fill.getAsString()).getRGB() : Color.GRAY.getRGB();
            for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) image.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            bytes = out.toByteArray();
        }
        if (bytes == null) {
            send(ex, 404, error("detail", "Not found."));
            return;
        }
        boolean png = bytes.length > 4 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        ex.getResponseHeaders().set("Content-Type", png ? "image/png" : "image/jpeg");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** DaData-style suggestions: addresses holding the most query words first, at most "count". */
    private JsonObject suggest(JsonObject request) {
        // Unlike DaData's own search, each query word found anywhere in an address's JSON text,
        // field names included, adds one to its score, and addresses are ordered by that score.
        // For the query "lenina 5", an address containing both "lenina" and "5" scores 2 and comes
        // before one containing only "5". Equal scores keep seed order, because the sort is
        // stable.
        String[] words = request.get("query").getAsString().toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        // The count is not capped here, whereas DaData returns at most 20 suggestions.
        int count = request.has("count") ? request.get("count").getAsInt() : 10;
        List<Object[]> scored = new ArrayList<>();
        for (JsonElement e : mAddresses) {
            JsonObject address = e.getAsJsonObject();
            String text = address.toString().toLowerCase(Locale.ROOT);
            int score = 0;
            for (String word : words) if (!word.isEmpty() && text.contains(word)) score++;
            if (score > 0) scored.add(new Object[]{score, address});
        }
        Collections.sort(scored, (a, b) -> (Integer) b[0] - (Integer) a[0]);
        JsonArray suggestions = new JsonArray();
        for (int i = 0; i < scored.size() && i < count; i++) {
            JsonObject address = ((JsonObject) scored.get(i)[1]).deepCopy();
            JsonElement postal = address.getAsJsonObject("data").get("postal_code");
            // The unrestricted value here is only the postal code, when the seed gives one, placed
            // before the short value. DaData's unrestricted value can hold more parts of the
            // address than that.
            address.addProperty("unrestricted_value", (postal != null ? postal.getAsString() + ", " : "") + address.get("value").getAsString());
            suggestions.add(address);
        }
        JsonObject result = new JsonObject();
        result.add("suggestions", suggestions);
        return result;
    }

    private Map<String, String> parseBody(HttpExchange ex, byte[] body) {
        Map<String, String> result = new LinkedHashMap<>();
        if (isJson(ex)) {
            for (Map.Entry<String, JsonElement> e : parseJson(body).entrySet()) {
                result.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        } else {
            result.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        return result;
    }

    private static Map<String, byte[]> parseMultipart(HttpExchange ex, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!boundary.find()) return parts;
        // ISO-8859-1 maps every byte to one char and back, so binary parts survive the split.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("(^|\r\n)--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            parts.put(name.group(1), part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static boolean isJson(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.contains("json");
    }

    private static JsonObject parseJson(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return result;
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static int intParam(Map<String, String> query, String key, int fallback) {
        return query.containsKey(key) ? Integer.parseInt(query.get(key)) : fallback;
    }

    private String pageUrl(String kind, int offset, int limit) {
        return getUrl() + "api/paginated/" + kind + "/?offset=" + offset + "&limit=" + limit;
    }

    private static JsonObject count(int count) {
        JsonObject result = new JsonObject();
        result.addProperty("count", count);
        return result;
    }

    private static JsonObject error(String field, String message) {
        JsonObject result = new JsonObject();
        JsonArray messages = new JsonArray();
        messages.add(message);
        if (field.equals("detail")) result.addProperty(field, message);
        else result.add(field, messages);
        return result;
    }

    private long parseDate(String text) {
        try {
            return mDatetimeFormat.parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date in seed: " + text, e);
        }
    }

    private String formatDate(Long time) {
        return time == null ? null : mDatetimeFormat.format(new Date(time));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
        }
        ex.close();
    }
}
