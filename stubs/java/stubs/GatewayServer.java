/*
 * Stand-in for the app's gateway server, for the tests and the README start (the "dreambox.gateway"
 * setting points the app at it). A small JDK HTTP server on a localhost port that serves, under
 * /api/v6/dreambox_android/, the game list (games/updateLists), the sundry config (configs/sundry) and
 * the self-upgrade answer (app/upgrade) from the data files in stubs/gateway/; the game files that
 * stubs/build-games.sh builds into target/stubs/ as /files/NAME, with ranged GETs for resumed downloads;
 * and solid-colour PNG icons as /icons/RRGGBB.png. In the data files ${base} becomes this server's base
 * URL, ${md5:NAME} and ${size:NAME} the lowercase hex md5 and the length of target/stubs/NAME.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GatewayServer {

    private static final String API = "/api/v6/dreambox_android/";
    private static final Map<String, String> DATA_FILES = Map.of(
            "games/updateLists", "games.json",
            "configs/sundry", "sundry.json",
            "app/upgrade", "upgrade.json");
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(base|md5|size)(?::([^}]+))?}");
    private static final Pattern ICON = Pattern.compile("/icons/([0-9a-fA-F]{6})\\.png");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final Path dataDir;
    private final Path filesDir;

    private GatewayServer(HttpServer server, Path dataDir, Path filesDir) {
        this.server = server;
        this.dataDir = dataDir;
        this.filesDir = filesDir;
    }

    /**
     * Starts on a free loopback port. A null dataDir means stubs/gateway of the project.
     */
    public static GatewayServer start(Path dataDir) {
        return start(dataDir, 0);
    }

    static GatewayServer start(Path dataDir, int port) {
        Path project = projectDir();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            GatewayServer gateway = new GatewayServer(server,
                    dataDir != null ? dataDir : project.resolve("stubs/gateway"), project.resolve("target/stubs"));
            server.createContext("/", gateway::handle);
            server.start();
            return gateway;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        System.out.println(start(null, args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    /**
     * The nearest folder, from the working directory up, that holds stubs/gateway.
     */
    private static Path projectDir() {
        Path dir = Paths.get("").toAbsolutePath();
        for (Path p = dir; p != null; p = p.getParent()) {
            if (Files.isDirectory(p.resolve("stubs/gateway"))) {
                return p;
            }
        }
        return dir;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            String dataFile = path.startsWith(API) ? DATA_FILES.get(path.substring(API.length())) : null;
            Path file = path.startsWith("/files/") && path.indexOf('/', 7) < 0 ? filesDir.resolve(path.substring(7)) : null;
            Matcher icon = ICON.matcher(path);
            if (dataFile != null) {
                sendJson(exchange, fill(new String(Files.readAllBytes(dataDir.resolve(dataFile)), UTF_8)));
            } else if (file != null && Files.isRegularFile(file)) {
                sendRanged(exchange, "application/octet-stream", Files.readAllBytes(file));
            } else if (icon.matches()) {
                BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
                for (int i = 0; i < 96 * 96; i++) {
                    image.setRGB(i % 96, i / 96, Integer.parseInt(icon.group(1), 16));
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                sendRanged(exchange, "image/png", png.toByteArray());
            } else {
                send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(UTF_8));
        } finally {
            exchange.close();
        }
    }

    /**
     * Substitutes the placeholders, and writes non-ASCII characters as \\uXXXX escapes, so that a
     * client decoding the bytes with any charset reads the same text.
     */
    private String fill(String text) throws IOException {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder filled = new StringBuilder();
        while (m.find()) {
            String value = baseUrl();
            if (!m.group(1).equals("base")) {
                byte[] file = Files.readAllBytes(filesDir.resolve(m.group(2)));
                value = m.group(1).equals("size") ? String.valueOf(file.length) : md5(file);
            }
            m.appendReplacement(filled, Matcher.quoteReplacement(value));
        }
        m.appendTail(filled);
        StringBuilder json = new StringBuilder();
        filled.chars().forEach(c -> json.append(c < 0x80 ? String.valueOf((char) c) : String.format("\\u%04x", c)));
        return json.toString();
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(UTF_8);
        String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (acceptEncoding != null && acceptEncoding.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(body);
            }
            body = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(exchange, 200, "application/json; charset=utf-8", body);
    }

    /**
     * Answers "Range: bytes=a-b" and "bytes=a-" with 206 and the part, other requests with 200 and the whole.
     */
    private static void sendRanged(HttpExchange exchange, String type, byte[] body) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range != null ? range : "");
        if (!m.matches()) {
            send(exchange, 200, type, body);
            return;
        }
        long from = Long.parseLong(m.group(1));
        long to = m.group(2).isEmpty() ? body.length - 1 : Math.min(Long.parseLong(m.group(2)), body.length - 1);
        if (from > to) {
            headers.set("Content-Range", "bytes */" + body.length);
            send(exchange, 416, type, new byte[0]);
            return;
        }
        headers.set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        send(exchange, 206, type, Arrays.copyOfRange(body, (int) from, (int) to + 1));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
        }
    }
}
