/*
 * Stand-in server, for tests and local runs: it stands in for the event's web API (/api/),
 * Parse's server (/parse/), Twitter's API (/twitter/1.1/) and Facebook's Graph API (/facebook/),
 * none of which can be had here. One small HTTP server (com.sun.net.httpserver + gson) bound to
 * 127.0.0.1 only. It loads the event's data file (classpath resource /event.json, else the file
 * stubs/server/data/event.json) and computes every answer from that data and the request; what
 * the app sends (feedback, evaluations, claims, devices, AGD numbers, Parse objects) is kept in
 * memory, per instance, for tests to read.
 *
 * Run alone: java -cp gson.jar:<classes> stubserver.StandInServer [port]   (default 18080)
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

    /** What the app sent; each entry is the request's params (without tkn) plus "memberId" when known. */
    public final List<JsonObject> feedback = syncList(), evaluations = syncList(), claims = syncList(),
            devices = syncList(), reminders = syncList();
    /** memberId -> AGD number: filled from the data file, then updated by jCESaveAgdNumber. */
    public final Map<String, String> agdNumbers = new ConcurrentHashMap<>();

    private final Map<String, List<JsonObject>> parseStore = new LinkedHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();        // token -> memberId
    private final Set<String> guestTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> facebookTokens = ConcurrentHashMap.newKeySet();

    /** The app formats every date in "MST" (UTC-7, no daylight time), so days are counted there. */
    private static final ZoneOffset EVENT_ZONE = ZoneOffset.ofHours(-7);
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final JsonObject data;
    private final LocalDate today;
    private final long loadTime;
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService pool;

    public StandInServer(int port) {
        this.requestedPort = port;
        this.data = loadData();
        this.loadTime = System.currentTimeMillis();
        this.today = LocalDate.now(EVENT_ZONE);
        for (JsonElement m : data.getAsJsonArray("members")) {
            String agd = str(m.getAsJsonObject(), "agd");
            if (!agd.isEmpty()) agdNumbers.put(str(m.getAsJsonObject(), "id"), agd);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        s.start();
        System.out.println("Stand-in server on http://127.0.0.1:" + s.getPort());
        Thread.currentThread().join();
    }

    public synchronized void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot bind 127.0.0.1:" + requestedPort, e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /** Forgets every issued member token, so the next member request answers 401. */
    public void expireTokens() {
        tokens.clear();
    }

    /** Copies of the saved Parse objects of that class (e.g. "Entry", "_Installation"), oldest first. */
    public synchronized List<JsonObject> parseObjects(String className) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : parseStore.getOrDefault(className, Collections.emptyList())) out.add(o.deepCopy());
        return out;
    }

    /** Forgets the saved scavenger hunt entries (Parse class Entry). */
    public synchronized void clearEntries() {
        parseStore.remove("Entry");
    }

    // ------------------------------------------------------------------ HTTP plumbing

    /** One answer: HTTP status, body and its content type. */
    private record Answer(int status, byte[] body, String type) {
    }

    private Answer json(int status, JsonElement body) {
        String text = gson.toJson(body).replace("{base}", "http://127.0.0.1:" + getPort());
        return new Answer(status, text.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private Answer ok(JsonElement body) {
        return json(200, body);
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        Answer a;
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            a = route(ex, method, path, body);
        } catch (Exception e) {
            e.printStackTrace();
            a = json(500, obj("error", e.toString()));
        }
        System.err.println("[stand-in] " + method + " " + ex.getRequestURI() + " -> " + a.status());
        ex.getResponseHeaders().set("Content-Type", a.type());
        ex.sendResponseHeaders(a.status(), a.body().length == 0 ? -1 : a.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(a.body());
        }
    }

    private synchronized Answer route(HttpExchange ex, String method, String path, String body) {
        Map<String, String> q = formDecode(ex.getRequestURI().getRawQuery());
        if (path.startsWith("/api/")) {
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (!body.isEmpty() && !ct.contains("json")) q.putAll(formDecode(body));
            return api(path.substring(5), q);
        }
        if (path.startsWith("/parse/")) return parse(method, path.substring(7), parseBody(body));
        if (path.startsWith("/twitter/")) return twitter(path.substring(8), q, ex.getRequestHeaders().getFirst("x-guest-token"));
        if (path.startsWith("/facebook/")) return facebook(method, path.substring(10), q);
        if (path.startsWith("/images/")) return new Answer(200, PNG, "image/png");
        return json(404, obj("error", "Not found: " + path));
    }

    private static Map<String, String> formDecode(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ------------------------------------------------------------------ the event's web API

    private Answer api(String name, Map<String, String> p) {
        String tkn = p.getOrDefault("tkn", "0");
        String token = tkn.contains("|") ? tkn.substring(0, tkn.indexOf('|')) : tkn;
        String memberId = tokens.get(token);
        switch (name) {
            case "jGetUserByID": case "jGetNewMessageCount": case "jAddUpdateDevice":
            case "jCEGetMemberData": case "jCESaveAgdNumber": case "jTownieMeetingInsertEventCourse":
                if (memberId == null || !sameMember(memberId, p)) {
                    return json(401, obj("error", "Unauthorized: unknown or expired token"));
                }
                break;
            default:
        }
        switch (name) {
            case "jGetTMEventInfo": return ok(obj("EventInfo", rows(eventInfo())));
            case "jGetAllTMSponsors": return ok(obj("Sponsors", sponsorRows()));
            case "jGetAllTMSponsorCategories": return ok(obj("Categories", categoryRows()));
            case "jGetTMSponsorsByCategoryID": return ok(obj("SponsorsByCategory", sponsorsByCategory(p.get("categoryID"))));
            case "jGetAllTMScheduleItems": return ok(obj("ScheduleItems", scheduleRows()));
            case "jGetTMScheduleItemByID": return ok(obj("ScheduleItemDetails", scheduleItemDetails(p.get("itemID"))));
            case "jGetAllTMSpeakers": return ok(obj("Speakers", speakerRows(), "Courses", courseRows()));
            case "jGetTMCourseByID": return ok(obj("CourseDetails", courseDetails(p.get("courseID"))));
            case "jLoginMember": return ok(obj("login", login(p)));
            case "jGetUserByID": return ok(obj("MemberInfo", rows(memberInfo(member(memberId)))));
            case "jGetNewMessageCount": return ok(obj("messageCnt", num(member(memberId), "messages")));
            case "jAddUpdateDevice":
                devices.add(stored(p, memberId));
                return ok(obj("result", "Success"));
            case "jCEGetMemberData": return ok(obj("Member Data", rows(memberData(member(memberId)))));
            case "jCESaveAgdNumber": {
                String agd = p.getOrDefault("AGDNumber", "").trim();
                if (agd.isEmpty()) return ok(obj("result", "The AGD Number can not be blank."));
                agdNumbers.put(memberId, agd);
                return ok(obj("result", "Success"));
            }
            case "jTownieMeetingInsertEventCourse": return ok(obj("result", claim(p, memberId)));
            case "jSendPswdReminderOrActivationEmail": {
                String email = p.getOrDefault("email", "").trim();
                boolean known = false;
                for (JsonElement m : data.getAsJsonArray("members")) {
                    if (!email.isEmpty() && email.equalsIgnoreCase(str(m.getAsJsonObject(), "email"))) known = true;
                }
                JsonObject r = stored(p, memberId);
                r.addProperty("sent", known);
                reminders.add(r);
                return ok(obj("result", known ? 1 : 0));
            }
            case "jTownieMeetingFeedbackSendEmail": {
                JsonObject f = stored(p, memberId);
                f.addProperty("html", htmlDecode(p.getOrDefault("htmlBody", "")));
                feedback.add(f);
                return ok(obj("result", "Success"));
            }
            case "jTownieMeetingGetEvaluationQuestions": {
                JsonObject set = data.getAsJsonObject("evaluation")
                        .getAsJsonObject("true".equalsIgnoreCase(p.get("isCourse")) ? "course" : "event");
                return ok(obj("Sections", set.get("sections").deepCopy(), "Questions", set.get("questions").deepCopy()));
            }
            case "jTownieMeetingInsertEvaluation": {
                JsonObject e = stored(p, memberId);
                String xml = p.getOrDefault("answersXML", "").replace("&lt;", "<").replace("&gt;", ">");
                e.addProperty("answersXML", xml);
                JsonObject answers = new JsonObject();
                Matcher m = Pattern.compile("<item id=\"([^\"]*)\" answer=\"([^\"]*)\"").matcher(xml);
                while (m.find()) answers.addProperty(m.group(1), htmlDecode(m.group(2)));
                e.add("answers", answers);
                evaluations.add(e);
                return ok(obj("result", "Success"));
            }
            default:
                return json(404, obj("error", "Unknown method " + name));
        }
    }

    /** A member-acting request that names a member (userID, userId or memberID) must name the token's member. */
    private static boolean sameMember(String memberId, Map<String, String> p) {
        for (String k : new String[] {"userID", "userId", "memberID"}) {
            String v = p.get(k);
            if (v != null && !v.isEmpty() && !v.equals(memberId)) return false;
        }
        return true;
    }

    private JsonObject stored(Map<String, String> p, String memberId) {
        JsonObject o = new JsonObject();
        p.forEach((k, v) -> {
            if (!k.equals("tkn")) o.addProperty(k, v);
        });
        if (memberId != null) o.addProperty("memberId", memberId);
        return o;
    }

    private JsonObject login(Map<String, String> p) {
        String user = p.getOrDefault("login", ""), pswd = p.getOrDefault("pswd", ""), site = p.get("siteid");
        JsonObject found = null;
        for (JsonElement e : data.getAsJsonArray("members")) {
            JsonObject m = e.getAsJsonObject();
            if (str(m, "username").equalsIgnoreCase(user) && (site == null || str(m, "site").equals(site))) found = m;
        }
        if (found == null || !str(found, "password").equals(pswd)) {
            return obj("status", 0, "memberID", 0, "token", "", "isAdmin", false, "isVerified", false,
                    "message", "Invalid Username or Password");
        }
        int status = num(found, "status");
        String token = "";
        if (status == 1) {
            token = randomId(32);
            tokens.put(token, str(found, "id"));
        }
        return obj("status", status, "memberID", status == 1 ? num(found, "id") : 0, "token", token,
                "isAdmin", status == 1 && found.get("admin").getAsBoolean(),
                "isVerified", status == 1 && found.get("verified").getAsBoolean(),
                "message", status == 1 ? "Login successful" : "Login refused (status " + status + ")");
    }

    private String claim(Map<String, String> p, String memberId) {
        JsonObject course = byId("courses", p.get("courseID"));
        if (course == null) return "This course could not be found.";
        String code = p.getOrDefault("lectureCode", "").trim();
        if (!code.equalsIgnoreCase(str(course, "lectureCode"))) {
            return "The lecture code you entered is not valid for this course.";
        }
        JsonObject c = stored(p, memberId);
        c.addProperty("agdNumber", agdNumbers.getOrDefault(memberId, ""));
        claims.add(c);
        return "Success";
    }

    private JsonArray eventInfo() {
        JsonObject e = data.getAsJsonObject("event");
        return arr(str(e, "shortDescription"), str(e, "longDescription"), str(e, "socialEventsDescription"),
                str(e, "tuitionDescription"), str(e, "venue"), date(num(e, "endDay"), "2359"),
                num(e, "id"), date(num(e, "startDay"), str(e, "startTime")));
    }

    private JsonArray sponsorRows() {
        JsonArray rows = new JsonArray();
        for (JsonElement el : data.getAsJsonArray("sponsors")) {
            JsonObject s = el.getAsJsonObject();
            rows.add(arr(str(s, "id"), str(s, "name"), str(s, "link"), str(s, "logo"), str(s, "description"),
                    s.get("sponsor").getAsBoolean(), s.get("exhibitor").getAsBoolean(), str(s, "location")));
        }
        return rows;
    }

    private JsonArray categoryRows() {
        JsonArray rows = new JsonArray();
        for (JsonElement el : data.getAsJsonArray("categories")) {
            JsonObject c = el.getAsJsonObject();
            rows.add(arr(str(c, "id"), str(c, "name"), String.valueOf(c.getAsJsonArray("sponsors").size())));
        }
        return rows;
    }

    private JsonArray sponsorsByCategory(String categoryId) {
        JsonArray rows = new JsonArray();
        JsonObject c = byId("categories", categoryId);
        if (c != null) {
            for (JsonElement id : c.getAsJsonArray("sponsors")) {
                JsonObject s = byId("sponsors", id.getAsString());
                rows.add(arr(id.getAsString(), s == null ? "" : str(s, "name")));
            }
        }
        return rows;
    }

    /** Courses (type "2") and social events, in day and start-time order. */
    private List<JsonObject> scheduleItems() {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement el : data.getAsJsonArray("courses")) {
            JsonObject c = el.getAsJsonObject();
            JsonObject speaker = byId("speakers", str(c, "speaker"));
            JsonObject i = obj("id", str(c, "itemId"), "name", str(c, "name"), "type", "2", "courseId", str(c, "id"),
                    "speaker", str(speaker, "name"), "speakerImage", str(speaker, "image"));
            for (String k : new String[] {"day", "start", "end", "location", "sponsor", "description"}) i.add(k, c.get(k));
            items.add(i);
        }
        for (JsonElement el : data.getAsJsonArray("socialEvents")) items.add(el.getAsJsonObject());
        items.sort(Comparator.comparingInt((JsonObject i) -> num(i, "day")).thenComparing(i -> str(i, "start")));
        return items;
    }

    private JsonArray scheduleRows() {
        JsonArray rows = new JsonArray();
        for (JsonObject i : scheduleItems()) {
            rows.add(arr(str(i, "id"), str(i, "name"), date(num(i, "day"), str(i, "start")),
                    timeText(str(i, "start"), str(i, "end")), str(i, "start"), str(i, "end"), str(i, "location"),
                    str(i, "type"), str(i, "courseId"), str(i, "speaker"), str(i, "sponsor"), str(i, "speakerImage"),
                    str(i, "description")));
        }
        return rows;
    }

    private JsonArray scheduleItemDetails(String itemId) {
        JsonArray rows = new JsonArray();
        for (JsonObject i : scheduleItems()) {
            if (str(i, "id").equals(itemId)) {
                rows.add(arr(str(i, "id"), str(i, "name"), str(i, "type"), date(num(i, "day"), str(i, "start")),
                        timeText(str(i, "start"), str(i, "end")), str(i, "location"), str(i, "sponsor"),
                        str(i, "start"), str(i, "end"), str(i, "description")));
            }
        }
        return rows;
    }

    private JsonArray speakerRows() {
        JsonArray rows = new JsonArray();
        for (JsonElement el : data.getAsJsonArray("speakers")) {
            JsonObject s = el.getAsJsonObject();
            rows.add(arr(str(s, "id"), str(s, "name"), str(s, "bio"), str(s, "image")));
        }
        return rows;
    }

    private JsonArray courseRows() {
        JsonArray rows = new JsonArray();
        for (JsonElement el : data.getAsJsonArray("courses")) {
            JsonObject c = el.getAsJsonObject();
            rows.add(arr(str(c, "id"), str(c, "name"), str(c, "speaker"), date(num(c, "day"), str(c, "start")),
                    str(c, "location"), timeText(str(c, "start"), str(c, "end")), str(c, "start"), str(c, "end")));
        }
        return rows;
    }

    private JsonArray courseDetails(String courseId) {
        JsonArray rows = new JsonArray();
        JsonObject c = byId("courses", courseId);
        if (c != null) {
            JsonObject s = byId("speakers", str(c, "speaker"));
            rows.add(arr(str(c, "id"), str(c, "name"), str(c, "description"), s == null ? "" : str(s, "name"),
                    str(c, "credits"), str(c, "format"), date(num(c, "day"), str(c, "start")), str(c, "location"),
                    timeText(str(c, "start"), str(c, "end")), s == null ? "" : str(s, "image"), str(c, "speaker"),
                    str(c, "start"), str(c, "end")));
        }
        return rows;
    }

    /** The 31 columns User.getUserProfile reads (10 to 12 unread). */
    private JsonArray memberInfo(JsonObject m) {
        int status = num(m, "status");
        String joined = date(-400, "1200"), visited = date(0, "0800");
        return arr(num(m, "id"), str(m, "username"), str(m, "email"), str(m, "username"), str(m, "name"),
                str(m, "location"), str(m, "occupation"), "", "", "", null, null, null,
                false, false, "{base}/images/avatar" + str(m, "id") + ".png", "20", false, true, "",
                status == -2, status == 1, visited, joined, visited, "", "12", true, true, "0",
                m.get("verified").getAsBoolean());
    }

    /** Member demographics: 43 columns, index 42 the AGD number. */
    private JsonArray memberData(JsonObject m) {
        JsonArray row = arr(num(m, "id"), str(m, "username"), str(m, "name"), str(m, "email"), str(m, "location"),
                str(m, "occupation"));
        while (row.size() < 42) row.add(JsonNull.INSTANCE);
        row.add(agdNumbers.getOrDefault(str(m, "id"), ""));
        return row;
    }

    private JsonObject member(String id) {
        return byId("members", id);
    }

    // ------------------------------------------------------------------ Parse server

    private JsonObject parseBody(String body) {
        if (body.isBlank()) return new JsonObject();
        JsonElement e = JsonParser.parseString(body);
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private Answer parse(String method, String path, JsonObject body) {
        if (body.has("_method")) {              // the SDK sends GET/DELETE with a body as POST + _method
            method = body.remove("_method").getAsString();
        }
        if (path.startsWith("batch")) {
            JsonArray results = new JsonArray();
            for (JsonElement r : body.has("requests") ? body.getAsJsonArray("requests") : new JsonArray()) {
                JsonObject req = r.getAsJsonObject();
                String p = str(req, "path");
                int i = p.indexOf("classes/");
                JsonObject b = req.has("body") ? req.getAsJsonObject("body") : new JsonObject();
                Answer a = i < 0 ? ok(new JsonObject()) : parse(str(req, "method"), p.substring(i), b);
                JsonElement answer = JsonParser.parseString(new String(a.body(), StandardCharsets.UTF_8));
                results.add(obj(a.status() < 300 ? "success" : "error", answer));
            }
            return ok(results);
        }
        String[] parts = path.split("/");
        if (parts[0].equals("functions") && parts.length > 1) return cloudFunction(parts[1]);
        if (parts[0].equals("events")) return ok(new JsonObject());
        if (parts[0].equals("classes") && parts.length > 1) {
            String cls = parts[1];
            List<JsonObject> list = parseStore.computeIfAbsent(cls, k -> new ArrayList<>());
            String id = parts.length > 2 ? parts[2] : null;
            JsonObject existing = null;
            for (JsonObject o : list) {
                if (str(o, "objectId").equals(id)) existing = o;
                if (id == null && cls.equals("_Installation") && body.has("installationId")
                        && str(o, "installationId").equals(str(body, "installationId"))) existing = o;
            }
            String now = isoNow();
            switch (method) {
                case "POST": case "PUT": {
                    boolean created = existing == null;
                    if (created) {
                        existing = new JsonObject();
                        existing.addProperty("objectId", id != null ? id : randomId(10));
                        existing.addProperty("createdAt", now);
                        list.add(existing);
                    }
                    for (Map.Entry<String, JsonElement> e : body.entrySet()) existing.add(e.getKey(), e.getValue());
                    existing.addProperty("updatedAt", now);
                    JsonObject r = obj("objectId", str(existing, "objectId"), "updatedAt", now);
                    if (created) r.addProperty("createdAt", now);
                    return json(created && id == null ? 201 : 200, r);
                }
                case "GET":
                    if (id == null) {
                        JsonArray results = new JsonArray();
                        list.forEach(results::add);
                        return ok(obj("results", results));
                    }
                    return existing != null ? ok(existing) : parseError(404, 101, "Object not found.");
                case "DELETE":
                    list.remove(existing);
                    return ok(new JsonObject());
                default:
            }
        }
        System.err.println("[stand-in] Parse request not handled, answered {}: " + method + " " + path);
        return ok(new JsonObject());
    }

    private Answer cloudFunction(String name) {
        switch (name) {
            case "selectScavengerHuntWinner": {
                List<JsonObject> entries = parseStore.getOrDefault("Entry", Collections.emptyList());
                if (entries.isEmpty()) return parseError(400, 141, "No entries");
                int rand = random.nextInt(entries.size());
                JsonObject winner = entries.get(rand).deepCopy();
                winner.addProperty("__type", "Object");
                winner.addProperty("className", "Entry");
                return ok(obj("result", obj("count", entries.size(), "rand", rand, "winner", winner)));
            }
            case "getFacebookAppAccessToken": {
                String token = "1800000000000001|" + randomId(27);
                facebookTokens.add(token);
                return ok(obj("result", gson.toJson(obj("access_token", token))));
            }
            default:
                return parseError(400, 141, "Invalid function: \"" + name + "\"");
        }
    }

    private Answer parseError(int status, int code, String error) {
        return json(status, obj("code", code, "error", error));
    }

    // ------------------------------------------------------------------ Twitter

    private Answer twitter(String path, Map<String, String> q, String guestToken) {
        if (path.equals("/1.1/guest/activate.json")) {
            String token = randomNumeric(19);
            guestTokens.add(token);
            return ok(obj("guest_token", token));
        }
        if (!path.equals("/1.1/search/tweets.json")) return twitterError(404, 34, "Sorry, that page does not exist.");
        if (guestToken == null || !guestTokens.contains(guestToken)) return twitterError(401, 89, "Invalid or expired token.");
        String query = q.getOrDefault("q", "").trim();
        if (query.isEmpty()) return twitterError(400, 25, "Query parameters are missing.");
        int count = 15;
        try {
            count = Math.max(1, Math.min(100, Integer.parseInt(q.getOrDefault("count", "15"))));
        } catch (NumberFormatException ignored) {
        }
        String[] terms = query.split("(?i)\\s+OR\\s+");
        List<JsonObject> tweets = new ArrayList<>();
        for (JsonElement el : data.getAsJsonArray("tweets")) {
            JsonObject t = el.getAsJsonObject();
            JsonObject user = byId("twitterUsers", str(t, "user"));
            for (String term : terms) {
                if (tweetMatches(term.trim(), str(t, "text"), str(user, "screen_name"))) {
                    tweets.add(tweetJson(t, user));
                    break;
                }
            }
        }
        tweets.sort(Comparator.comparingLong((JsonObject t) -> t.get("id").getAsLong()).reversed());
        JsonArray statuses = new JsonArray();
        for (int i = 0; i < tweets.size() && i < count; i++) statuses.add(tweets.get(i));
        return ok(obj("statuses", statuses, "search_metadata", obj("query", query, "count", count)));
    }

    private static boolean tweetMatches(String term, String text, String screenName) {
        String t = term.toLowerCase(Locale.US);
        if (t.startsWith("from:")) return t.substring(5).equalsIgnoreCase(screenName);
        if (t.isEmpty()) return false;
        // "#tag" and "@name" match that whole tag or mention; a plain word matches the text.
        return Pattern.compile("(?<![\\w#@])" + Pattern.quote(t) + "(?!\\w)").matcher(text.toLowerCase(Locale.US)).find();
    }

    private JsonObject tweetJson(JsonObject t, JsonObject user) {
        SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject u = obj("id", user.get("id").getAsLong(), "id_str", str(user, "id"), "name", str(user, "name"),
                "screen_name", str(user, "screen_name"), "profile_image_url_https", str(user, "image"));
        return obj("id", t.get("id").getAsLong(), "id_str", str(t, "id"), "text", str(t, "text"),
                "created_at", f.format(new Date(hoursAgo(t))), "user", u);
    }

    private Answer twitterError(int status, int code, String message) {
        return json(status, obj("errors", arr(obj("code", code, "message", message))));
    }

    // ------------------------------------------------------------------ Facebook Graph

    private Answer facebook(String method, String path, Map<String, String> q) {
        if (!facebookTokens.contains(q.getOrDefault("access_token", ""))) {
            return json(400, obj("error", obj("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
        }
        if (!method.equals("GET")) return ok(obj("success", true));
        String[] parts = path.replaceFirst("^v\\d+\\.\\d+/", "").split("/");
        if (parts.length != 2 || !parts[1].equals("tagged")) {
            return json(400, obj("error", obj("message", "Unsupported get request.", "type", "GraphMethodException", "code", 100)));
        }
        Map<String, String> fields = graphFields(q.getOrDefault("fields", "id,message,created_time"));
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement el : data.getAsJsonArray("facebookPosts")) {
            JsonObject p = el.getAsJsonObject();
            if (str(p, "tagged").equalsIgnoreCase(parts[0])) posts.add(postJson(p, fields));
        }
        posts.sort(Comparator.comparing((JsonObject p) -> str(p, "_t")).reversed());
        JsonArray out = new JsonArray();
        for (JsonObject p : posts) {
            p.remove("_t");
            out.add(p);
        }
        return ok(obj("data", out));
    }

    /** "a,b{c,d},e" -> {a:"", b:"c,d", e:""} (top-level fields and their sub-field lists). */
    private static Map<String, String> graphFields(String spec) {
        Map<String, String> m = new LinkedHashMap<>();
        int depth = 0, start = 0;
        spec = spec + ",";
        for (int i = 0; i < spec.length(); i++) {
            char c = spec.charAt(i);
            if (c == '{') depth++;
            else if (c == '}') depth--;
            else if (c == ',' && depth == 0) {
                String f = spec.substring(start, i).trim();
                int b = f.indexOf('{');
                if (!f.isEmpty()) m.put(b < 0 ? f : f.substring(0, b), b < 0 ? "" : f.substring(b + 1, f.length() - 1));
                start = i + 1;
            }
        }
        return m;
    }

    private JsonObject postJson(JsonObject p, Map<String, String> fields) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String created = f.format(new Date(hoursAgo(p)));
        JsonObject o = obj("id", str(p, "id"), "_t", created);
        for (Map.Entry<String, String> fe : fields.entrySet()) {
            String k = fe.getKey();
            switch (k) {
                case "created_time": case "updated_time": o.addProperty(k, created); break;
                case "is_hidden": o.addProperty(k, false); break;
                case "is_published": o.addProperty(k, true); break;
                case "from": {
                    JsonObject from = obj("id", String.valueOf(Math.abs(str(p, "from").hashCode())));
                    Set<String> sub = graphFields(fe.getValue().isEmpty() ? "name" : fe.getValue()).keySet();
                    if (sub.contains("name")) from.addProperty("name", str(p, "from"));
                    if (sub.contains("picture")) from.add("picture", obj("data", obj("url", str(p, "fromPicture"))));
                    o.add("from", from);
                    break;
                }
                default:
                    if (p.has(k) && !k.equals("tagged")) o.add(k, p.get(k));
            }
        }
        return o;
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject loadData() {
        try (InputStream in = StandInServer.class.getResourceAsStream("/event.json")) {
            Reader r = in != null ? new InputStreamReader(in, StandardCharsets.UTF_8)
                    : Files.newBufferedReader(Paths.get("stubs/server/data/event.json"), StandardCharsets.UTF_8);
            try (Reader reader = r) {
                return JsonParser.parseReader(reader).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read event.json (classpath or stubs/server/data/)", e);
        }
    }

    private JsonObject byId(String list, String id) {
        if (id == null) return null;
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /** "/Date(ms)/" for that day (offset from today) at HHmm, in the event's zone. */
    private String date(int dayOffset, String hhmm) {
        int h = Integer.parseInt(hhmm.substring(0, 2)), m = Integer.parseInt(hhmm.substring(2, 4));
        long ms = today.plusDays(dayOffset).atTime(h, m).toInstant(EVENT_ZONE).toEpochMilli();
        return "/Date(" + ms + ")/";
    }

    private static String timeText(String start, String end) {
        return clock(start) + " - " + clock(end);
    }

    private static String clock(String hhmm) {
        int h = Integer.parseInt(hhmm.substring(0, 2)), m = Integer.parseInt(hhmm.substring(2, 4));
        return String.format(Locale.US, "%d:%02d %s", h % 12 == 0 ? 12 : h % 12, m, h < 12 ? "AM" : "PM");
    }

    private long hoursAgo(JsonObject o) {
        return loadTime - num(o, "hoursAgo") * 3600_000L;
    }

    private static String isoNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private String randomId(int n) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(random.nextInt(chars.length())));
        return b.toString();
    }

    private String randomNumeric(int n) {
        StringBuilder b = new StringBuilder().append(1 + random.nextInt(9));
        while (b.length() < n) b.append(random.nextInt(10));
        return b.toString();
    }

    private static String htmlDecode(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    /** obj("a", 1, "b", "x") -> {"a":1,"b":"x"} */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
        return o;
    }

    private static JsonArray arr(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) a.add(el(v));
        return a;
    }

    private static JsonArray rows(JsonArray row) {
        JsonArray a = new JsonArray();
        if (row != null) a.add(row);
        return a;
    }

    private static JsonElement el(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        return new JsonPrimitive(v.toString());
    }

    private static List<JsonObject> syncList() {
        return Collections.synchronizedList(new ArrayList<>());
    }
}
