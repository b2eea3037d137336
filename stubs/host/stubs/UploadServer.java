/*
 * Stand-in for the tracking server the app uploads to, which can't be had here: a small working
 * HTTP server on 127.0.0.1. It takes the positions POST (JSON {"positions": [...]}) and the
 * multipart log upload, prints what it received (headers the app sends included) and saves every
 * upload in a folder. Answers 200 with "{}", 400 for a malformed body, 405 for other methods.
 *
 * Start: ./stubs/server <port> [<folder>]   (README, "Upload server")
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadServer {
    private final HttpServer server;
    private final File folder;
    private final PrintStream out;
    private int uploads = 0;

    public UploadServer(int port, File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public UploadServer start() {
        server.start();
        out.println("upload server on http://127.0.0.1:" + port() + "/, saving to " + folder);
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        StringBuilder headers = new StringBuilder();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.append("\n  ").append(header.getKey()).append(": ").append(String.join(", ", header.getValue()));
        }
        out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + headers);
        int status;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "{\"error\":\"POST only\"}";
        } else {
            answer = type.startsWith("multipart/form-data") ? takeLogs(type, body) : takePositions(body);
            status = answer == null ? 200 : 400;
            answer = answer == null ? "{}" : "{\"error\":" + JSONObject.quote(answer) + "}";
        }
        out.println("  -> " + status + " " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }

    /** Null when taken, else what is wrong with the body. */
    private synchronized String takePositions(byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        JSONArray positions;
        try {
            positions = new JSONObject(text).getJSONArray("positions");
        } catch (JSONException e) {
            return "malformed positions body: " + e.getMessage();
        }
        for (int i = 0; i < positions.length(); i++) {
            out.println("  position " + positions.opt(i));
        }
        File saved = new File(folder, "positions-" + (++uploads) + ".json");
        Files.write(saved.toPath(), body);
        out.println("  " + positions.length() + " positions saved to " + saved);
        return null;
    }

    /** Null when taken, else what is wrong with the body. */
    private synchronized String takeLogs(String type, byte[] body) throws IOException {
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return "no multipart boundary";
        }
        // Everything after "boundary=" is taken, so a quoted boundary (which multipart/form-data
        // allows) keeps its quotes, and a following parameter stays in it too. No delimiter is
        // then found, and the upload is answered 400 with "no file part".
        byte[] delimiter = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        String fileName = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String partHeaders = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int dataStart = headersEnd + 4;
            int dataEnd = next - 2;
            int name = partHeaders.indexOf("filename=\"");
            if (name >= 0) {
                fileName = partHeaders.substring(name + 10, partHeaders.indexOf('"', name + 10));
                File saved = new File(folder, "logs-" + (++uploads) + "-" + new File(fileName).getName());
                Files.write(saved.toPath(), java.util.Arrays.copyOfRange(body, dataStart, dataEnd));
                out.println("  file " + fileName + " (" + (dataEnd - dataStart) + " bytes) saved to " + saved);
            } else {
                out.println("  field " + partHeaders.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1") + " = "
                        + new String(body, dataStart, dataEnd - dataStart, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return fileName == null ? "no file part" : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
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
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println("usage: ./stubs/server <port> [<folder>]");
            return;
        }
        new UploadServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "uploads"), System.out).start();
    }
}
