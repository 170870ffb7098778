/*
 * Stand-in for the app's two servers, backend.example and tradeshow-server.example, which can't be
 * had. It answers what the app's code asks, worked out from data.json (users, companies,
 * applications, events, attendees) and from what the app sends; the files it installs lie in
 * files/. Run it on the JDK with Gson on the class path:
 *   java -cp gson.jar stubs/backend/Backend.java KEYSTORE PASSWORD
 * It listens on 127.0.0.1:443 with the key in KEYSTORE (PKCS12, made by the build).
 */

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final Path HOME = Paths.get(System.getProperty("backend.home", "stubs/backend"));
    static final Path FILES = HOME.resolve("files");
    static final String ZIP = "app.zip";
    static final String[] FIELDS = {"prefix", "first", "middle", "last", "suffix", "title", "company", "email", "phone1", "phone2",
            "fax", "add1", "add2", "add3", "city", "state", "zip", "country", "data"};
    static final String[] LABELS = {"Prefix", "First Name", "Middle Name", "Last Name", "Suffix", "Title", "Company", "Email", "Phone 1",
            "Phone 2", "Fax", "Address 1", "Address 2", "Address 3", "City", "State", "ZIP", "Country", "Data"};

    static final Gson gson = new Gson();
    static JsonObject data;
    static final Map<String, String> tokens = new HashMap<>();
    static final Map<String, String> sessions = new HashMap<>();
    static final List<byte[]> uploads = new ArrayList<>();
    static final List<String> carts = new ArrayList<>();
    static final List<String> resetRequests = new ArrayList<>();
    static int nextAttendeeID;

    public static void main(String[] args) throws Exception {
        data = JsonParser.parseString(Files.readString(HOME.resolve("data.json"))).getAsJsonObject();
        for (JsonElement event : data.getAsJsonArray("events")) {
            for (JsonElement attendee : event.getAsJsonObject().getAsJsonArray("attendees")) {
                nextAttendeeID = Math.max(nextAttendeeID, attendee.getAsJsonObject().get("id").getAsInt() + 1);
            }
        }
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(args[0]), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend::handle);
        server.start();
        System.out.println("backend stand-in listening on 127.0.0.1:443");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> p = new LinkedHashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        form(exchange.getRequestURI().getRawQuery(), p);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), p, files);
        } else {
            form(new String(body, StandardCharsets.UTF_8), p);
        }
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        String user = sessions.get(cookie.replaceAll(".*sid=([^;]*).*", "$1"));
        // the raw target: "//www/x" is a path here, not an authority
        String path = URLDecoder.decode(exchange.getRequestURI().toString().split("\\?")[0], StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + p.keySet());
        exchange.getResponseHeaders().add("Connection", "close");
        try {
            byte[] answer = answer(exchange, path, p, files, user);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            if (answer != null) {
                exchange.getResponseBody().write(answer);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    static byte[] answer(HttpExchange exchange, String path, Map<String, String> p, Map<String, byte[]> files, String user) throws IOException {
        if (path.startsWith("/download/files/")) {
            // download/files/<key>/<uid>/<app>/<app>/<name>/<name>/<name>
            String[] parts = path.split("/");
            return parts.length == 10 ? file(parts[9]) : null;
        }
        if (path.startsWith("//")) {
            // //<path under files/>
            return file(path.substring(2));
        }
        if (path.startsWith("/uploads/")) {
            int n = Integer.parseInt(path.replaceAll("\\D", ""));
            return n >= 1 && n <= uploads.size() ? uploads.get(n - 1) : null;
        }
        if (path.equals("/BTprocess/break.php")) {
            return utf8(scan(p.get("barcode"), intOf(p.get("eventID"))));
        }
        if (p.containsKey("getNav")) {
            return utf8(nav(p));
        }
        String task = p.getOrDefault("task", "");
        switch (p.getOrDefault("com", "")) {
            case "user":
                if (task.equals("login") || task.equals("loginT")) {
                    return utf8(login(exchange, p));
                }
                if (p.containsKey("sendPasswordResetShort")) {
                    String email = p.keySet().stream().filter(k -> k.contains("@")).findFirst().orElse("");
                    resetRequests.add(email);
                    return utf8(xml("status", find("users", "email", email) == null ? "unknown" : "sent"));
                }
                break;
            case "apps":
                return utf8(task.equals("getDir") ? dir(intOf(p.get("time"))) : validationMap());
            case "ocr":
                if (task.equals("ocrReceive")) {
                    uploads.add(files.get("afile"));
                    return utf8("{\"count\":" + uploads.size() + "}");
                }
                if (task.equals("ocrReceive3")) {
                    return utf8(ocr(intOf(p.get("count"))));
                }
                if (task.equals("save_card_assign")) {
                    return utf8(cardAssign(p.get("data"), intOf(p.get("eventID"))));
                }
                break;
            case "files":
                uploads.add(files.get("afile"));
                return utf8("{\"status\":\"OK\",\"path\":\"https://tradeshow-server.example/uploads/" + uploads.size() + ".jpg\"}");
            case "event":
                String answer = event(p, user);
                if (answer != null) {
                    return utf8(answer);
                }
                break;
            default:
                if (p.isEmpty()) {
                    return utf8("OK");
                }
        }
        if (task.equals("ajax")) {
            JsonObject echo = new JsonObject();
            echo.addProperty("com", p.get("com"));
            p.keySet().stream().filter(k -> "1".equals(p.get(k))).forEach(k -> echo.addProperty("task", k));
            echo.addProperty("data", p.get("data"));
            echo.addProperty("received", now());
            return utf8(echo.toString());
        }
        return null;
    }

    // Sign in: accepted once company and application are known, else the choices the user has.
    static String login(HttpExchange exchange, Map<String, String> p) {
        JsonObject user = find("users", "username", p.get("username"));
        boolean known = user != null && (p.get("task").equals("login")
                ? user.get("password").getAsString().equals(p.get("password"))
                : p.get("token").equals(tokens.get(p.get("username"))));
        if (!known) {
            return xml("status", "Login Failed");
        }
        String token = tokens.computeIfAbsent(p.get("username"), u -> UUID.randomUUID().toString());
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, p.get("username"));
        exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
        int eventID = intOf(p.get("eventID"));
        String signedIn = xml("token", token) + xml("uid", user.get("id").getAsString());
        JsonArray companies = user.getAsJsonArray("companies");
        JsonObject company = companies.contains(gson.toJsonTree(intOf(p.get("companyID")))) ? find("companies", "id", p.get("companyID")) : null;
        if (company == null) {
            if (companies.size() == 1) {
                return answer("Single Company", companies.get(0).getAsString(), signedIn, eventID);
            }
            return answer(companies.isEmpty() ? "No Apps" : "Company", choices(companies, "companies"), signedIn, eventID);
        }
        JsonArray apps = company.getAsJsonArray("apps");
        if (apps.contains(gson.toJsonTree(intOf(p.get("appID"))))) {
            JsonArray events = find("applications", "id", p.get("appID")).getAsJsonArray("events");
            boolean ofApp = events.contains(gson.toJsonTree(eventID));
            return answer("accepted", "", signedIn, ofApp ? eventID : events.get(0).getAsInt());
        }
        if (apps.size() == 1) {
            return answer("Single App", apps.get(0).getAsString(), signedIn, eventID);
        }
        return answer(apps.isEmpty() ? "No Apps" : "App", choices(apps, "applications"), signedIn, eventID);
    }

    static String answer(String status, String payload, String signedIn, int eventID) {
        return "<response>" + xml("status", status) + (payload.isEmpty() ? "" : xml("payload", payload)) + signedIn + xml("event", Integer.toString(eventID)) + "</response>";
    }

    static String choices(JsonArray ids, String table) {
        JsonArray list = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject row = find(table, "id", id.getAsString());
            JsonObject choice = new JsonObject();
            choice.add("id", row.get("id"));
            choice.add("name", row.get("name"));
            if (row.has("events")) {
                choice.add("eventID", row.getAsJsonArray("events").get(0));
            }
            list.add(choice);
        }
        return list.toString();
    }

    // The event app's files: its www folder as one zip, each other file as itself.
    static List<Path> installed() throws IOException {
        return walk(FILES).stream().filter(Files::isRegularFile).filter(f -> !f.startsWith(FILES.resolve("www"))).toList();
    }

    // The event app's www folder, its files alone.
    static List<Path> www() throws IOException {
        return walk(FILES.resolve("www")).stream().filter(Files::isRegularFile).toList();
    }

    /** The folder and all below it, in name order. */
    static List<Path> walk(Path folder) throws IOException {
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.sorted().toList();
        }
    }

    static String name(Path file) {
        return FILES.relativize(file).toString().replace('\\', '/');
    }

    static long time(Path file) throws IOException {
        return Files.getLastModifiedTime(file).toMillis() / 1000;
    }

    static String dir(int since) throws IOException {
        StringBuilder xml = new StringBuilder("<response>");
        long zipTime = 0;
        for (Path f : www()) {
            zipTime = Math.max(zipTime, time(f));
        }
        if (zipTime > since) {
            xml.append(entry(zipTime, ZIP, "ROOT|files/" + ZIP, file(ZIP).length));
        }
        for (Path f : installed()) {
            if (time(f) > since) {
                xml.append(entry(time(f), name(f), "ROOT|" + name(f), Files.size(f)));
            }
        }
        return xml.append("</response>").toString();
    }

    static String entry(long time, String name, String remote, long size) {
        return "<file>" + xml("time", Long.toString(time)) + xml("name", name) + xml("remote", remote) + xml("size", Long.toString(size)) + "</file>";
    }

    static String validationMap() throws IOException {
        StringBuilder xml = new StringBuilder("<response><entry>" + xml("source", ZIP) + xml("remote", "ROOT|files/" + ZIP));
        for (Path f : www()) {
            xml.append(xml("content", name(f))).append(xml("size", Long.toString(Files.size(f))));
        }
        xml.append("</entry>");
        for (Path f : installed()) {
            xml.append("<entry>").append(xml("source", name(f))).append(xml("remote", "ROOT|" + name(f)))
                    .append(xml("content", name(f))).append(xml("size", Long.toString(Files.size(f)))).append("</entry>");
        }
        return xml.append("</response>").toString();
    }

    static byte[] file(String name) throws IOException {
        if (name.equals(ZIP)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (Path f : walk(FILES.resolve("www"))) {
                    zip.putNextEntry(new ZipEntry(name(f) + (Files.isDirectory(f) ? "/" : "")));
                    if (Files.isRegularFile(f)) {
                        zip.write(Files.readAllBytes(f));
                    }
                    zip.closeEntry();
                }
            }
            return bytes.toByteArray();
        }
        Path file = FILES.resolve(name).normalize();
        return file.startsWith(FILES) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    static String nav(Map<String, String> p) {
        JsonObject app = find("applications", "id", p.get("getNav"));
        if (app == null) {
            return "{}";
        }
        String lang = p.getOrDefault("langID", "1");
        JsonObject languages = app.getAsJsonObject("languages");
        JsonObject nav = new JsonObject();
        nav.add("appID", app.get("id"));
        nav.add("name", app.get("name"));
        nav.addProperty("langID", languages.has(lang) ? lang : "1");
        nav.add("labels", languages.get(languages.has(lang) ? lang : "1"));
        nav.add("events", eventList(app));
        return nav.toString();
    }

    static JsonArray eventList(JsonObject app) {
        JsonArray list = new JsonArray();
        for (JsonElement id : app.getAsJsonArray("events")) {
            JsonObject event = find("events", "id", id.getAsString());
            JsonObject row = new JsonObject();
            for (String key : new String[]{"id", "name", "start", "end"}) {
                row.add(key, event.get(key));
            }
            list.add(row);
        }
        return list;
    }

    // com=event&task=ajax: event data, leads, attendees, carts.
    static String event(Map<String, String> p, String user) {
        JsonObject event = find("events", "id", p.get("eventID"));
        if (p.containsKey("getEventList")) {
            JsonObject app = find("applications", "id", p.get("appID"));
            return app == null ? "[]" : eventList(app).toString();
        }
        if (p.containsKey("getEventData")) {
            JsonObject answer = new JsonObject();
            for (String key : new String[]{"id", "name", "start", "end", "demographics"}) {
                answer.add(key, event.get(key));
            }
            JsonObject extra = new JsonObject();
            extra.add("noOfflineCheck", event.get("noOfflineCheck"));
            extra.add("ocrMode", event.get("ocrMode"));
            answer.add("eventExtra", extra);
            return answer.toString();
        }
        if (p.containsKey("getAttendeeList")) {
            JsonArray values = new JsonArray();
            find("events", "id", p.get("getAttendeeList")).getAsJsonArray("attendees").forEach(a -> values.add(listData(a.getAsJsonObject())));
            JsonObject answer = new JsonObject();
            answer.add("values", values);
            return answer.toString();
        }
        String id = p.containsKey("getAttendeeInfo") ? p.get("getAttendeeInfo") : p.get("getAttendeeInfoJA");
        if (id != null) {
            JsonObject attendee = attendee(event, intOf(id));
            return attendee == null ? "{}" : detail(event, attendee).toString();
        }
        if (p.containsKey("makeCurrentUserAttendee")) {
            JsonObject me = find("users", "username", user);
            JsonObject attendee = find(event.getAsJsonArray("attendees"), "email", me.get("email").getAsString());
            if (attendee == null) {
                Map<String, String> fields = new HashMap<>();
                for (String key : new String[]{"first", "last", "email"}) {
                    fields.put(key, me.get(key).getAsString());
                }
                attendee = newAttendee(event, fields);
            }
            return saved(event, attendee, true).toString();
        }
        if (p.containsKey("newAttendee")) {
            JsonObject attendee = newAttendee(event, p);
            encounter(attendee, p, user);
            JsonObject answer = saved(event, attendee, true);
            for (String key : FIELDS) {
                answer.addProperty(key, p.getOrDefault(key, ""));
            }
            return answer.toString();
        }
        if (p.containsKey("saveEncounter")) {
            JsonObject attendee = attendee(event, intOf(p.get("saveEncounter")));
            if (attendee == null) {
                return "{}";
            }
            update(attendee, p);
            encounter(attendee, p, user);
            return saved(event, attendee, false).toString();
        }
        if (p.containsKey("createCartLink")) {
            carts.add(gson.toJson(p));
            return "{\"link\":\"https://backend.example/cart/" + carts.size() + "\",\"items\":" + json(p.get("cart")).getAsJsonArray().size() + "}";
        }
        return null;
    }

    // What the app collected at a meeting: cart, quizzes, samples, app data.
    static void encounter(JsonObject attendee, Map<String, String> p, String user) {
        JsonObject encounter = new JsonObject();
        encounter.addProperty("encounterDate", now());
        encounter.addProperty("encounterType", "application");
        encounter.addProperty("createdBy", user);
        for (String key : new String[]{"cart", "eventQuiz", "appQuiz", "sampleCatalog", "appData", "qmk3"}) {
            encounter.add(key, json(p.get(key)));
        }
        attendee.getAsJsonArray("encounters").add(encounter);
    }

    static JsonObject newAttendee(JsonObject event, Map<String, String> p) {
        JsonObject attendee = new JsonObject();
        attendee.addProperty("id", nextAttendeeID++);
        attendee.addProperty("badge", "A" + attendee.get("id").getAsString());
        attendee.addProperty("created", now());
        update(attendee, p);
        attendee.add("appData", json(p.get("appData")));
        event.getAsJsonArray("attendees").add(attendee);
        return attendee;
    }

    static void update(JsonObject attendee, Map<String, String> p) {
        for (String key : FIELDS) {
            if (p.containsKey(key) || !attendee.has(key)) {
                attendee.addProperty(key, p.getOrDefault(key, ""));
            }
        }
        if (!attendee.has("encounters")) {
            attendee.add("encounters", new JsonArray());
        }
        attendee.addProperty("updated", now());
    }

    static JsonObject saved(JsonObject event, JsonObject attendee, boolean withID) {
        JsonObject answer = new JsonObject();
        if (withID) {
            answer.add("attendeeID", attendee.get("id"));
        }
        answer.addProperty("listData", listData(attendee).toString());
        answer.addProperty("fullData", detail(event, attendee).toString());
        return answer;
    }

    // A lead as the lead list shows it: index 3 the attendee id, index 8 its dates.
    static JsonArray listData(JsonObject a) {
        JsonArray list = new JsonArray();
        list.add(3);
        list.add(a.get("first"));
        list.add(a.get("last"));
        list.add(a.get("id"));
        list.add(0);
        list.add(a.get("company"));
        list.add(0);
        list.add(a.has("encounters") ? a.getAsJsonArray("encounters").size() : 0);
        JsonObject dates = new JsonObject();
        dates.addProperty("qbm", 0);
        dates.addProperty("sbm", 0);
        dates.add("created", a.get("created"));
        dates.add("updated", a.get("updated"));
        list.add(dates);
        return list;
    }

    // An attendee's detail: "personal" holds 3 headings, the 19 fields and, at index 22, the id.
    static JsonObject detail(JsonObject event, JsonObject a) {
        JsonArray personal = new JsonArray();
        personal.add(json("[0]"));
        personal.add(json("[13]"));
        personal.add(json("[\"Contact Information:\"]"));
        JsonObject demographics = event.getAsJsonObject("demographics");
        for (int i = 0; i < FIELDS.length; i++) {
            JsonObject use = demographics.has(FIELDS[i]) ? demographics.getAsJsonObject(FIELDS[i]) : null;
            JsonArray field = new JsonArray();
            field.add("hblank");
            field.add(LABELS[i]);
            field.add(a.has(FIELDS[i]) ? a.get(FIELDS[i]).getAsString() : "");
            field.add(use == null ? 0 : use.get("u").getAsInt());
            field.add(use == null ? 0 : use.get("m").getAsInt());
            personal.add(field);
        }
        personal.add(a.get("id"));
        JsonObject detail = new JsonObject();
        detail.add("personal", personal);
        detail.addProperty("entry_type", a.has("card") ? "Business Card" : "PreRegistered");
        detail.add("scan_date", a.get("updated"));
        detail.add("appData", a.has("appData") ? a.get("appData") : new JsonObject());
        detail.add("encounters", a.has("encounters") ? a.get("encounters") : new JsonArray());
        detail.add("enc_date", a.get("updated"));
        return detail;
    }

    // Barcode: "~|" then each character's hex and a comma, then "~u:" and the user name, then "|~".
    static String scan(String barcode, int eventID) {
        String hex = barcode.substring(2, barcode.indexOf("~u:"));
        StringBuilder badge = new StringBuilder();
        for (String c : hex.split(",")) {
            if (!c.isEmpty()) {
                badge.append(new String(java.util.HexFormat.of().parseHex(c.length() % 2 == 0 ? c : "0" + c), StandardCharsets.UTF_8));
            }
        }
        JsonObject event = find("events", "id", Integer.toString(eventID));
        JsonObject attendee = find(event.getAsJsonArray("attendees"), "badge", badge.toString());
        return attendee == null ? "" : detail(event, attendee).toString();
    }

    // No text is read here: the answer tells what is known of the upload.
    static String ocr(int count) {
        JsonObject answer = new JsonObject();
        answer.addProperty("filenum", count);
        answer.addProperty("rotation", 0);
        boolean known = count >= 1 && count <= uploads.size();
        answer.addProperty("bytes", known ? uploads.get(count - 1).length : 0);
        answer.add("json", new JsonArray());
        return answer.toString();
    }

    // An alignment assigns card text to fields; the card becomes an attendee of the event.
    static String cardAssign(String alignment, int eventID) {
        JsonObject event = find("events", "id", Integer.toString(eventID));
        Map<String, String> fields = new HashMap<>();
        JsonObject assigned = json(alignment).getAsJsonObject();
        for (String key : FIELDS) {
            if (assigned.has(key)) {
                fields.put(key, assigned.get(key).getAsString());
            }
        }
        JsonObject attendee = newAttendee(event, fields);
        attendee.add("card", assigned);
        return detail(event, attendee).toString();
    }

    static JsonObject attendee(JsonObject event, int id) {
        return find(event.getAsJsonArray("attendees"), "id", Integer.toString(id));
    }

    static JsonObject find(String table, String key, String value) {
        return find(data.getAsJsonArray(table), key, value);
    }

    /** The first row whose key holds value. */
    static JsonObject find(JsonArray rows, String key, String value) {
        for (JsonElement row : rows) {
            if (row.getAsJsonObject().get(key).getAsString().equals(value)) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonElement json(String text) {
        try {
            return text == null || text.isEmpty() ? new JsonObject() : JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return gson.toJsonTree(text);
        }
    }

    static String xml(String tag, String text) {
        return "<" + tag + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + tag + ">";
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static int intOf(String text) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static byte[] utf8(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    static void form(String text, Map<String, String> p) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static void multipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String name = headers.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                files.put(name, value);
            } else {
                p.put(name, new String(value, StandardCharsets.UTF_8));
            }
        }
    }
}
