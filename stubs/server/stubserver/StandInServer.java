// Stand-in for the fleet-monitoring server that can't be had here. It answers the app's 26 JSON
// methods (POST <base>/api/mobile/v1/<method>, see backend/ServerDriver) and its GET files (logo,
// object icons, report files), computing every reply from data.json and the request. Run it with
// `mvn -q -B test-compile exec:java@server` (127.0.0.1:8471, or the port given as first argument).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the parsed data file in memory as mutable state. Sign-in hands out a random token mapped
 * to the user, and every later call except check looks the user up by that token, so signin must
 * come before the other methods. Each POST body is recorded per method for tests, then call runs
 * under the server's lock after step moves the moving objects on by the seconds elapsed and
 * appends track points. Times in the data are seconds before server start and become unix seconds
 * through at, so alerts, news and commands dated after now stay hidden until their time passes.
 * Report files are written to a temporary directory, served under /reports/ and deleted by stop.
 */
public final class StandInServer {

    private static final String API = "/api/mobile/v1/";
    private static final int STEP = 300; // seconds between points interpolated into a stored track

    private final HttpServer http;
    private final JSONObject data; // the data file, kept in memory as the server's live state
    private final long start = now(); // every "ago" value in the data counts back from here
    private final Map<String, JSONObject> tokens = new HashMap<>(); // token -> user
    private final Map<String, JSONObject> lastRequests = new ConcurrentHashMap<>();
    private final Path reportsDir = Files.createTempDirectory("stand-in-reports");
    private long lastStep = start, nextId = 10000;

    private StandInServer(int port) throws IOException, JSONException {
        data = load();
        for (JSONObject o : list(data.optJSONArray("objects"))) {
            // A track ends at the object's last known position.
            JSONArray track = o.optJSONArray("track");
            if (track == null) o.put("track", track = new JSONArray());
            long lastAgo = track.length() > 0 ? track.getJSONObject(track.length() - 1).optLong("ago") : Long.MAX_VALUE;
            if (o.has("lat") && lastAgo > o.optLong("lastDataAgo")) {
                track.put(obj("lat", o.optDouble("lat"), "lon", o.optDouble("lon"), "ago", o.optLong("lastDataAgo")));
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- API for tests ----

    /** Starts a server on 127.0.0.1; port 0 takes a free port. */
    public static StandInServer start(int port) throws IOException {
        try {
            return new StandInServer(port);
        } catch (JSONException e) {
            throw new IOException("bad data.json", e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    /** The address as the app takes it ("127.0.0.1:<port>"). */
    public String address() { return "127.0.0.1:" + port(); }

    /** The JSON body last received for a method (e.g. "signin", "commands/send"), or null. */
    public JSONObject lastRequest(String method) { return lastRequests.get(method); }

    /** Stops the server and deletes the report files it made. */
    public void stop() {
        http.stop(0);
        try (var files = Files.list(reportsDir)) {
            files.forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
        }
        reportsDir.toFile().delete();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8471);
        System.out.println("Stand-in server at http://" + server.address() + " (users demo/demo, agro/agro2024)");
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            if ("POST".equals(x.getRequestMethod()) && path.startsWith(API)) {
                String method = path.substring(API.length());
                JSONObject reply;
                try {
                    JSONObject request = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    lastRequests.put(method, request);
                    synchronized (this) {
                        reply = call(method, request);
                    }
                } catch (JSONException e) {
                    reply = obj("errorCode", 6, "errorMessage", e.getMessage());
                } catch (RuntimeException e) {
                    reply = obj("errorCode", 4, "errorMessage", e.toString());
                }
                send(x, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(x.getRequestMethod())) {
                getFile(x, path);
            } else {
                send(x, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            x.close();
        }
    }

    private void getFile(HttpExchange x, String path) throws IOException {
        byte[] body = null;
        String type = "image/png";
        if (path.equals("/img/mobile/logo.png")) {
            body = StandInFiles.png(64, 0xFFFFFF, false);
        } else if (path.startsWith("/icons/objects/")) {
            String icon = path.substring("/icons/objects/".length());
            synchronized (this) {
                JSONObject o = find(data.optJSONArray("objects"), "icon", icon);
                if (o != null) body = StandInFiles.png(32, 0x303F9F + 0x202000 * o.optInt("iconType"), o.optBoolean("rotateIcon"));
            }
        } else if (path.startsWith("/reports/")) {
            Path file = reportsDir.resolve(path.substring("/reports/".length())).normalize();
            if (file.startsWith(reportsDir) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                type = file.toString().endsWith(".pdf") ? "application/pdf" : "application/vnd.ms-excel";
            }
        }
        if (body == null) send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(x, 200, type, body);
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        x.getResponseBody().write(body);
    }

    // ---- the 26 methods ----

    private JSONObject call(String method, JSONObject q) throws JSONException {
        step();
        long t = now(), from = q.optLong("startStamp"), to = q.optLong("stopStamp", t);
        if (method.equals("check")) return q.optString("clientId").isEmpty() ? err(3) : ok();
        if (method.equals("signin")) return signIn(q);
        JSONObject u = tokens.get(q.optString("token"));
        if (u == null) return err(2);
        long oid = q.optLong("objectId", -1);
        JSONObject o = object(u, oid);
        switch (method) {
            case "signout":
                tokens.remove(q.optString("token"));
                return ok();
            case "balanceinfo": {
                JSONObject r = copy(u.optJSONObject("balance"));
                return r.put("errorCode", 0);
            }
            case "getlistsfortree": {
                JSONArray objects = new JSONArray(), groups = new JSONArray();
                Set<Long> groupIds = new HashSet<>();
                for (JSONObject ob : objects(u)) {
                    JSONObject r = state(ob, "id");
                    for (String k : new String[]{"groupId", "name", "iconType", "IMEI", "icon", "rotateIcon"}) r.put(k, ob.opt(k));
                    objects.put(r);
                    for (long g = ob.optLong("groupId"); g != 0 && groupIds.add(g); ) g = find(data.optJSONArray("groups"), "id", g).optLong("parentGroupId");
                }
                for (JSONObject g : list(data.optJSONArray("groups"))) if (groupIds.contains(g.optLong("id"))) groups.put(g);
                return ok("companies", data.optJSONArray("companies"), "groups", groups, "objects", objects,
                        "starred", u.optJSONArray("starred") != null ? u.optJSONArray("starred") : new JSONArray(), "serverTime", t);
            }
            case "setstarred":
                u.put("starred", q.optJSONArray("starred") != null ? q.optJSONArray("starred") : new JSONArray());
                return ok();
            case "getalarms":
                return ok("alarms", alerts(u, -1, from, to));
            case "getfullupdateinfo": {
                // serverTime is unix seconds; objects that moved in the second of lastData come again (harmless),
                // alerts only once: those that started or ended after lastData.
                long last = q.optLong("lastData");
                JSONArray alarms = new JSONArray(), info = new JSONArray();
                Set<Long> touched = new HashSet<>();
                for (JSONObject a : list(data.optJSONArray("alerts"))) {
                    long s = at(a, "ago"), e = end(a);
                    if (object(u, a.optLong("oid")) != null && (s > last && s <= t || e > last)) {
                        alarms.put(alert(a));
                        touched.add(a.optLong("oid"));
                    }
                }
                for (JSONObject ob : objects(u)) {
                    if (ob.optLong("changed") >= last || touched.contains(ob.optLong("id"))) info.put(state(ob, "oid"));
                }
                return ok("allInfo", info, "alarms", alarms, "serverTime", t);
            }
            case "getalarmtrack": {
                JSONObject a = find(data.optJSONArray("alerts"), "id", q.optLong("alarmid"));
                JSONObject ob = a == null || at(a, "ago") > t ? null : object(u, a.optLong("oid"));
                if (ob == null) return err(6);
                long s = at(a, "ago") - 900, e = (end(a) > 0 ? end(a) : t) + 900;
                return ok("alarm", alert(a), "track", obj("coords", track(ob, s, e)), "stops", stops(ob, s, e));
            }
            case "getgeozoneslist":
                return ok("zones", data.optJSONArray("zones"));
            case "getgeozoneslistsfortree": {
                JSONArray zones = new JSONArray();
                for (JSONObject z : list(data.optJSONArray("zones"))) zones.put(obj("Id", z.opt("Id"), "GroupId", z.opt("GroupId"), "Name", z.opt("Name")));
                return ok("groups", data.optJSONArray("zoneGroups"), "zones", zones);
            }
            case "configurenotifications":
                saveNotifications(u, q, true);
                return ok();
            case "getnewslist": {
                List<JSONObject> news = new ArrayList<>();
                for (JSONObject n : list(data.optJSONArray("news"), u.optJSONArray("news"))) {
                    if (at(n, "ago") <= t) news.add(obj("id", n.opt("id"), "title", n.opt("title"), "text", n.opt("text"), "timestamp", at(n, "ago")));
                }
                return ok("news", newestFirst(news, "timestamp"));
            }
            case "getreportslist":
                return ok("groups", data.optJSONArray("reportGroups"));
            case "getreporteventslist":
                return ok("events", data.optJSONArray("reportEvents"));
            case "getreportdriverslist":
                return ok("drivers", data.optJSONArray("drivers"));
            case "generatereport":
                return generateReport(u, q, from, to);
            case "supportticket": {
                if (q.optString("ticketText").isBlank() || q.optString("senderEmail").isBlank()) return err(6);
                JSONArray tickets = u.optJSONArray("tickets");
                if (tickets == null) u.put("tickets", tickets = new JSONArray());
                tickets.put(q);
                addNews(u, "Support request " + tickets.length() + " received",
                        "<p>We received your request:</p><p><i>" + html(q.optString("ticketText")) + "</i></p><p>We will answer to "
                                + html(q.optString("senderEmail")) + ".</p>");
                return ok();
            }
        }
        // The methods below are about one object.
        if (o == null) return err(6);
        switch (method) {
            case "getobjectinfo": {
                long dt = q.optLong("dtStamp"), last = at(o, "lastDataAgo");
                JSONArray sensors = new JSONArray();
                for (JSONObject s : list(o.optJSONArray("sensors"))) {
                    JSONObject r = copy(s).put("infoTimeStamp", dt > 0 ? Math.min(dt, last) : last);
                    if (s.optString("ico").equals("speed.png") && moving(o)) r.put("val", o.optInt("speed") + " km/h");
                    sensors.put(r);
                }
                return ok("objectId", oid, "properties", o.optJSONArray("properties"), "sensors", sensors);
            }
            case "getobjectalarms":
                return ok("alarms", alerts(u, oid, from, to));
            case "getobjectreport": {
                JSONArray actions = new JSONArray();
                return ok("total", totals(o, from, to, actions), "actions", actions);
            }
            case "gettrack":
                return ok("track", obj("coords", track(o, from, to)), "stops", stops(o, from, to));
            case "commands/list":
                return ok("commands", commands(oid, q.optLong("startPeriodTimeStamp"), q.optLong("endPeriodTimeStamp", t)));
            case "commands/updatedlist":
                return ok("commands", commands(oid, q.optLong("lastDateTimeStamp"), t));
            case "commands/send": {
                String text = q.optString("text").trim();
                if (text.isEmpty()) return err(6);
                int channel = q.optInt("channel", 2), move = o.optInt("move");
                // GPRS reaches an online object; SMS any object not blocked. Delivery takes 3 s, the reply 5 s.
                boolean reachable = channel == 2 ? (move % 100) / 10 == 1 : move != 666 && move != 667;
                JSONArray commands = data.getJSONArray("commands");
                JSONObject c = obj("id", ++nextId, "oid", oid, "direction", "outgoing", "channel", channel, "text", text, "ago", start - t);
                commands.put(c);
                if (reachable) {
                    c.put("deliverAfter", 3);
                    commands.put(obj("id", ++nextId, "oid", oid, "direction", "incoming", "channel", channel,
                            "text", "OK " + text, "ago", start - t - 5, "deliverAfter", 0));
                }
                return ok("command", command(c));
            }
            case "commands/templates":
                return ok("templates", new JSONArray(list(data.optJSONArray("templates"), o.optJSONArray("templates"))));
            default:
                return err(6);
        }
    }

    private JSONObject signIn(JSONObject q) throws JSONException {
        JSONObject u = find(data.optJSONArray("users"), "login", q.optString("login"));
        if (u == null || !u.optString("password").equals(q.optString("password"))) return err(1);
        if (u.optInt("blocked") > 0) return err(u.optInt("blocked"));
        saveNotifications(u, q, false);
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return ok("token", token);
    }

    /** Keeps the user's notification settings; a change made from the settings is confirmed in the news. */
    private void saveNotifications(JSONObject u, JSONObject q, boolean confirm) throws JSONException {
        JSONObject c = q.optJSONObject("notificationsConfiguration_v2");
        if (c == null) return;
        String before = describe(u.optJSONObject("notifications")), after = describe(c);
        u.put("notifications", c);
        if (confirm && !after.equals(before)) addNews(u, "Notification settings changed", "<p>" + after + "</p>");
    }

    private static String describe(JSONObject c) {
        if (c == null) return "";
        StringBuilder s = new StringBuilder();
        for (String k : new String[]{"criticalAlerts", "seriousAlerts", "inessentialAlerts", "informationalAlerts", "news"}) {
            s.append(s.length() > 0 ? ", " : "").append(k).append(c.optBoolean(k + "Enabled") ? " on" : " off");
        }
        return s.toString();
    }

    private void addNews(JSONObject u, String title, String text) throws JSONException {
        JSONArray news = u.optJSONArray("news");
        if (news == null) u.put("news", news = new JSONArray());
        news.put(obj("id", ++nextId, "title", title, "text", text, "ago", start - now()));
    }

    private JSONObject generateReport(JSONObject u, JSONObject q, long from, long to) throws JSONException {
        JSONObject report = null;
        for (JSONObject g : list(data.optJSONArray("reportGroups"))) {
            JSONObject r = find(g.optJSONArray("reports"), "id", q.optString("reportid"));
            if (r != null) report = r;
        }
        String format = q.optString("fileformat");
        JSONObject trees = q.optJSONObject("trees") != null ? q.optJSONObject("trees") : new JSONObject();
        if (report == null || !format.matches("pdf|xls")) return err(6);
        int tz = Math.max(-18, Math.min(18, q.optInt("timezoneoffset")));
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.ofHours(tz));
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{report.optString("name")});
        rows.add(new String[]{"Period", f.format(Instant.ofEpochSecond(from)) + " - " + f.format(Instant.ofEpochSecond(to)), "UTC" + ZoneOffset.ofHours(tz)});
        JSONObject settings = q.optJSONObject("settings") != null ? q.optJSONObject("settings") : new JSONObject();
        for (Iterator<String> i = settings.keys(); i.hasNext(); ) {
            String id = i.next();
            rows.add(new String[]{"Option", optionName(report.optJSONArray("settings"), id), String.valueOf(settings.opt(id))});
        }
        JSONArray reportTrees = report.optJSONArray("trees");
        for (int i = 0; i < reportTrees.length(); i++) {
            String tree = reportTrees.optString(i);
            JSONArray ids = trees.optJSONArray(tree);
            if (ids == null || ids.length() == 0) return err(6);
            if (tree.equals("objects")) {
                rows.add(new String[]{"Object", "IMEI", "Distance, km", "Moving", "Parking", "Fuel, l", "Refueled, l", "Drained, l", "Events"});
                for (int j = 0; j < ids.length(); j++) {
                    JSONObject o = object(u, ids.optLong(j));
                    if (o == null) continue;
                    JSONObject s = totals(o, from, to, null);
                    rows.add(new String[]{o.optString("name"), o.optString("IMEI"), s.optString("distance"), hm(s.optLong("moveTime")),
                            hm(s.optLong("parkingTime")), s.optString("fuel"), s.optString("refielings"), s.optString("drains"),
                            String.valueOf(alerts(u, o.optLong("id"), from, to).length())});
                }
            } else {
                JSONArray source = data.optJSONArray(Map.of("events", "reportEvents", "drivers", "drivers", "geozones", "zones").get(tree));
                List<String> names = new ArrayList<>();
                for (int j = 0; j < ids.length(); j++) {
                    JSONObject item = source == null ? null : find(source, tree.equals("geozones") ? "Id" : "id", ids.optLong(j));
                    if (item != null) names.add(item.optString(tree.equals("geozones") ? "Name" : "name"));
                }
                rows.add(new String[]{Character.toUpperCase(tree.charAt(0)) + tree.substring(1), String.join(", ", names)});
            }
        }
        String name = "r" + (++nextId) + "-" + report.optString("id").replaceAll("[^A-Za-z0-9_-]", "_") + "." + format;
        try {
            Files.write(reportsDir.resolve(name), format.equals("pdf") ? StandInFiles.pdf(rows) : StandInFiles.xls(rows));
        } catch (IOException e) {
            return err(4);
        }
        return ok("link", "/reports/" + name);
    }

    private static String optionName(JSONArray options, String id) {
        for (JSONObject o : list(options)) {
            if (o.optString("id").equals(id)) return o.optString("name");
            String child = optionName(o.optJSONArray("childs"), id);
            if (!child.equals(id)) return child;
        }
        return id;
    }

    // ---- data, computed ----

    /** Moves the moving objects on since the last request: 1 degree of turn a second, at their speed. */
    private void step() throws JSONException {
        long t = now(), dt = t - lastStep;
        if (dt < 1) return;
        lastStep = t;
        for (JSONObject o : list(data.optJSONArray("objects"))) {
            if (!moving(o)) continue;
            o.put("lastDataAgo", start - t).put("changed", t);
            if (o.optInt("move") / 100 == 2) continue; // no GPS: data comes, the position does not
            double dir = (o.optDouble("direction") + dt) % 360, km = o.optDouble("speed", 40) * dt / 3600;
            double lat = o.optDouble("lat") + km * Math.cos(Math.toRadians(dir)) / 111.32;
            double lon = o.optDouble("lon") + km * Math.sin(Math.toRadians(dir)) / (111.32 * Math.cos(Math.toRadians(lat)));
            lat = Math.round(lat * 1e6) / 1e6;
            lon = Math.round(lon * 1e6) / 1e6;
            o.put("lat", lat).put("lon", lon).put("direction", dir);
            o.getJSONArray("track").put(obj("lat", lat, "lon", lon, "ago", start - t));
        }
    }

    private static boolean moving(JSONObject o) { return o.optInt("move") % 10 == 1; }

    private List<JSONObject> objects(JSONObject u) {
        JSONArray ids = u.optJSONArray("objects");
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject o : list(data.optJSONArray("objects"))) {
            if (ids == null || contains(ids, o.optLong("id"))) r.add(o);
        }
        return r;
    }

    private JSONObject object(JSONObject u, long id) {
        for (JSONObject o : objects(u)) if (o.optLong("id") == id) return o;
        return null;
    }

    /** An object's state as in the tree and in updates: its alert level is that of its worst open alert. */
    private JSONObject state(JSONObject o, String idKey) throws JSONException {
        JSONObject r = obj(idKey, o.optLong("id"), "status", level(o.optLong("id"), now()), "move", o.optInt("move"),
                "lastDataStamp", o.optInt("move") == 300 ? 0 : at(o, "lastDataAgo"), "direction", o.optDouble("direction", 0));
        if (o.has("lat")) r.put("lat", o.optDouble("lat")).put("lon", o.optDouble("lon"));
        return r;
    }

    private int level(long oid, long t) {
        int level = 5;
        for (JSONObject a : list(data.optJSONArray("alerts"))) {
            if (a.optLong("oid") == oid && at(a, "ago") <= t && (!a.has("endAgo") || at(a, "endAgo") > t)) level = Math.min(level, a.optInt("prior", 5));
        }
        return level;
    }

    /** Alerts of one object (or of all the user's, oid -1) that overlap the period, newest first. */
    private JSONArray alerts(JSONObject u, long oid, long from, long to) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject a : list(data.optJSONArray("alerts"))) {
            long s = at(a, "ago"), e = end(a);
            boolean mine = oid < 0 ? object(u, a.optLong("oid")) != null : a.optLong("oid") == oid;
            if (mine && s <= now() && s <= to && (e == 0 || e >= from)) r.add(alert(a));
        }
        return newestFirst(r, "atimeStamp");
    }

    private long end(JSONObject a) { return a.has("endAgo") && at(a, "endAgo") <= now() ? at(a, "endAgo") : 0; }

    private JSONObject alert(JSONObject a) throws JSONException {
        return obj("id", a.optLong("id"), "text", a.optString("text"), "prior", a.optInt("prior"), "atimeStamp", at(a, "ago"),
                "ztimeStamp", end(a), "oid", a.optLong("oid"), "iconName", a.optString("iconName"), "sensName", a.optString("sensName"));
    }

    /** Track points in the period: the stored ones, with points every STEP seconds between two that differ. */
    private JSONArray track(JSONObject o, long from, long to) throws JSONException {
        List<double[]> points = new ArrayList<>(); // lat, lon, time
        List<JSONObject> w = list(o.optJSONArray("track"));
        for (int i = 0; i < w.size(); i++) {
            double[] a = {w.get(i).optDouble("lat"), w.get(i).optDouble("lon"), at(w.get(i), "ago")};
            points.add(a);
            if (i + 1 == w.size()) break;
            double[] b = {w.get(i + 1).optDouble("lat"), w.get(i + 1).optDouble("lon"), at(w.get(i + 1), "ago")};
            for (double t = a[2] + STEP; t < b[2] && (a[0] != b[0] || a[1] != b[1]); t += STEP) {
                double k = (t - a[2]) / (b[2] - a[2]);
                points.add(new double[]{a[0] + k * (b[0] - a[0]), a[1] + k * (b[1] - a[1]), t});
            }
        }
        points.removeIf(p -> p[2] < from || p[2] > to);
        JSONArray coords = new JSONArray();
        double dst = 0;
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i), prev = points.get(Math.max(0, i - 1)), next = points.get(Math.min(points.size() - 1, i + 1));
            dst += km(prev, p);
            double dir = i > 0 ? bearing(prev, p) : bearing(p, next);
            coords.put(obj("lat", Math.round(p[0] * 1e6) / 1e6, "lon", Math.round(p[1] * 1e6) / 1e6, "st", level(o.optLong("id"), (long) p[2]), "dst", Math.round(dst * 100) / 100.0,
                    "dir", Math.round(dir), "dtStamp", (long) p[2]));
        }
        return coords;
    }

    private JSONArray stops(JSONObject o, long from, long to) throws JSONException {
        JSONArray r = new JSONArray();
        for (JSONObject s : list(o.optJSONArray("stops"))) {
            long t = at(s, "ago");
            if (t <= to && t + s.optLong("duration") >= from) r.put(obj("lat", s.opt("lat"), "lon", s.opt("lon"), "dtStamp", t, "duration", s.optLong("duration")));
        }
        return r;
    }

    /** Summary of the actions that start in the period; the actions go into actionsOut when given. */
    private JSONObject totals(JSONObject o, long from, long to, JSONArray actionsOut) throws JSONException {
        double distance = 0, fuel = 0, refuel = 0, drain = 0;
        long moveTime = 0, parkingTime = 0;
        for (JSONObject a : list(o.optJSONArray("actions"))) {
            long t = at(a, "ago");
            if (t < from || t > to || t > now()) continue;
            String name = a.optString("actionName");
            distance += a.optDouble("distance", 0);
            fuel += a.optDouble("fuel", 0);
            if (name.contains("Driving")) moveTime += a.optLong("duration");
            if (name.contains("Parking")) parkingTime += a.optLong("duration");
            if (name.contains("Refueling")) refuel += a.optDouble("actionDoubleValue", 0);
            if (name.contains("Drain")) drain += a.optDouble("actionDoubleValue", 0);
            if (actionsOut != null) {
                JSONObject r = copy(a).put("startStamp", t);
                r.remove("ago");
                actionsOut.put(r);
            }
        }
        return obj("distance", round(distance), "moveTime", moveTime, "parkingTime", parkingTime, "fuel", round(fuel),
                "refielings", round(refuel), "drains", round(drain));
    }

    /** Commands of an object created in the period (and not in the future), newest first. */
    private JSONArray commands(long oid, long from, long to) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject c : list(data.optJSONArray("commands"))) {
            long t = at(c, "ago");
            if (c.optLong("oid") == oid && t >= from && t <= to && t <= now()) r.add(command(c));
        }
        return newestFirst(r, "createDateTimeStamp");
    }

    /** A command is delivered deliverAfter seconds after its creation; without deliverAfter, never. */
    private JSONObject command(JSONObject c) throws JSONException {
        long t = at(c, "ago"), delay = c.optLong("deliverAfter", -1);
        return obj("id", c.optLong("id"), "direction", c.optString("direction"), "createDateTimeStamp", t,
                "operationDateTimeStamp", delay >= 0 && t + delay <= now() ? t + delay : 0, "channel", c.optInt("channel", 2), "text", c.optString("text"));
    }

    // ---- helpers ----

    private static JSONObject load() throws IOException, JSONException {
        try (InputStream in = StandInServer.class.getResourceAsStream("data.json")) {
            byte[] bytes = in != null ? in.readAllBytes() : Files.readAllBytes(Path.of("stubs/server/stubserver/data.json"));
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        }
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    /** The unix time of an "ago" value of the data. */
    private long at(JSONObject o, String agoKey) { return start - o.optLong(agoKey); }

    private static JSONObject obj(Object... keysAndValues) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject ok(Object... keysAndValues) {
        Object[] all = Arrays.copyOf(keysAndValues, keysAndValues.length + 2);
        all[keysAndValues.length] = "errorCode";
        all[keysAndValues.length + 1] = 0;
        return obj(all);
    }

    private static JSONObject err(int code) { return obj("errorCode", code); }

    private static JSONObject copy(JSONObject o) throws JSONException { return new JSONObject(o == null ? "{}" : o.toString()); }

    /** The objects of one or more arrays (null arrays are skipped). */
    private static List<JSONObject> list(JSONArray... arrays) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONArray a : arrays) for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) r.add(a.optJSONObject(i));
        return r;
    }

    private static boolean contains(JSONArray a, long value) {
        for (int i = 0; i < a.length(); i++) if (a.optLong(i) == value) return true;
        return false;
    }

    private static JSONObject find(JSONArray a, String key, Object value) {
        for (JSONObject o : list(a)) if (String.valueOf(o.opt(key)).equals(String.valueOf(value))) return o;
        return null;
    }

    private static JSONArray newestFirst(List<JSONObject> l, String key) {
        l.sort(Comparator.comparingLong((JSONObject o) -> o.optLong(key)).reversed());
        return new JSONArray(l);
    }

    private static double km(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private static double bearing(double[] a, double[] b) {
        double y = (b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), x = b[0] - a[0];
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    private static double round(double v) { return Math.round(v * 10) / 10.0; }

    private static String hm(long seconds) { return String.format("%d:%02d", seconds / 3600, seconds / 60 % 60); }

    private static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }
}
