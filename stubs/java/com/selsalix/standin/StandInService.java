/*
 * STAND-IN, not the real thing. The app reaches three hosts that can't be had here: the shared
 * Selsalix service (apiBaseUrl + /v1/...), the website https://seatco.example (its catalogue feed
 * file, uploaded media under /v1/media/, a PDF) and https://updates.example (its release file).
 * This one small HTTPS server answers for all three on this machine, with only the paths the app's
 * callers use and its state in memory. stubs/hosts points the names here (-Djdk.net.hosts.file)
 * and the certificate made at build time is the trust store (-Djavax.net.ssl.trustStore).
 *
 * Settings (system properties): standin.port (443), standin.keystore (target/standin.p12, password
 * changeit), standin.site (stubs/site: the websites' files, by host), standin.adminUser (admin),
 * standin.adminPassword (selsalix-admin), standin.adminSessionSeconds (1800) and
 * standin.announcementHours (24: how long an announcement stays deliverable to a device that
 * enables notifications after it was queued).
 */
package com.selsalix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInService {
    private static final String SITE = "https://seatco.example";
    private static final int ANNOUNCEMENT_PAGE = 10;
    private static final int MAX_UPLOAD = 16 * 1024 * 1024;

    /** A reply with its status; thrown to end a request early. */
    private static final class Reply extends Exception {
        final int status;
        Reply(int status, String message) { super(message); this.status = status; }
    }

    private final Map<String, Long> adminSessions = new HashMap<>();
    private final Map<String, JSONObject> customerSessions = new HashMap<>();
    private final Map<String, JSONObject> visitors = new LinkedHashMap<>();
    private final List<JSONObject> updates = new ArrayList<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> gallery = new ArrayList<>();
    private final List<JSONObject> oem = new ArrayList<>();
    private final List<JSONObject> inquiries = new ArrayList<>();
    private final Map<String, JSONObject> inquiryKeys = new HashMap<>();
    private final List<JSONObject> announcements = new ArrayList<>();
    private final Map<String, String[]> uploadTargets = new HashMap<>();
    private final Map<String, Object[]> media = new HashMap<>();

    private static volatile StandInService current;

    /** Forgets everything the service was sent. */
    public static void reset() {
        current = new StandInService();
    }

    /** Starts the server once per JVM; later calls find it running. */
    public static synchronized void start() throws Exception {
        if (System.getProperties().containsKey("standin.running")) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream input = new FileInputStream(setting("standin.keystore", "target/standin.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(Integer.parseInt(setting("standin.port", "443"))), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        reset();
        server.createContext("/", exchange -> current.handle(exchange));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.getProperties().put("standin.running", server);
    }

    private static String setting(String name, String fallback) {
        return System.getProperty(name, fallback);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = exchange.getRequestURI().getRawPath();
            Object result;
            if (host.equals("seatco.example") && path.startsWith("/v1/")) {
                synchronized (this) { result = service(exchange, path); }
            } else if (host.equals("seatco.example") && path.startsWith("/uploads/")) {
                synchronized (this) { result = receiveUpload(exchange, path.substring(9)); }
            } else {
                result = siteFile(exchange, host, path);
            }
            if (result instanceof Object[] file) {
                type = (String) file[0];
                body = (byte[]) file[1];
            } else {
                body = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Reply reply) {
            status = reply.status;
            body = ("{\"error\":" + JSONObject.quote(reply.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception bad) {
            status = 400;
            body = "{\"error\":\"The request is not valid.\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private Object siteFile(HttpExchange exchange, String host, String path) throws Exception {
        if (!exchange.getRequestMethod().equals("GET")) throw new Reply(405, "Method not allowed.");
        Path root = Paths.get(setting("standin.site", "stubs/site"), host).toAbsolutePath().normalize();
        Path file = root.resolve(URLDecoder.decode(path, StandardCharsets.UTF_8).replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) throw new Reply(404, "Not found.");
        String name = file.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".pdf") ? "application/pdf"
                : "application/octet-stream";
        try {
            return new Object[] {type, Files.readAllBytes(file)};
        } catch (IOException error) {
            throw new Reply(500, "The file could not be read.");
        }
    }

    private Object service(HttpExchange exchange, String path) throws Exception {
        String method = exchange.getRequestMethod();
        String route = method + " " + path;
        Map<String, String> query = query(exchange.getRequestURI());
        switch (route) {
            case "POST /v1/customers/session": return customerSession(body(exchange));
            case "GET /v1/updates": return new JSONArray(updates);
            case "GET /v1/gallery": return galleryItems("all".equals(query.get("media")));
            case "GET /v1/events": return sortedEvents();
            case "GET /v1/oem": return searchOem(query.get("q"));
            case "POST /v1/inquiries": return inquiry(exchange);
            case "GET /v1/android/announcements": return announcements(query);
            case "POST /v1/admin/login": return login(body(exchange));
            default: break;
        }
        if (path.startsWith("/v1/updates/") && path.endsWith("/comments")) {
            String id = URLDecoder.decode(path.substring(12, path.length() - 9), StandardCharsets.UTF_8);
            JSONObject update = find(updates, "id", id);
            if (update == null) throw new Reply(404, "No such update.");
            if (method.equals("GET")) return publishedComments(id);
            if (method.equals("POST")) return postComment(exchange, id);
            throw new Reply(405, "Method not allowed.");
        }
        if (path.startsWith("/v1/media/") && method.equals("GET")) {
            Object[] file = media.get(path.substring(10));
            if (file == null) throw new Reply(404, "No such media.");
            return file;
        }
        if (!path.startsWith("/v1/admin/")) throw new Reply(404, "Not found.");
        String token = adminToken(exchange);
        if (path.startsWith("/v1/admin/comments/") && method.equals("PATCH")) {
            return moderate(URLDecoder.decode(path.substring(19), StandardCharsets.UTF_8), body(exchange));
        }
        switch (route) {
            case "POST /v1/admin/logout": adminSessions.remove(token); return new JSONObject();
            case "GET /v1/admin/visitors": return newestFirst(new ArrayList<>(visitors.values()));
            case "POST /v1/admin/updates": return publishUpdate(body(exchange));
            case "POST /v1/admin/events": return publishEvent(body(exchange));
            case "POST /v1/admin/oem": return saveOem(body(exchange));
            case "POST /v1/admin/gallery": return publishGallery(body(exchange));
            case "GET /v1/admin/comments": return new JSONArray(comments);
            case "GET /v1/admin/inquiries": return newestFirst(inquiries);
            case "POST /v1/admin/media/upload-url": return uploadTarget(body(exchange));
            default: throw new Reply(404, "Not found.");
        }
    }

    private JSONObject customerSession(JSONObject request) throws Exception {
        String email = request.optString("email").trim().toLowerCase(Locale.ROOT);
        String phone = request.optString("phone").trim();
        String contactType = !email.isEmpty() ? "email" : "phone";
        String contact = !email.isEmpty() ? email : phone;
        if (email.isEmpty() ? !phone.matches("\\+?[0-9]{7,15}") : !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Reply(422, "A valid email or phone number is required.");
        }
        String now = now();
        JSONObject visitor = visitors.remove(contactType + ":" + contact);
        if (visitor == null) {
            visitor = new JSONObject().put("contact", contact).put("contactType", contactType).put("createdAt", now);
        }
        visitor.put("lastSeenAt", now);
        visitors.put(contactType + ":" + contact, visitor);
        String token = UUID.randomUUID().toString();
        customerSessions.put(token, visitor);
        return new JSONObject().put("token", token).put("contact", contact).put("contactType", contactType);
    }

    private JSONArray galleryItems(boolean withVideos) {
        JSONArray items = new JSONArray();
        for (JSONObject item : gallery) {
            if (withVideos || item.optString("contentType").startsWith("image/")) items.put(item);
        }
        return items;
    }

    private JSONArray sortedEvents() {
        List<JSONObject> sorted = new ArrayList<>(events);
        sorted.sort((first, second) -> first.optString("startDate").compareTo(second.optString("startDate")));
        return new JSONArray(sorted);
    }

    private JSONArray searchOem(String query) {
        String wanted = query == null ? "" : normalized(query);
        JSONArray matches = new JSONArray();
        for (JSONObject record : oem) {
            String text = normalized(record.optString("oemNumber") + " " + record.optString("productName") + " "
                    + record.optString("description") + " " + record.optJSONArray("compatibility"));
            if (text.contains(wanted)) matches.put(record);
        }
        return matches;
    }

    private JSONObject inquiry(HttpExchange exchange) throws Exception {
        JSONObject visitor = customerSessions.get(bearer(exchange));
        if (visitor == null) throw new Reply(401, "A customer session is required.");
        String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
        if (key == null || !key.matches("[A-Za-z0-9_-]{1,80}")) throw new Reply(400, "An Idempotency-Key is required.");
        String scopedKey = visitor.optString("contact") + "/" + key;
        JSONObject earlier = inquiryKeys.get(scopedKey);
        if (earlier != null) return earlier;
        JSONObject request = body(exchange);
        JSONArray requested = request.optJSONArray("items");
        if (requested == null || requested.length() == 0) throw new Reply(422, "Add at least one part.");
        JSONArray items = new JSONArray();
        for (int index = 0; index < requested.length(); index++) {
            JSONObject item = requested.getJSONObject(index);
            JSONObject record = find(oem, "id", item.optString("id"));
            int quantity = item.optInt("quantity");
            if (record == null || quantity < 1 || quantity > 100_000) throw new Reply(422, "Unknown part or quantity.");
            items.put(new JSONObject().put("id", record.getString("id")).put("oemNumber", record.getString("oemNumber"))
                    .put("productName", record.getString("productName")).put("quantity", quantity));
        }
        String id = String.format(Locale.ROOT, "Q-%05d", inquiries.size() + 1);
        inquiries.add(new JSONObject().put("id", id).put("date", now()).put("items", items)
                .put("note", request.optString("note"))
                .put("contact", new JSONObject().put(visitor.getString("contactType"), visitor.getString("contact"))));
        JSONObject receipt = new JSONObject().put("status", "received").put("id", id);
        inquiryKeys.put(scopedKey, receipt);
        return receipt;
    }

    /**
     * The first page after enabling holds what was queued since then, or within the deliverable
     * window before it; later pages continue after the cursor, the last seq handed out.
     */
    private JSONObject announcements(Map<String, String> query) throws Exception {
        long after;
        try {
            if (query.containsKey("after")) {
                after = Long.parseLong(query.get("after"));
            } else {
                long since = Long.parseLong(query.get("since"));
                long window = Long.parseLong(setting("standin.announcementHours", "24")) * 3_600_000L;
                after = 0;
                for (JSONObject announcement : announcements) {
                    if (announcement.getLong("queuedAt") < since - window) after = announcement.getLong("seq");
                }
            }
        } catch (NumberFormatException | NullPointerException | JSONException bad) {
            throw new Reply(400, "Give since or after.");
        }
        JSONArray items = new JSONArray();
        long cursor = after;
        boolean more = false;
        for (JSONObject announcement : announcements) {
            long seq = announcement.getLong("seq");
            if (seq <= after) continue;
            if (items.length() == ANNOUNCEMENT_PAGE) { more = true; break; }
            items.put(new JSONObject().put("seq", seq).put("id", announcement.getString("id"))
                    .put("title", announcement.getString("title")).put("body", announcement.getString("body")));
            cursor = seq;
        }
        return new JSONObject().put("items", items).put("cursor", cursor).put("more", more);
    }

    private JSONObject login(JSONObject request) throws Exception {
        if (!setting("standin.adminUser", "admin").equals(request.optString("username"))
                || !setting("standin.adminPassword", "selsalix-admin").equals(request.optString("password"))) {
            throw new Reply(401, "Wrong administrator ID or password.");
        }
        String token = UUID.randomUUID().toString();
        long expires = System.currentTimeMillis()
                + Long.parseLong(setting("standin.adminSessionSeconds", "1800")) * 1000L;
        adminSessions.put(token, expires);
        return new JSONObject().put("token", token).put("expiresAt", Instant.ofEpochMilli(expires).toString());
    }

    private JSONArray publishedComments(String updateId) {
        JSONArray published = new JSONArray();
        for (JSONObject comment : comments) {
            if (comment.optString("updateId").equals(updateId) && "approved".equals(comment.optString("status"))) {
                published.put(comment);
            }
        }
        return published;
    }

    private JSONObject postComment(HttpExchange exchange, String updateId) throws Exception {
        String token = bearer(exchange);
        if (token != null && !customerSessions.containsKey(token)) throw new Reply(401, "Unknown session.");
        JSONObject request = body(exchange);
        String message = request.optString("message").trim();
        if (message.isEmpty()) throw new Reply(422, "Enter a comment.");
        String name = request.optString("displayName").trim();
        JSONObject comment = new JSONObject().put("id", UUID.randomUUID().toString()).put("updateId", updateId)
                .put("displayName", name.isEmpty() ? "Guest" : name).put("message", message)
                .put("status", "pending").put("createdAt", now());
        comments.add(comment);
        return comment;
    }

    private JSONObject moderate(String id, JSONObject request) throws Exception {
        JSONObject comment = find(comments, "id", id);
        if (comment == null) throw new Reply(404, "No such comment.");
        String status = request.optString("status");
        if (!status.equals("approved") && !status.equals("hidden") && !status.equals("pending")) {
            throw new Reply(422, "Unknown status.");
        }
        return comment.put("status", status);
    }

    private JSONObject publishUpdate(JSONObject request) throws Exception {
        required(request, "title", "body");
        String id = idOf(request);
        JSONObject update = new JSONObject().put("id", id).put("title", request.getString("title").trim())
                .put("body", request.getString("body").trim()).put("category", request.optString("category"))
                .put("date", request.optString("date", now())).put("imageURLs", mediaList(request.optJSONArray("imageURLs")))
                .put("isImportant", request.optBoolean("isImportant"));
        JSONObject earlier = find(updates, "id", id);
        if (earlier != null) updates.remove(earlier);
        updates.add(0, update);
        JSONObject reply = new JSONObject().put("id", id);
        if (update.getBoolean("isImportant")) {
            if (find(announcements, "id", id) == null) {
                announcements.add(new JSONObject().put("seq", announcements.size() + 1).put("id", id)
                        .put("title", update.getString("title")).put("body", update.getString("body"))
                        .put("queuedAt", System.currentTimeMillis()));
            }
            reply.put("androidDelivery", "queued");
        }
        return reply;
    }

    private JSONObject publishEvent(JSONObject request) throws Exception {
        required(request, "title", "details", "startDate");
        String end = request.optString("endDate");
        try {
            Instant start = Instant.parse(request.getString("startDate"));
            if (!end.isEmpty() && Instant.parse(end).isBefore(start)) throw new Reply(422, "The end is before the start.");
        } catch (java.time.format.DateTimeParseException bad) {
            throw new Reply(422, "Dates must be ISO-8601 instants.");
        }
        JSONObject event = new JSONObject(request.toString()).put("id", idOf(request))
                .put("imageURLs", mediaList(request.optJSONArray("imageURLs")));
        JSONObject earlier = find(events, "id", event.getString("id"));
        if (earlier != null) events.remove(earlier);
        events.add(event);
        return event;
    }

    private JSONObject saveOem(JSONObject request) throws Exception {
        required(request, "oemNumber", "productName", "description");
        JSONArray compatibility = request.optJSONArray("compatibility");
        if (compatibility != null && compatibility.length() > 60) throw new Reply(422, "At most 60 vehicle models.");
        String image = request.optString("imageURL");
        if (!image.isEmpty()) mediaList(new JSONArray().put(image));
        String number = request.getString("oemNumber").trim();
        JSONObject record = null;
        for (JSONObject existing : oem) {
            if (normalized(existing.getString("oemNumber")).equals(normalized(number))) record = existing;
        }
        if (record == null) {
            record = new JSONObject().put("id", idOf(request));
            oem.add(record);
        }
        record.put("oemNumber", number).put("productName", request.getString("productName").trim())
                .put("description", request.getString("description").trim())
                .put("compatibility", compatibility == null ? new JSONArray() : compatibility);
        if (!image.isEmpty()) record.put("imageURL", image);
        return record;
    }

    private JSONObject publishGallery(JSONObject request) throws Exception {
        required(request, "url");
        String url = request.getString("url");
        mediaList(new JSONArray().put(url));
        JSONObject item = new JSONObject().put("id", idOf(request)).put("url", url)
                .put("caption", request.optString("caption").trim())
                .put("contentType", (String) media.get(url.substring((SITE + "/v1/media/").length()))[0]);
        JSONObject earlier = find(gallery, "id", item.getString("id"));
        if (earlier != null) gallery.remove(earlier);
        gallery.add(0, item);
        return item;
    }

    private JSONObject uploadTarget(JSONObject request) throws Exception {
        String type = request.optString("contentType");
        if (!type.equals("image/jpeg") && !type.equals("image/png") && !type.equals("video/mp4")) {
            throw new Reply(422, "Only JPEG, PNG and MP4 files are accepted.");
        }
        String id = UUID.randomUUID().toString();
        String key = UUID.randomUUID().toString().replace("-", "");
        uploadTargets.put(id, new String[] {key, type});
        return new JSONObject().put("uploadURL", SITE + "/uploads/" + id + "?key=" + key)
                .put("publicURL", SITE + "/v1/media/" + id);
    }

    /** The PUT address from upload-url takes one file of the declared type, once. */
    private JSONObject receiveUpload(HttpExchange exchange, String id) throws Exception {
        String[] target = uploadTargets.get(id);
        String key = query(exchange.getRequestURI()).get("key");
        if (!exchange.getRequestMethod().equals("PUT")) throw new Reply(405, "Method not allowed.");
        if (target == null || !target[0].equals(key)) throw new Reply(403, "Unknown upload address.");
        if (!target[1].equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            throw new Reply(415, "The file type does not match the upload address.");
        }
        byte[] data = read(exchange.getRequestBody(), MAX_UPLOAD);
        if (data.length == 0) throw new Reply(400, "The file is empty.");
        uploadTargets.remove(id);
        media.put(id, new Object[] {target[1], data});
        return new JSONObject();
    }

    /** Media addresses must name uploads that arrived. */
    private JSONArray mediaList(JSONArray urls) throws Exception {
        JSONArray checked = new JSONArray();
        for (int index = 0; urls != null && index < urls.length(); index++) {
            String url = urls.optString(index);
            if (!url.startsWith(SITE + "/v1/media/") || !media.containsKey(url.substring((SITE + "/v1/media/").length()))) {
                throw new Reply(422, "Upload the file before publishing it.");
            }
            checked.put(url);
        }
        return checked;
    }

    private String adminToken(HttpExchange exchange) throws Exception {
        String token = bearer(exchange);
        Long expires = token == null ? null : adminSessions.get(token);
        if (expires == null || expires < System.currentTimeMillis()) {
            if (token != null) adminSessions.remove(token);
            throw new Reply(401, "The administrator session is missing or has expired.");
        }
        return token;
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static void required(JSONObject request, String... keys) throws Exception {
        for (String key : keys) {
            if (request.optString(key).trim().isEmpty()) throw new Reply(422, "Missing " + key + ".");
        }
    }

    private static String idOf(JSONObject request) {
        String id = request.optString("id").trim();
        return id.isEmpty() ? UUID.randomUUID().toString() : id;
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject item : list) if (item.optString(key).equals(value)) return item;
        return null;
    }

    private static JSONArray newestFirst(List<JSONObject> list) {
        List<JSONObject> reversed = new ArrayList<>(list);
        java.util.Collections.reverse(reversed);
        return new JSONArray(reversed);
    }

    private static String normalized(String value) {
        return value.toUpperCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        return new JSONObject(new String(read(exchange.getRequestBody(), MAX_UPLOAD), StandardCharsets.UTF_8));
    }

    private static byte[] read(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            if (output.size() + count > limit) throw new Reply(413, "The file is too large.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> values = new HashMap<>();
        if (uri.getRawQuery() == null) return values;
        for (String pair : uri.getRawQuery().split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
