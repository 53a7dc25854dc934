/*
 * Stand-in for the image-recognition server (portal.service.example:9000) that GarreviaOwnarServer
 * posts each scan to. It is not the real service: it knows a picture only by the SHA-256 of its
 * bytes. A marker is registered by writing its JSON to <markers folder>/<hex digest>.json.
 *
 * POST /rest/getImage, multipart/form-data with the picture in the part "myfile":
 *   known picture:   {"status":"success","marker":<the marker file's JSON>}
 *   unknown picture: {"status":"field"}
 *   no "myfile":     400
 *
 * Run: java stubs/RecognitionServer.java <markers folder>   (listens on 127.0.0.1:9000)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class RecognitionServer {
    public static final int PORT = 9000;

    public static void main(String[] args) throws IOException {
        start(new File(args[0]));
        System.out.println("listening on 127.0.0.1:" + PORT);
    }

    public static HttpServer start(final File markers) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/rest/getImage", exchange -> {
            byte[] picture = part(exchange, "myfile");
            if (picture == null) {
                answer(exchange, 400, "no part myfile");
                return;
            }
            File marker = new File(markers, sha256(picture) + ".json");
            if (marker.isFile()) {
                String json = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8);
                answer(exchange, 200, "{\"status\":\"success\",\"marker\":" + json + "}");
            } else {
                answer(exchange, 200, "{\"status\":\"field\"}");
            }
        });
        server.start();
        return server;
    }

    /** The bytes of the form part with the given name, or null. */
    static byte[] part(HttpExchange exchange, String name) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "");
        // ISO-8859-1 maps each byte to one char and back, so the picture's bytes survive.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end >= 0 && part.substring(0, end).contains("name=\"" + name + "\"") && part.endsWith("\r\n")) {
                return part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
