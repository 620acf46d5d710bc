// Stand-in for the app's server, for tests and local runs (standard Java 17 only).
// Answers are computed from the request and the data files: <dataDir>/data (accounts, categories,
// contents per category) and <dataDir>/files (media served under /files/<name>). "{base}" in any
// JSON data file is replaced by this server's own base URL.
// Run from the repo root: java stubs/StubServer.java [port]   (default port 8080, data dir "stubs")
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Charset UTF8 = StandardCharsets.UTF_8, LATIN1 = StandardCharsets.ISO_8859_1;
    private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern PART_TYPE = Pattern.compile("content-type:\\s*(\\S+)");
    private static final Pattern JSON_ESCAPE = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)");

    private final Path dataDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();

    public StubServer(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    /** The only way an account becomes paid. */
    public void markPaid(String id) { paid.add(id); }

    /** Fields (or multipart parts) of each request received on {@code path}, in arrival order. */
    public List<Map<String, String>> received(String path) {
        String key = path.startsWith("/") ? path : "/" + path;
        return received.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Files.isDirectory(Path.of("stubs", "data")) ? Path.of("stubs") : Path.of(".");
        StubServer stub = new StubServer(dir, port);
        stub.start();
        System.out.println(stub.base());
        Thread.currentThread().join(); // serve until killed
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> fields = fields(ex);
            received(path).add(Collections.unmodifiableMap(fields));
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            switch (path) {
                case "/app/sp/login_api.php" -> json(ex, login(fields.get("ID"), fields.get("PW")));
                case "/app/sp/cate_list.php" -> json(ex, readJson("categories.json"));
                case "/app/sp/content_list.php" -> json(ex, contents(fields.get("cate_no")));
                case "/app/study_log.php", "/app/sp/api/lecture_rec.php" -> json(ex, "{}");
                case "/app/sp/api/level.php" ->
                        json(ex, "{\"resultSet\":[{\"member\":\"" + isAccount(fields.get("ID")) + "\"}]}");
                case "/app/sp/api/qa_upload.php" -> text(ex, 200, isAccount(fields.get("mb_id")) ? "OK" : "FAIL");
                default -> text(ex, 404, "not found");
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            text(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private String login(String id, String pw) throws IOException {
        Properties accounts = accounts();
        String error = id == null || !accounts.containsKey(id) ? "id_not_exist"
                : !accounts.getProperty(id).equals(pw) ? "pw_incorrect"
                : paid.contains(id) ? "" : "not_paid";
        return "{\"result\":\"" + error.isEmpty() + "\",\"error\":\"" + error + "\"}";
    }

    private boolean isAccount(String id) throws IOException {
        return id != null && accounts().containsKey(id);
    }

    private Properties accounts() throws IOException {
        Properties accounts = new Properties();
        try (Reader in = Files.newBufferedReader(dataDir.resolve("data/accounts.properties"), UTF8)) {
            accounts.load(in);
        }
        return accounts;
    }

    private String contents(String cateNo) throws IOException {
        String name = "contents_" + cateNo + ".json";
        boolean exists = cateNo != null && cateNo.matches("\\w+") && Files.isRegularFile(dataDir.resolve("data").resolve(name));
        return exists ? readJson(name) : "[]";
    }

    private String readJson(String name) throws IOException {
        return Files.readString(dataDir.resolve("data").resolve(name), UTF8).replace("{base}", base());
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        Path file = dataDir.resolve("files").resolve(name);
        boolean safe = !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
        if (!safe || !Files.isRegularFile(file)) {
            text(ex, 404, "not found");
            return;
        }
        send(ex, 200, contentType(name), Files.readAllBytes(file));
    }

    private static String contentType(String name) {
        return switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
            case "png" -> "image/png";
            case "mp3" -> "audio/mpeg";
            case "mp4" -> "video/mp4";
            case "smi" -> "text/plain"; // no charset: the ko file is EUC-KR, the en file ASCII
            default -> "application/octet-stream";
        };
    }

    // ---- request parsing ----

    private static Map<String, String> fields(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> fields = new LinkedHashMap<>();
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/") && b >= 0) {
            String boundary = type.substring(b + "boundary=".length()).split(";")[0].trim().replace("\"", "");
            multipart(new String(body, LATIN1), boundary, fields);
        } else {
            form(ex.getRequestURI().getRawQuery(), fields);
            form(new String(body, UTF8), fields);
        }
        return fields;
    }

    private static void form(String encoded, Map<String, String> fields) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, UTF8), URLDecoder.decode(value, UTF8));
        }
    }

    /** Text parts are JSON strings ("user1"): unquoted. Binary parts are kept as ISO-8859-1 strings. */
    private static void multipart(String body, String boundary, Map<String, String> fields) {
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) continue; // preamble or closing "--"
            String headers = part.substring(0, split).toLowerCase(Locale.ROOT);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher ctype = PART_TYPE.matcher(headers);
            boolean binary = headers.contains("filename=")
                    || ctype.find() && !ctype.group(1).startsWith("text/") && !ctype.group(1).contains("json");
            fields.put(name.group(1), binary ? content : unquote(new String(content.getBytes(LATIN1), UTF8)));
        }
    }

    private static String unquote(String s) {
        if (s.length() < 2 || !s.startsWith("\"") || !s.endsWith("\"")) return s;
        return JSON_ESCAPE.matcher(s.substring(1, s.length() - 1)).replaceAll(m -> {
            String e = m.group(1);
            String c = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                    : switch (e) { case "n" -> "\n"; case "r" -> "\r"; case "t" -> "\t"; default -> e; };
            return Matcher.quoteReplacement(c);
        });
    }

    // ---- responses ----

    private static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(UTF8));
    }

    private static void text(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes(UTF8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
