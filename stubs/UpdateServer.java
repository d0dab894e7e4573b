// Stand-in for the app's update server, which cannot be had here. It serves the releases in a
// folder: <version>.apk is a release's APK and <version>.txt its change log (optional).
// GET /get_params/app.php?guid=..&fw_ver=..&app_ver=.. answers the newest release as JSON
// ({"version", "change_log", "url"}), and the url serves that APK file.
//
// Run: java stubs/UpdateServer.java <releases folder> [port, default 8080]
// and start the app with -Dgnssme.updates=http://127.0.0.1:<port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class UpdateServer {
    static Path releases;

    public static void main(String[] args) throws Exception {
        releases = Path.of(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/get_params/app.php", UpdateServer::params);
        server.createContext("/releases/", UpdateServer::download);
        server.start();
        System.out.println("update server stand-in on http://127.0.0.1:" + port + ", releases in " + releases.toAbsolutePath());
    }

    /** The highest version among the folder's APK files, or 0 when it has none. */
    static int newestVersion() throws IOException {
        try (Stream<Path> files = Files.list(releases)) {
            return files.map(p -> p.getFileName().toString())
                    .filter(n -> n.matches("\\d+\\.apk"))
                    .mapToInt(n -> Integer.parseInt(n.substring(0, n.length() - 4)))
                    .max().orElse(0);
        }
    }

    static void params(HttpExchange exchange) throws IOException {
        System.out.println("check: " + exchange.getRequestURI());
        int version = newestVersion();
        var log = releases.resolve(version + ".txt");
        var changes = Files.exists(log) ? Files.readString(log).trim() : "";
        var host = exchange.getRequestHeaders().getFirst("Host");
        var json = String.format("{\"version\":%d,\"change_log\":\"%s\",\"url\":\"http://%s/releases/%d.apk\"}",
                version, changes.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n"), host, version);
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), "application/json");
    }

    static void download(HttpExchange exchange) throws IOException {
        var name = Path.of(exchange.getRequestURI().getPath()).getFileName().toString();
        var file = releases.resolve(name);
        System.out.println("download: " + name);
        if (name.matches("\\d+\\.apk") && Files.exists(file)) {
            send(exchange, 200, Files.readAllBytes(file), "application/vnd.android.package-archive");
        } else {
            send(exchange, 404, new byte[0], "text/plain");
        }
    }

    static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
