// Stand-in for the app's cloud server (tracks.example/cr/jspp/*.jsp, Qiniu token, upload and photo host, feedback): JDK HttpServer on 127.0.0.1, JSON through fastjson, data in memory.
package cloudserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CloudServer {
    private final HttpServer server;
    private final ExecutorService executor;

    private long nextRouteId = 10001;
    private long nextGroupId = 501;
    private final Map<Long, Map<String, Object>> routes = new LinkedHashMap<>();
    private final List<Map<String, Object>> shares = new ArrayList<>();          // {srid, gid, time}
    private final Map<Long, Set<String>> stars = new HashMap<>();
    private final Map<Long, List<Map<String, Object>>> reviews = new HashMap<>();
    private final Map<Long, Map<String, Object>> groups = new LinkedHashMap<>();
    private final Map<Long, Set<String>> members = new HashMap<>();
    private final List<Object> sharedMarkers = new ArrayList<>();
    private final Map<String, Boolean> broadcasts = new HashMap<>();
    private final Map<String, List<Object>> livePositions = new HashMap<>();
    private final List<Map<String, String>> payments = new ArrayList<>();
    private final List<Map<String, String>> feedbacks = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, byte[]> photos = new HashMap<>();

    private CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static CloudServer start(int port) {
        try {
            CloudServer cloud = new CloudServer(port);
            cloud.server.start();
            return cloud;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the cloud server on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Points the hosts the app reads at this server. */
    public void useForApp() {
        String http = "http://127.0.0.1:" + port();
        System.setProperty("chinahiking.cloudHost", "127.0.0.1:" + port());
        System.setProperty("chinahiking.tokenHost", http);
        System.setProperty("chinahiking.photoHost", http + "/photos");
        System.setProperty("chinahiking.feedbackHost", http);
        System.setProperty("qiniu.upload.url", http + "/qiniu/upload");
    }

    public static void main(String[] args) {
        CloudServer cloud = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Cloud server on http://127.0.0.1:" + cloud.port() + "/cr/jspp/ (run the app with -Dchinahiking.cloudHost=127.0.0.1:"
                + cloud.port() + " -Dchinahiking.tokenHost=http://127.0.0.1:" + cloud.port()
                + " -Dchinahiking.photoHost=http://127.0.0.1:" + cloud.port() + "/photos -Dchinahiking.feedbackHost=http://127.0.0.1:"
                + cloud.port() + " -Dqiniu.upload.url=http://127.0.0.1:" + cloud.port() + "/qiniu/upload)");
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/photos/")) {
                byte[] photo;
                synchronized (this) {
                    photo = photos.get(path.substring("/photos/".length()));
                }
                if (photo == null) send(ex, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "image/jpeg", photo);
                return;
            }
            String reply;
            synchronized (this) {
                reply = answer(path, q, body, ex.getRequestHeaders().getFirst("Content-Type"));
            }
            if (reply == null) send(ex, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
            else if (reply.startsWith("!")) send(ex, 401, "application/json", reply.substring(1).getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String answer(String path, Map<String, String> q, byte[] body, String contentType) {
        String text = new String(body, StandardCharsets.UTF_8);
        switch (path) {
            case "/cr/jspp/qiniu/GetQiniuToken.jsp": {
                String tk = "tk" + Long.toHexString(System.nanoTime());
                tokens.add(tk);
                return "{\"tk\":" + json(tk) + "}";
            }
            case "/qiniu/upload":
                return upload(body, contentType);
            case "/z3/jsp2/androidFeedback.jsp":
                feedbacks.add(q);
                return "{\"total\":1}";
            case "/cr/jspp/uploadRouteToShare.jsp":
                return uploadRoute(obj(text));
            case "/cr/jspp/shareRouteWithGroup.jsp":
                return shareRoute(num(q.get("ri")), num(q.get("gi")));
            case "/cr/jspp/getSharedRoutes2.jsp":
                return sharedRoutes(num(q.get("gi")), num(q.get("st")));
            case "/cr/jspp/getStarsReviews.jsp":
                return starsReviews(num(q.get("gi")));
            case "/cr/jspp/getSharedRouteDetail.jsp":
                return routeDetail(num(q.get("ri")));
            case "/cr/jspp/uploadGroupRouteStar.jsp": {
                Set<String> s = stars.computeIfAbsent(num(q.get("ri")), k -> new LinkedHashSet<>());
                if ("1".equals(q.get("st"))) s.add(q.get("ai"));
                else s.remove(q.get("ai"));
                return response(0, s.size(), "", 0);
            }
            case "/cr/jspp/getSharedRouteReviews.jsp": {
                long mt = num(q.get("mt"));
                List<Object> newer = new ArrayList<>();
                for (Map<String, Object> r : reviews.getOrDefault(num(q.get("ri")), new ArrayList<>())) {
                    if (num(r.get("makeTime")) > mt) newer.add(r);
                }
                return response(0, newer.size(), json(newer), 0);
            }
            case "/cr/jspp/uploadGroupRouteReview.jsp": {
                Map<String, Object> r = obj(text);
                reviews.computeIfAbsent(num(r.get("srid")), k -> new ArrayList<>()).add(r);
                return response(0, 1, "", num(r.get("makeTime")));
            }
            case "/cr/jspp/renameSharedRoute.jsp": {
                Map<String, Object> route = routes.get(num(q.get("ri")));
                if (route == null) return response(1, 0, "Route not found", 0);
                if (!String.valueOf(route.get("aid")).equals(q.get("im"))) return response(2, 0, "Not the route's author", 0);
                route.put("rnm", q.get("nm"));
                route.put("dsc", q.get("dc"));
                route.put("rtp", num(q.get("tp")));
                return response(0, 1, "", 0);
            }
            case "/cr/jspp/uploadGroupBuilding.jsp":
                return buildGroup(obj(text));
            case "/cr/jspp/uploadGroupJoining.jsp":
                return joinGroup(obj(text));
            case "/cr/jspp/leaveGroup.jsp":
                return leaveGroup(obj(text));
            case "/cr/jspp/shareMarkersToGroup.jsp": {
                if (!groups.containsKey(num(q.get("gi")))) return response(1, 0, "Group not found", 0);
                List<Object> markers = list(text);
                for (Object m : markers) {
                    Map<String, Object> marker = new LinkedHashMap<>(cast(m));
                    marker.put("gid", num(q.get("gi")));
                    marker.put("aid", q.get("ai"));
                    marker.put("nickname", q.get("nn"));
                    sharedMarkers.add(marker);
                }
                return response(0, markers.size(), "", System.currentTimeMillis());
            }
            case "/cr/jspp/doLiveBroadcast.jsp": {
                String d = q.get("d");
                boolean on = "1".equals(q.get("do"));
                broadcasts.put(d, on);
                return response(0, 1, on ? "http://127.0.0.1:" + port() + "/cr/jspp/live.jsp?d=" + d : "", System.currentTimeMillis());
            }
            case "/cr/jspp/live.jsp":
                return "{\"d\":" + json(q.get("d")) + ",\"live\":" + Boolean.TRUE.equals(broadcasts.get(q.get("d")))
                        + ",\"positions\":" + json(livePositions.getOrDefault(q.get("d"), new ArrayList<>())) + "}";
            case "/cr/jspp/uploadLivePosition.jsp":
                livePositions.computeIfAbsent(q.get("ai") + Long.toHexString(num(q.get("bt"))), k -> new ArrayList<>()).add(parse(text));
                return response(0, 1, "", System.currentTimeMillis());
            case "/cr/jspp/checkPay.jsp":
                return response(0, 0, "No payment", 0);
            case "/cr/jspp/uploadPayment.jsp":
                payments.add(q);
                return response(0, 1, "", System.currentTimeMillis());
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- routes

    private String uploadRoute(Map<String, Object> route) {
        long srid = 0;
        for (Map.Entry<Long, Map<String, Object>> e : routes.entrySet()) {
            Map<String, Object> old = e.getValue();
            if (String.valueOf(old.get("aid")).equals(String.valueOf(route.get("aid"))) && num(old.get("bgt")) == num(route.get("bgt"))) {
                srid = e.getKey();
            }
        }
        if (srid == 0) srid = nextRouteId++;
        route.put("srid", srid);
        // Photos are served by key aid/takeTime, the key the app uploads them under.
        Object photoList = route.get("phl");
        if (photoList instanceof List) {
            for (Object p : (List<?>) photoList) {
                Map<String, Object> photo = cast(p);
                photo.put("path", String.valueOf(num(photo.get("takeTime"))));
            }
        }
        routes.put(srid, route);
        return response(0, 1, String.valueOf(srid), System.currentTimeMillis());
    }

    private String shareRoute(long srid, long gid) {
        if (!routes.containsKey(srid)) return response(1, 0, "Route not found", 0);
        if (gid != 0 && !groups.containsKey(gid)) return response(2, 0, "Group not found", 0);
        for (Map<String, Object> s : shares) {
            if (num(s.get("srid")) == srid && num(s.get("gid")) == gid) return response(0, 2, "Already shared", num(s.get("time")));
        }
        long time = System.currentTimeMillis();
        for (Map<String, Object> s : shares) time = Math.max(time, num(s.get("time")) + 1);
        Map<String, Object> share = new LinkedHashMap<>();
        share.put("srid", srid);
        share.put("gid", gid);
        share.put("time", time);
        shares.add(share);
        return response(0, 1, "", time);
    }

    /** Routes shared to the group: newest first when st is 0, else those shared after st, oldest first. */
    private String sharedRoutes(long gid, long st) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> s : shares) {
            if (num(s.get("gid")) != gid || num(s.get("time")) <= st) continue;
            Map<String, Object> route = new LinkedHashMap<>(routes.get(num(s.get("srid"))));
            route.remove("pts");
            route.remove("mkl");
            route.remove("phl");
            route.put("sgid", gid);
            route.put("sht", num(s.get("time")));
            putCounts(route, num(s.get("srid")));
            list.add(route);
        }
        if (st <= 1000) java.util.Collections.reverse(list);
        return response(0, list.size(), json(list), list.isEmpty() ? st : System.currentTimeMillis());
    }

    private String starsReviews(long gid) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> s : shares) {
            if (num(s.get("gid")) != gid) continue;
            long srid = num(s.get("srid"));
            Map<String, Object> counts = new LinkedHashMap<>();
            counts.put("sid", srid);
            counts.put("str", stars.getOrDefault(srid, new HashSet<>()).size());
            counts.put("rvw", reviews.getOrDefault(srid, new ArrayList<>()).size());
            counts.put("shr", countShares(srid));
            list.add(counts);
        }
        return response(0, list.size(), json(list), System.currentTimeMillis());
    }

    /** An unknown route comes back with an empty author and points, which the app shows as "route not found". */
    private String routeDetail(long srid) {
        Map<String, Object> route = routes.get(srid);
        Map<String, Object> detail = new LinkedHashMap<>();
        if (route == null) {
            detail.put("srid", srid);
            detail.put("aid", "");
            detail.put("pts", "");
        } else {
            detail.putAll(route);
            putCounts(detail, srid);
        }
        // A route without markers or photos still answers both lists, empty.
        detail.putIfAbsent("mkl", new ArrayList<>());
        detail.putIfAbsent("phl", new ArrayList<>());
        return response(0, 1, json(detail), System.currentTimeMillis());
    }

    private void putCounts(Map<String, Object> route, long srid) {
        route.put("sta", stars.getOrDefault(srid, new HashSet<>()).size());
        route.put("rvw", reviews.getOrDefault(srid, new ArrayList<>()).size());
        route.put("shr", countShares(srid));
    }

    private int countShares(long srid) {
        int n = 0;
        for (Map<String, Object> s : shares) if (num(s.get("srid")) == srid) n++;
        return n;
    }

    // ---------------------------------------------------------------- groups

    private Map<String, Object> findGroup(Object groupNo) {
        for (Map<String, Object> g : groups.values()) {
            if (String.valueOf(g.get("groupNo")).equals(String.valueOf(groupNo))) return g;
        }
        return null;
    }

    private String publicGroup(Map<String, Object> g) {
        Map<String, Object> shown = new LinkedHashMap<>(g);
        shown.remove("password");
        return json(shown);
    }

    private String buildGroup(Map<String, Object> group) {
        if (findGroup(group.get("groupNo")) != null) return response(10, 1, "Group number exists", 0);
        long sgid = nextGroupId++;
        long time = System.currentTimeMillis();
        group.put("sgid", sgid);
        group.put("makeTime", time);
        groups.put(sgid, group);
        members.computeIfAbsent(sgid, k -> new LinkedHashSet<>()).add(String.valueOf(group.get("aid")));
        return response(0, 1, String.valueOf(sgid), time);
    }

    private String joinGroup(Map<String, Object> request) {
        Map<String, Object> g = findGroup(request.get("groupNo"));
        if (g == null) return response(0, 10, "Group not found", 0);
        if (!String.valueOf(g.get("password")).equals(String.valueOf(request.get("password")))) {
            return response(11, 0, "Wrong password", 0);
        }
        boolean added = members.computeIfAbsent(num(g.get("sgid")), k -> new LinkedHashSet<>()).add(String.valueOf(request.get("aid")));
        return response(0, added ? 1 : 0, publicGroup(g), num(g.get("makeTime")));
    }

    private String leaveGroup(Map<String, Object> request) {
        long sgid = num(request.get("sgid"));
        Map<String, Object> g = groups.get(sgid);
        if (g == null) return response(0, -10, json(request), 0);
        Set<String> m = members.get(sgid);
        if (m == null || !m.remove(String.valueOf(request.get("aid")))) return response(0, -5, publicGroup(g), 0);
        if (m.isEmpty()) {
            groups.remove(sgid);
            members.remove(sgid);
            return response(0, 2, publicGroup(g), 0);
        }
        return response(0, 1, publicGroup(g), 0);
    }

    // ---------------------------------------------------------------- Qiniu upload

    private String upload(byte[] body, String contentType) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return "!{\"error\":\"not multipart\"}";
        byte[] boundary = ("--" + contentType.substring(b + 9)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int n = head.indexOf("name=\"");
            String name = head.substring(n + 6, head.indexOf('"', n + 6));
            byte[] data = new byte[next - 2 - (headEnd + 4)];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            parts.put(name, data);
            pos = next;
        }
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : null;
        // A token is accepted only if an earlier GetQiniuToken.jsp call on this server issued it,
        // and it stays valid for as long as the server runs. Qiniu, unlike this stub, checks the
        // token's signature and the deadline in its upload policy.
        if (token == null || !tokens.contains(token)) return "!{\"error\":\"bad token\"}";
        // In Qiniu's form upload the key field is optional, and when there is no key or save
        // template the file hash is used as the key. This stub instead rejects a request without a
        // key with status 401.
        if (!parts.containsKey("key") || !parts.containsKey("file")) return "!{\"error\":\"key and file expected\"}";
        String key = new String(parts.get("key"), StandardCharsets.UTF_8);
        photos.put(key, parts.get("file"));
        // The returned hash is the hex of Arrays.hashCode over the file bytes. Qiniu returns a
        // content etag instead, so hashes from this stub do not match the ones the real service
        // gives for the same file.
        return "{\"key\":" + json(key) + ",\"hash\":" + json(Integer.toHexString(java.util.Arrays.hashCode(parts.get("file")))) + "}";
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- helpers

    private static String response(int errorCode, int recordsNumber, String message, long latestTime) {
        return "{\"errorCode\":" + errorCode + ",\"recordsNumber\":" + recordsNumber + ",\"message\":" + json(message)
                + ",\"latestTime\":" + latestTime + "}";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o == null || "".equals(o)) return 0;
        try {
            return Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return (long) Double.parseDouble(o.toString().trim());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    private static Map<String, Object> obj(String text) {
        Object o = parse(text);
        return o instanceof Map ? cast(o) : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(String text) {
        Object o = parse(text);
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    // ---------------------------------------------------------------- JSON

    static String json(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }

    static Object parse(String text) {
        return JSON.parse(text, Feature.OrderedField);
    }
}
