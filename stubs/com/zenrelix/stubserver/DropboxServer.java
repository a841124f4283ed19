/*
 * Serves the upload, move and delete calls of the Dropbox files API over loopback HTTP, keeping
 * each Dropbox path as a file under a local root and answering in the API's JSON form; tokens
 * passed to revoke get 401.
 */
package com.zenrelix.stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Dropbox API servers (api.dropboxapi.com, content.dropboxapi.com), which can't
 * be had here. It serves the calls the app makes through dropbox-core-sdk 5.4.5, as the SDK sends
 * them: 2/files/upload (DropboxService, DropBoxWorker), 2/files/move (MoveFileTask) and
 * 2/files/delete (DeleteFileTask), each with a bearer token. The app's Dropbox is a folder on this
 * machine: "/allrecordings/a.mp3" is stored as ROOT/allrecordings/a.mp3.
 * Start: java -cp CLASSPATH com.zenrelix.stubserver.DropboxServer PORT ROOT, then run the app with
 * -Ddropbox.server=http://127.0.0.1:PORT (read in DropboxClientFactory).
 */
public class DropboxServer {
    private final HttpServer server;
    private final File root;
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();

    public DropboxServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/2/files/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        DropboxServer server = new DropboxServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Dropbox stand-in on 127.0.0.1:" + server.getPort() + ", storing in " + args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** As when the user takes the app's access away: requests with this token are refused. */
    public void revoke(String token) {
        revoked.add(token);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7 || revoked.contains(auth.substring(7))) {
                reply(exchange, 401, "invalid_access_token/", "{\".tag\":\"invalid_access_token\"}");
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            String route = exchange.getRequestURI().getPath().substring("/2/files/".length());
            if (route.equals("upload")) {
                // Content endpoint: the argument comes in a header, the file in the body.
                JsonObject arg = JsonParser.parseString(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")).getAsJsonObject();
                File target = local(arg.get("path").getAsString());
                target.getParentFile().mkdirs();
                // The write mode in the argument is ignored and an existing file is overwritten,
                // unlike Dropbox, which keeps it and reports a conflict under the default add
                // mode.
                Files.write(target.toPath(), body);
                reply(exchange, 200, metadata(arg.get("path").getAsString(), target));
                return;
            }
            JsonObject arg = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (route.equals("move")) {
                File from = local(arg.get("from_path").getAsString());
                File to = local(arg.get("to_path").getAsString());
                if (!from.exists()) {
                    reply(exchange, 409, "from_lookup/not_found/", "{\".tag\":\"from_lookup\",\"from_lookup\":{\".tag\":\"not_found\"}}");
                } else if (to.exists()) {
                    reply(exchange, 409, "to/conflict/file/", "{\".tag\":\"to\",\"to\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}}}");
                } else {
                    to.getParentFile().mkdirs();
                    Files.move(from.toPath(), to.toPath());
                    reply(exchange, 200, metadata(arg.get("to_path").getAsString(), to));
                }
            } else if (route.equals("delete")) {
                File target = local(arg.get("path").getAsString());
                if (!target.exists()) {
                    reply(exchange, 409, "path_lookup/not_found/", "{\".tag\":\"path_lookup\",\"path_lookup\":{\".tag\":\"not_found\"}}");
                } else {
                    String metadata = metadata(arg.get("path").getAsString(), target);
                    // A folder that still holds files can't be deleted here and gives 500, unlike
                    // Dropbox, which deletes it with its contents.
                    Files.delete(target.toPath());
                    reply(exchange, 200, metadata);
                }
            } else {
                exchange.sendResponseHeaders(400, -1);
            }
        } catch (Exception e) {
            // e.g. the file can't be written: the server refuses the call
            byte[] text = e.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, text.length);
            exchange.getResponseBody().write(text);
        } finally {
            exchange.close();
        }
    }

    private File local(String dropboxPath) {
        // Paths keep their case, so on a case-sensitive disk "/A.mp3" and "/a.mp3" differ, unlike
        // Dropbox, whose paths are case-insensitive.
        return new File(root, dropboxPath.substring(1));
    }

    /** The FileMetadata the API returns for a file. */
    private static String metadata(String path, File file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = format.format(new Date(file.lastModified()));
        JsonObject json = new JsonObject();
        json.addProperty(".tag", "file");
        json.addProperty("name", file.getName());
        json.addProperty("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.US).hashCode()));
        json.addProperty("client_modified", time);
        json.addProperty("server_modified", time);
        json.addProperty("rev", String.format("%016x", file.lastModified()));
        json.addProperty("size", file.length());
        json.addProperty("path_lower", path.toLowerCase(Locale.US));
        json.addProperty("path_display", path);
        return json.toString();
    }

    private static void reply(HttpExchange exchange, int status, String summary, String error) throws IOException {
        reply(exchange, status, "{\"error_summary\":\"" + summary + "\",\"error\":" + error + "}");
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
