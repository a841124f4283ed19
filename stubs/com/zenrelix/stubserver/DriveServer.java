/*
 * Keeps a Drive on the local disk in place of the service, and answers only folder creation,
 * resumable upload and listing by name, parent and folder type. Ids are base64url paths below ROOT
 * rather than opaque ids. Sessions and uploaded files' types live only in memory and are lost when
 * the server stops.
 */
package com.zenrelix.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Drive v3 API at www.googleapis.com, which can't be had here. It serves
 * the calls GoogleDriveServiceHelper makes: files.list (a folder looked up by name, and parent),
 * files.create (folders) and the resumable upload (start a session, PUT the chunks, ask how far a
 * session got). The Drive is a folder on this machine: a Drive folder is a directory under ROOT, an
 * uploaded file a file in it, and an item's id is its path below ROOT, base64url encoded.
 * Start: java -cp CLASSPATH com.zenrelix.stubserver.DriveServer PORT ROOT, then run the app with
 * -Ddrive.root=http://127.0.0.1:PORT/ (read in GoogleDriveService).
 */
public class DriveServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private final HttpServer server;
    private final File root;
    private final Map<String, Session> sessions = new HashMap<>();
    /** Each uploaded file's type, as its client gave it. */
    private final Map<File, String> types = new HashMap<>();
    private int sessionCount = 0;

    /** A resumable upload: where the file goes and the bytes received so far. */
    private static class Session {
        File target;
        long total;
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        boolean done;
    }

    public DriveServer(int port, File root) throws IOException {
        this.root = root;
        root.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/drive/v3/files", this::handleFiles);
        server.createContext("/upload/drive/v3/files", this::handleUpload);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DriveServer server = new DriveServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Drive stand-in on http://127.0.0.1:" + server.getPort() + "/, storing in " + args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handleFiles(HttpExchange exchange) throws IOException {
        try {
            if (!authorized(exchange)) {
                return;
            }
            if (exchange.getRequestMethod().equals("GET")) {
                list(exchange, query(exchange).get("q"));
                return;
            }
            JsonObject metadata = JsonParser.parseString(body(exchange)).getAsJsonObject();
            if (!FOLDER.equals(metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : null)) {
                // Drive creates items of any type through this call, but here anything other than
                // a folder is refused with 400.
                reply(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"only folders are created here\"}}");
                return;
            }
            // Drive lets a folder hold several items with the same name, but here a name maps to
            // one directory, so creating an existing folder returns that folder rather than a new
            // one.
            File folder = new File(parent(metadata), metadata.get("name").getAsString());
            folder.mkdirs();
            reply(exchange, 200, item(folder).toString());
        } catch (Exception e) {
            fail(exchange, e);
        } finally {
            exchange.close();
        }
    }

    /** Lists the items matching the query the app writes: mimeType, name, trashed and parent. */
    private void list(HttpExchange exchange, String q) throws IOException {
        // Only the name, parent and folder-type terms are read, and other terms such as trashed
        // are ignored, whereas Drive applies its full query language.
        Matcher name = Pattern.compile("name='((?:\\\\.|[^'])*)'").matcher(q);
        Matcher parent = Pattern.compile("'([^']*)' in parents").matcher(q);
        boolean foldersOnly = q.contains("mimeType='" + FOLDER + "'");
        String wanted = name.find() ? name.group(1).replace("\\'", "'").replace("\\\\", "\\") : null;
        JsonArray files = new JsonArray();
        if (parent.find()) {
            collect(file(parent.group(1)), wanted, foldersOnly, false, files);
        } else {
            collect(root, wanted, foldersOnly, true, files);
        }
        JsonObject result = new JsonObject();
        result.add("files", files);
        reply(exchange, 200, result.toString());
    }

    private void collect(File folder, String name, boolean foldersOnly, boolean deep, JsonArray out) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if ((name == null || child.getName().equals(name)) && (!foldersOnly || child.isDirectory())) {
                out.add(item(child));
            }
            if (deep && child.isDirectory()) {
                collect(child, name, foldersOnly, true, out);
            }
        }
    }

    private synchronized void handleUpload(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = query(exchange);
            if (exchange.getRequestMethod().equals("POST")) {
                // Starts a session: the metadata comes now, the bytes in later PUTs to its URI.
                if (!authorized(exchange)) {
                    return;
                }
                JsonObject metadata = JsonParser.parseString(body(exchange)).getAsJsonObject();
                Session session = new Session();
                // An upload to a name that already exists overwrites that file on completion,
                // whereas Drive would add a second file.
                session.target = new File(parent(metadata), metadata.get("name").getAsString());
                // Drive takes the metadata's mimeType, else the upload's content type.
                types.put(session.target, metadata.has("mimeType") ? metadata.get("mimeType").getAsString()
                        : exchange.getRequestHeaders().getFirst("X-Upload-Content-Type"));
                session.total = Long.parseLong(exchange.getRequestHeaders().getFirst("X-Upload-Content-Length"));
                String id = "session" + (++sessionCount);
                sessions.put(id, session);
                exchange.getResponseHeaders().set("Location", "http://" + exchange.getRequestHeaders().getFirst("Host")
                        + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            Session session = sessions.get(query.get("upload_id"));
            if (session == null) {
                reply(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"upload session not found\"}}");
                return;
            }
            // "bytes FIRST-LAST/TOTAL" carries a chunk; "bytes */TOTAL" asks how far the upload got.
            String range = exchange.getRequestHeaders().getFirst("Content-Range");
            byte[] chunk = exchange.getRequestBody().readAllBytes();
            if (!session.done && range != null && !range.startsWith("bytes */")) {
                int first = Integer.parseInt(range.substring(6, range.indexOf('-')));
                if (first > session.received.size()) {
                    reply(exchange, 400, "{\"error\":{\"code\":400,\"message\":\"chunk leaves a gap\"}}");
                    return;
                }
                byte[] kept = session.received.toByteArray();
                session.received.reset();
                session.received.write(kept, 0, first);
                session.received.write(chunk);
                if (session.received.size() >= session.total) {
                    session.target.getParentFile().mkdirs();
                    Files.write(session.target.toPath(), session.received.toByteArray());
                    session.done = true;
                }
            }
            if (session.done) {
                reply(exchange, 200, item(session.target).toString());
            } else {
                if (session.received.size() > 0) {
                    exchange.getResponseHeaders().set("Range", "bytes=0-" + (session.received.size() - 1));
                }
                exchange.sendResponseHeaders(308, -1);
            }
        } catch (Exception e) {
            fail(exchange, e);
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any non-empty bearer token passes here, whereas Drive validates the token.
        if (auth != null && auth.startsWith("Bearer ") && auth.length() > 7) {
            return true;
        }
        reply(exchange, 401, "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}");
        return false;
    }

    private File parent(JsonObject metadata) {
        return metadata.has("parents") ? file(metadata.getAsJsonArray("parents").get(0).getAsString()) : root;
    }

    private File file(String id) {
        return id.equals("root") ? root : new File(root, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
    }

    private JsonObject item(File file) {
        String path = root.toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        // Because the id encodes the path, renaming or moving the file on disk changes its id.
        json.addProperty("id", Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8)));
        json.addProperty("name", file.getName());
        json.addProperty("mimeType", file.isDirectory() ? FOLDER : types.get(file));
        return json;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    /** The request body; the Drive client gzips what it sends. */
    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void fail(HttpExchange exchange, Exception e) throws IOException {
        reply(exchange, 500, "{\"error\":{\"code\":500,\"message\":\"" + e.toString().replace("\"", "'") + "\"}}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
