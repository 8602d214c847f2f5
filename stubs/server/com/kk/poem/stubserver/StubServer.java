/*
 * A stand-in for the update/config server (resupgrade.example / upgrade.example), not the real
 * service. A JDK HttpServer on 127.0.0.1 that computes every answer from the files in the folder
 * it is given; the app reaches it by setting AppConfig.serverHost to host().
 *
 *   /client/package.do?app=kkwyw      the package check: for each <name>.zip with a <name>.info
 *                                     (version digits) beside it, its version, size, MD5, support
 *                                     version (<name>.support if present, else 0) and download url
 *   /client/download.do?resource=<n>  <n>.zip, honouring "Range: bytes=N-" (206 + Content-Range)
 *   /client/dispatch.do?...&resource=<r>...  <r>.apk (404 when missing)
 *   /client/appconfig.do?...          {"status":0,"data":{"key":N},"message":"ok"}, N = number of *.apk
 */
package com.kk.poem.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Binds an ephemeral loopback port at construction, so host() is only known after start() and
 * changes between runs. A cached thread pool runs handle() for each request, which routes on the
 * exact path and always closes the exchange. The folder is rescanned and each zip re-read for its
 * MD5 on every package request, so files changed between requests show up at once, and the
 * download URLs it lists point back at this same server.
 */
public class StubServer {

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor;

    private StubServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static StubServer start(File folder) {
        try {
            StubServer stub = new StubServer(folder);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (path.equals("/client/package.do")) {
                sendText(exchange, 200, "application/json", packageList());
            } else if (path.equals("/client/download.do")) {
                sendFile(exchange, fileFor(query.get("resource"), ".zip"), "application/zip");
            } else if (path.equals("/client/dispatch.do")) {
                sendFile(exchange, fileFor(query.get("resource"), ".apk"), "application/vnd.android.package-archive");
            } else if (path.equals("/client/appconfig.do")) {
                sendText(exchange, 200, "application/json",
                        "{\"status\":0,\"data\":{\"key\":" + countFiles(".apk") + "},\"message\":\"ok\"}");
            } else {
                sendText(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private String packageList() throws IOException {
        StringBuilder sb = new StringBuilder("{\"status\":0,\"data\":[");
        File[] files = folder.listFiles();
        boolean first = true;
        if (files != null) {
            for (File zip : files) {
                String fileName = zip.getName();
                if (!fileName.endsWith(".zip")) {
                    continue;
                }
                String name = fileName.substring(0, fileName.length() - ".zip".length());
                File info = new File(folder, name + ".info");
                if (!info.isFile()) {
                    continue;
                }
                String version = readText(info);
                File support = new File(folder, name + ".support");
                String supportVersion = support.isFile() ? readText(support) : "0";
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append("{\"resource_name\":").append(quote(name))
                        .append(",\"service_version\":").append(Integer.parseInt(version))
                        .append(",\"service_userversion\":").append(quote(version))
                        .append(",\"support_version\":").append(Integer.parseInt(supportVersion))
                        .append(",\"update_content\":\"\"")
                        .append(",\"download_url\":")
                        .append(quote("http://" + host() + "/client/download.do?resource=" + name))
                        .append(",\"resource_size\":").append(zip.length())
                        .append(",\"resource_md5\":").append(quote(md5(zip)))
                        .append('}');
            }
        }
        return sb.append("],\"message\":\"ok\"}").toString();
    }

    /** Sends a file of the folder, or 404; a "Range: bytes=N-" or "bytes=N-M" request gets 206. */
    private void sendFile(HttpExchange exchange, File file, String contentType) throws IOException {
        if (file == null || !file.isFile()) {
            sendText(exchange, 404, "text/plain", "not found");
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        boolean partial = false;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] parts = range.substring("bytes=".length()).split("-", 2);
            start = Long.parseLong(parts[0].trim());
            if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(parts[1].trim()));
            }
            if (start >= length || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            partial = true;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
        exchange.sendResponseHeaders(partial ? 206 : 200, count > 0 ? count : -1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            while (count > 0) {
                int len = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (len < 0) {
                    break;
                }
                out.write(buffer, 0, len);
                count -= len;
            }
        }
    }

    private static void sendText(HttpExchange exchange, int code, String contentType, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The folder's <name><ext>; null for a name that would leave the folder. */
    private File fileFor(String name, String ext) {
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")) {
            return null;
        }
        return new File(folder, name + ext);
    }

    private int countFiles(String ext) {
        int count = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(ext)) {
                    count++;
                }
            }
        }
        return count;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int pos = pair.indexOf('=');
                if (pos > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, pos), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(pos + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    private static String md5(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(Files.readAllBytes(file.toPath()));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
