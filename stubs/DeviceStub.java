// Stand-in for the GNSSme device (the Wi-Fi GNSS receiver), which cannot be had here. It is not the
// device's firmware: it sends the NMEA sentences that the app parses, built from the position, id
// and firmware it is given, and answers the app's HTTP requests from state kept in memory.
//
// Run: java stubs/DeviceStub.java [--host 127.0.0.1] [--port 48999] [--http 80] [--lat 55.7558]
//          [--lon 37.6173] [--alt 150] [--id GNSS-0001] [--fw 1.0.0] [--new-fw ""]
// The sentences go from --host (their source address, which the app takes as the device's
// address) to --host:--port once a second; HTTP listens on --host:--http (the app uses port 80).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceStub {
    static final Map<String, String> options = new HashMap<>(Map.of(
            "host", "127.0.0.1", "port", "48999", "http", "80", "lat", "55.7558", "lon", "37.6173",
            "alt", "150", "id", "GNSS-0001", "fw", "1.0.0", "new-fw", ""));
    /** Device state: status code of the SSM sentence, firmware versions. */
    static volatile int status = 2;
    static volatile String firmware, newFirmware;
    /** Settings as the app reads and writes them (flat JSON objects; Wi-Fi networks nested). */
    static final Map<String, String> wifi = new LinkedHashMap<>();
    static final Map<String, String> tracking = new LinkedHashMap<>();
    /** Requests received, in order: what the device was asked to do. */
    static final List<String> requests = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        firmware = options.get("fw");
        newFirmware = options.get("new-fw");
        wifi.putAll(Map.of("delay", "false", "strength", "1", "0", "{\"ssid\":\"GNSSme\",\"pass\":\"12345678\"}"));
        tracking.putAll(Map.of("enabled", "true", "user_name", "\"user\"", "user_pass", "\"secret\"",
                "server_name", "\"tracker.local:5055/track\"", "token_val", "\"" + options.get("id") + "\"",
                "period", "30", "tariff_name", "\"Базовый\"", "valid_till", "\"2027-12-31\"",
                "balance", "100.0", "is_local", "true"));
        var host = InetAddress.getByName(options.get("host"));
        var http = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(options.get("http"))), 0);
        http.createContext("/", DeviceStub::handle);
        http.start();
        System.out.println("device stand-in: NMEA to " + host.getHostAddress() + ":" + options.get("port")
                + ", HTTP on " + http.getAddress());
        try (var socket = new DatagramSocket(new InetSocketAddress(host, 0))) {
            var target = new InetSocketAddress(host, Integer.parseInt(options.get("port")));
            while (true) {
                for (var sentence : sentences(ZonedDateTime.now(ZoneOffset.UTC))) {
                    var data = (sentence + "\r\n").getBytes(StandardCharsets.US_ASCII);
                    socket.send(new DatagramPacket(data, data.length, target));
                }
                Thread.sleep(1000);
            }
        }
    }

    /** One second's sentences: fix, satellites, error estimate and the device's own status. */
    static List<String> sentences(ZonedDateTime now) {
        double lat = Double.parseDouble(options.get("lat")), lon = Double.parseDouble(options.get("lon"));
        var time = now.format(DateTimeFormatter.ofPattern("HHmmss.SS"));
        var date = now.format(DateTimeFormatter.ofPattern("ddMMyy"));
        var position = String.join(",", nmeaCoordinate(Math.abs(lat), 2), lat < 0 ? "S" : "N",
                nmeaCoordinate(Math.abs(lon), 3), lon < 0 ? "W" : "E");
        var list = new ArrayList<String>();
        list.add("GPGGA," + time + "," + position + ",1,08,0.9," + options.get("alt") + ",M,14.0,M,,");
        list.add("GPRMC," + time + ",A," + position + ",0.0,0.0," + date + ",,,A");
        // eight GPS satellites spread around the sky; the first six are used in the fix
        int[] ids = {2, 5, 7, 9, 13, 16, 20, 30};
        var used = new StringBuilder();
        for (int i = 0; i < 12; i++) used.append(i < 6 ? String.format("%02d", ids[i]) : "").append(',');
        list.add("GPGSA,A,3," + used + "1.6,0.9,1.3");
        for (int message = 0; message < 2; message++) {
            var gsv = new StringBuilder("GPGSV,2," + (message + 1) + "," + ids.length);
            for (int i = message * 4; i < message * 4 + 4; i++) {
                gsv.append(String.format(",%02d,%d,%d,%d", ids[i], 15 + i * 9, i * 45, 45 - i * 3));
            }
            list.add(gsv.toString());
        }
        list.add("GPGST," + time + ",1.2,1.5,1.1,45.0,1.8,2.4,3.1");
        list.add(String.join(",", "GNSSM", "1", options.get("id"), firmware, "100", Integer.toString(status),
                newFirmware, now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")), "12", "35"));
        list.replaceAll(body -> "$" + body + "*" + checksum(body));
        return list;
    }

    /** Degrees as NMEA (D)DDMM.MMMM. */
    static String nmeaCoordinate(double degrees, int degreeDigits) {
        int whole = (int) degrees;
        return String.format(Locale.US, "%0" + degreeDigits + "d%07.4f", whole, (degrees - whole) * 60);
    }

    static String checksum(String body) {
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("%02X", sum);
    }

    static void handle(HttpExchange exchange) throws IOException {
        var path = exchange.getRequestURI().getPath();
        var post = "POST".equals(exchange.getRequestMethod());
        var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer = "OK";
        int code = 200;
        synchronized (requests) {
            requests.add(exchange.getRequestMethod() + " " + path);
            switch (path) {
                case "/wlparam" -> {
                    if (post) { wifi.clear(); wifi.putAll(parseObject(body)); } else answer = toJson(wifi);
                }
                // write-only fields (tariff, validity, balance) stay as the service set them
                case "/trparam" -> {
                    if (post) tracking.putAll(parseObject(body)); else answer = toJson(tracking);
                }
                case "/reboot", "/reset" -> status = 3;
                case "/rebootnav" -> status = 2;
                case "/getparam" -> status = 7;
                case "/fwupdate" -> {
                    if (newFirmware.isEmpty()) code = 409;
                    else { firmware = newFirmware; newFirmware = ""; status = 5; }
                }
                default -> code = 404;
            }
        }
        System.out.println("request: " + exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body)
                + " -> " + code);
        var bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.endsWith("param") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The top-level members of a JSON object, each value kept as its JSON text. */
    static Map<String, String> parseObject(String json) {
        var members = new LinkedHashMap<String, String>();
        Matcher m = Pattern.compile("\"([^\"]*)\"\\s*:\\s*(\\{[^}]*\\}|\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)").matcher(json);
        int depth = 0, last = 0;
        while (m.find()) {
            for (char c : json.substring(last, m.start()).toCharArray()) depth += c == '{' ? 1 : c == '}' ? -1 : 0;
            last = m.end();
            if (depth == 1) members.put(m.group(1), m.group(2));
        }
        return members;
    }

    static String toJson(Map<String, String> members) {
        var json = new StringBuilder("{");
        members.forEach((k, v) -> json.append(json.length() > 1 ? "," : "").append('"').append(k).append("\":").append(v));
        return json.append('}').toString();
    }
}
