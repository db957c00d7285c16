package com.bririvel.xyz.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stub server for every server the app calls: the IR index server, the ad server, the Juhe
 * APIs and the AMap IP lookup. It listens on 127.0.0.1 and answers each path from the data files
 * in stubs/data, read again on every request, by the request's parameters. Point the app at it
 * with the system property {@code stub.server} set to {@link #start()}'s origin. The pictures that
 * its answers name are on its own origin, under /img/, and all show stubs/data/picture.png.
 *
 * <p>Tests may change a top-level member of a JSON data file for this JVM with
 * {@link #override(String, String, Object)}, e.g. {@code override("ad.json", "limit", 1)}, and
 * drop all such changes with {@link #clearOverrides()}.
 */
public final class StubServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");
    private static final Map<String, Map<String, JsonElement>> OVERRIDES = new ConcurrentHashMap<>();
    private static final Map<String, Handler> ROUTES = new HashMap<>();

    static {
        ROUTES.put("/irext/indexing/list_brands", StubServer::listBrands);
        ROUTES.put("/irext/indexing/list_indexes", StubServer::listIndexes);
        ROUTES.put("/irext/operation/download_bin", StubServer::downloadBin);
        ROUTES.put("/app/pos", StubServer::adPos);
        ROUTES.put("/app/pos/v2", StubServer::adPos);
        ROUTES.put("/app/config/fiter_words", StubServer::filterWords);
        ROUTES.put("/toutiao/index", StubServer::news);
        ROUTES.put("/laohuangli/d", StubServer::almanac);
        ROUTES.put("/todayOnhistory/queryEvent.php", StubServer::historyEvents);
        ROUTES.put("/todayOnhistory/queryDetail.php", StubServer::historyDetail);
        ROUTES.put("/gnyj/query", StubServer::oil);
        ROUTES.put("/joke/content/list.php", StubServer::jokes);
        ROUTES.put("/simpleWeather/query", StubServer::weather);
        ROUTES.put("/v3/ip", StubServer::ipLocation);
    }

    private static HttpServer server;
    private static ExecutorService executor;
    private static String origin;

    private StubServer() {
    }

    /** Starts the server on a free port (or returns the running one's origin). */
    public static synchronized String start() throws IOException {
        return start(0);
    }

    /** Starts the server on {@code port} (0: a free one); returns its origin, http://127.0.0.1:PORT. */
    public static synchronized String start(int port) throws IOException {
        if (server != null) {
            return origin;
        }
        HttpServer created = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        created.setExecutor(executor);
        created.createContext("/", StubServer::serve);
        // The dispatcher thread takes its daemon flag from the thread that starts the server, so
        // a daemon starter keeps the server from holding the JVM open.
        Thread starter = new Thread(created::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
        server = created;
        origin = "http://127.0.0.1:" + created.getAddress().getPort();
        return origin;
    }

    /** Stops the server if it runs. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            origin = null;
        }
    }

    /**
     * Replaces the top-level member {@code member} of the JSON data file {@code file} (a name in
     * stubs/data) with {@code value} (turned into JSON by Gson) for every later request.
     */
    public static void override(String file, String member, Object value) {
        OVERRIDES.computeIfAbsent(file, name -> new ConcurrentHashMap<>())
                .put(member, GSON.toJsonTree(value));
    }

    /** Drops every {@link #override(String, String, Object)}. */
    public static void clearOverrides() {
        OVERRIDES.clear();
    }

    /** Runs the server until the process ends: {@code StubServer [port]}; prints its origin. */
    public static void main(String[] args) throws Exception {
        String started = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(started);
        Thread.currentThread().join();
    }

    // ---- plumbing ----

    private interface Handler {
        Reply handle(Req req) throws IOException;
    }

    private static final class Req {
        final String origin;
        final Map<String, String> params;
        final InetAddress remote;

        Req(String origin, Map<String, String> params, InetAddress remote) {
            this.origin = origin;
            this.params = params;
            this.remote = remote;
        }

        String get(String name) {
            return params.get(name);
        }

        Integer intParam(String name) {
            try {
                return Integer.valueOf(params.get(name).trim());
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(JsonElement json) {
            return new Reply(200, "application/json;charset=utf-8",
                    GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain;charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Handler handler = path.startsWith("/img/") ? StubServer::picture : ROUTES.get(path);
            if (handler == null) {
                reply = Reply.text(404, "not found: " + path);
            } else {
                // No handler looks at a key parameter, while the public Juhe and AMap APIs refuse
                // requests that lack a valid key, so a call the real services would reject gets a
                // normal answer here.
                Req req = new Req("http://" + exchange.getRequestHeaders().getFirst("Host"),
                        parseQuery(exchange.getRequestURI().getRawQuery()),
                        exchange.getRemoteAddress().getAddress());
                reply = handler.handle(req);
            }
        } catch (Exception e) {
            reply = Reply.text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
        exchange.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The stubs/data directory, looked for from the working directory upwards. */
    static Path dataDir() {
        Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        while (dir != null) {
            Path candidate = dir.resolve("stubs").resolve("data");
            if (Files.isDirectory(candidate)) {
                return candidate;
            }
            dir = dir.getParent();
        }
        throw new IllegalStateException("stubs/data not found above " + System.getProperty("user.dir"));
    }

    private static JsonObject readJson(String file) throws IOException {
        String text = new String(Files.readAllBytes(dataDir().resolve(file)), StandardCharsets.UTF_8);
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        Map<String, JsonElement> changes = OVERRIDES.get(file);
        if (changes != null) {
            for (Map.Entry<String, JsonElement> change : changes.entrySet()) {
                json.add(change.getKey(), change.getValue().deepCopy());
            }
        }
        return json;
    }

    /** Rows of a CSV data file without its header; the last column keeps any further commas. */
    private static List<String[]> readCsv(String file, int columns) throws IOException {
        List<String> lines = Files.readAllLines(dataDir().resolve(file), StandardCharsets.UTF_8);
        List<String[]> rows = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (!line.isEmpty()) {
                rows.add(line.split(",", columns));
            }
        }
        return rows;
    }

    private static Reply picture(Req req) throws IOException {
        // Every path under /img/ gets the same bytes of picture.png whatever its name, where the
        // real image hosts give a different picture for each URL.
        return new Reply(200, "image/png", Files.readAllBytes(dataDir().resolve("picture.png")));
    }

    // ---- IR index server (irext style) ----

    private static JsonObject irext(int code, String cause, JsonElement entity) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("cause", cause);
        JsonObject reply = new JsonObject();
        reply.add("status", status);
        reply.add("entity", entity);
        return reply;
    }

    private static Reply listBrands(Req req) throws IOException {
        Integer categoryId = req.intParam("categoryId");
        if (categoryId == null) {
            return Reply.json(irext(-1, "invalid categoryId", JsonNull.INSTANCE));
        }
        JsonObject data = readJson("irext.json");
        JsonObject categories = data.getAsJsonObject("categories");
        JsonArray entity = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("brands")) {
            JsonObject brand = element.getAsJsonObject();
            if (brand.get("categoryId").getAsInt() == categoryId) {
                JsonObject out = brand.deepCopy();
                out.add("categoryName", categories.get(String.valueOf(categoryId)));
                entity.add(out);
            }
        }
        return Reply.json(irext(0, "success", entity));
    }

    private static Reply listIndexes(Req req) throws IOException {
        Integer categoryId = req.intParam("categoryId");
        Integer brandId = req.intParam("brandId");
        if (categoryId == null || brandId == null) {
            return Reply.json(irext(-1, "invalid categoryId or brandId", JsonNull.INSTANCE));
        }
        JsonObject data = readJson("irext.json");
        JsonObject categories = data.getAsJsonObject("categories");
        JsonElement brandName = JsonNull.INSTANCE;
        for (JsonElement element : data.getAsJsonArray("brands")) {
            if (element.getAsJsonObject().get("id").getAsInt() == brandId) {
                brandName = element.getAsJsonObject().get("name");
            }
        }
        JsonArray entity = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("indexes")) {
            JsonObject index = element.getAsJsonObject();
            if (index.get("categoryId").getAsInt() == categoryId
                    && index.get("brandId").getAsInt() == brandId) {
                JsonObject out = index.deepCopy();
                out.add("categoryName", categories.get(String.valueOf(categoryId)));
                out.add("brandName", brandName);
                entity.add(out);
            }
        }
        return Reply.json(irext(0, "success", entity));
    }

    private static Reply downloadBin(Req req) throws IOException {
        String id = req.get("id");
        for (String[] row : readCsv("irext_bins.csv", 2)) {
            if (row[0].trim().equals(id == null ? null : id.trim())) {
                return new Reply(200, "application/octet-stream", hexBytes(row[1].trim()));
            }
        }
        return Reply.text(404, "no code set " + id);
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    // ---- ad server ----

    private static Reply adPos(Req req) throws IOException {
        JsonObject data = readJson("ad.json");
        Integer adType = req.intParam("adType");
        JsonElement position = adType == null ? null
                : data.getAsJsonObject("positions").get(String.valueOf(adType));
        JsonObject reply = new JsonObject();
        reply.addProperty("code", position == null ? 1 : 0);
        reply.add("data", position == null ? JsonNull.INSTANCE : position);
        reply.add("limit", data.get("limit"));
        return Reply.json(reply);
    }

    private static Reply filterWords(Req req) throws IOException {
        List<String> words = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir().resolve("ad_filter_words.txt"), StandardCharsets.UTF_8)) {
            String word = line.trim();
            if (!word.isEmpty() && !word.startsWith("#")) {
                words.add(word);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 200);
        reply.addProperty("msg", "success");
        reply.addProperty("data", String.join(",", words));
        return Reply.json(reply);
    }

    // ---- Juhe APIs and AMap ----

    private static JsonObject juhe(String reason, JsonElement result, int errorCode) {
        JsonObject reply = new JsonObject();
        reply.addProperty("reason", reason);
        reply.add("result", result);
        reply.addProperty("error_code", errorCode);
        return reply;
    }

    private static Reply news(Req req) throws IOException {
        List<String[]> rows = readCsv("news.csv", 7);
        String type = req.get("type");
        boolean known = false;
        for (String[] row : rows) {
            known |= row[1].equals(type);
        }
        if (!known) {
            type = "top";
        }
        Integer page = req.intParam("page");
        Integer size = req.intParam("page_size");
        int pageNo = page == null || page < 1 ? 1 : page;
        int pageSize = size == null || size < 1 || size > 30 ? 30 : size;
        List<String[]> ofType = new ArrayList<>();
        for (String[] row : rows) {
            if (row[1].equals(type)) {
                ofType.add(row);
            }
        }
        JsonArray items = new JsonArray();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(ofType.size(), pageNo * pageSize); i++) {
            String[] row = ofType.get(i);
            String key = row[0];
            int pics = Integer.parseInt(row[6].trim());
            JsonObject item = new JsonObject();
            item.addProperty("uniquekey", key);
            item.addProperty("title", row[5]);
            item.addProperty("date", row[3]);
            item.addProperty("category", row[2]);
            item.addProperty("author_name", row[4]);
            // The .example domain is reserved and resolves to no real site, so unlike the links in
            // real news results this URL opens no article.
            item.addProperty("url", "https://news.example/" + row[1] + "/" + key + ".html");
            item.addProperty("thumbnail_pic_s", pics >= 1 ? req.origin + "/img/news/" + key + "_1.png" : "");
            item.addProperty("thumbnail_pic_s02", pics >= 2 ? req.origin + "/img/news/" + key + "_2.png" : "");
            item.addProperty("thumbnail_pic_s03", pics >= 3 ? req.origin + "/img/news/" + key + "_3.png" : "");
            item.addProperty("is_content", "1");
            items.add(item);
        }
        JsonObject result = new JsonObject();
        result.addProperty("stat", "1");
        result.add("data", items);
        result.addProperty("page", String.valueOf(pageNo));
        result.addProperty("pageSize", String.valueOf(pageSize));
        return Reply.json(juhe("success!", result, 0));
    }

    private static LocalDate parseDate(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split("-");
        try {
            return parts.length == 3 ? LocalDate.of(Integer.parseInt(parts[0]),
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2])) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Reply almanac(Req req) throws IOException {
        LocalDate date = parseDate(req.get("date"));
        if (date == null) {
            return Reply.json(juhe("日期格式错误", JsonNull.INSTANCE, 206501));
        }
        JsonArray rows = readJson("laohuangli.json").getAsJsonArray("rows");
        long day = date.toEpochDay();
        // The row comes from the epoch day modulo the row count, so with three rows 2000-01-01
        // (day 10957) takes row 10957 mod 3 = 1. Only id, yangli and yinli are worked out from the
        // date, and the other fields repeat with that period instead of following the calendar as
        // a real almanac's do.
        JsonObject result = rows.get((int) Math.floorMod(day, (long) rows.size())).getAsJsonObject().deepCopy();
        // 2000-01-01 was the 55th day (戊午) of the sixty-day cycle.
        int cycle = (int) Math.floorMod(day - LocalDate.of(2000, 1, 1).toEpochDay() + 54, 60L);
        result.addProperty("id", String.valueOf(day));
        result.addProperty("yangli", date.toString());
        result.addProperty("yinli", "甲乙丙丁戊己庚辛壬癸".charAt(cycle % 10) + ""
                + "子丑寅卯辰巳午未申酉戌亥".charAt(cycle % 12) + "日");
        return Reply.json(juhe("successed", result, 0));
    }

    /** month/day as queryEvent takes it ("1/1", "01/01" or "1-1"), or null. */
    private static String monthDay(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.trim().split("[/-]");
        try {
            if (parts.length == 2) {
                int month = Integer.parseInt(parts[0]);
                int day = Integer.parseInt(parts[1]);
                if (month >= 1 && month <= 12 && day >= 1 && day <= 31) {
                    return month + "/" + day;
                }
            }
        } catch (RuntimeException ignored) {
            // falls through to null
        }
        return null;
    }

    private static Reply historyEvents(Req req) throws IOException {
        String day = monthDay(req.get("date"));
        if (day == null) {
            return Reply.json(juhe("日期格式错误", JsonNull.INSTANCE, 217701));
        }
        JsonArray result = new JsonArray();
        for (JsonElement element : readJson("history.json").getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject();
            if (day.equals(monthDay(event.get("day").getAsString()))) {
                JsonObject item = new JsonObject();
                item.addProperty("day", day);
                item.add("date", event.get("date"));
                item.add("title", event.get("title"));
                item.add("e_id", event.get("e_id"));
                result.add(item);
            }
        }
        return Reply.json(juhe("success", result, 0));
    }

    private static Reply historyDetail(Req req) throws IOException {
        String id = req.get("e_id");
        for (JsonElement element : readJson("history.json").getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject();
            if (event.get("e_id").getAsString().equals(id)) {
                JsonArray pics = event.getAsJsonArray("pics");
                JsonArray picUrl = new JsonArray();
                for (int i = 0; i < pics.size(); i++) {
                    JsonObject pic = pics.get(i).getAsJsonObject().deepCopy();
                    pic.addProperty("id", i + 1);
                    pic.addProperty("url", req.origin + pic.get("url").getAsString());
                    picUrl.add(pic);
                }
                JsonObject item = new JsonObject();
                item.add("e_id", event.get("e_id"));
                item.add("title", event.get("title"));
                item.add("content", event.get("content"));
                item.addProperty("picNo", String.valueOf(pics.size()));
                item.add("picUrl", picUrl);
                JsonArray result = new JsonArray();
                result.add(item);
                return Reply.json(juhe("success", result, 0));
            }
        }
        return Reply.json(juhe("查询不到相关信息", JsonNull.INSTANCE, 217702));
    }

    private static Reply oil(Req req) throws IOException {
        return Reply.json(juhe("success!", readJson("oil.json").get("result"), 0));
    }

    private static Reply jokes(Req req) throws IOException {
        Long time;
        try {
            time = Long.valueOf(req.get("time").trim());
        } catch (RuntimeException e) {
            time = null;
        }
        if (time == null) {
            return Reply.json(juhe("时间戳格式错误", JsonNull.INSTANCE, 209501));
        }
        Integer page = req.intParam("page");
        Integer size = req.intParam("pagesize");
        int pageNo = page == null || page < 1 ? 1 : page;
        int pageSize = size == null || size < 1 ? 1 : Math.min(size, 20);
        List<String[]> picked = new ArrayList<>();
        for (String[] row : readCsv("jokes.csv", 2)) {
            long stamp = Long.parseLong(row[0].trim());
            if (stamp < time) {
                picked.add(row);
            }
        }
        picked.sort((a, b) -> Long.compare(Long.parseLong(b[0].trim()), Long.parseLong(a[0].trim())));
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(CHINA);
        JsonArray data = new JsonArray();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(picked.size(), pageNo * pageSize); i++) {
            long stamp = Long.parseLong(picked.get(i)[0].trim());
            String content = picked.get(i)[1];
            JsonObject joke = new JsonObject();
            joke.addProperty("content", content);
            joke.addProperty("hashId", md5(content));
            joke.addProperty("unixtime", stamp);
            joke.addProperty("updatetime", format.format(Instant.ofEpochSecond(stamp)));
            data.add(joke);
        }
        JsonObject result = new JsonObject();
        result.add("data", data);
        return Reply.json(juhe("Success", result, 0));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply weather(Req req) throws IOException {
        String asked = req.get("city") == null ? "" : req.get("city").trim();
        String plain = asked.matches(".+[市区县]") ? asked.substring(0, asked.length() - 1) : asked;
        for (JsonElement element : readJson("weather.json").getAsJsonArray("cities")) {
            JsonObject city = element.getAsJsonObject();
            for (JsonElement name : city.getAsJsonArray("names")) {
                if (name.getAsString().equals(asked) || name.getAsString().equals(plain)) {
                    LocalDate today = LocalDate.now(CHINA);
                    JsonArray future = new JsonArray();
                    JsonArray days = city.getAsJsonArray("future");
                    for (int i = 0; i < days.size(); i++) {
                        JsonObject day = days.get(i).getAsJsonObject().deepCopy();
                        // Only the dates move with the current day in China. The realtime block
                        // and each day's forecast are fixed per city in weather.json, where the
                        // real service reports changing weather.
                        day.addProperty("date", today.plusDays(i).toString());
                        future.add(day);
                    }
                    JsonObject result = new JsonObject();
                    result.add("city", city.get("city"));
                    result.add("realtime", city.get("realtime"));
                    result.add("future", future);
                    return Reply.json(juhe("查询成功!", result, 0));
                }
            }
        }
        return Reply.json(juhe("暂不支持该城市", JsonNull.INSTANCE, 207301));
    }

    private static Reply ipLocation(Req req) throws IOException {
        JsonObject reply = new JsonObject();
        String ip = req.get("ip");
        boolean loopback = ip == null || ip.isEmpty() ? req.remote.isLoopbackAddress() : ip.startsWith("127.");
        if (ip == null || ip.isEmpty()) {
            ip = req.remote.getHostAddress();
        }
        JsonObject data = readJson("amap_ip.json");
        JsonObject place = loopback ? data.getAsJsonObject("loopback") : null;
        if (place == null) {
            for (Map.Entry<String, JsonElement> prefix : data.getAsJsonObject("prefixes").entrySet()) {
                if (ip.startsWith(prefix.getKey())) {
                    place = prefix.getValue().getAsJsonObject();
                }
            }
        }
        reply.addProperty("status", "1");
        reply.addProperty("info", "OK");
        reply.addProperty("infocode", "10000");
        for (String field : new String[]{"province", "city", "adcode", "rectangle"}) {
            reply.add(field, place == null ? new JsonArray() : place.get(field));
        }
        return Reply.json(reply);
    }
}
