/*
 * Stand-in for the FLEET SERVER that the app reaches at setting "wli_server_uri" with the group's
 * auth token (setting "at") in the path: the HOS API under /FleetWebClient/Api/HOS/{at}/..., the
 * messaging API under /FleetWebClient/API/Messaging/{at}/..., and the company logo. For tests and
 * runs by hand only; it binds 127.0.0.1. Its state is held in memory, seeded from one group
 * (stubs/server/fleet-seed.json); officer output files, e-mails it "sends" and fuel receipt images
 * are written to an outbox folder. Unknown token -> 401, any other path -> 404.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public class FleetServer {

    public static final String DEFAULT_SEED = "stubs/server/fleet-seed.json";

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    final HttpServer server;
    final JsonObject seed;
    final String groupId, token;
    final TimeZone zone;
    final Path outbox;
    final long seededAt = System.currentTimeMillis();
    final byte[] logo;
    final Map<String, JsonObject> drivers = new LinkedHashMap<>();
    // lower-case driverId -> timeOrig -> entry as posted; "unidentified" is one of the keys
    final Map<String, TreeMap<Long, JsonObject>> logs = new HashMap<>();
    final Map<String, JsonObject> locations = new LinkedHashMap<>();
    final List<JsonObject> messages = new ArrayList<>();
    long nextMessageId = 1;

    static class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    static class Reply {
        final int code;
        final byte[] body;
        final String type;

        Reply(int code, byte[] body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }

        Reply(int code, JsonElement json) {
            this(code, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
    }

    FleetServer(int port, JsonObject seed, Path outbox) throws IOException {
        this.seed = seed;
        groupId = seed.get("groupId").getAsString();
        token = seed.get("token").getAsString();
        JsonObject gs = seed.getAsJsonObject("groupSettings");
        zone = TimeZone.getTimeZone(gs.has("timezoneOlson") ? gs.get("timezoneOlson").getAsString() : "America/New_York");
        logo = seed.has("logoPngBase64") ? Base64.getDecoder().decode(seed.get("logoPngBase64").getAsString()) : null;
        for (JsonElement d : seed.getAsJsonArray("drivers")) {
            drivers.put(d.getAsJsonObject().get("driverId").getAsString().toLowerCase(), d.getAsJsonObject());
        }
        if (seed.has("messages")) {
            for (JsonElement m : seed.getAsJsonArray("messages")) {
                JsonObject msg = m.getAsJsonObject().deepCopy();
                if (!msg.has("CreateTime")) msg.addProperty("CreateTime", seededAt);
                if (!msg.has("Direction")) msg.addProperty("Direction", 2);
                if (!msg.has("DataTypeId")) msg.addProperty("DataTypeId", 1);
                storeMessage(msg, 0);
            }
        }
        this.outbox = outbox != null ? outbox : Files.createTempDirectory("fleet-outbox");
        Files.createDirectories(this.outbox);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    // ---- API for tests and main ----

    /** Starts on 127.0.0.1:port (0 = any free port) with the default seed and a temporary outbox. */
    public static FleetServer start(int port) throws IOException {
        return start(port, readSeed(Paths.get(DEFAULT_SEED)), null);
    }

    /** Starts with the given seed (see fleet-seed.json); outbox null = a new temporary folder. */
    public static FleetServer start(int port, JsonObject seed, Path outbox) throws IOException {
        return new FleetServer(port, seed, outbox);
    }

    public static JsonObject readSeed(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Value for the settings wli_server_uri (and, for a refusing licence, see LicenseServer). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public String getToken() {
        return token;
    }

    public String getGroupId() {
        return groupId;
    }

    public Path getOutbox() {
        return outbox;
    }

    /** Stored log entries of one driver (or "unidentified"), ascending by timeOrig. */
    public synchronized List<JsonObject> getLogEntries(String driverId) {
        TreeMap<Long, JsonObject> map = logs.get(driverId.toLowerCase());
        return map == null ? new ArrayList<>() : new ArrayList<>(map.values());
    }

    /** Stores an entry as if a device had uploaded it (e.g. made on another tablet or by the office). */
    public synchronized void putLogEntry(JsonObject entry) {
        logs.computeIfAbsent(entry.get("driverId").getAsString().toLowerCase(), k -> new TreeMap<>())
                .put(entry.get("timeOrig").getAsLong(), entry);
    }

    public synchronized List<JsonObject> getLocations() {
        return new ArrayList<>(locations.values());
    }

    public synchronized List<JsonObject> getMessages() {
        return new ArrayList<>(messages);
    }

    /** A dispatcher message to a driver (Direction 2), created now. */
    public synchronized JsonObject addDispatcherMessage(String driverId, String text) {
        JsonObject msg = new JsonObject();
        msg.addProperty("DriverId", driverId);
        msg.addProperty("DataTypeId", 1);
        msg.addProperty("Data", text);
        msg.addProperty("CreateTime", System.currentTimeMillis());
        msg.addProperty("Direction", 2);
        return storeMessage(msg, 0);
    }

    /** Usage: FleetServer [--port N] [--seed FILE] [--outbox DIR]; runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = 8080;
        String seedFile = DEFAULT_SEED, outboxDir = "target/fleet-outbox";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--seed")) seedFile = args[i + 1];
            if (args[i].equals("--outbox")) outboxDir = args[i + 1];
        }
        FleetServer s = start(port, readSeed(Paths.get(seedFile)), Paths.get(outboxDir));
        System.out.println("Fleet server stand-in at " + s.getBaseUrl() + " group " + s.groupId
                + " token " + s.token + " outbox " + s.outbox.toAbsolutePath());
    }

    // ---- HTTP plumbing ----

    void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getRawPath();
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String[] seg = path.substring(1).split("/");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body;
            try {
                body = readBody(ex);
            } catch (IOException e) {
                throw new BadRequest("unreadable body: " + e);
            }
            synchronized (this) {
                reply = route(ex.getRequestMethod().toUpperCase(), seg, query, body);
            }
        } catch (BadRequest | JsonParseException | IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
            reply = new Reply(400, status("wli_status", "Bad request: " + e.getMessage()));
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            reply = new Reply(500, status("wli_status", "Server error: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
        ex.close();
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (enc != null && enc.toLowerCase().contains("gzip")) in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(pair.substring(0, eq).toLowerCase(), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static JsonObject json(byte[] body) {
        JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (!e.isJsonObject()) throw new BadRequest("body is not a JSON object");
        return e.getAsJsonObject();
    }

    static JsonObject status(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String need(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null || v.isEmpty()) throw new BadRequest("missing " + key);
        return v;
    }

    static JsonArray array(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    static final Reply NOT_FOUND = new Reply(404, new byte[0], "text/plain");

    Reply route(String method, String[] s, Map<String, String> q, byte[] body) throws IOException {
        if (s.length == 3 && s[0].equalsIgnoreCase("FleetWebClient") && s[1].equalsIgnoreCase("Logos")
                && method.equals("GET")) {
            return logo != null && s[2].equalsIgnoreCase(groupId + ".png") ? new Reply(200, logo, "image/png") : NOT_FOUND;
        }
        if (s.length != 5 || !s[0].equalsIgnoreCase("FleetWebClient") || !s[1].equalsIgnoreCase("Api")
                || !(s[2].equalsIgnoreCase("HOS") || s[2].equalsIgnoreCase("Messaging"))) {
            return NOT_FOUND;
        }
        if (!s[3].equals(token)) return new Reply(401, status("wli_status", "Unauthorized"));
        switch (s[2].toLowerCase() + " " + method + " " + s[4].toLowerCase()) {
            case "hos GET login":
                return login(q);
            case "hos GET log":
                return downloadLog(q);
            case "hos POST log":
            case "hos POST fuellog":
            case "hos POST fuelreceipt":
                return uploadLog(json(body));
            case "hos GET unidentified":
                return unidentified(q);
            case "hos POST location":
                return location(json(body));
            case "hos POST outputfile":
                return usOutputFile(json(body), q.get("filename"));
            case "hos POST outputfiletoemail":
                return aobrdOutputFile(json(body));
            case "hos POST canadaoutputfile":
                return canadaOutputFile(json(body), q.get("filename"));
            case "hos POST checkoutputfile":
                return isEldFile(str(json(body), "fileContent"))
                        ? new Reply(200, status("wli_status", "OK")) : new Reply(400, status("wli_status", "Invalid"));
            case "messaging GET getmessages":
                return getMessages(q);
            case "messaging POST addtextmessage":
                return addTextMessage(json(body));
            default:
                return NOT_FOUND;
        }
    }

    JsonObject driver(String driverId) {
        return driverId == null ? null : drivers.get(driverId.toLowerCase());
    }

    // ---- HOS ----

    /** GroupSettings for a driver of the token's group (HttpClient.getSettings). */
    Reply login(Map<String, String> q) {
        JsonObject d = driver(need(q, "driverid"));
        String coId = q.get("codriverid");
        JsonObject co = coId == null || coId.isEmpty() ? null : driver(coId);
        if (d == null || (coId != null && !coId.isEmpty() && co == null)) {
            return new Reply(200, status("ststus", "Driver not found"));
        }
        JsonObject gs = seed.getAsJsonObject("groupSettings").deepCopy();
        for (Map.Entry<String, JsonElement> e : d.entrySet()) {
            if (!e.getKey().equals("driverId")) gs.add(e.getKey(), e.getValue().deepCopy());
        }
        if (co != null) {
            gs.addProperty("coFirstName", str(co, "firstName"));
            gs.addProperty("coLastName", str(co, "lastName"));
        }
        gs.addProperty("company", str(gs, "companyName"));
        gs.addProperty("groupDriverId", groupId + "*" + str(d, "driverId"));
        JsonArray tractors = new JsonArray();
        for (JsonElement v : array(gs, "vehicles")) tractors.add(v.getAsJsonObject().get("TruckNumber"));
        gs.add("tractors", tractors);
        for (String key : new String[]{"personnels", "AgSources", "facilities", "dvirForms"}) array(gs, key);
        JsonObject settings = gs.has("settings") ? gs.getAsJsonObject("settings") : new JsonObject();
        settings.addProperty("group_id", groupId);
        settings.addProperty("wli_server_uri", getBaseUrl());
        settings.addProperty("time_zone", str(gs, "timezone"));
        settings.addProperty("time_zone_olson", zone.getID());
        gs.add("settings", settings);
        if (logo != null) gs.addProperty("companyLogo", getBaseUrl() + "/FleetWebClient/Logos/" + groupId + ".png");
        gs.addProperty("lastUpdatedOn", seededAt);
        gs.addProperty("ststus", "ok");
        return new Reply(200, gs);
    }

    /**
     * Entries of the driver and "unidentified" with timeOrig > since, ascending, at most maxEntries;
     * each under the driver's id as the driver list holds it (unidentified ones as posted).
     */
    Reply downloadLog(Map<String, String> q) {
        long since = Long.parseLong(need(q, "since"));
        int max = q.containsKey("maxentries") ? Integer.parseInt(q.get("maxentries")) : 50;
        List<JsonObject> found = new ArrayList<>();
        for (String key : new LinkedHashSet<>(List.of(need(q, "driverid").toLowerCase(), "unidentified"))) {
            if (logs.containsKey(key)) found.addAll(logs.get(key).tailMap(since, false).values());
        }
        found.sort(Comparator.comparingLong(e -> e.get("timeOrig").getAsLong()));
        JsonObject reply = new JsonObject();
        JsonArray page = new JsonArray();
        for (JsonObject e : found.subList(0, Math.min(max, found.size()))) {
            JsonObject d = driver(str(e, "driverId")), answered = e.deepCopy();
            if (d != null) answered.add("driverId", d.get("driverId"));
            page.add(answered);
        }
        reply.add("logEntries", page);
        reply.addProperty("TotalCount", "true".equalsIgnoreCase(q.get("totalcount")) ? found.size() : 0);
        return new Reply(200, reply);
    }

    /** Log, FuelLog and FuelReceipt: store by (driver, timeOrig), last write wins; keep the receipt image. */
    Reply uploadLog(JsonObject sync) throws IOException {
        JsonArray entries = sync.getAsJsonArray("logEntries");
        if (entries == null) throw new BadRequest("no logEntries");
        byte[] image = sync.has("Image") ? decodeBase64(str(sync, "Image")) : null;
        for (JsonElement el : entries) {
            JsonObject e = el.getAsJsonObject();
            if (str(e, "driverId") == null || !e.has("timeOrig")) throw new BadRequest("entry without driverId/timeOrig");
            e.get("timeOrig").getAsLong();
        }
        boolean allKnown = true;
        for (JsonElement el : entries) {
            JsonObject e = el.getAsJsonObject();
            String d = str(e, "driverId");
            if (!d.equalsIgnoreCase("unidentified") && driver(d) == null) {
                allKnown = false;
                continue;
            }
            putLogEntry(e);
            if (image != null) {
                Path dir = Files.createDirectories(outbox.resolve("fuel"));
                Files.write(dir.resolve(safe(d) + "_" + e.get("timeOrig").getAsLong() + ".jpg"), image);
            }
        }
        return new Reply(200, status("wli_status", allKnown ? "OK" : "Driver not found"));
    }

    /** Stored unidentified entries whose "time" is one of drivingTimes. */
    Reply unidentified(Map<String, String> q) {
        Set<Long> times = new HashSet<>();
        for (String t : need(q, "drivingtimes").split(",")) {
            if (!t.trim().isEmpty()) times.add(Long.parseLong(t.trim()));
        }
        JsonArray page = new JsonArray();
        for (JsonObject e : getLogEntries("unidentified")) {
            if (e.has("time") && times.contains(e.get("time").getAsLong())) page.add(e);
        }
        JsonObject reply = new JsonObject();
        reply.add("logEntries", page);
        reply.addProperty("TotalCount", page.size());
        return new Reply(200, reply);
    }

    Reply location(JsonObject body) {
        JsonArray entries = body.getAsJsonArray("locationEntries");
        if (entries == null) throw new BadRequest("no locationEntries");
        for (JsonElement el : entries) {
            JsonObject e = el.getAsJsonObject();
            locations.put(str(e, "driverId") + "|" + str(e, "time"), e);
        }
        return new Reply(200, status("wli_status", "OK"));
    }

    // ---- officer output files ----

    static boolean isEldFile(String content) {
        return content != null && content.startsWith("ELD File Header Segment:") && content.contains("End of File:");
    }

    static boolean isEmail(String address) {
        return address != null && address.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    static byte[] decodeBase64(String text) {
        return text == null ? null : Base64.getDecoder().decode(text.replaceAll("\\s", ""));
    }

    String outName(JsonObject file, String queryName) {
        String name = queryName != null && !queryName.isEmpty() ? queryName : str(file, "fileName");
        if (name == null || name.isEmpty()) name = groupId + "_" + str(file, "driverId") + "_" + str(file, "truckNumber");
        long utc = file.has("utcTime") ? file.get("utcTime").getAsLong() : System.currentTimeMillis();
        return safe(name) + "_" + utc;
    }

    static JsonObject fmcsaStatus(boolean isSend, String description, String status, String method) {
        JsonObject o = new JsonObject();
        o.addProperty("IsSend", isSend);
        o.addProperty("Description", description);
        o.addProperty("Status", status);
        o.addProperty("Method", method);
        return o;
    }

    /** US ELD output file, by web service (validated) or e-mail. */
    Reply usOutputFile(JsonObject file, String queryName) throws IOException {
        String content = str(file, "fileContent");
        String method = str(file, "sendMethod") == null ? "email" : str(file, "sendMethod");
        boolean webService = method.equalsIgnoreCase("web_service");
        boolean valid = isEldFile(content);
        if (content == null || content.isEmpty()) {
            return new Reply(200, fmcsaStatus(false, "No file content", webService ? "Invalid" : "", method));
        }
        String name = outName(file, queryName);
        Files.write(outbox.resolve(name + ".csv"), content.getBytes(StandardCharsets.UTF_8));
        byte[] pdf = decodeBase64(str(file, "pdfFile"));
        if (pdf != null) Files.write(outbox.resolve(name + ".pdf"), pdf);
        String description = !webService ? "Sent by e-mail as " + name + ".csv"
                : valid ? "Accepted as " + name + ".csv" : "Not an ELD output file";
        return new Reply(200, fmcsaStatus(true, description, webService ? (valid ? "Valid" : "Invalid") : "", method));
    }

    /** AOBRD: fileContent is the recipient; the mail carries the driver's logs held here. */
    Reply aobrdOutputFile(JsonObject file) throws IOException {
        String to = str(file, "fileContent");
        String driverId = str(file, "driverId");
        if (!isEmail(to) || driverId == null) {
            return new Reply(200, fmcsaStatus(false, "No valid recipient or driver", "", "email_custom"));
        }
        String mail = "To: " + to.trim() + "\nSubject: Logs of driver " + driverId + ", truck " + str(file, "truckNumber")
                + "\n\n" + GSON.toJson(getLogEntries(driverId)) + "\n";
        String name = outName(file, null) + ".email.txt";
        Files.write(outbox.resolve(name), mail.getBytes(StandardCharsets.UTF_8));
        return new Reply(200, fmcsaStatus(true, "Sent to " + to.trim(), "", "email_custom"));
    }

    /** Canada: the PDF goes to the typed address. */
    Reply canadaOutputFile(JsonObject file, String queryName) throws IOException {
        String to = str(file, "email");
        byte[] pdf = decodeBase64(str(file, "pdfFile"));
        if (!isEmail(to) || pdf == null || pdf.length == 0) {
            return new Reply(200, fmcsaStatus(false, "No valid recipient or PDF", "", "canada_email_custom"));
        }
        String name = outName(file, queryName);
        Files.write(outbox.resolve(name + ".pdf"), pdf);
        String mail = "To: " + to.trim() + "\nSubject: Logs of driver " + str(file, "driverId") + "\nAttachment: " + name + ".pdf\n";
        Files.write(outbox.resolve(name + ".email.txt"), mail.getBytes(StandardCharsets.UTF_8));
        return new Reply(200, fmcsaStatus(true, "Sent to " + to.trim(), "", "canada_email_custom"));
    }

    // ---- messaging ----

    JsonObject storeMessage(JsonObject msg, long deliveredTime) {
        msg.addProperty("Id", nextMessageId++);
        msg.addProperty("ClientId", groupId);
        msg.addProperty("DeliveredTime", deliveredTime);
        if (!msg.has("ReadTime")) msg.addProperty("ReadTime", 0);
        msg.addProperty("IsSynced", true);
        messages.add(msg);
        return msg;
    }

    /** fromTime is the group's local time "yyyy-MM-dd HH:mm:ss.SSS"; newer messages of the driver, by CreateTime. */
    Reply getMessages(Map<String, String> q) {
        String driverId = need(q, "driverid");
        boolean all = "true".equalsIgnoreCase(q.get("getall"));
        long from = Long.MIN_VALUE;
        if (!all) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            format.setTimeZone(zone);
            try {
                from = format.parse(need(q, "fromtime")).getTime();
            } catch (java.text.ParseException e) {
                throw new BadRequest("fromTime " + q.get("fromtime"));
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject m : messages) {
            if (driverId.equalsIgnoreCase(str(m, "DriverId")) && m.get("CreateTime").getAsLong() > from) found.add(m);
        }
        found.sort(Comparator.comparingLong(m -> m.get("CreateTime").getAsLong()));
        JsonObject reply = status("Status", "OK");
        JsonArray data = new JsonArray();
        for (JsonObject m : found) data.add(m);
        reply.add("data", data);
        return new Reply(200, reply);
    }

    Reply addTextMessage(JsonObject msg) {
        if (driver(str(msg, "DriverId")) == null || !msg.has("CreateTime")) throw new BadRequest("unknown driver");
        storeMessage(msg, System.currentTimeMillis());
        return new Reply(200, status("Status", "OK"));
    }
}
