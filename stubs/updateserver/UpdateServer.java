package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's update server, which can't be had here: an HTTP server on loopback that
 * answers GET {base}/updateservice/v1/apps/{appId}/update?appver=N with 200 and the release JSON
 * when its releases file holds a release of that app newer than N, else 204; 500 when the file
 * can't be read. The file has one release a line, tab-separated: app_id, app_name, version_code,
 * version_name, description, download_url, file_size (may be empty), release_date.
 * Run: java -cp target/classes updateserver.UpdateServer PORT RELEASES_FILE
 */
public final class UpdateServer {
    private static final Pattern PATH = Pattern.compile("/updateservice/v1/apps/([^/]+)/update");
    private static final Pattern APPVER = Pattern.compile("(?:^|&)appver=(-?\\d+)");
    private static final String[] FIELDS = {"app_id", "app_name", "version_code", "version_name",
            "description", "download_url", "file_size", "release_date"};

    private final HttpServer server;
    private final String releasesFile;

    public UpdateServer(int port, String releasesFile) throws IOException {
        this.releasesFile = releasesFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println("update server: " + exchange.getRequestURI());
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        Matcher appver = APPVER.matcher(query == null ? "" : query);
        if (!"GET".equals(exchange.getRequestMethod()) || !path.matches() || !appver.find()) {
            reply(exchange, 404, null);
            return;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(releasesFile), StandardCharsets.UTF_8);
        } catch (IOException e) {
            reply(exchange, 500, "{\"message\":\"releases unreadable\"}");
            return;
        }
        String[] newest = null;
        int newestCode = Integer.parseInt(appver.group(1));
        for (String line : lines) {
            String[] release = line.split("\t", -1);
            if (release.length == FIELDS.length && release[0].equals(path.group(1))
                    && Integer.parseInt(release[2]) > newestCode) {
                newest = release;
                newestCode = Integer.parseInt(release[2]);
            }
        }
        reply(exchange, newest == null ? 204 : 200, newest == null ? null : toJson(newest));
    }

    private static String toJson(String[] release) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i < FIELDS.length; i++) {
            if (release[i].isEmpty()) {
                continue;
            }
            boolean number = FIELDS[i].equals("version_code") || FIELDS[i].equals("file_size");
            String value = number ? release[i]
                    : "\"" + release[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            json.append(json.length() > 1 ? "," : "").append('"').append(FIELDS[i]).append("\":").append(value);
        }
        return json.append('}').toString();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new UpdateServer(Integer.parseInt(args[0]), args[1]).start();
        System.out.println("update server on http://localhost:" + port);
    }
}
