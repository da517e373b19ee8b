/*
 * Local stand-in for the framework's own server, which can't be had here. It is not that server:
 * it serves what the framework's request and response classes send and parse, built from a data
 * folder, on the loopback interface only.
 *
 *   java -cp target/classes:gson-2.10.1.jar localserver.LocalSISServer PORT DATA_DIR
 *
 * DATA_DIR holds one file per DataType (NAME.json, the key of the update answer is NAME), the
 * binary files under files/, the accepted user keys in userkeys.txt (one a line). Every POST body
 * is kept and written to DATA_DIR/uploads/. The text {{server}} in data files is replaced by this
 * server's base URL, so data can name URLs on a port chosen at start.
 *
 * Paths served:
 *   GET  .../android/1/{licenceKey}[/{userKey}]  update data (ETag, Last-Modified, 304)
 *   GET  /files/{name}                            binary file DATA_DIR/files/{name}
 *   GET  /auth/{licenceKey}/{userKey}             command authentication, {"accepted","sharedSecret"}
 *   POST /license                                 licence check, always refused: {"valid":false}
 *   POST any other path                           upload: body kept, 200
 * A request that carries "Authorization: SIS {secret}" gets 401 unless this server issued the
 * secret (for the update, to the user key in its path).
 */
package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalSISServer {

    private static final Pattern UPDATE_PATH = Pattern.compile("(?i).*/android/1/([^/]+)(?:/([^/]+))?/?");
    private static final Pattern AUTH_PATH = Pattern.compile("/auth/([^/]+)/([^/]+)/?");
    private static final String PLACEHOLDER = "{{server}}";

    private final File mDataDir;
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, String> mSecrets = new ConcurrentHashMap<>();
    private final Map<String, List<String>> mUploads = new LinkedHashMap<>();
    private final List<String> mRequests = new ArrayList<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    public LocalSISServer(File dataDir) {
        mDataDir = dataDir;
    }

    /** Binds 127.0.0.1; port 0 picks a free port, see getPort(). */
    public synchronized void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    /** The bodies received so far on the given path, in arrival order. */
    public synchronized List<String> getUploads(String path) {
        List<String> bodies = mUploads.get(path);
        return bodies == null ? new ArrayList<>() : new ArrayList<>(bodies);
    }

    /** Waits until at least count bodies were received on path; true if they came in time. */
    public synchronized boolean awaitUploads(String path, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (getUploads(path).size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    /** One entry "METHOD path status" per request answered, in order. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Matcher update = UPDATE_PATH.matcher(path);
            Matcher auth = AUTH_PATH.matcher(path);
            if ("GET".equals(method) && update.matches()) {
                handleUpdate(exchange, update.group(2));
            } else if ("GET".equals(method) && path.startsWith("/files/")) {
                handleFile(exchange, path.substring("/files/".length()));
            } else if ("GET".equals(method) && auth.matches()) {
                handleAuth(exchange, auth.group(2));
            } else if ("POST".equals(method)) {
                handlePost(exchange, path);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void handleUpdate(HttpExchange exchange, String userKey) throws IOException {
        if (userKey != null && !isAuthorized(exchange, userKey)) {
            unauthorized(exchange);
            return;
        }
        JsonObject answer = new JsonObject();
        long lastModified = 0;
        File[] files = mDataDir.listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String content = readData(file);
                JsonElement value;
                try {
                    value = JsonParser.parseString(content);
                } catch (JsonSyntaxException e) {
                    value = new JsonPrimitive(content);
                }
                answer.add(file.getName().substring(0, file.getName().length() - ".json".length()), value);
                lastModified = Math.max(lastModified, file.lastModified());
            }
        }
        byte[] body = mGson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        String etag = sha256(body);
        exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(Instant.ofEpochMilli(lastModified).atOffset(ZoneOffset.UTC)));
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        if (ifNoneMatch != null) {
            for (String tag : ifNoneMatch.split(",")) {
                String bare = tag.trim().replaceFirst("^W/", "").replace("\"", "");
                if (bare.equals(etag) || bare.equals("*")) {
                    send(exchange, 304, null, null);
                    return;
                }
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", body);
    }

    private void handleFile(HttpExchange exchange, String name) throws IOException {
        File root = new File(mDataDir, "files").getCanonicalFile();
        File file = new File(root, name).getCanonicalFile();
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = Files.probeContentType(file.toPath());
        exchange.getResponseHeaders().set("ETag", "\"" + sha256(body) + "\"");
        send(exchange, 200, type != null ? type : "application/octet-stream", body);
    }

    private void handleAuth(HttpExchange exchange, String userKey) throws IOException {
        JsonObject answer = new JsonObject();
        File keys = new File(mDataDir, "userkeys.txt");
        List<String> accepted = keys.isFile() ? Files.readAllLines(keys.toPath(), StandardCharsets.UTF_8) : List.of();
        boolean known = accepted.stream().map(String::trim).anyMatch(userKey::equals);
        answer.addProperty("accepted", known);
        if (known) {
            byte[] secret = new byte[24];
            mRandom.nextBytes(secret);
            String sharedSecret = hex(secret);
            mSecrets.put(userKey, sharedSecret);
            answer.addProperty("sharedSecret", sharedSecret);
        }
        send(exchange, 200, "application/json; charset=utf-8", mGson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private void handlePost(HttpExchange exchange, String path) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("SIS ") && !isAuthorized(exchange, null)) {
            unauthorized(exchange);
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        keep(path, new String(body, StandardCharsets.UTF_8));
        if (path.equals("/license")) {
            JsonObject refusal = new JsonObject();
            refusal.addProperty("valid", false);
            send(exchange, 200, "application/json; charset=utf-8", mGson.toJson(refusal).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "text/plain", ("kept " + body.length + " bytes").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Checks "Authorization: SIS {secret}" against the secret issued to userKey, or to anyone. */
    private boolean isAuthorized(HttpExchange exchange, String userKey) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("SIS ")) {
            return false;
        }
        String secret = authorization.substring("SIS ".length()).trim();
        return userKey != null ? secret.equals(mSecrets.get(userKey)) : mSecrets.containsValue(secret);
    }

    private void unauthorized(HttpExchange exchange) throws IOException {
        send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
    }

    private void keep(String path, String body) throws IOException {
        int index;
        synchronized (this) {
            mUploads.computeIfAbsent(path, p -> new ArrayList<>()).add(body);
            index = mUploads.get(path).size();
            notifyAll();
        }
        File dir = new File(mDataDir, "uploads");
        dir.mkdirs();
        String name = path.replaceAll("[^A-Za-z0-9._-]", "_").replaceFirst("^_+", "");
        Files.write(new File(dir, name + "-" + index + ".json").toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        synchronized (this) {
            mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
        }
    }

    private String readData(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace(PLACEHOLDER, getBaseUrl());
    }

    private static String sha256(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java localserver.LocalSISServer PORT DATA_DIR");
            System.exit(2);
        }
        LocalSISServer server = new LocalSISServer(new File(args[1]));
        server.start(Integer.parseInt(args[0]));
        System.out.println("LocalSISServer on " + server.getBaseUrl() + ", data " + args[1]);
    }
}
