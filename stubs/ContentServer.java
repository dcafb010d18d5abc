/*
 * Stand-in for the content server, which can't be had here (not the real one): a small HTTP
 * server on the JDK's own com.sun.net.httpserver, bound to loopback, serving one pack folder.
 *
 *   GET /packs/<packId>/index.json  pack index built from the folder's manifest.json, with the
 *                                   real sha256 of the zip below
 *   GET /packs/<packId>/pack.zip    the folder, zipped on request
 *   GET /engine/index.json          engine index from the arguments
 *
 * Start: java stubs/ContentServer.java <port> <packDir> <engineVersion> [apkVersionCode] [apkUrl]
 * The app is pointed at it with -Djunkland.contentUrl=http://127.0.0.1:<port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ContentServer {
    private ContentServer() {}

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: ContentServer <port> <packDir> <engineVersion> [apkVersionCode] [apkUrl]");
            System.exit(2);
        }
        HttpServer s = start(Integer.parseInt(args[0]), new File(args[1]),
                args[2],
                args.length > 3 ? Integer.parseInt(args[3]) : 1,
                args.length > 4 ? args[4] : "");
        System.out.println("content server on http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Starts the server on loopback; port 0 takes a free one (see getAddress()). */
    public static HttpServer start(int port, File packDir, String engineVersion, int apkVersionCode, String apkUrl)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try {
                String manifest = Files.readString(packDir.toPath().resolve("manifest.json"));
                String packId = field(manifest, "packId");
                String path = ex.getRequestURI().getPath();
                if (path.equals("/engine/index.json")) {
                    send(ex, 200, "application/json", ("{\"engineVersion\":" + quote(engineVersion)
                            + ",\"apkVersionCode\":" + apkVersionCode + ",\"apkUrl\":" + quote(apkUrl) + "}")
                            .getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/packs/" + packId + "/index.json")) {
                    String contentApi = field(manifest, "contentApi");
                    String minEngine = field(manifest, "minEngineVersion");
                    send(ex, 200, "application/json", ("{\"packId\":" + quote(packId)
                            + ",\"version\":" + quote(field(manifest, "version"))
                            + (contentApi != null ? ",\"contentApi\":" + contentApi : "")
                            + (minEngine != null ? ",\"minEngineVersion\":" + quote(minEngine) : "")
                            + ",\"url\":\"pack.zip\",\"sha256\":" + quote(sha256(zip(packDir.toPath()))) + "}")
                            .getBytes(StandardCharsets.UTF_8));
                } else if (path.equals("/packs/" + packId + "/pack.zip")) {
                    send(ex, 200, "application/zip", zip(packDir.toPath()));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    /** A top-level string or number field of a JSON object, or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
        if (!m.find()) return null;
        return m.group(2) != null ? m.group(2) : m.group(3);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The folder's files at the zip's root, in a fixed order and with fixed times, so equal folders give equal bytes. */
    static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path f : files) {
                ZipEntry e = new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/'));
                e.setTime(0L);
                zip.putNextEntry(e);
                Files.copy(f, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
