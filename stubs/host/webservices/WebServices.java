/*
 * Stand-in for the web services the app reads over HTTP: home-page lists (tabs, recommended, live,
 * TV, programs, records), search, follow state and follow/unfollow, program subscriptions, channel
 * and activity info, record likes and subtitles, the update query and download, the push list, and the upload
 * addresses (data report, feedback, crash log, user report). Over HTTPS it also serves the billing
 * stand-in (Billing, which answers unpaid) and a plain register stand-in with its register page.
 *
 * It listens on 127.0.0.1:80 and :443; stubs/hosts points the app's *.example hosts here
 * (-Djdk.net.hosts.file). Data comes from the files in stubs/web/webservices; follow state,
 * subscriptions, likes, subtitles and uploads are kept in memory until reset().
 */
package webservices;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import fi.iki.elonen.NanoHTTPD;

public final class WebServices {
    private static final String DATA = "/webservices/";
    private static final char[] STORE_PASS = "standin".toCharArray();
    private static final String RUNNING = "webservices.running";
    private static WebServices sInstance;

    /** Each upload received: its path, then its parameters. */
    public final List<String> uploads = Collections.synchronizedList(new ArrayList<String>());
    public final Billing billing = new Billing();
    private final Register register = new Register();

    private JsonArray lives;
    private JsonArray programs;
    private JsonArray records;
    private JsonObject update;
    private final Map<Long, Set<Long>> follows = new HashMap<Long, Set<Long>>();
    private final Map<Long, Set<Long>> subscriptions = new HashMap<Long, Set<Long>>();
    private final Map<String, Set<Long>> judged = new HashMap<String, Set<Long>>();
    private final List<JsonObject> subtitles = new ArrayList<JsonObject>();

    private WebServices() {
        reset();
    }

    /**
     * Starts the servers once per JVM and makes HTTPS clients trust the stand-in's certificate.
     */
    public static synchronized WebServices start() throws Exception {
        if (sInstance == null) {
            WebServices services = new WebServices();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(resource("tls.p12"), STORE_PASS);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, STORE_PASS);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

            // A test sandbox has its own copy of this class: the copy that starts last serves.
            Object[] running = (Object[]) System.getProperties().get(RUNNING);
            if (running != null) {
                for (Object server : running) {
                    server.getClass().getMethod("stop").invoke(server);
                }
            }
            Server http = services.new Server(80);
            Server https = services.new Server(443);
            https.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, keys), null);
            bind(http);
            bind(https);
            System.getProperties().put(RUNNING, new Object[]{http, https});
            sInstance = services;
        }
        return sInstance;
    }

    /** Waits up to a minute for the port, which another test run on this machine may hold. */
    private static void bind(NanoHTTPD server) throws Exception {
        for (int i = 0; ; i++) {
            try {
                server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
                return;
            } catch (IOException e) {
                if (i >= 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Reloads the data files and forgets follows, subscriptions, likes, uploads and orders. */
    public synchronized void reset() {
        lives = parse("lives.json").getAsJsonArray();
        programs = parse("programs.json").getAsJsonArray();
        records = parse("records.json").getAsJsonArray();
        update = parse("update.json").getAsJsonObject();
        follows.clear();
        subscriptions.clear();
        judged.clear();
        subtitles.clear();
        uploads.clear();
        billing.reset();
        register.reset();
    }

    private final class Server extends NanoHTTPD {
        Server(int port) {
            super("127.0.0.1", port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            Map<String, String> params = new HashMap<String, String>();
            try {
                Map<String, String> files = new HashMap<String, String>();
                if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
                    session.parseBody(files);
                }
                for (Map.Entry<String, List<String>> e : session.getParameters().entrySet()) {
                    params.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
                }
                // a raw body comes as text; each multipart part with a type, as a temporary file: keep its text
                for (Map.Entry<String, String> f : files.entrySet()) {
                    params.put(f.getKey(), f.getKey().equals("postData") ? f.getValue()
                            : new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(f.getValue())), StandardCharsets.UTF_8));
                }
                return answer(session.getUri(), params, session.getHeaders().get("range"));
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
            }
        }
    }

    private synchronized NanoHTTPD.Response answer(String path, Map<String, String> p, String range) throws Exception {
        String file = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/static/") && file.endsWith("LiveData.jsonp")) {
            String category = file.substring(0, file.indexOf("LiveData")).replace("recommend", "");
            return jsonp(p.containsKey("callback") ? p.get("callback") : file.substring(0, file.indexOf('.')),
                    groups(category.isEmpty() ? livesWhere("recommend", "true") : livesWhere("category", category)));
        }
        switch (path) {
            case "/static/data":
                return json("TVLive".equals(p.get("dstr")) ? list(livesWhere("category", "tv"))
                        : groups(livesWhere("recommend", "true")));
            case "/pad/5.0":
                return json(parse("tabs.json"));
            case "/live/liveV2List":
                return json(list(livesOfTab(p.get("tabId"), p.get("subTabId"))));
            case "/live/search":
                return json(list(search(p.get("content"))));
            case "/live/liveInfo":
                return json(data(liveOf("sid", p.get("sid"))));
            case "/live/follow":
                return json(code(follow(num(p.get("uid")), num(p.get("liveId")), "1".equals(p.get("cancel"))) ? "1" : "0"));
            case "/live/followStatus":
                return json(data(followStatus(num(p.get("uid")), num(p.get("liveId")))));
            case "/live/anchorsWithLiveInfos":
                return json(list(followedAnchors(num(p.get("uid")))));
            case "/allProgramFile":
                return json(programLists());
            case "/program/userSubProgramIdListJsonP":
                return jsonp(p.get("callback"), list(ids(subscriptions, num(p.get("uid")))));
            case "/program/subscribeJSonP":
                JsonObject result = new JsonObject();
                result.addProperty("result", subscribe(num(p.get("uid")), num(p.get("aid")), "1".equals(p.get("cancel"))));
                return jsonp(p.get("callback"), result);
            case "/1.0/iphone/channelInfoOfLiveUid":
                return json(channelInfoOfLiveUid(parse(p.get("data")).getAsJsonObject()));
            case "/api/a/actBaseinfo":
                return json(activity(p.get("aid")));
            case "/check4update":
                return checkUpdate(p.get("sv"));
            case "/mobile/app-android/push":
            case "/mobile/app-android/push_debug":
                return json(parse("push.json"));
            default:
                break;
        }
        if (path.startsWith("/video/") || path.startsWith("/barrage/") || path.equals("/incresePlayTimes.do")) {
            return json(records(path, parse(p.get("data")).getAsJsonObject()));
        }
        if (path.equals("/liveshow/update.xml")) {
            String apk = "/liveshow/" + update.get("apk").getAsString();
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/xml",
                    "<update version=\"" + update.get("version").getAsString() + "\"><apk url=\"" + apk
                            + "\" hash=\"{md5}" + md5(bytes(update.get("apk").getAsString())) + "\"/></update>");
        }
        if (path.startsWith("/liveshow/") && file.equals(update.get("apk").getAsString())) {
            return download(bytes(file), range);
        }
        if (path.startsWith("/thumb/")) {
            byte[] png = bytes("thumb.png");
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "image/png",
                    new ByteArrayInputStream(png), png.length);
        }
        if (path.startsWith("/ut/") || path.equals("/iap_list.php")) {
            return text(billing.answer(path, p, parse("products.json").getAsJsonArray()));
        }
        if (path.equals("/reg/mix/mobile/index.do")) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8",
                    register.page(new String(bytes("register.html"), StandardCharsets.UTF_8)));
        }
        if (path.startsWith("/message/oauth/client/")) {
            return text(register.answer(file, p, bytes("thumb.png")));
        }
        if (path.equals("/c.gif") || path.equals("/post") || path.equals("/report")
                || path.equals("/reportSubmit!clientReport.action") || path.startsWith("/crashreport/")) {
            uploads.add(path + " " + p);
            return text("ok");
        }
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "not found");
    }

    // Lists

    private List<JsonObject> livesWhere(String key, String value) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : lives) {
            JsonObject live = e.getAsJsonObject();
            if (live.has(key) && live.get(key).getAsString().equals(value)) {
                out.add(live);
            }
        }
        return out;
    }

    /** A tab lists its own lives; a sub tab (subTabId differing from tabId) only those tagged with it. */
    private List<JsonObject> livesOfTab(String tabId, String subTabId) {
        List<JsonObject> out = livesWhere("tabId", tabId);
        if (subTabId != null && !subTabId.equals(tabId)) {
            out.retainAll(livesWhere("subTabId", subTabId));
        }
        return out;
    }

    private List<JsonObject> search(String keyword) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        String k = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        for (JsonElement e : lives) {
            JsonObject live = e.getAsJsonObject();
            if (!k.isEmpty() && (live.get("liveName").getAsString().toLowerCase(Locale.ROOT).contains(k)
                    || live.get("nick").getAsString().toLowerCase(Locale.ROOT).contains(k))) {
                out.add(live);
            }
        }
        return out;
    }

    private JsonObject liveOf(String key, String value) {
        List<JsonObject> found = livesWhere(key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Programs on air in pOList, the others in pTList. */
    private JsonObject programLists() {
        JsonArray on = new JsonArray();
        JsonArray later = new JsonArray();
        for (JsonElement e : programs) {
            JsonObject program = e.getAsJsonObject().deepCopy();
            program.addProperty("subNum", String.valueOf(program.get("subNum").getAsInt() + subscribers(program.get("aid").getAsLong())));
            ("1".equals(program.get("status").getAsString()) ? on : later).add(program);
        }
        JsonObject out = new JsonObject();
        out.add("pOList", on);
        out.add("pTList", later);
        return out;
    }

    private JsonObject activity(String aid) {
        JsonObject out = new JsonObject();
        for (JsonElement e : programs) {
            JsonObject program = e.getAsJsonObject();
            if (program.get("aid").getAsString().equals(aid)) {
                JsonObject view = new JsonObject();
                view.addProperty("aid", aid);
                view.addProperty("channelId", program.get("sid").getAsLong());
                view.addProperty("subChannelId", program.get("ssid").getAsLong());
                view.addProperty("name", program.get("name").getAsString());
                view.addProperty("thumb", program.get("bigThumb").getAsString());
                view.addProperty("type", program.get("type").getAsInt());
                view.addProperty("startTime", program.get("startTime").getAsLong() * 1000); // in ms, as informs read it
                out.addProperty("returnCode", "0");
                out.add("activityView", view);
                return out;
            }
        }
        out.addProperty("returnCode", "1");
        return out;
    }

    // Follow state and subscriptions

    private boolean follow(long uid, long liveId, boolean cancel) {
        if (uid <= 0 || liveOf("liveId", String.valueOf(liveId)) == null) {
            return false;
        }
        if (cancel) {
            ids(follows, uid).remove(liveId);
        } else {
            ids(follows, uid).add(liveId);
        }
        return true;
    }

    private JsonObject followStatus(long uid, long liveId) {
        JsonObject out = new JsonObject();
        out.addProperty("followed", ids(follows, uid).contains(liveId) ? "1" : "0");
        out.addProperty("users", String.valueOf(followers(liveId)));
        return out;
    }

    private int followers(long liveId) {
        int n = 0;
        for (Set<Long> ids : follows.values()) {
            n += ids.contains(liveId) ? 1 : 0;
        }
        return n;
    }

    private List<JsonObject> followedAnchors(long uid) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (long liveId : ids(follows, uid)) {
            JsonObject live = liveOf("liveId", String.valueOf(liveId));
            JsonObject anchor = new JsonObject();
            anchor.addProperty("uid", String.valueOf(liveId));
            anchor.addProperty("nick", live.get("nick").getAsString());
            anchor.addProperty("headUrl", live.get("thumb").getAsString());
            JsonArray infos = new JsonArray();
            infos.add(live);
            anchor.add("liveInfos", infos);
            out.add(anchor);
        }
        return out;
    }

    private boolean subscribe(long uid, long aid, boolean cancel) {
        boolean known = false;
        for (JsonElement e : programs) {
            known |= e.getAsJsonObject().get("aid").getAsLong() == aid;
        }
        if (uid <= 0 || !known) {
            return false;
        }
        Set<Long> aids = ids(subscriptions, uid);
        return cancel ? aids.remove(aid) : aids.add(aid);
    }

    private int subscribers(long aid) {
        int n = 0;
        for (Set<Long> aids : subscriptions.values()) {
            n += aids.contains(aid) ? 1 : 0;
        }
        return n;
    }

    private JsonObject channelInfoOfLiveUid(JsonObject data) {
        JsonObject live = liveOf("liveId", data.get("liveUid").getAsString());
        JsonObject out = new JsonObject();
        if (live == null) {
            out.addProperty("code", "1");
            out.addProperty("message", "no such anchor");
            return out;
        }
        JsonObject info = new JsonObject();
        info.addProperty("fansCount", String.valueOf(followers(live.get("liveId").getAsLong())));
        info.addProperty("flowerCount", live.get("flowers").getAsString());
        out.addProperty("code", "0");
        out.addProperty("message", "成功返回");
        out.add("data", info);
        return out;
    }

    // Records: lists, likes, play counts and subtitles

    private JsonObject records(String path, JsonObject data) {
        JsonObject out = code("0");
        String pid = data.has("pid") ? data.get("pid").getAsString() : null;
        JsonObject record = null;
        for (JsonElement e : records) {
            if (e.getAsJsonObject().get("programId").getAsString().equals(pid)) {
                record = e.getAsJsonObject();
            }
        }
        long uid = data.has("uid") ? data.get("uid").getAsLong() : 0;
        switch (path) {
            case "/video/list":
                out.add("data", array(recordList(data)));
                return out;
            case "/barrage/add":
                subtitles.add(data);
                return out;
            case "/barrage/batchget":
                JsonArray items = new JsonArray();
                for (JsonObject s : subtitles) {
                    if (s.get("pid").getAsString().equals(pid) && s.get("timep").getAsInt() >= data.get("timep").getAsInt()
                            && items.size() < data.get("count").getAsInt()) {
                        JsonObject item = new JsonObject();
                        for (String key : new String[]{"uid", "content", "timep", "pid"}) {
                            item.addProperty(key, s.get(key).getAsString());
                        }
                        items.add(item);
                    }
                }
                out.add("data", items);
                return out;
            default:
                break;
        }
        if (record == null) {
            return code("1");
        }
        Set<Long> voters = judged.containsKey(pid) ? judged.get(pid) : new HashSet<Long>();
        judged.put(pid, voters);
        switch (path) {
            case "/barrage/like":
            case "/barrage/dislike":
                if (!voters.add(uid)) {
                    return code("1");
                }
                String key = path.endsWith("dislike") ? "bad" : "good";
                record.addProperty(key, String.valueOf(record.get(key).getAsInt() + 1));
                return out;
            case "/barrage/isLike":
                out.addProperty("judged", voters.contains(uid));
                return out;
            case "/video/getJudge":
                out.addProperty("good", record.get("good").getAsString());
                out.addProperty("bad", record.get("bad").getAsString());
                return out;
            case "/incresePlayTimes.do":
                record.addProperty("playTimes", String.valueOf(record.get("playTimes").getAsInt() + 1));
                return out;
            default:
                return code("1");
        }
    }

    /** type "popular" lists every record; sorted by the given field, largest first. */
    private List<JsonObject> recordList(JsonObject query) {
        String type = query.get("type").getAsString();
        final String sort = query.get("sort").getAsString();
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : records) {
            if (type.equals("popular") || e.getAsJsonObject().get("type").getAsString().equals(type)) {
                out.add(e.getAsJsonObject());
            }
        }
        out.sort((a, b) -> Long.compare(b.get(sort).getAsLong(), a.get(sort).getAsLong()));
        return out.subList(0, Math.min(out.size(), query.get("count").getAsInt()));
    }

    // Update

    /** 200 with the update description when sv is older than the shipped version, else 204. */
    private NanoHTTPD.Response checkUpdate(String sv) throws Exception {
        if (sv == null || compareVersions(sv, update.get("version").getAsString()) >= 0) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NO_CONTENT, NanoHTTPD.MIME_PLAINTEXT, "");
        }
        JsonObject description = new JsonObject();
        description.addProperty("link", URLEncoder.encode(update.get("link").getAsString(), "UTF-8"));
        description.addProperty("note", URLEncoder.encode(update.get("note").getAsString(), "UTF-8"));
        JsonObject out = new JsonObject();
        out.add("description", description);
        out.addProperty("r", "1");
        out.addProperty("updateInfo", "/liveshow/update.xml");
        out.addProperty("cdnl", "update-cdn.example");
        return json(out);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /** Honours "Range: bytes=N-" so an interrupted download resumes. */
    private static NanoHTTPD.Response download(byte[] body, String range) {
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = Math.min(body.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
        }
        NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(
                from > 0 ? NanoHTTPD.Response.Status.PARTIAL_CONTENT : NanoHTTPD.Response.Status.OK,
                "application/vnd.android.package-archive",
                new ByteArrayInputStream(body, from, body.length - from), body.length - from);
        if (from > 0) {
            r.addHeader("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        return r;
    }

    // Helpers

    private static Set<Long> ids(Map<Long, Set<Long>> map, long key) {
        if (!map.containsKey(key)) {
            map.put(key, new HashSet<Long>());
        }
        return map.get(key);
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static JsonObject code(String code) {
        JsonObject out = new JsonObject();
        out.addProperty("code", code);
        return out;
    }

    private static JsonObject data(JsonElement data) {
        JsonObject out = new JsonObject();
        if (data != null) {
            out.add("data", data);
        }
        return out;
    }

    private static JsonObject list(Iterable<?> items) {
        return data(array(items));
    }

    private static JsonArray array(Iterable<?> items) {
        JsonArray array = new JsonArray();
        for (Object item : items) {
            if (item instanceof JsonElement) {
                array.add((JsonElement) item);
            } else {
                array.add((Number) item);
            }
        }
        return array;
    }

    /** The nested shape of the recommended rows: {"data":[{"data":[...]}]}. */
    private static JsonObject groups(List<JsonObject> items) {
        JsonArray array = new JsonArray();
        array.add(list(items));
        return data(array);
    }

    private static NanoHTTPD.Response json(JsonElement body) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", body.toString());
    }

    private static NanoHTTPD.Response jsonp(String callback, JsonElement body) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/javascript; charset=utf-8",
                callback + "(" + body + ");");
    }

    private static NanoHTTPD.Response text(String body) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/plain; charset=utf-8", body);
    }

    private static JsonElement parse(String nameOrJson) {
        if (nameOrJson.endsWith(".json")) {
            return JsonParser.parseString(new String(bytes(nameOrJson), StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(nameOrJson);
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static InputStream resource(String name) {
        return WebServices.class.getResourceAsStream(DATA + name);
    }

    private static byte[] bytes(String name) {
        try (InputStream in = resource(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(name, e);
        }
    }
}
