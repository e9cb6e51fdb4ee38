/*
 * Server stand-in: the three servers this project's code calls, on one local port.
 * - Licence API (bellaFenLicense.checkLicense, property bellaFen.licenseUrl = <base>/license):
 *   answers {"ok":false} to every request and keeps nothing.
 * - Download server (bellaFenUpdate, property bellaFen.downloadUrl = <base>):
 *   GET /manifest.json answers {"app":{...},"assistant":{...}}, each entry
 *   {"versionCode":2,"versionName":"1.1.0","apiVersion":0,"url":"<base>/files/NAME","size":N,"sha256":"HEX"}
 *   built from the files in the folder; GET /files/NAME sends the file (Range: 206, If-Range
 *   against the ETag, which is the quoted SHA-256).
 *   File naming rule: bellaFen-<versionName>-<versionCode>.apk for the app,
 *   bellaFenAssistant-<versionName>-<versionCode>-api<apiVersion>.apk for the assistant app
 *   (apiVersion 0 when the -api part is missing); of several files of a kind the highest
 *   versionCode wins; other names are not listed.
 * - Crash API (bellaFenCrashReporter.sendPendingReports, POST <base>/crash.php with X-API-Key):
 *   a wrong or missing key gets 403 (the reporter retries); an accepted report is kept with its
 *   "errorLog" (gzip+base64) decoded to text, and answered {"ok":true}.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Serves all four endpoints from one HttpServer bound to the loopback address, whose handlers run
 * on a cached thread pool, so requests may be handled at once; the crash list is guarded by its
 * own lock and copied on read. The manifest is rebuilt from the folder on each request, with URLs
 * taken from the request's Host header or, without one, localhost and the bound port, and each
 * listed file is read whole to hash it, as the file handler also does for every ETag. Of two files
 * of a kind with equal versionCode, the one the folder listing gives first is kept. Crash bodies
 * go through a small parser that keeps each value as raw text, and any parse or decode failure
 * answers 400. Call start after construction and stop to free the port and threads; getPort gives
 * the real port when 0 was passed.
 */
public class LocalServer {

    private static final Pattern FILE_NAME = Pattern.compile("(bellaFen|bellaFenAssistant)-(\\d+(?:\\.\\d+)*)-(\\d+)(?:-api(\\d+))?\\.apk");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Map<String, String>> crashReports = new ArrayList<>();
    private volatile File folder;
    private final String crashKey;

    /** port 0 takes any free port; folder holds the files the download server offers. */
    public LocalServer(int port, File folder, String crashKey) throws IOException {
        this.folder = folder;
        this.crashKey = crashKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/license", this::license);
        server.createContext("/manifest.json", this::manifest);
        server.createContext("/files/", this::file);
        server.createContext("/crash.php", this::crash);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The accepted crash reports, oldest first: every JSON field as text, errorLog decoded. */
    public List<Map<String, String>> getCrashReports() {
        synchronized (crashReports) {
            return new ArrayList<>(crashReports);
        }
    }

    private void license(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        send(exchange, 200, "{\"ok\":false}");
    }

    private void manifest(HttpExchange exchange) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        Map<String, Long> codes = new HashMap<>();
        File[] files = folder == null ? null : folder.listFiles(File::isFile);
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host == null ? "localhost:" + getPort() : host) + "/files/";
        for (File file : files == null ? new File[0] : files) {
            Matcher m = FILE_NAME.matcher(file.getName());
            if (!m.matches()) continue;
            String kind = m.group(1).equals("bellaFen") ? "app" : "assistant";
            long code = Long.parseLong(m.group(3));
            if (codes.containsKey(kind) && codes.get(kind) >= code) continue;
            codes.put(kind, code);
            entries.put(kind, "{\"versionCode\":" + code + ",\"versionName\":\"" + m.group(2) + "\",\"apiVersion\":"
                    + (m.group(4) == null ? 0 : Integer.parseInt(m.group(4))) + ",\"url\":\"" + base + file.getName()
                    + "\",\"size\":" + file.length() + ",\"sha256\":\"" + sha256(file) + "\"}");
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            if (json.length() > 1) json.append(',');
            json.append('"').append(entry.getKey()).append("\":").append(entry.getValue());
        }
        send(exchange, 200, json.append('}').toString());
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = folder == null || name.isEmpty() || name.contains("/") || name.contains("..") ? null : new File(folder, name);
        if (file == null || !file.isFile()) {
            send(exchange, 404, "{\"ok\":false}");
            return;
        }
        long length = file.length();
        String etag = "\"" + sha256(file) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        long start = 0;
        long end = length - 1;
        boolean partial = m != null && m.matches() && (ifRange == null || ifRange.equals(etag)) && !(m.group(1).isEmpty() && m.group(2).isEmpty());
        if (partial) {
            if (m.group(1).isEmpty()) {
                start = Math.max(0, length - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(partial ? 206 : 200, count == 0 ? -1 : count);
        try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = exchange.getResponseBody()) {
            input.seek(start);
            byte[] buffer = new byte[65536];
            while (count > 0) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (read < 0) break;
                output.write(buffer, 0, read);
                count -= read;
            }
        }
    }

    private void crash(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"ok\":false}");
            return;
        }
        if (crashKey == null || !crashKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
            send(exchange, 403, "{\"ok\":false}");
            return;
        }
        Map<String, String> report;
        try {
            report = parseFlatObject(new String(body, StandardCharsets.UTF_8));
            if ("gzip+base64".equals(report.get("errorLogEncoding"))) {
                try (InputStream input = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(report.get("errorLog"))))) {
                    report.put("errorLog", new String(input.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            send(exchange, 400, "{\"ok\":false}");
            return;
        }
        synchronized (crashReports) {
            crashReports.add(report);
        }
        send(exchange, 200, "{\"ok\":true}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String sha256(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** Reads a JSON object of plain values (strings, numbers, booleans, null) into text. */
    static Map<String, String> parseFlatObject(String json) {
        Map<String, String> result = new LinkedHashMap<>();
        int[] pos = {skip(json, 0)};
        expect(json, pos, '{');
        if (json.charAt(skip(json, pos[0])) == '}') return result;
        while (true) {
            pos[0] = skip(json, pos[0]);
            String key = readString(json, pos);
            pos[0] = skip(json, pos[0]);
            expect(json, pos, ':');
            pos[0] = skip(json, pos[0]);
            String value;
            if (json.charAt(pos[0]) == '"') {
                value = readString(json, pos);
            } else {
                int start = pos[0];
                while (",} \t\r\n".indexOf(json.charAt(pos[0])) < 0) pos[0]++;
                value = json.substring(start, pos[0]);
            }
            result.put(key, value);
            pos[0] = skip(json, pos[0]);
            if (json.charAt(pos[0]) == '}') return result;
            expect(json, pos, ',');
        }
    }

    private static int skip(String json, int pos) {
        while (Character.isWhitespace(json.charAt(pos))) pos++;
        return pos;
    }

    private static void expect(String json, int[] pos, char c) {
        if (json.charAt(pos[0]) != c) throw new IllegalArgumentException("expected " + c + " at " + pos[0]);
        pos[0]++;
    }

    private static String readString(String json, int[] pos) {
        expect(json, pos, '"');
        StringBuilder out = new StringBuilder();
        for (char c = json.charAt(pos[0]++); c != '"'; c = json.charAt(pos[0]++)) {
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = json.charAt(pos[0]++);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(json.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; break;
                default: out.append(e);
            }
        }
        return out.toString();
    }
}
