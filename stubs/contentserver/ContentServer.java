// Replaces the app's content server for tests and the start: answers the app's HTTP calls from a data folder.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Serves the data folder's data.json (accounts, institutions with their offline and presentation
 * entries per year) and content/&lt;uuid&gt;/ folders: the folder without its images-N subfolders
 * is the entry's html zip (under &lt;uuid&gt;/), each images-N folder is image package N (under
 * images/). Zips are built once, with fixed entry times and sorted entries, and kept in memory.
 */
@SuppressWarnings("unchecked")
public final class ContentServer {

    private static final String PATH_YEARS = "/rest/pop/o/ano/all/";
    private static final String PATH_OFFLINES = "/rest/pop/offline/all/";
    private static final String PATH_PRESENTATIONS = "/rest/pop/offline/all/presentation/";
    private static final String PATH_META_IMAGES = "/rest/pop/offline/get/meta-images/";
    private static final String PATH_HTML = "/rest/pop/offline/get/html/";
    private static final String PATH_IMAGES = "/rest/pop/offline/get/images/";
    private static final String PATH_HTML_HEAD = "/rest/pop/offline/head/html/";
    private static final String PATH_IMAGES_HEAD = "/rest/pop/offline/head/images/";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static final LocalDateTime ZIP_TIME = LocalDateTime.of(2014, 1, 1, 0, 0);

    private final HttpServer server;
    private final String host;
    private final File contentDir;
    private final JSONObject data;
    private final Map<String, JSONObject> entries = new HashMap<>();
    private final Map<String, byte[]> zips = new HashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    private ContentServer(HttpServer server, String host, File dataDir, JSONObject data) {
        this.server = server;
        this.host = host;
        this.contentDir = new File(dataDir, "content");
        this.data = data;
        for (Object inst : (JSONArray) data.get("institutions")) {
            for (Object year : ((JSONObject) ((JSONObject) inst).get("years")).values()) {
                for (Object kind : ((JSONObject) year).values()) {
                    for (Object entry : (JSONArray) kind) {
                        entries.put((String) ((JSONObject) entry).get("uuid"), (JSONObject) entry);
                    }
                }
            }
        }
    }

    public static ContentServer start(String host, int port, File dataDir) throws IOException {
        JSONObject data;
        try (Reader reader = Files.newBufferedReader(new File(dataDir, "data.json").toPath(), StandardCharsets.UTF_8)) {
            data = (JSONObject) new JSONParser().parse(reader);
        } catch (ParseException e) {
            throw new IOException("data.json: " + e, e);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        ContentServer contentServer = new ContentServer(server, host, dataDir, data);
        server.createContext("/", contentServer::handle);
        // Requests are answered side by side, as a paused download may leave its reply unread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return contentServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (method.equals("POST") && path.equals("/login")) {
                login(ex);
                return;
            }
            String session = session(ex);
            if (session == null) {
                sendJson(ex, 401, new JSONObject());
            } else if (method.equals("POST") && path.equals("/logout")) {
                sessions.remove(session);
                sendJson(ex, 200, new JSONObject());
            } else if (method.equals("GET") && path.startsWith(PATH_YEARS)) {
                years(ex, path.substring(PATH_YEARS.length()));
            } else if (method.equals("GET") && path.startsWith(PATH_PRESENTATIONS)) {
                files(ex, "presentation", path.substring(PATH_PRESENTATIONS.length()), query);
            } else if (method.equals("GET") && path.startsWith(PATH_OFFLINES)) {
                files(ex, "offline", path.substring(PATH_OFFLINES.length()), query);
            } else if (method.equals("GET") && path.startsWith(PATH_META_IMAGES)) {
                metaImages(ex, uuidOf(path, PATH_META_IMAGES));
            } else if (method.equals("GET") && path.startsWith(PATH_HTML)) {
                sendZip(ex, zip(uuidOf(path, PATH_HTML), -1), false);
            } else if (method.equals("GET") && path.startsWith(PATH_IMAGES)) {
                sendZip(ex, zip(uuidOf(path, PATH_IMAGES), position(query)), false);
            } else if (method.equals("HEAD") && path.startsWith(PATH_HTML_HEAD)) {
                int pos = query.containsKey("pos") ? position(query) : -1;
                sendZip(ex, zip(uuidOf(path, PATH_HTML_HEAD), pos), true);
            } else if (method.equals("HEAD") && path.startsWith(PATH_IMAGES_HEAD)) {
                sendZip(ex, zip(uuidOf(path, PATH_IMAGES_HEAD), position(query)), true);
            } else {
                sendJson(ex, 404, null);
            }
        } catch (NumberFormatException e) {
            sendJson(ex, 404, null);
        } finally {
            ex.close();
        }
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        for (Object item : (JSONArray) data.get("accounts")) {
            JSONObject account = (JSONObject) item;
            if (account.get("email").equals(form.get("email")) && account.get("key").equals(form.get("key"))) {
                JSONObject inst = institution("id", account.get("institution"));
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                StringBuilder id = new StringBuilder();
                for (byte b : bytes) {
                    id.append(String.format("%02X", b));
                }
                sessions.add(id.toString());
                JSONObject institution = new JSONObject();
                institution.put("id", inst.get("id"));
                institution.put("name", inst.get("name"));
                institution.put("uuid", inst.get("uuid"));
                JSONObject gateway = new JSONObject();
                gateway.put("host", host);
                gateway.put("port", getPort());
                gateway.put("path", inst.get("path"));
                JSONObject body = new JSONObject();
                body.put("institution", institution);
                body.put("gateway", gateway);
                ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
                sendJson(ex, 200, body);
                return;
            }
        }
        sendJson(ex, 401, new JSONObject());
    }

    private void years(HttpExchange ex, String instPath) throws IOException {
        JSONObject inst = institution("path", instPath);
        if (inst == null) {
            sendJson(ex, 404, null);
            return;
        }
        List<Integer> years = new ArrayList<>();
        for (Object year : ((JSONObject) inst.get("years")).keySet()) {
            years.add(Integer.valueOf((String) year));
        }
        years.sort(Collections.reverseOrder());
        JSONArray list = new JSONArray();
        for (int year : years) {
            JSONObject ano = new JSONObject();
            ano.put("valorAno", year);
            list.add(ano);
        }
        JSONObject anoList = new JSONObject();
        putOneOrMany(anoList, "ano", list);
        JSONObject body = new JSONObject();
        body.put("anoList", anoList);
        sendJson(ex, 200, body);
    }

    private void files(HttpExchange ex, String kind, String rest, Map<String, String> query) throws IOException {
        String[] parts = rest.split("/");
        JSONObject inst = parts.length == 2 ? institution("id", Long.valueOf(parts[0])) : null;
        if (inst == null) {
            sendJson(ex, 404, null);
            return;
        }
        int year = Integer.parseInt(parts[1]);
        JSONObject yearData = (JSONObject) ((JSONObject) inst.get("years")).get(String.valueOf(year));
        JSONArray all = yearData == null || yearData.get(kind) == null ? new JSONArray() : (JSONArray) yearData.get(kind);
        int start = Math.max(0, Integer.parseInt(query.getOrDefault("s", "0")));
        int end = Math.min(all.size(), Integer.parseInt(query.getOrDefault("e", String.valueOf(all.size()))));
        JSONArray list = new JSONArray();
        for (int i = start; i < end; i++) {
            JSONObject entry = (JSONObject) all.get(i);
            JSONObject model = new JSONObject();
            model.put("uuid", inst.get("uuid"));
            model.put("sigla", inst.get("sigla"));
            model.put("name", inst.get("name"));
            JSONObject file = new JSONObject();
            file.put("codigoInstituicao", inst.get("id"));
            file.put("ano", year);
            file.put("instituicaoModel", model);
            file.put("offlineUuid", entry.get("uuid"));
            file.put("startedDate", entry.get("startedDate"));
            file.put("finishedDate", entry.get("finishedDate"));
            file.put("size", zip((String) entry.get("uuid"), -1).length);
            file.put("name", entry.get("name"));
            list.add(file);
        }
        JSONObject fileList = new JSONObject();
        putOneOrMany(fileList, "file", list);
        JSONObject body = new JSONObject();
        body.put("fileList", fileList);
        sendJson(ex, 200, body);
    }

    private void metaImages(HttpExchange ex, String uuid) throws IOException {
        if (!entries.containsKey(uuid)) {
            sendJson(ex, 404, null);
            return;
        }
        JSONArray lengths = new JSONArray();
        for (int pos = 0; new File(contentDir, uuid + "/images-" + pos).isDirectory(); pos++) {
            lengths.add(zip(uuid, pos).length);
        }
        if (lengths.isEmpty()) {
            ex.sendResponseHeaders(204, -1);
            return;
        }
        JSONObject body = new JSONObject();
        body.put("count", lengths.size());
        body.put("lengths", lengths);
        sendJson(ex, 200, body);
    }

    /** The html zip (pos -1) or image package pos of an entry, null when there is none. */
    private synchronized byte[] zip(String uuid, int pos) throws IOException {
        String key = uuid + "/" + pos;
        File dir = new File(contentDir, pos < 0 ? uuid : uuid + "/images-" + pos);
        if (!zips.containsKey(key) && entries.containsKey(uuid) && dir.isDirectory()) {
            Path root = dir.toPath();
            List<String> names;
            try (Stream<Path> files = Files.walk(root)) {
                names = files.filter(Files::isRegularFile)
                        .map(file -> root.relativize(file).toString().replace(File.separatorChar, '/'))
                        .filter(name -> pos >= 0 || !name.matches("images-\\d+/.*"))
                        .sorted().collect(Collectors.toList());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                for (String name : names) {
                    ZipEntry entry = new ZipEntry((pos < 0 ? uuid : "images") + "/" + name);
                    entry.setTimeLocal(ZIP_TIME);
                    out.putNextEntry(entry);
                    out.write(Files.readAllBytes(root.resolve(name)));
                    out.closeEntry();
                }
            }
            zips.put(key, bytes.toByteArray());
        }
        return zips.get(key);
    }

    private static void sendZip(HttpExchange ex, byte[] zip, boolean head) throws IOException {
        if (zip == null) {
            sendJson(ex, 404, null);
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(zip.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher matcher = RANGE.matcher(range == null ? "" : range.trim());
        if (!matcher.matches()) {
            ex.sendResponseHeaders(200, zip.length);
            ex.getResponseBody().write(zip);
            return;
        }
        int from = Integer.parseInt(matcher.group(1));
        if (from >= zip.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
        ex.sendResponseHeaders(206, zip.length - from);
        ex.getResponseBody().write(zip, from, zip.length - from);
    }

    /** Sends the JSON as UTF-8 bytes, or no body when json is null. */
    private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] body = JSONValue.toJSONString(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static void putOneOrMany(JSONObject target, String key, JSONArray list) {
        if (list.size() == 1) {
            target.put(key, list.get(0));
        } else if (!list.isEmpty()) {
            target.put(key, list);
        }
    }

    private JSONObject institution(String key, Object value) {
        for (Object inst : (JSONArray) data.get("institutions")) {
            if (((JSONObject) inst).get(key).equals(value)) {
                return (JSONObject) inst;
            }
        }
        return null;
    }

    private String session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("JSESSIONID") && sessions.contains(pair[1])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static String uuidOf(String path, String prefix) {
        return path.substring(prefix.length()).split("/")[0];
    }

    /** The pos query parameter; the app leaves it out of a full offline's first image request. */
    private static int position(Map<String, String> query) {
        return Integer.parseInt(query.getOrDefault("pos", "0"));
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text != null) {
            for (String field : text.split("&")) {
                String[] pair = field.split("=", 2);
                if (pair.length == 2) {
                    fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }
}
