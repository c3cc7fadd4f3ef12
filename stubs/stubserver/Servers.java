// Stand-in launcher: starts the API server stand-in and the analysis service stand-in on this machine; shared HTTP helpers.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Servers {
    public static final int API_PORT = 8089;
    public static final int ANALYSIS_PORT = 8090;
    static final Gson GSON = new Gson();

    public static void main(String[] args) {
        ApiServer.start(API_PORT);
        AnalysisServer.start(ANALYSIS_PORT);
        System.out.println("API server on http://localhost:" + API_PORT + "/msa/api/, analysis service on http://localhost:" + ANALYSIS_PORT + AnalysisServer.PATH);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static JsonElement readJson(HttpExchange ex) throws IOException {
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        return body.isEmpty() ? new com.google.gson.JsonObject() : new JsonParser().parse(body);
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return map;
        for (String pair : q.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        String json = body instanceof JsonElement ? body.toString() : GSON.toJson(body);
        send(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    /** Parts of a multipart/form-data body by field name. The boundary comes from the header or, when the client sent none, from the body's first line. */
    static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String boundary = null;
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.contains("boundary=")) {
            boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        } else {
            int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (eol > 2) boundary = new String(body, 0, eol, StandardCharsets.ISO_8859_1).trim();
        }
        Map<String, byte[]> parts = new HashMap<>();
        if (boundary == null) return parts;
        byte[] delim = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0);
        while (pos >= 0) {
            int start = pos + boundary.length();
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int end = indexOf(body, delim, headersEnd + 4);
            if (end < 0) end = body.length;
            int ni = headers.indexOf("name=\"");
            if (ni >= 0) {
                String name = headers.substring(ni + 6, headers.indexOf('"', ni + 6));
                byte[] content = new byte[end - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name, content);
            }
            pos = end < body.length ? end + 2 : -1;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
