/*
 * Stand-in for the app's own server, which cannot be had here: index.php?s=/Admin/Interface/<action>[/name/value...]
 * from any host, with form fields, answered as JSON with "status" (> 0 good) and "message", over data in memory
 * loaded from a seed JSON file. Uploads are kept and served; /apk/<version>.apk stands in for a package.
 */
package appserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Every request runs inside the synchronized handle method, so the HTTP threads and a caller of
 * reset, data or smsCode never see the tables half changed.
 */
public class AppServer {
    private static final String ACTION_PREFIX = "/Admin/Interface/";
    private final HttpServer server;
    private final File seed;
    private final Random random = new Random();
    /**
     * Uploaded bytes, keyed by the URL path handed back to the client, such as
     * /Uploads/<uuid>.png.
     */
    private final Map<String, byte[]> uploads = new HashMap<>();
    /**
     * The last six-digit code for each phone; a new send_sms for the same phone replaces the old
     * one.
     */
    private final Map<String, String> smsCodes = new HashMap<>();
    private JsonObject data;
    /**
     * Id for the next row that newRow adds; reset sets it back to 1000.
     */
    private int nextId;

    /**
     * The seed is loaded before the server starts, so the first request already sees data. The
     * server listens on loopback only. Port 0 takes a free port, which port() then reports.
     */
    public AppServer(File seed, int port) throws IOException {
        this.seed = seed;
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Loads the seed again, forgetting every change, upload and SMS code. */
    public synchronized void reset() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        uploads.clear();
        smsCodes.clear();
        nextId = 1000;
    }

    /**
     * Gives the live tree, not a copy, so a caller can read changes made by requests or seed extra
     * rows between calls.
     */
    public synchronized JsonObject data() {
        return data;
    }

    /** The last code "sent" to this phone, as the person holding it would read it. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /**
     * Files under /apk/ are answered with the path's own bytes. For example, /apk/7.apk returns
     * the text "/apk/7.apk". Other /Uploads/ paths look in memory first, then in the seed's
     * folder. Anything else is an action call. An uncaught RuntimeException turns into a 500 with
     * the exception text.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/Uploads/") || path.startsWith("/apk/")) {
                byte[] file = path.startsWith("/apk/") ? path.getBytes(StandardCharsets.UTF_8) : uploads.get(path);
                File onDisk = new File(seed.getParentFile(), path);
                if (file == null && onDisk.isFile()) {
                    file = Files.readAllBytes(onDisk.toPath());
                }
                send(exchange, file == null ? 404 : 200, "application/octet-stream", file == null ? new byte[0] : file);
                return;
            }
            Map<String, String> query = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            // The query string carries only the route in "s". Parameters come from the body and
            // from the route's name/value segments.
            parseForm(exchange.getRequestURI().getRawQuery(), query);
            readBody(exchange, params, files);
            String s = query.getOrDefault("s", "");
            // For s=/Admin/Interface/get_home_list/p/2/s/5, parts is [get_home_list, p, 2, s, 5].
            // The action is get_home_list, with p=2 and s=5. A trailing name without a value is
            // ignored.
            String[] parts = s.substring(s.indexOf(ACTION_PREFIX) + ACTION_PREFIX.length()).split("/");
            List<String> pairs = Arrays.stream(parts).skip(1).filter(part -> !part.isEmpty()).collect(Collectors.toList());
            for (int i = 0; i + 1 < pairs.size(); i += 2) {
                // Route pairs are put after the body was read, so they win over body fields of the
                // same name.
                params.put(pairs.get(i), pairs.get(i + 1));
            }
            JsonObject answer = answer(parts[0], params, files, exchange.getRequestHeaders().getFirst("Host"));
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject answer(String action, Map<String, String> p, Map<String, byte[]> files, String host) {
        // Every action, including login, needs some non-empty token. Only actions past the first
        // switch check that it matches a user.
        if (p.getOrDefault("token", "").isEmpty()) {
            return result(-1, "no token");
        }
        // These actions work without a logged-in user. Each one returns before the token lookup
        // below.
        switch (action) {
            case "login": {
                JsonObject user = first("users", u -> str(u, "name").equals(p.get("name")));
                if (user == null || !str(user, "password").equals(p.get("password"))) {
                    return result(0, "用户名或密码错误");
                }
                // Each login makes a new token. Requests still using the user's old token then get
                // status -1.
                user.addProperty("token", UUID.randomUUID().toString());
                JsonObject json = userJson(user);
                json.addProperty("token", str(user, "token"));
                return result(1, "ok", "user", json);
            }
            case "check_user": {
                JsonObject user = userByNameAndPhone(p);
                if (user == null) {
                    return result(0, "用户名与手机号不符");
                }
                // A fresh signature replaces any earlier one. reset_password must present this
                // exact value.
                user.addProperty("signature", UUID.randomUUID().toString());
                return result(1, "ok", "signature", str(user, "signature"));
            }
            case "send_sms": {
                // Zero-padded to six digits, so 42 becomes "000042".
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(p.get("phone"), code);
                System.out.println("SMS to " + p.get("phone") + ": verify code " + code);
                return result(1, "ok");
            }
            case "reset_password": {
                JsonObject user = userByNameAndPhone(p);
                // The password changes only if the signature and the phone's SMS code both match.
                // Both are then removed, so the same pair cannot reset the password twice.
                if (user == null || !str(user, "signature").equals(p.get("signature"))) {
                    return result(0, "验证信息已失效");
                }
                String code = smsCodes.get(p.get("phone"));
                if (code == null || !code.equals(p.get("verify_code"))) {
                    return result(0, "验证码错误");
                }
                smsCodes.remove(p.get("phone"));
                user.remove("signature");
                user.addProperty("password", p.get("n"));
                return result(1, "ok");
            }
            case "get_version": {
                JsonObject version = data.getAsJsonObject("version").deepCopy();
                version.addProperty("url", "http://" + host + "/apk/" + version.get("version_code").getAsInt() + ".apk");
                return result(1, "ok", "version", version);
            }
            default:
                break;
        }
        JsonObject user = first("users", u -> str(u, "token").equals(p.get("token")));
        if (user == null) {
            return result(-1, "登录已失效，请重新登录");
        }
        int userId = user.get("id").getAsInt();
        // Limits rows to the logged-in user. Every row in the tables it is used on must carry a
        // numeric user_id.
        Predicate<JsonObject> mine = o -> o.get("user_id").getAsInt() == userId;
        switch (action) {
            case "get_user":
                return result(1, "ok", "user", userJson(user));
            case "update_user":
                // Only the listed fields change, and each is stored as a string. Fields absent
                // from the request keep their values.
                for (String field : new String[]{"nickname", "phone", "join_time", "password", "head_image"}) {
                    if (p.containsKey(field)) {
                        user.addProperty(field, p.get(field));
                    }
                }
                return result(1, "ok");
            case "upload_image": {
                if (!files.containsKey("imgFile")) {
                    return result(0, "no imgFile");
                }
                String url = "/Uploads/" + UUID.randomUUID() + ".png";
                uploads.put(url, files.get("imgFile"));
                return result(1, "ok", "url", url);
            }
            case "get_home_list":
                return page(filter("articles", a -> true), p);
            case "get_document_list":
                // Category ids are compared as strings, so a numeric category_id in the seed still
                // matches "cid".
                return page(filter("articles", a -> str(a, "category_id").equals(p.get("cid"))), p);
            case "get_sign_list":
                return page(filter("signs", mine).stream().map(sign -> {
                    JsonObject row = sign.deepCopy();
                    // Titles are joined from the article whose id equals the sign's document_id. A
                    // sign with no such article gets an empty title. The copy keeps the title out
                    // of the stored sign.
                    JsonObject article = first("articles", a -> a.get("id").equals(sign.get("document_id")));
                    row.addProperty("title", article == null ? "" : str(article, "title"));
                    return row;
                }).collect(Collectors.toList()), p);
            case "get_recommend_list": {
                List<JsonObject> rows = filter("recommends", mine);
                // Newest first, because newRow hands out growing ids. The sort reorders only the
                // filtered list, not the stored table.
                rows.sort((a, b) -> b.get("id").getAsInt() - a.get("id").getAsInt());
                return page(rows, p);
            }
            case "save_recommend": {
                JsonObject recommend;
                if (p.containsKey("id")) {
                    // Editing needs both a matching id and ownership. Another user's id answers
                    // "no such row".
                    recommend = first("recommends", mine.and(r -> str(r, "id").equals(p.get("id"))));
                    if (recommend == null) {
                        return result(0, "no such row");
                    }
                } else {
                    recommend = newRow("recommends", userId);
                    // Defaults for a new row. status starts as the number 0 but becomes a string
                    // if the request sends one.
                    recommend.addProperty("status", 0);
                    recommend.addProperty("content", "");
                }
                for (String field : new String[]{"title", "content", "status"}) {
                    if (p.containsKey(field)) {
                        recommend.addProperty(field, p.get(field));
                    }
                }
                return result(1, "ok");
            }
            case "delete_recommend":
                return remove("recommends", mine.and(r -> str(r, "id").equals(p.get("id"))));
            case "add_book": {
                JsonObject book = newRow("books", userId);
                book.addProperty("name", p.getOrDefault("name", ""));
                book.addProperty("description", p.getOrDefault("description", ""));
                book.addProperty("read", 0);
                // The new id goes back as a string, for example "1000" for the first book after a
                // reset.
                return result(1, "ok", "data", str(book, "id"));
            }
            case "delete_book":
                return remove("books", mine.and(b -> str(b, "id").equals(p.get("id"))));
            case "read": {
                JsonObject book = first("books", mine.and(b -> str(b, "id").equals(p.get("id"))));
                if (book == null) {
                    return result(0, "no such row");
                }
                book.addProperty("read", 1);
                return result(1, "ok");
            }
            default:
                return result(0, "unknown action " + action);
        }
    }

    /** The user as the app reads it, with its sign-ins and books counted. */
    private JsonObject userJson(JsonObject user) {
        // Compares user_id to the user's id as Gson elements rather than as ints. The counts are
        // the sizes of the user's signs and books tables.
        Predicate<JsonObject> mine = o -> o.get("user_id").equals(user.get("id"));
        JsonObject json = new JsonObject();
        json.addProperty("nickname", str(user, "nickname"));
        json.addProperty("headimgurl", str(user, "head_image"));
        json.addProperty("age", user.get("age").getAsInt());
        json.addProperty("inPartyTime", str(user, "join_time"));
        json.addProperty("mobile", str(user, "phone"));
        json.addProperty("score", user.get("score").getAsInt());
        json.addProperty("sign", filter("signs", mine).size());
        json.addProperty("book", filter("books", mine).size());
        return json;
    }

    private JsonObject userByNameAndPhone(Map<String, String> p) {
        return first("users", u -> str(u, "name").equals(p.get("name")) && str(u, "phone").equals(p.get("phone")));
    }

    /**
     * Page size "s" defaults to 10 and page "p" defaults to 1, starting at 1. With 25 rows, s=10
     * and p=2, rows 11–20 are returned and pages is (25+9)/10 = 3. A page past the end gives an
     * empty list. s=0 divides by zero and ends as a 500.
     */
    private JsonObject page(List<JsonObject> rows, Map<String, String> p) {
        int size = Integer.parseInt(p.getOrDefault("s", "10"));
        int page = Integer.parseInt(p.getOrDefault("p", "1"));
        JsonArray pageRows = new JsonArray();
        rows.stream().skip((long) (page - 1) * size).limit(size).forEach(pageRows::add);
        JsonObject list = new JsonObject();
        list.addProperty("pages", (rows.size() + size - 1) / size);
        list.add("rows", pageRows);
        return result(1, "ok", "list", list);
    }

    /**
     * Returns the stored row objects themselves, so callers that change them change the data.
     */
    private List<JsonObject> filter(String table, Predicate<JsonObject> test) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : data.getAsJsonArray(table)) {
            if (test.test(row.getAsJsonObject())) {
                rows.add(row.getAsJsonObject());
            }
        }
        return rows;
    }

    /**
     * The earliest matching row in table order, or null.
     */
    private JsonObject first(String table, Predicate<JsonObject> test) {
        List<JsonObject> rows = filter(table, test);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private JsonObject newRow(String table, int userId) {
        JsonObject row = new JsonObject();
        // create_time is in whole seconds since the epoch.
        row.addProperty("id", nextId++);
        row.addProperty("user_id", userId);
        row.addProperty("create_time", System.currentTimeMillis() / 1000);
        data.getAsJsonArray(table).add(row);
        return row;
    }

    /**
     * Only the first matching row is removed. No match gives status 0.
     */
    private JsonObject remove(String table, Predicate<JsonObject> test) {
        JsonObject row = first(table, test);
        if (row == null) {
            return result(0, "no such row");
        }
        data.getAsJsonArray(table).remove(row);
        return result(1, "ok");
    }

    /**
     * A missing or JSON null field reads as "". A number reads as its text, for example 1001 as
     * "1001". This lets ids be compared with request strings.
     */
    private static String str(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** An answer with its status, message and further name, value pairs. */
    private static JsonObject result(int status, String message, Object... pairs) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("message", message);
        for (int i = 0; i < pairs.length; i += 2) {
            answer.add((String) pairs[i], pairs[i + 1] instanceof JsonElement
                    ? (JsonElement) pairs[i + 1] : new JsonPrimitive((String) pairs[i + 1]));
        }
        return answer;
    }

    /**
     * A body that is not multipart is read as URL-encoded form fields. A multipart part with a
     * filename goes to files; other parts become UTF-8 text params.
     */
    private static void readBody(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
            return;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        // ISO-8859-1 maps each byte to one char and back, so binary file bytes survive the split
        // unchanged.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher matcher = name.matcher(part);
            // Skips the text before the first boundary and the closing "--" piece. Neither has a
            // header end and a name.
            if (headerEnd < 0 || !matcher.find()) {
                continue;
            }
            // Drops the four-character blank line after the headers and the CRLF that comes before
            // the next boundary.
            byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, headerEnd).contains("filename=")) {
                files.put(matcher.group(1), content);
            } else {
                params.put(matcher.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        // Pieces with no '=', or with '=' first, are skipped. A later duplicate name overwrites an
        // earlier one. URLDecoder turns '+' into a space.
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpExchange there is no body, which is what an empty 404 sends.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
