/*
 * Replaces the applet store API server, which can't be had here. A small HTTP server
 * (com.sun.net.httpserver) that answers, on this machine, every call the app makes to the store:
 * the Retrofit service api2.FavoriteApi at /api/v1/mop/ (plain answers) and /api/v2/mop/
 * (encrypted answers), the store calls the app builds by hand (short links, the manage lists), and
 * the package and framework downloads. Point the app at it with the system property
 * applet.store.server=http://127.0.0.1:<port>.
 *
 * Every answer is computed from the data folder (see stubs/server/README.md) and the state the
 * server keeps in memory (favourites, user keys, short links, uploads, recorded reports); archives,
 * digests and sizes come from the files it serves. Encrypted answers are EncryptInfo
 * {"encryptData"}: the JSON {"uuid": <request uuid>, "data": <answer>} encoded with the SDK core's
 * content codec (FinClipSDKCoreManager.encodeContentBySM, the same codec the app decodes with). The
 * licence check always refuses.
 *
 * Run: java -cp <classes of this folder>:<app classes>:gson.jar:bcprov.jar
 *      com.syvonix.stubs.server.StoreServer <port> <data folder>
 */
package com.syvonix.stubs.server;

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
import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class StoreServer {

    private static final String V1 = "/api/v1/mop/";
    private static final String V2 = "/api/v2/mop/";
    private static final String MAIN_PACKAGE = "__APP__";

    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final FinClipSDKCoreManager core = new FinClipSDKCoreManager.Builder().build();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final File dataDir;

    /** Favourites per user key (user id, or encrypted user id): app id to the time it was added. */
    private final Map<String, Map<String, Long>> favorites = new ConcurrentHashMap<>();
    /** User crypto keys per app id and user key. */
    private final Map<String, JsonObject> userKeys = new ConcurrentHashMap<>();
    private final AtomicInteger userKeyVersion = new AtomicInteger();
    /** Short links: id to the long URL. */
    private final Map<String, String> shortLinks = new ConcurrentHashMap<>();
    /** Net-disk uploads: origin id to the bytes received so far. */
    private final Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<>();
    /** Subscribe-message answers per "appId/userId": template id to {status, acceptChannelCodes, updateTime}. */
    private final Map<String, Map<String, JsonObject>> templateAuths = new ConcurrentHashMap<>();
    /** Request bodies recorded per path (event and APM reports, feedback, ...). */
    private final Map<String, List<String>> records = new ConcurrentHashMap<>();

    private StoreServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        loadFavorites();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) serving the data under dataDir. */
    public static StoreServer start(int port, File dataDir) throws IOException {
        StoreServer server = new StoreServer(port, dataDir);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address to give as applet.store.server. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The bodies received at a path below the API base, e.g. "runtime/data-report/event". */
    public List<String> getRecords(String path) {
        List<String> list = records.get(path);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StoreServer <port> <data folder>");
            System.exit(2);
        }
        StoreServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("store server at " + server.getUrl() + " serving " + new File(args[1]).getAbsolutePath());
    }

    // ---------------------------------------------------------------------------------------------
    // Dispatch

    private static final class Request {
        final HttpExchange exchange;
        final String method;
        final String path;
        final boolean encrypted;
        final Map<String, String> query;
        final byte[] body;

        Request(HttpExchange exchange, String path, boolean encrypted, byte[] body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = path;
            this.encrypted = encrypted;
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            this.body = body;
        }

        String q(String name) {
            String value = query.get(name);
            return value == null ? "" : value;
        }

        int qInt(String name, int defaultValue) {
            try {
                return Integer.parseInt(q(name));
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }

        JsonObject json() {
            if (body.length == 0) {
                return new JsonObject();
            }
            JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        }

        String base() {
            String host = exchange.getRequestHeaders().getFirst("Host");
            return "http://" + (host == null ? "127.0.0.1" : host);
        }
    }

    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        final String location;

        Answer(int status, String contentType, byte[] body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String rawPath = exchange.getRequestURI().getPath();
            if (rawPath.startsWith(V1) || rawPath.startsWith(V2)) {
                boolean encrypted = rawPath.startsWith(V2);
                Request request = new Request(exchange, rawPath.substring(V1.length()), encrypted, body);
                answer = route(request);
            } else {
                answer = error(404, "NOT_FOUND", "no such path: " + rawPath);
            }
        } catch (Exception e) {
            answer = error(500, "SERVER_ERROR", String.valueOf(e));
        }
        if (answer.location != null) {
            exchange.getResponseHeaders().add("Location", answer.location);
        }
        exchange.getResponseHeaders().add("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer route(Request r) throws IOException {
        String p = r.path;
        if (p.startsWith("runtime/download/")) {
            return download(r, p.substring("runtime/download/".length()));
        }
        if (p.startsWith("s/")) {
            return resolveShortLink(p.substring(2));
        }
        switch (p) {
            case "runtime/app/info":
                return appletInfo(r);
            case "runtime/app/version-info":
                return appletInfoByVersion(r);
            case "runtime/app/gray-version":
                return grayVersion(r);
            case "runtime/app/gray-version/batch":
                return grayVersionBatch(r);
            case "runtime/latest-basic-pack":
                return frameworkInfo(r);
            case "runtime/favorite/state":
                return favoriteState(r);
            case "runtime/favorite/add":
                return favoriteChange(r, true);
            case "runtime/favorite/remove":
                return favoriteChange(r, false);
            case "runtime/favorite/list":
                return favoriteList(r);
            case "runtime/netdisk/upload":
                return netDiskUpload(r, false);
            case "runtime/netdisk/upload-legacy":
                return netDiskUpload(r, true);
            case "runtime/feedback":
            case "runtime/data-report/event":
            case "runtime/data-report/apm/private":
                record(r);
                return ok(JsonNull.INSTANCE, null, r, null);
            case "runtime/user-crypto-key":
                record(r);
                return userKey(r);
            case "runtime/domain-crt":
                return domainCrts(r);
            case "runtime/bind-applets":
                return bindApplets(r);
            case "runtime/search-applets":
                return searchApplets(r);
            case "runtime/wx-qrcode/app-id":
                return wxQrCode(r);
            case "runtime/qrcode/info":
                return qrCode(r);
            case "runtime/privacy/setting":
                return privacy(r, "setting");
            case "runtime/privacy/info":
                return privacy(r, "info");
            case "runtime/license/check":
                return licence(r);
            case "runtime/subscribe/template-list":
                return templateList(r);
            case "runtime/subscribe/template-auth":
                return templateAuth(r);
            case "runtime/manage/ver-list":
                return manageVersions(r);
            case "runtime/manage/app-list":
                return manageApplets(r);
            case "open-api/app/short-chain/generate":
                return shortLink(r);
            default:
                return error(404, "NOT_FOUND", "no such API: " + p);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Applets

    private File appletDir(String appId) {
        return new File(dataDir, "applets/" + appId);
    }

    private JsonObject readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private JsonElement readJsonOrNull(String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile()) {
            return null;
        }
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** The applet's release, or the gray release of grayRelease, or null when the store has no such applet. */
    private JsonObject release(String appId, JsonObject grayRelease) throws IOException {
        File file = new File(appletDir(appId), "applet.json");
        if (appId == null || appId.isEmpty() || !file.isFile()) {
            return null;
        }
        JsonObject applet = readJson(file);
        applet.remove("grayReleases");
        if (grayRelease != null) {
            for (Map.Entry<String, JsonElement> entry : grayRelease.entrySet()) {
                if (!entry.getKey().equals("key") && !entry.getKey().equals("value")) {
                    applet.add(entry.getKey(), entry.getValue());
                }
            }
            applet.addProperty("inGrayRelease", true);
        }
        return applet;
    }

    /**
     * The FinStoreApp answer of a release: its data plus the archives computed from its files
     * folder: the whole applet (url, fileMd5) and, per app.json, the main package "__APP__" and
     * one package per subpackage root.
     */
    private JsonObject storeApp(Request r, String appId, JsonObject release) throws IOException {
        JsonObject app = release.deepCopy();
        app.addProperty("appId", appId);
        if (!app.has("codeId")) {
            app.addProperty("codeId", appId);
        }
        int sequence = app.has("sequence") ? app.get("sequence").getAsInt() : 1;
        app.addProperty("sequence", sequence);
        File files = filesDir(appId, app);
        String prefix = r.base() + V1 + "runtime/download/applet/" + appId + "/" + sequence + "/";
        byte[] whole = Archives.zip(files, path -> true);
        app.addProperty("url", prefix + appId + ".zip");
        app.addProperty("fileMd5", Archives.md5(whole));
        app.addProperty("fileSize", whole.length);
        app.remove("files");

        List<JsonObject> subpackages = subpackages(files);
        JsonArray packages = new JsonArray();
        if (!subpackages.isEmpty()) {
            List<String> roots = new ArrayList<>();
            for (JsonObject sub : subpackages) {
                roots.add(root(sub));
            }
            byte[] main = Archives.zip(files, path -> !underAny(path, roots), MAIN_PACKAGE);
            packages.add(pack(MAIN_PACKAGE, "", mainPages(files), false, main, prefix));
            for (JsonObject sub : subpackages) {
                String root = root(sub);
                byte[] zip = Archives.zip(files, path -> path.startsWith(root), root.substring(0, root.length() - 1));
                List<String> pages = new ArrayList<>();
                if (sub.has("pages")) {
                    for (JsonElement page : sub.getAsJsonArray("pages")) {
                        pages.add(root + page.getAsString());
                    }
                }
                boolean independent = sub.has("independent") && sub.get("independent").getAsBoolean();
                packages.add(pack(root.substring(0, root.length() - 1), sub.get("root").getAsString(), pages,
                        independent, zip, prefix));
            }
        }
        app.add("packages", packages);
        return app;
    }

    private File filesDir(String appId, JsonObject app) {
        String name = app.has("files") ? app.get("files").getAsString() : "files";
        return new File(appletDir(appId), name);
    }

    private List<JsonObject> subpackages(File files) throws IOException {
        File appJson = new File(files, "app.json");
        List<JsonObject> list = new ArrayList<>();
        if (!appJson.isFile()) {
            return list;
        }
        JsonObject config = readJson(appJson);
        JsonArray subs = config.has("subpackages") ? config.getAsJsonArray("subpackages")
                : config.has("subPackages") ? config.getAsJsonArray("subPackages") : null;
        if (subs != null) {
            for (JsonElement sub : subs) {
                list.add(sub.getAsJsonObject());
            }
        }
        return list;
    }

    private List<String> mainPages(File files) throws IOException {
        List<String> pages = new ArrayList<>();
        File appJson = new File(files, "app.json");
        if (appJson.isFile()) {
            JsonObject config = readJson(appJson);
            if (config.has("pages")) {
                for (JsonElement page : config.getAsJsonArray("pages")) {
                    pages.add(page.getAsString());
                }
            }
        }
        return pages;
    }

    private static String root(JsonObject sub) {
        String root = sub.get("root").getAsString();
        return root.endsWith("/") ? root : root + "/";
    }

    private static boolean underAny(String path, List<String> roots) {
        for (String root : roots) {
            if (path.startsWith(root)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject pack(String name, String root, List<String> pages, boolean independent, byte[] zip,
                            String prefix) {
        JsonObject pack = new JsonObject();
        pack.addProperty("name", name);
        pack.addProperty("filename", name + ".zip");
        pack.addProperty("fileUrl", prefix + name + ".zip");
        pack.addProperty("fileMd5", Archives.md5(zip));
        pack.addProperty("independent", independent);
        JsonArray pageArray = new JsonArray();
        for (String page : pages) {
            pageArray.add(page);
        }
        pack.add("pages", pageArray);
        pack.addProperty("root", root);
        return pack;
    }

    private Answer appletInfo(Request r) throws IOException {
        JsonObject req = r.json();
        String appId = str(req, "codeId", str(req, "appId", ""));
        JsonObject release = release(appId, null);
        if (release == null) {
            return error(404, "APP_NOT_FOUND", "applet not found: " + appId);
        }
        return appAnswer(r, appId, release, str(req, "uuid", ""));
    }

    private Answer appletInfoByVersion(Request r) throws IOException {
        String appId;
        int version;
        String uuid = "";
        if ("GET".equals(r.method)) {
            appId = r.q("appId");
            version = r.qInt("version", -1);
        } else {
            JsonObject req = r.json();
            appId = str(req, "appId", "");
            version = req.has("version") ? req.get("version").getAsInt() : -1;
            uuid = str(req, "uuid", "");
        }
        JsonObject release = release(appId, null);
        int sequence = release == null ? -1 : release.has("sequence") ? release.get("sequence").getAsInt() : 1;
        if (release == null || sequence != version) {
            return error(404, "APP_VERSION_NOT_FOUND", "applet " + appId + " has no version " + version);
        }
        return appAnswer(r, appId, release, uuid);
    }

    /** The gray release whose key/value pair is among the request's configs, if the applet has one. */
    private JsonObject grayRelease(String appId, JsonArray configs) throws IOException {
        File file = new File(appletDir(appId), "applet.json");
        if (!file.isFile() || configs == null) {
            return null;
        }
        JsonObject applet = readJson(file);
        if (!applet.has("grayReleases")) {
            return null;
        }
        for (JsonElement element : applet.getAsJsonArray("grayReleases")) {
            JsonObject gray = element.getAsJsonObject();
            for (JsonElement config : configs) {
                JsonObject c = config.getAsJsonObject();
                if (str(c, "key", "").equals(str(gray, "key", null))
                        && str(c, "value", "").equals(str(gray, "value", null))) {
                    return gray;
                }
            }
        }
        return null;
    }

    private Answer grayVersion(Request r) throws IOException {
        JsonObject req = r.json();
        String appId = str(req, "appId", "");
        JsonObject release = release(appId, grayRelease(appId, req.getAsJsonArray("configs")));
        if (release == null) {
            return error(404, "APP_NOT_FOUND", "applet not found: " + appId);
        }
        return appAnswer(r, appId, release, str(req, "uuid", ""));
    }

    private Answer grayVersionBatch(Request r) throws IOException {
        JsonObject req = r.json();
        JsonArray list = new JsonArray();
        if (req.has("list")) {
            for (JsonElement element : req.getAsJsonArray("list")) {
                JsonObject item = element.getAsJsonObject();
                String appId = str(item, "appId", "");
                JsonObject release = release(appId, grayRelease(appId, item.getAsJsonArray("configs")));
                JsonObject answer = new JsonObject();
                answer.add("data", release == null ? JsonNull.INSTANCE : storeApp(r, appId, release));
                list.add(answer);
            }
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        return ok(data, null, r, str(req, "uuid", ""));
    }

    private Answer appAnswer(Request r, String appId, JsonObject release, String uuid) throws IOException {
        JsonObject app = storeApp(r, appId, release);
        return ok(app, Archives.md5(gson.toJson(app).getBytes(StandardCharsets.UTF_8)), r, uuid);
    }

    // ---------------------------------------------------------------------------------------------
    // Framework and downloads

    private File frameworkDir() {
        return new File(dataDir, "framework");
    }

    private Answer frameworkInfo(Request r) throws IOException {
        JsonObject framework = readJson(new File(frameworkDir(), "framework.json"));
        String version = str(framework, "version", "");
        byte[] zip = Archives.zip(new File(frameworkDir(), "files"), path -> true);
        JsonObject info = new JsonObject();
        info.addProperty("version", version);
        info.addProperty("sequence", framework.has("sequence") ? framework.get("sequence").getAsInt() : 0);
        info.addProperty("downUrl", r.base() + V1 + "runtime/download/framework/" + version + ".zip");
        info.addProperty("downMd5", Archives.md5(zip));
        info.addProperty("fileSize", zip.length);
        return ok(info, null, r, r.q("uuid"));
    }

    private Answer download(Request r, String what) throws IOException {
        String[] parts = what.split("/");
        byte[] zip = null;
        if (parts.length == 2 && parts[0].equals("framework")) {
            JsonObject framework = readJson(new File(frameworkDir(), "framework.json"));
            if ((str(framework, "version", "") + ".zip").equals(parts[1])) {
                zip = Archives.zip(new File(frameworkDir(), "files"), path -> true);
            }
        } else if (parts.length == 4 && parts[0].equals("applet")) {
            String appId = parts[1];
            zip = appletArchive(appId, Integer.parseInt(parts[2]), parts[3]);
        }
        if (zip == null) {
            return error(404, "FILE_NOT_FOUND", "no such file: " + what);
        }
        record("runtime/download", what);
        return new Answer(200, "application/zip", zip, null);
    }

    /** The archive file of a release or gray release of the applet, as its info answer names it. */
    private byte[] appletArchive(String appId, int sequence, String file) throws IOException {
        File appletFile = new File(appletDir(appId), "applet.json");
        if (!appletFile.isFile()) {
            return null;
        }
        JsonObject applet = readJson(appletFile);
        List<JsonObject> releases = new ArrayList<>();
        releases.add(release(appId, null));
        if (applet.has("grayReleases")) {
            for (JsonElement gray : applet.getAsJsonArray("grayReleases")) {
                releases.add(release(appId, gray.getAsJsonObject()));
            }
        }
        for (JsonObject release : releases) {
            int seq = release.has("sequence") ? release.get("sequence").getAsInt() : 1;
            if (seq != sequence) {
                continue;
            }
            File files = filesDir(appId, release);
            if (file.equals(appId + ".zip")) {
                return Archives.zip(files, path -> true);
            }
            List<JsonObject> subs = subpackages(files);
            List<String> roots = new ArrayList<>();
            for (JsonObject sub : subs) {
                roots.add(root(sub));
            }
            if (file.equals(MAIN_PACKAGE + ".zip")) {
                return Archives.zip(files, path -> !underAny(path, roots), MAIN_PACKAGE);
            }
            for (String root : roots) {
                if (file.equals(root.substring(0, root.length() - 1) + ".zip")) {
                    return Archives.zip(files, path -> path.startsWith(root), root.substring(0, root.length() - 1));
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Favourites

    private void loadFavorites() throws IOException {
        JsonElement data = readJsonOrNull("favorites.json");
        if (data == null) {
            return;
        }
        for (Map.Entry<String, JsonElement> user : data.getAsJsonObject().entrySet()) {
            Map<String, Long> apps = new ConcurrentHashMap<>();
            long time = System.currentTimeMillis();
            for (JsonElement appId : user.getValue().getAsJsonArray()) {
                apps.put(appId.getAsString(), time++);
            }
            favorites.put(user.getKey(), apps);
        }
    }

    private static String userKey(String userId, String encryptedUserId) {
        return encryptedUserId != null && !encryptedUserId.isEmpty() ? encryptedUserId : userId;
    }

    private Map<String, Long> favoritesOf(String userKey) {
        return favorites.computeIfAbsent(userKey, key -> new ConcurrentHashMap<>());
    }

    private Answer favoriteState(Request r) {
        String user = userKey(r.q("userId"), r.q("encryptedUserId"));
        JsonObject data = new JsonObject();
        data.addProperty("isFavorite", favoritesOf(user).containsKey(r.q("appId")));
        return ok(data, null, r, null);
    }

    private Answer favoriteChange(Request r, boolean add) throws IOException {
        JsonObject req = r.json();
        String appId = str(req, "appId", "");
        if (release(appId, null) == null) {
            return error(404, "APP_NOT_FOUND", "applet not found: " + appId);
        }
        Map<String, Long> apps = favoritesOf(userKey(str(req, "currentUserId", ""), str(req, "encryptedUserId", "")));
        if (add) {
            apps.putIfAbsent(appId, System.currentTimeMillis());
        } else {
            apps.remove(appId);
        }
        return ok(new JsonObject(), null, r, null);
    }

    private Answer favoriteList(Request r) throws IOException {
        String userId = r.q("userId");
        String user = userKey(userId, r.q("encryptedUserId"));
        List<Map.Entry<String, Long>> entries = new ArrayList<>(favoritesOf(user).entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        int page = Math.max(1, r.qInt("page", 1));
        int size = Math.max(1, r.qInt("size", 10));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(entries.size(), page * size); i++) {
            Map.Entry<String, Long> entry = entries.get(i);
            JsonObject release = release(entry.getKey(), null);
            JsonObject item = new JsonObject();
            item.addProperty("currentUserId", userId);
            item.addProperty("appId", entry.getKey());
            item.addProperty("name", release == null ? "" : str(release, "appName", ""));
            item.addProperty("logo", release == null ? "" : str(release, "logo", ""));
            item.addProperty("create_time", entry.getValue());
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("apiServer", "");
        data.addProperty("total", entries.size());
        data.add("list", list);
        return ok(data, null, r, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Net disk, user keys, domain certificates

    private Answer netDiskUpload(Request r, boolean legacy) {
        byte[] file = multipartFile(r);
        if (file == null) {
            return error(400, "BAD_REQUEST", "no file part");
        }
        record(r.path, "file of " + file.length + " bytes");
        if (legacy) {
            String id = Long.toHexString(random.nextLong());
            JsonObject data = new JsonObject();
            data.addProperty("netdiskID", id);
            data.addProperty("resourceID", Archives.md5(file));
            return ok(data, null, r, null);
        }
        String originId = r.q("originId");
        ByteArrayOutputStream received = uploads.computeIfAbsent(originId, key -> new ByteArrayOutputStream());
        synchronized (received) {
            received.write(file, 0, file.length);
        }
        JsonObject data = new JsonObject();
        data.addProperty("originId", originId);
        data.addProperty("path", r.qInt("index", 1) >= r.qInt("sliceCount", 1)
                ? "/netdisk/" + originId + "/" + Archives.md5(received.toByteArray()) : "");
        return ok(data, null, r, null);
    }

    private Answer userKey(Request r) {
        JsonObject req = r.json();
        String key = str(req, "appId", "") + "|" + userKey(str(req, "userId", ""), str(req, "encryptedUserId", ""));
        long now = System.currentTimeMillis();
        JsonObject current = userKeys.get(key);
        if (current == null || current.get("expireTime").getAsLong() <= now) {
            byte[] secret = new byte[16];
            byte[] iv = new byte[16];
            random.nextBytes(secret);
            random.nextBytes(iv);
            long expireIn = 7200;
            current = new JsonObject();
            current.addProperty("encryptKey", hex(secret));
            current.addProperty("iv", hex(iv));
            current.addProperty("version", userKeyVersion.incrementAndGet());
            current.addProperty("expireIn", expireIn);
            current.addProperty("expireTime", now + expireIn * 1000);
            current.addProperty("createTime", now);
            userKeys.put(key, current);
        }
        return ok(current, null, r, null);
    }

    /**
     * The applet's domain certificates from domain_crts.json that the app does not hold already
     * (a different certificate or expiry than the one it sent), as the JSON of DomainCrtListResp
     * encoded with the core's content codec.
     */
    private Answer domainCrts(Request r) throws IOException {
        record(r);
        JsonObject req = r.json();
        String appId = str(req, "appId", "");
        JsonElement all = readJsonOrNull("domain_crts.json");
        JsonObject held = req.has("crts") && req.get("crts").isJsonObject() ? req.getAsJsonObject("crts") : new JsonObject();
        JsonArray domains = new JsonArray();
        if (all != null && all.getAsJsonObject().has(appId)) {
            for (JsonElement element : all.getAsJsonObject().getAsJsonArray(appId)) {
                JsonObject crt = element.getAsJsonObject();
                JsonObject local = held.has(str(crt, "domain", "")) ? held.getAsJsonObject(str(crt, "domain", "")) : null;
                boolean same = local != null && str(local, "crt", "").equals(str(crt, "crt", ""))
                        && local.has("expired") && crt.has("expired")
                        && local.get("expired").getAsBoolean() == crt.get("expired").getAsBoolean();
                if (!same) {
                    domains.add(crt);
                }
            }
        }
        JsonObject list = new JsonObject();
        list.add("domains", domains);
        return ok(new JsonPrimitive(core.encodeContentBySM(gson.toJson(list))), null, r, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Client store calls: bind lists, search, WX QR codes, privacy, licence

    private Answer bindApplets(Request r) throws IOException {
        JsonElement all = readJsonOrNull("bind_applets.json");
        String appClass = r.q("appClass");
        int status = r.qInt("appStatus", -1);
        boolean containForbidden = Boolean.parseBoolean(r.q("containForbidden"));
        List<JsonObject> matches = new ArrayList<>();
        if (all != null) {
            for (JsonElement element : all.getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject();
                if (!appClass.isEmpty() && !appClass.equals(str(item, "appClass", ""))) {
                    continue;
                }
                if (item.has("displayStatus") && item.get("displayStatus").getAsInt() != status) {
                    continue;
                }
                if (!containForbidden && item.has("isForbidden") && item.get("isForbidden").getAsBoolean()) {
                    continue;
                }
                matches.add(item);
            }
        }
        int pageNo = Math.max(1, r.qInt("pageNo", 1));
        int pageSize = Math.max(1, r.qInt("pageSize", 20));
        JsonArray items = new JsonArray();
        for (int i = (pageNo - 1) * pageSize; i < Math.min(matches.size(), pageNo * pageSize); i++) {
            items.add(matches.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("total", matches.size());
        return ok(data, null, r, null);
    }

    /** The served applets whose name or description contains the text. */
    private Answer searchApplets(Request r) throws IOException {
        String text = r.q("text");
        JsonArray list = new JsonArray();
        for (String appId : appletIds()) {
            JsonObject release = release(appId, null);
            if (str(release, "appName", "").contains(text) || str(release, "appDescription", "").contains(text)) {
                JsonObject item = new JsonObject();
                item.addProperty("appId", appId);
                item.addProperty("name", str(release, "appName", ""));
                item.addProperty("logo", str(release, "logo", ""));
                item.addProperty("desc", str(release, "appDescription", ""));
                list.add(item);
            }
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("total", list.size());
        return ok(data, null, r, null);
    }

    private Answer wxQrCode(Request r) throws IOException {
        JsonElement codes = readJsonOrNull("wx_qrcodes.json");
        String qrCode = r.q("qrCode");
        if (codes == null || !codes.getAsJsonObject().has(qrCode)) {
            return error(404, "QRCODE_NOT_FOUND", "no applet for this code");
        }
        JsonObject target = codes.getAsJsonObject().getAsJsonObject(qrCode);
        JsonObject data = new JsonObject();
        data.addProperty("appId", str(target, "appId", ""));
        data.addProperty("path", str(target, "path", ""));
        data.addProperty("query", str(target, "query", ""));
        return ok(data, null, r, null);
    }

    /** An applet code of this store: its start info from qrcodes.json, in the core's content codec. */
    private Answer qrCode(Request r) throws IOException {
        JsonElement codes = readJsonOrNull("qrcodes.json");
        String qrCode = r.q("qrCode");
        if (codes == null || !codes.getAsJsonObject().has(qrCode)) {
            return error(404, "QRCODE_NOT_FOUND", "no applet for this code");
        }
        String info = gson.toJson(codes.getAsJsonObject().get(qrCode));
        return ok(new JsonPrimitive(core.encodeContentBySM(info)), null, r, null);
    }

    private Answer privacy(Request r, String kind) throws IOException {
        JsonElement all = readJsonOrNull("privacy.json");
        String appId = r.q("appId");
        if (all == null || !all.getAsJsonObject().has(appId)
                || !all.getAsJsonObject().getAsJsonObject(appId).has(kind)) {
            return error(404, "PRIVACY_NOT_FOUND", "no privacy " + kind + " for " + appId);
        }
        JsonObject data = all.getAsJsonObject().getAsJsonObject(appId).getAsJsonObject(kind).deepCopy();
        if (kind.equals("setting")) {
            data.addProperty("appId", appId);
        }
        return ok(data, null, r, null);
    }

    /** The licence is the maker's: this server grants none, every check is refused. */
    /** The licence server always refuses: no licence is ever issued. */
    private Answer licence(Request r) {
        return error(403, "LICENSE_REFUSED", "no licence for this SDK key");
    }

    // ---------------------------------------------------------------------------------------------
    // Subscribe-message templates (data/subscribe_templates.json: {appId: [template]})

    private JsonObject template(String appId, String templateId) throws IOException {
        JsonElement all = readJsonOrNull("subscribe_templates.json");
        if (all == null || !all.getAsJsonObject().has(appId)) {
            return null;
        }
        for (JsonElement element : all.getAsJsonObject().getAsJsonArray(appId)) {
            if (templateId == null || str(element.getAsJsonObject(), "messageTemplateId", "").equals(templateId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The applet's templates; a channel is 1 (on) or 2 (off) once the user answered, else 0. */
    private Answer templateList(Request r) throws IOException {
        JsonElement all = readJsonOrNull("subscribe_templates.json");
        String appId = r.q("appId");
        Map<String, JsonObject> auths = templateAuths.getOrDefault(appId + "/" + r.q("userId"), Collections.emptyMap());
        JsonArray list = new JsonArray();
        if (all != null && all.getAsJsonObject().has(appId)) {
            for (JsonElement element : all.getAsJsonObject().getAsJsonArray(appId)) {
                JsonObject template = element.getAsJsonObject().deepCopy();
                JsonObject auth = auths.get(str(template, "messageTemplateId", ""));
                for (JsonElement channel : template.getAsJsonArray("channels")) {
                    JsonObject c = channel.getAsJsonObject();
                    int status = 0;
                    if (auth != null) {
                        boolean on = auth.get("status").getAsInt() == 1
                                && auth.getAsJsonArray("acceptChannelCodes").contains(c.get("channelCode"));
                        status = on ? 1 : 2;
                        c.add("updateTime", auth.get("updateTime"));
                    }
                    c.addProperty("channelStatus", status);
                }
                list.add(template);
            }
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("total", list.size());
        return ok(data, null, r, null);
    }

    /** Keeps the user's answers; a disabled template (enableStatus 2) is banned (3). */
    private Answer templateAuth(Request r) throws IOException {
        JsonObject req = r.json();
        String appId = str(req, "miniAppId", "");
        JsonObject data = new JsonObject();
        Map<String, JsonObject> answers = new LinkedHashMap<>();
        for (JsonElement element : req.getAsJsonArray("list")) {
            JsonObject item = element.getAsJsonObject();
            String id = str(item, "messageTemplateId", "");
            JsonObject template = template(appId, id);
            if (template == null) {
                return error(400, "ECODE_MESSAGE_TEMPLATE_COMMON_ERR", "message template not found: " + id);
            }
            int status = str(template, "enableStatus", "1").equals("2") ? 3 : item.get("authorizationStatus").getAsInt();
            JsonObject auth = new JsonObject();
            auth.addProperty("status", status);
            auth.add("acceptChannelCodes", item.getAsJsonArray("acceptChannelCodes"));
            auth.addProperty("updateTime", System.currentTimeMillis());
            answers.put(id, auth);
            data.addProperty(id, status);
        }
        templateAuths.computeIfAbsent(appId + "/" + str(req, "userId", ""), key -> new ConcurrentHashMap<>()).putAll(answers);
        record(r);
        return ok(data, null, r, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Manage lists and short links (the app calls these with plain OkHttp)

    private Answer manageVersions(Request r) throws IOException {
        String appId = str(r.json(), "appId", "");
        File file = new File(appletDir(appId), "applet.json");
        if (!file.isFile()) {
            return error(404, "APP_NOT_FOUND", "applet not found: " + appId);
        }
        JsonObject applet = readJson(file);
        JsonArray list = new JsonArray();
        list.add(versionItem(release(appId, null), "release"));
        if (applet.has("grayReleases")) {
            for (JsonElement gray : applet.getAsJsonArray("grayReleases")) {
                list.add(versionItem(release(appId, gray.getAsJsonObject()), "gray"));
            }
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        return ok(data, null, r, null);
    }

    private JsonObject versionItem(JsonObject release, String type) {
        JsonObject item = new JsonObject();
        item.addProperty("appVersion", str(release, "appVersion", ""));
        item.addProperty("sequence", release.has("sequence") ? release.get("sequence").getAsInt() : 1);
        item.addProperty("versionDescription", str(release, "versionDescription", ""));
        item.addProperty("type", type);
        return item;
    }

    private Answer manageApplets(Request r) throws IOException {
        JsonArray list = new JsonArray();
        for (String appId : appletIds()) {
            JsonObject release = release(appId, null);
            JsonObject item = new JsonObject();
            item.addProperty("appId", appId);
            item.addProperty("appName", str(release, "appName", ""));
            item.addProperty("logo", str(release, "logo", ""));
            item.addProperty("appVersion", str(release, "appVersion", ""));
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("total", list.size());
        return ok(data, null, r, null);
    }

    private Answer shortLink(Request r) {
        String longUrl = str(r.json(), "lUrl", "");
        if (longUrl.isEmpty()) {
            return error(400, "BAD_REQUEST", "lUrl is empty");
        }
        String id = Archives.md5(longUrl.getBytes(StandardCharsets.UTF_8)).substring(0, 10);
        shortLinks.put(id, longUrl);
        JsonObject data = new JsonObject();
        data.addProperty("sUrl", V1 + "s/" + id);
        return ok(data, null, r, null);
    }

    private Answer resolveShortLink(String id) {
        String longUrl = shortLinks.get(id);
        if (longUrl == null) {
            return error(404, "SHORT_LINK_NOT_FOUND", "no such short link");
        }
        return new Answer(302, "text/plain", new byte[0], longUrl);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private List<String> appletIds() {
        List<String> ids = new ArrayList<>();
        File[] dirs = new File(dataDir, "applets").listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (new File(dir, "applet.json").isFile()) {
                    ids.add(dir.getName());
                }
            }
        }
        Collections.sort(ids);
        return ids;
    }

    private void record(Request r) {
        record(r.path, new String(r.body, StandardCharsets.UTF_8));
    }

    private void record(String path, String body) {
        records.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>()).add(body);
    }

    /**
     * The store answer {errcode, errMsg, data, hashcode}; on the encrypted base (v2) data becomes
     * an EncryptInfo holding {uuid, data}.
     */
    private Answer ok(JsonElement data, String hashcode, Request r, String uuid) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errcode", "OK");
        answer.addProperty("errMsg", "");
        if (r.encrypted) {
            JsonObject plain = new JsonObject();
            plain.addProperty("uuid", uuid == null ? "" : uuid);
            plain.add("data", data);
            JsonObject encryptInfo = new JsonObject();
            encryptInfo.addProperty("encryptData", core.encodeContentBySM(gson.toJson(plain)));
            answer.add("data", encryptInfo);
        } else {
            answer.add("data", data);
        }
        if (hashcode != null) {
            answer.addProperty("hashcode", hashcode);
        }
        return new Answer(200, "application/json; charset=utf-8",
                gson.toJson(answer).getBytes(StandardCharsets.UTF_8), null);
    }

    private Answer error(int status, String errcode, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errcode", errcode);
        answer.addProperty("errMsg", message);
        answer.add("data", JsonNull.INSTANCE);
        return new Answer(status, "application/json; charset=utf-8",
                gson.toJson(answer).getBytes(StandardCharsets.UTF_8), null);
    }

    private static String str(JsonObject object, String name, String defaultValue) {
        if (object == null || !object.has(name) || object.get(name).isJsonNull()) {
            return defaultValue;
        }
        JsonElement element = object.get(name);
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The content of the first part with a file name in a multipart/form-data body. */
    private static byte[] multipartFile(Request r) {
        String type = r.exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            return null;
        }
        String boundaryText = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        int semicolon = boundaryText.indexOf(';');
        if (semicolon >= 0) {
            boundaryText = boundaryText.substring(0, semicolon);
        }
        byte[] body = r.body;
        byte[] boundary = ("--" + boundaryText).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int next = indexOf(body, boundary, headersEnd);
            if (next < 0) {
                return null;
            }
            if (headers.contains("filename=")) {
                int contentStart = headersEnd + 4;
                int contentEnd = next - 2;
                byte[] content = new byte[Math.max(0, contentEnd - contentStart)];
                System.arraycopy(body, contentStart, content, 0, content.length);
                return content;
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }
}
