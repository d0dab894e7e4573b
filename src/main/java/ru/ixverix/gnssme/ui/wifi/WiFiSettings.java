/*
 * Converts the device's Wi-Fi settings between a loosely typed map and this object. fromMap reads
 * numbered keys as connections and the keys "delay" and "strength" as settings, keeping at most
 * five distinct non-empty SSIDs. toMap renumbers the usable connections from "0" and pads the map
 * with empty Connection objects up to key "4". Connection maps null to "" in its getters and
 * setters.
 */
package ru.ixverix.gnssme.ui.wifi;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The device's Wi-Fi settings: up to five connections, the start delay and the transmit power.
 */
public final class WiFiSettings {

    public boolean startDelay;
    public int power;
    public ArrayList<Connection> connections; // list of connections

    /**
     * A null map gives an empty list, startDelay false and power 0.
     */
    @SuppressWarnings("unchecked")
    public static WiFiSettings fromMap(final Map<?, ?> m) {
        var s = new WiFiSettings();
        s.connections = new ArrayList<Connection>(5);

        // The sort compares the keys as strings, so "10" comes before "2".
        if (m != null)
            // Sort entries by key so that numbered connections keep their order
            for (var e : ((Map<String, Object>) m).entrySet().stream().sorted(Map.Entry.comparingByKey()).collect(Collectors.toList())) {
                var k = e.getKey();
                var v = e.getValue();

                // parseInt is used only as a test: a non-numeric key throws and falls into the
                // outer catch. Failures inside the connection branch are caught and logged by the
                // inner catch.
                try { // if key is integer containing subtree with SSID and password
                    Integer.parseInt(k);

                    if (v instanceof Map)
                        try {
                            var cm = (Map<?, ?>) v;
                            var con = new Connection();
                            con.ssid = (String) cm.get("ssid");
                            con.password = (String) cm.get("pass");

                            // The first entry with a given SSID wins. For example, if "0" and "1"
                            // both hold "home", only the "0" entry is kept, and any entries after
                            // the fifth kept one are dropped.
                            if (con.ssid != null && ! con.ssid.isEmpty()
                                    && s.connections.size() < 5
                                    && s.connections
                                    .stream()
                                    .noneMatch(sc -> Objects.equals(sc.ssid, con.ssid)))
                                    s.connections.add(con);
                        }
                        catch (Exception ex) {
                            Log.e(WiFiSettings.class.getName(), "unable to parse: " + v, ex);
                        }
                } catch (Exception ignored) {
                    // "delay" must be a Boolean and "strength" may be any Number, which intValue
                    // truncates (12.7 becomes 12). Any other key is ignored.
                    if ("delay".equals(k) && v instanceof Boolean)
                        s.startDelay = (boolean) v;
                    else
                        if ("strength".equals(k) && v instanceof Number)
                            s.power = ((Number) v).intValue();
                }
            }

        return s;
    }

    /**
     * The map holds Connection objects themselves rather than nested maps. The capacity of 7
     * covers the two settings plus five connections.
     */
    public final HashMap<String, Object> toMap() {
        var m = new HashMap<String, Object>(7);
        m.put("delay", startDelay);
        m.put("strength", power);

        int n = 0;
        var names = new HashSet<String>(connections.size());
        // save only networks with SSID configured and no duplicates
        for (var conn: connections) {
            // n grows only when a connection is stored, so gaps close up. For example, [a, "", b]
            // is stored as "0"=a and "1"=b.
            if (conn.ssid != null && ! conn.ssid.isEmpty() && ! names.contains(conn.ssid)) {
                m.put(String.valueOf(n), conn);
                names.add(conn.ssid);
                n++;
            }
        }

        // With two stored connections, keys "2", "3" and "4" get empty connections. When n has
        // already reached 5, nothing is added.
        for (; n < 5; n++) {
            var con = new Connection();
            m.put(String.valueOf(n), con);
        }

        return m;
    }

    /**
     * Its fields are written under "ssid" and "pass", the same keys that fromMap reads.
     */
    public static class Connection {

        @JsonProperty("ssid")
        String ssid = "";

        @JsonProperty("pass")
        String password = "";

        public final String getPassword() {
            return (this.password == null ? "" : this.password);
        }

        public final String getSSID() {
            return (this.ssid == null ? "" : this.ssid);
        }

        public final void setPassword(final String newValue) {
            this.password = (newValue == null ? "" : newValue);
        }

        public final void setSSID(final String newValue) {
            this.ssid = (newValue == null ? "" : newValue);
        }
    }
}
