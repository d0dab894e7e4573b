/*
 * Parses NMEA sentences from a GNSS receiver into messages. dispatch checks each sentence's shape
 * and checksum, then routes it by type to a parse method. That method updates the shared location
 * and satellite maps and pushes LocationStatus, Location, Satellites or Info messages to
 * messageConsumer, while raw sentences go to logConsumer. GSV and PUBX collect satellites per
 * system in nextSatellitesInfo and then copy them into currentSatelliteInfo; GSA fills
 * activeSatellites, which decides which shown satellites are used in the fix. GGA and RMC merge
 * into one location, published only once both types have been seen, and dispatch holds the
 * instance lock for the whole parse.
 */
package ru.ixverix.gnssme.nmea;

import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NMEA message parser
 */
public final class DataParser {
    // NMEA TAG
    private static final String TAG = "ru.ixverix.gnssme.nmea.DataParser";
    /**
     * Indexed by a 4-bit value to build the checksum text; the digits are uppercase, so the
     * computed checksum is always two uppercase characters.
     */
    public static final char[] HEX_CODES = "0123456789ABCDEF".toCharArray();
    /**
     * Must match the whole trimmed sentence: a leading $, a body without * or $ (group 1), and an
     * optional one- or two-digit hex checksum after * (group 2); dispatch drops sentences where
     * group 2 is absent.
     */
    public static final Pattern GPS_PATTERN = Pattern.compile("\\$([^*$]*)(?:\\*([\\da-fA-F]{1,2}))?");
    /**
     * Maps the two-letter talker prefix of a sentence ID to a system; two prefixes each lead to
     * BeiDou and QZSS, and GN maps to UNDEFINED, as do unknown prefixes through getOrDefault in
     * dispatch.
     */
    public static final Map<String, Satellite.System> SYSTEM_PREFIXES = Map.ofEntries(
            Map.entry("GP", Satellite.System.GPS),
            Map.entry("GL", Satellite.System.GLONASS),
            Map.entry("GA", Satellite.System.Galileo),
            Map.entry("GB", Satellite.System.BeiDou),
            Map.entry("BD", Satellite.System.BeiDou),
            Map.entry("GQ", Satellite.System.QZSS),
            Map.entry("QZ", Satellite.System.QZSS),
            Map.entry("GN", Satellite.System.UNDEFINED)
    );
    /**
     * No-op defaults so the consumers can be called without null checks until other consumers are
     * assigned.
     */
    public static final Consumer<String> NOP_LOG_CONSUMER = s -> {
    };
    public static final Consumer<Message> NOP_MESSAGE_CONSUMER = message -> {
    };
    /**
     * Satellites in view per system as last published; replaced with copies of nextSatellitesInfo
     * when a GSV sequence ends or a PUBX message is read, and read by sendSatellites.
     */
    public final HashMap<Satellite.System, Set<Satellite>> currentSatelliteInfo = new HashMap<>(SYSTEM_PREFIXES.size());
    /**
     * Satellites collected per system while a GSV sequence or PUBX message is being read; a
     * system's set is cleared when new data for it starts.
     */
    public final HashMap<Satellite.System, Set<Satellite>> nextSatellitesInfo = new HashMap<>(SYSTEM_PREFIXES.size());
    /**
     * Satellite IDs per system listed by GSA; sendSatellites uses them to set usedInFix, or shows
     * them alone when no satellites in view are known.
     */
    public final HashMap<Satellite.System, Set<Integer>> activeSatellites = new HashMap<>(SYSTEM_PREFIXES.size());
    @NonNull
    public final SimpleDateFormat NMEA_TS_FMT = new SimpleDateFormat("HHmmss.SSS", Locale.US);
    /**
     * Set by a GGA or RMC with a fix and not reset in this class; sendLocation publishes nothing
     * until both flags are true.
     */
    public boolean haveGGA = false;
    public boolean haveRMC = false;
    /**
     * Last nonzero accuracy seen when publishing, starting at 10; given to the location when it
     * has no accuracy of its own.
     */
    public float accuracy = 10;
    @NonNull
    public final Location location = new Location(LocationManager.GPS_PROVIDER);
    public Consumer<Message> messageConsumer = NOP_MESSAGE_CONSUMER;
    public Consumer<String> logConsumer = NOP_LOG_CONSUMER;

    // Constructor
    public DataParser() {
        // The map values repeat BeiDou and QZSS, so putIfAbsent keeps one set per system, six per
        // map, created up front so lookups for these systems find a set.
        for (var sys : SYSTEM_PREFIXES.values()) {
            currentSatelliteInfo.putIfAbsent(sys, new HashSet<>());
            nextSatellitesInfo.putIfAbsent(sys, new HashSet<>());
            activeSatellites.putIfAbsent(sys, new HashSet<>());
        }
    }

    /**
     * Checks one sentence from the device (pattern and checksum) and hands it to the parse method
     * of its type; sender is the device's address. Returns false for a dropped sentence.
     */
    public final boolean dispatch(String message, String senderAddress) {
        // The lock covers the whole parse, so the shared maps and location are changed by one
        // sentence at a time; the nested synchronized blocks in the parse methods re-enter it.
        synchronized (this) {
            String sentence = message.trim();
            Log.d(TAG, senderAddress + ": " + sentence);
            Matcher matcher = GPS_PATTERN.matcher(sentence);
            if (!matcher.matches()) {
                Log.w(TAG, "incorrect sentence");
                return false;
            }
            String fullSentence = matcher.group(0);
            String body = matcher.group(1);
            String checksum = matcher.group(2);
            if (checksum == null) {
                Log.w(TAG, "incorrect checksum");
                return false;
            }
            // checksum is the XOR of all body characters as two hex digits
            byte sum = 0;
            if (body != null) {
                for (char c : body.toCharArray()) {
                    // Each character is folded in by XOR, for example a body of AB gives 0x41 ^
                    // 0x42 = 0x03, which becomes the text 03 below.
                    sum ^= (byte) c;
                }
            }
            // The & 0xf drops the sign bits that >> carries in when the byte is negative, so both
            // indexes stay within 0 to 15.
            char[] hex = {HEX_CODES[sum >> 4 & 0xf], HEX_CODES[sum & 0xf]};
            if (!checksum.equals(new String(hex))) {
                Log.w(TAG, "incorrect checksum");
                return false;
            }
            // The body still starts with the sentence ID, so the first field read is the ID and
            // each parse method continues from the field after it.
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
            splitter.setString(body);
            String id = splitter.next();
            try {
                // For example GPGSV gives prefix GP and type GSV; IDs of any other length go to
                // the PUBX check and are otherwise ignored.
                if (id.length() == 5) {
                    // two-letter talker prefix followed by the sentence type
                    String type = id.substring(2);
                    switch (type) {
                        case "GGA":
                            sendLog(fullSentence);
                            parseGGA(splitter, senderAddress);
                            break;
                        case "RMC":
                            sendLog(fullSentence);
                            parseRMC(splitter, senderAddress);
                            break;
                        case "GST":
                            sendLog(fullSentence);
                            parseGST(splitter, senderAddress);
                            break;
                        // SSM is parsed but, unlike the other handled types, not passed to the log
                        // consumer.
                        case "SSM":
                            parseSSM(splitter, senderAddress);
                            break;
                        case "GSV":
                            sendLog(fullSentence);
                            parseGSV(splitter, senderAddress,
                                    SYSTEM_PREFIXES.getOrDefault(id.substring(0, 2),
                                            Satellite.System.UNDEFINED));
                            break;
                        case "GSA":
                            sendLog(fullSentence);
                            parseGSA(splitter, senderAddress,
                                    SYSTEM_PREFIXES.getOrDefault(id.substring(0, 2),
                                            Satellite.System.UNDEFINED));
                            break;
                        // These are only logged; their fields are not read.
                        case "VTG":
                        case "GLL":
                            sendLog(fullSentence);
                            break;
                        default:
                            break;
                    }
                } else if ("PUBX".equals(id)) {
                    parsePUBX(splitter, senderAddress);
                }
            } catch (Exception e) {
                Log.e(TAG, "sentence parse error", e);
                String error = e.getMessage();
                sendLog("exception: " + (error == null || error.isEmpty() ? e.toString() : error));
            }
            return true;
        }
    }

    // Parse Fix Data
    public final void parseGGA(@NonNull TextUtils.SimpleStringSplitter splitter, @NonNull String nmea) {
        // Fields are read in their fixed GGA order before any check; the nmea parameter receives
        // the sender address from dispatch and becomes the message source.
        var rawTime = splitter.next();
        var rawLatitude = splitter.next();
        var rawLatitudeDirection = splitter.next();
        var rawLongitude = splitter.next();
        var rawLongitudeDirection = splitter.next();
        // 0 = invalid, 1 = fix, 2 = DGPS fix
        var rawFixQuality = splitter.next();
        // Satellites count
        splitter.next();
        var rawHDOP = splitter.next();
        var rawAltitude = splitter.next();
        // Height Geoid above WGS84
        splitter.next();
        // Without a quality field or time nothing is sent; any quality other than 0 counts as a
        // fix.
        if (rawFixQuality == null || rawTime == null || rawTime.isEmpty()) return;
        var hasFix = !rawFixQuality.equals("0");
        var timestamp = parseNmeaTime(rawTime);
        if (hasFix) {
            synchronized (this) {
                // A fix reports status 2 and no fix status 1, both with the receiver time
                // converted by parseNmeaTime.
                messageConsumer.accept(new LocationStatus(2, timestamp, nmea));
            }
            // Latitude
            if (rawLatitude != null && !rawLatitude.isEmpty()) {
                location.setLatitude(parseCoordinate(rawLatitude, rawLatitudeDirection));
            }
            // Longitude
            if (rawLongitude != null && !rawLongitude.isEmpty()) {
                location.setLongitude(parseCoordinate(rawLongitude, rawLongitudeDirection));
            }
            // Accuracy
            if (rawHDOP != null && !rawHDOP.isEmpty()) {
                // The HDOP value is stored as accuracy as is, without scaling.
                location.setAccuracy(Float.parseFloat(rawHDOP));
            }
            // Altitude
            if (rawAltitude != null && !rawAltitude.isEmpty()) {
                location.setAltitude(Double.parseDouble(rawAltitude));
            }
            haveGGA = true;
            // Only a new time stamp publishes: when RMC of the same epoch has already set this
            // time, GGA updates the fields silently and they go out with the next published
            // location.
            if (location.getTime() != timestamp) {
                location.setTime(timestamp);
                sendLocation(nmea);
            }
        } else {
            synchronized (this) {
                messageConsumer.accept(new LocationStatus(1, timestamp, nmea));
            }
        }
    }

    /**
     * Skips mode and fix dimension, takes up to 12 satellite ID slots into activeSatellites,
     * republishes satellites, then skips PDOP and stores the HDOP field as accuracy.
     */
    public final void parseGSA(@NonNull TextUtils.SimpleStringSplitter splitter, @NonNull String nmea, @NonNull Satellite.System sys) {
        // Satellite mode m=manual, A=auto
        if (!splitter.hasNext()) return;
        splitter.next();
        // Fix's dimension 1=nofix, 2=2d, 3=3d
        if (!splitter.hasNext()) return;
        splitter.next();
        // Active satellites
        int id;
        String rawId;
        var firstSystemSatelliteId = true;
        // GSA has twelve ID slots with empty ones kept as empty fields, so when all are present
        // the splitter stands at PDOP after the loop.
        for (var i = 0; i < 12; i++) {
            if (!splitter.hasNext()) break;
            // Get satellite number
            rawId = splitter.next();
            if (rawId == null || rawId.isEmpty()) continue;
            id = parseSatelliteID(rawId);
            if (id == 0) continue;
            // Try to guess from where satellite have come
            var anotherSystem = Satellite.guessSystem(id, sys);
            // Add satellite to active list
            var systemSet = activeSatellites.computeIfAbsent(anotherSystem, k -> new HashSet<>());
            // Only the set receiving the first nonzero ID is cleared; IDs placed in other systems'
            // sets are added to what those sets held, and a sentence with no IDs clears nothing.
            if (firstSystemSatelliteId) {
                // Clear previous data only if we have new one
                systemSet.clear();
                firstSystemSatelliteId = false;
            }
            systemSet.add(id);
        }
        // Published before PDOP and HDOP are read, with usedInFix refreshed from the updated
        // active sets.
        sendSatellites(nmea, true);
        // PDOP
        if (!splitter.hasNext()) return;
        splitter.next();
        // HDOP
        if (!splitter.hasNext()) return;
        rawId = splitter.next();
        if (rawId != null && !rawId.isEmpty()) {
            location.setAccuracy(Float.parseFloat(rawId));
        }
    }

    /**
     * Combines the latitude and longitude error deviations into one horizontal error stored as the
     * drms extra of the shared location; the other deviation fields are skipped.
     */
    public final void parseGST(@NonNull TextUtils.SimpleStringSplitter splitter, @NonNull String nmea) {
        // Time
        var rawTime = splitter.next();
        // Total RMS Standard Deviation
        splitter.next();
        // Median error ellipse major
        splitter.next();
        // Median error ellipse minor
        splitter.next();
        // Median error ellipse orientation
        splitter.next();
        // Latitude error deviation
        var rawLatitudeError = splitter.next();
        // Longitude error deviation
        var rawLongitudeError = splitter.next();
        // Altitude error deviation
        splitter.next();
        if (rawTime == null || rawTime.isEmpty()) return;
        var timestamp = parseNmeaTime(rawTime);
        synchronized (this) {
            // Status 2 is sent for every GST with a time, whatever its error values.
            messageConsumer.accept(new LocationStatus(2, timestamp, nmea));
        }
        // Error latitude
        var latitudeError = 0.0;
        if (rawLatitudeError != null && !rawLatitudeError.isEmpty()) {
            latitudeError = Double.parseDouble(rawLatitudeError);
        }
        // Error longitude
        var longitudeError = 0.0;
        if (rawLongitudeError != null && !rawLongitudeError.isEmpty()) {
            longitudeError = Double.parseDouble(rawLongitudeError);
        }
        // Root of the summed squares: deviations of 3 and 4 give 5; a missing field counts as 0.
        var drms = (float) Math.sqrt(longitudeError * longitudeError + latitudeError * latitudeError);
        // Extras are read, changed and set back under the location's lock, the same lock
        // sendLocation uses for its extra, so neither write loses the other's key.
        synchronized (location) {
            var extras = location.getExtras();
            if (extras == null) {
                extras = new Bundle();
            }
            extras.putFloat("drms", drms);
            location.setExtras(extras);
        }
    }

    // Parse Satellite in view
    public final void parseGSV(@NonNull TextUtils.SimpleStringSplitter splitter, @NonNull String nmea, @NonNull Satellite.System sys) {
        // Message count
        if (!splitter.hasNext()) return;
        // Count and number are required: an empty field makes Integer.parseInt throw, and dispatch
        // handles the exception.
        var count = Integer.parseInt(splitter.next());
        // Current message number
        if (!splitter.hasNext()) return;
        // The previous set of this system is cleared only in message 1, on its first valid
        // satellite; in a 3-message sequence messages 1 and 2 only collect and message 3
        // publishes, while a single message numbered 1 of 1 does both.
        var num = Integer.parseInt(splitter.next());
        // Total satellites in view
        if (!splitter.hasNext()) return;
        splitter.next();
        // Read Satellite Info
        int id;
        int elevation;
        int azimuth;
        float ratio;
        String rawId;
        // Previous data is replaced only from the first message of a sequence
        var isFirstSystemSatellite = num == 1;
        // Up to four satellites per message, each as ID, elevation, azimuth and SNR; a missing
        // field ends the message's list.
        for (var i = 0; i < 4; i++) {
            if (!splitter.hasNext()) break;
            // Satellite Id
            rawId = splitter.next();
            if (rawId == null || rawId.isEmpty()) break;
            id = parseSatelliteID(rawId);
            if (!splitter.hasNext()) break;
            // Elevation
            rawId = splitter.next();
            if (rawId == null || rawId.isEmpty()) elevation = 0;
            else elevation = Integer.parseInt(rawId);
            if (!splitter.hasNext()) break;
            // Azimuth
            rawId = splitter.next();
            if (rawId == null || rawId.isEmpty()) azimuth = 0;
            else azimuth = Integer.parseInt(rawId);
            if (!splitter.hasNext()) break;
            // Signal ratio
            rawId = splitter.next();
            if (rawId == null || rawId.isEmpty()) ratio = 0;
            else ratio = Float.parseFloat(rawId);
            // Entries with ID 0, an angle outside 0 to 359, or an SNR outside the open range 0 to
            // 100 are skipped, so satellites without an SNR value are not shown.
            if (id == 0 || elevation < 0 || elevation >= 360 || azimuth < 0 || azimuth >= 360 || ratio <= 0 || ratio >= 100)
                continue;
            var satellite = new Satellite(id, sys);
            satellite.azimuth = (azimuth > 0) && (azimuth < 360) ? azimuth : 0;
            satellite.elevation = (elevation >= 0) && (elevation < 360) ? elevation : 0;
            satellite.signalNoiseRatio = (ratio > 0) && (ratio < 100) ? ratio : 0;
            // The set is keyed by satellite.system as the Satellite constructor sets it.
            var satellites = nextSatellitesInfo.computeIfAbsent(satellite.system, k -> new HashSet<>());
            if (isFirstSystemSatellite) {
                satellites.clear();
                isFirstSystemSatellite = false;
            }
            satellites.add(satellite);
        }
        // Send final message
        if (num == count) {
            // Only the last message of a sequence publishes. Copies are published, so the next
            // sequence, which clears the sets it collects in, leaves them whole.
            currentSatelliteInfo.clear();
            nextSatellitesInfo.forEach((system, satellites) -> currentSatelliteInfo.put(system, new HashSet<>(satellites)));
            // Passing true marks each shown satellite as used in fix or not from activeSatellites.
            sendSatellites(nmea, true);
        }
    }

    /**
     * Status A updates position, speed and bearing of the shared location and may publish it, and
     * status V reports no fix; date and magnetic variation are skipped, so the date comes from the
     * phone clock in parseNmeaTime.
     */
    public final void parseRMC(@NonNull TextUtils.SimpleStringSplitter splitter, @NonNull String nmea) {
        // Time
        var rawTime = splitter.next();
        // Fix status
        var rawStatus = splitter.next();
        // Latitude
        var rawLatitude = splitter.next();
        // Latitude North or South
        var rawLatitudeNOS = splitter.next();
        // Longitude
        var rawLongitude = splitter.next();
        // Longitude East or West
        var rawLongitudeEOW = splitter.next();
        // Speed
        var rawSpeed = splitter.next();
        // Bearing
        var rawBearing = splitter.next();
        // Date of fix
        splitter.next();
        // Magnetic variation
        splitter.next();
        // Magnetic variation East or West
        splitter.next();
        // Statuses other than A and V are read but send nothing.
        if (rawStatus == null || rawTime == null || rawTime.isEmpty()) return;
        // Fix status
        var statusAV = rawStatus.equals("A");
        var statusVV = rawStatus.equals("V");
        var timestamp = parseNmeaTime(rawTime);
        if (statusAV) {
            synchronized (this) {
                messageConsumer.accept(new LocationStatus(2, timestamp, nmea));
            }
            // Longitude
            if (rawLongitude != null && !rawLongitude.isEmpty()) {
                location.setLongitude(parseCoordinate(rawLongitude, rawLongitudeEOW));
            }
            // Latitude
            if (rawLatitude != null && !rawLatitude.isEmpty()) {
                location.setLatitude(parseCoordinate(rawLatitude, rawLatitudeNOS));
            }
            // Speed
            if (rawSpeed != null && !rawSpeed.isEmpty()) {
                // Speed arrives in knots: times 1.852 gives km/h and divided by 3.6 gives m/s, so
                // 10 knots becomes about 5.14 m/s.
                location.setSpeed(!rawSpeed.isEmpty() ? (Float.parseFloat(rawSpeed) / 3.6f) * 1.852f : 0);
            }
            // Bearing
            if (rawBearing != null && !rawBearing.isEmpty()) {
                // Bearing is stored in degrees as sent.
                location.setBearing(Float.parseFloat(rawBearing));
            }
            haveRMC = true;
            // As in parseGGA, only a new time stamp publishes the location.
            if (location.getTime() != timestamp) {
                location.setTime(timestamp);
                sendLocation(nmea);
            }
        } else if (statusVV) {
            synchronized (this) {
                messageConsumer.accept(new LocationStatus(1, timestamp, nmea));
            }
        }
    }

    /**
     * Reads a PUBX 03 satellite status message, where each satellite takes six fields (ID, status,
     * azimuth, elevation, SNR, lock time), and publishes after every message instead of waiting
     * for a sequence.
     */
    public final void parsePUBX(@NonNull TextUtils.SimpleStringSplitter splitter, @NonNull String nmea) {
        // Message id, only 3 is handled
        if (!splitter.hasNext()) return;
        var rawMessageId = splitter.next();
        // Integer.parseInt reads 03 as 3; a non-numeric ID throws to dispatch.
        if (rawMessageId == null || rawMessageId.isEmpty() || Integer.parseInt(rawMessageId) != 3)
            return;
        if (!splitter.hasNext()) return;
        // Numbers of satellites
        var rawSatellitesCount = splitter.next();
        if (rawSatellitesCount == null || rawSatellitesCount.isEmpty()) return;
        var satellitesCount = Integer.parseInt(rawSatellitesCount);
        // Read Satellite Info
        // Systems whose previous data has already been replaced in this message
        var seenSystems = new HashSet<Satellite.System>();
        // The loop follows the announced count but stops as soon as the sentence runs out of
        // fields.
        for (var i = 0; i < satellitesCount; i++) {
            if (!splitter.hasNext()) break;
            // Satellite Id
            var rawSatelliteId = splitter.next();
            if (rawSatelliteId == null || rawSatelliteId.isEmpty()) break;
            var id = parseSatelliteID(rawSatelliteId);
            if (!splitter.hasNext()) break;
            // Status
            var rawStatus = splitter.next();
            // An empty status becomes -, which matches neither U nor e below.
            if (rawStatus == null || rawStatus.isEmpty()) rawStatus = "-";
            if (!splitter.hasNext()) break;
            // Azimuth
            var rawAzimuth = splitter.next();
            int azimuth;
            if (rawAzimuth == null || rawAzimuth.isEmpty()) azimuth = 0;
            else azimuth = Integer.parseInt(rawAzimuth);
            if (!splitter.hasNext()) break;
            // Elevation
            var rawElevation = splitter.next();
            int elevation;
            if (rawElevation == null || rawElevation.isEmpty()) elevation = 0;
            else elevation = Integer.parseInt(rawElevation);
            if (!splitter.hasNext()) break;
            // Signal ratio
            var rawRatio = splitter.next();
            float ratio;
            if (rawRatio == null || rawRatio.isEmpty()) ratio = 0;
            else ratio = Float.parseFloat(rawRatio);
            if (!splitter.hasNext()) break;
            // LockTime
            splitter.next();
            // Check if satellite is valid
            if (id == 0 || elevation < 0 || elevation >= 360 || azimuth < 0 || azimuth >= 360 || ratio <= 0 || ratio >= 100)
                continue;
            // Make satellite
            var satellite = new Satellite(id);
            // usedInFix comes from this status, and sendSatellites is called with false below so
            // GSA data doesn't overwrite it.
            satellite.usedInFix = "U".equals(rawStatus);
            satellite.azimuth = (azimuth > 0) && (azimuth < 360) ? azimuth : 0;
            satellite.elevation = (elevation >= 0) && (elevation < 360) ? elevation : 0;
            satellite.signalNoiseRatio = (ratio > 0) && (ratio < 100) ? ratio : 0;
            satellite.hasEphemeris = "e".equals(rawStatus);
            var satelliteSystem = satellite.system;
            // Set next satellite to hashmap
            var satellites = nextSatellitesInfo.computeIfAbsent(satelliteSystem, k -> new HashSet<>());
            // Each system's set is cleared once, before its first satellite in this message;
            // systems absent from the message keep their previous satellites.
            if (!seenSystems.contains(satelliteSystem)) {
                seenSystems.add(satelliteSystem);
                satellites.clear();
            }
            satellites.add(satellite);
        }
        // Send final message, with copies of the sets as in parseGSV
        currentSatelliteInfo.clear();
        nextSatellitesInfo.forEach((system, satellites) -> currentSatelliteInfo.put(system, new HashSet<>(satellites)));
        sendSatellites(nmea, false);
    }

    /**
     * Turns the SSM sentence into an Info message whose source is the sender address; the first
     * field after the ID is skipped.
     */
    public final void parseSSM(@NonNull TextUtils.SimpleStringSplitter splitter, @NonNull String nmea) {
        splitter.next();
        synchronized (this) {
            // Java evaluates arguments left to right, so the fields fill Info's parameters in
            // order: ID, firmware version, balance, status, new firmware version, date, then the
            // two times. Missing trailing fields default to 1, empty strings or -1; a bad time
            // value becomes -1 through parseInt, while a bad status throws to dispatch.
            messageConsumer.accept(new Info(nmea,
                    splitter.next(),
                    splitter.next(),
                    splitter.next(),
                    splitter.hasNext() ? Integer.parseInt(splitter.next()) : 1,
                    splitter.hasNext() ? splitter.next() : "",
                    splitter.hasNext() ? splitter.next() : "",
                    splitter.hasNext() ? parseInt(splitter.next()) : -1,
                    splitter.hasNext() ? parseInt(splitter.next()) : -1
            ));
        }
    }

    /**
     * Builds the Satellites message from currentSatelliteInfo and takes no lock of its own.
     */
    public final void sendSatellites(@NonNull String nmea, boolean fetchUsedInFixInfo) {
        // Collect all active satellites
        Set<Satellite> shownSatellites = new HashSet<>();
        // Copy data from current info
        for (var satellites : currentSatelliteInfo.values()) {
            for (var satellite : satellites) {
                // The flag is written on the Satellite objects themselves, which the copied sets
                // share with nextSatellitesInfo.
                if (fetchUsedInFixInfo) {
                    // Remember that it used in fix
                    satellite.usedInFix = activeSatellites
                            .computeIfAbsent(satellite.system, k -> new HashSet<>())
                            .contains(satellite.id);
                }
                // Put satellite in the set
                shownSatellites.add(satellite);
            }
        }
        // If no satellites in view are known, report the active ones from GSA
        if (shownSatellites.isEmpty()) {
            // Entries made here carry only ID and system and are all marked used in fix, so a
            // receiver that sends GSA but no satellites in view still shows satellites.
            for (var satellitesOfSystem : activeSatellites.entrySet()) {
                for (var id : satellitesOfSystem.getValue()) {
                    var satellite = new Satellite(id, satellitesOfSystem.getKey());
                    satellite.usedInFix = true;
                    shownSatellites.add(satellite);
                }
            }
        }
        messageConsumer.accept(new Satellites(nmea, shownSatellites));
    }

    /**
     * Passes a raw sentence or error text to logConsumer under the instance lock.
     */
    public final synchronized void sendLog(String nmea) {
        logConsumer.accept(nmea);
    }

    /**
     * Completes and publishes the shared location once both GGA and RMC have been seen; source is
     * the sender address, stored in the location_source extra that Location.getSource reads back.
     */
    public final void sendLocation(@Nullable String source) {
        if (haveGGA && haveRMC) {
            // Accuracy falls back to the last remembered value, first 10; a nonzero new value is
            // remembered for later fixes.
            if (!location.hasAccuracy()) {
                location.setAccuracy(accuracy);
            } else {
                var newAccuracy = location.getAccuracy();
                if (newAccuracy != 0 && newAccuracy != accuracy) {
                    accuracy = newAccuracy;
                }
            }
            // parseNmeaTime returns 0 when the time text can't be parsed, so such a location gets
            // the phone's time.
            if (location.getTime() == 0) {
                location.setTime(System.currentTimeMillis());
            }
            synchronized (location) {
                var extras = location.getExtras();
                if (extras == null) {
                    extras = new Bundle();
                }
                extras.putString("location_source", source == null ? "" : source);
                location.setExtras(extras);
            }
            synchronized (this) {
                // A new Location copied from the shared one is sent, so later parsing changes the
                // shared object and not the message consumers received.
                messageConsumer.accept(new Location(location));
            }
        }
    }

    /**
     * Converts DDMM.MMMM to signed decimal degrees, rounded half up to seven decimals: 5546.4000
     * with N gives 55.464, whole part 55 and remainder 0.464 / 0.6 = 0.7733333, so 55.7733333. S
     * or W negates it; empty text or a missing direction gives 0.
     */
    public static double parseCoordinate(@NonNull String raw, @Nullable String type) {
        double result = 0d;
        if (type != null && !raw.isEmpty() && !type.isEmpty()) {
            // DDMM.MMMMM => DD.DDDDDD
            result = Double.parseDouble(raw) / 100d;
            var dd = Math.floor(result);
            var mmmm = (result - dd) / 0.6d;
            // Geo direction
            if (type.equals("S") || type.equals("W")) {
                result = -1d;
            } else {
                result = 1d;
            }
            // Final result
            result = result * (dd + mmmm);
            // Round result
            result = BigDecimal.valueOf(result).setScale(7, RoundingMode.HALF_UP).doubleValue();
        }
        return result;
    }

    /**
     * Turns an hhmmss.sss UTC time of day into epoch milliseconds, taking the date from the phone
     * clock.
     */
    public final long parseNmeaTime(@NonNull String date) {
        try {
            var now = System.currentTimeMillis();
            var timestamp = now;
            synchronized (NMEA_TS_FMT) {
                NMEA_TS_FMT.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Formatting as %010.3f pads and fixes the decimals: 083519.5 parses to 83519.5
                // and becomes 083519.500, which HHmmss.SSS reads as 08:35:19.500 on the epoch's
                // first day. A null locale keeps the decimal point a dot, and non-numeric input
                // throws NumberFormatException, which is not caught here.
                var time = NMEA_TS_FMT.parse(String.format((Locale) null, "%010.3f", Double.parseDouble(date)))
                        .getTime();
                // The remainder of now modulo one day is its UTC time of day; removing it leaves
                // UTC midnight, to which the receiver's time is added.
                var timeOfDay = timestamp % 86400000L;
                timestamp -= timeOfDay;
                timestamp += time;
            }
            // Correct a day change between the receiver's and the phone's clock:
            // a difference of more than 12 hours is moved by a whole day
            if ((timestamp - now) > 43200000L)
                timestamp -= 86400000L;
            else if ((now - timestamp) > 43200000L)
                timestamp += 86400000L;
            // For a phone time of 23:59:50 and a receiver time of 00:00:05, the result is today's
            // 00:00:05, about 24 hours behind, so a day is added.
            return timestamp;
        } catch (ParseException err) {
            // Returns 0, which sendLocation replaces with the phone time.
            Log.e(TAG, "unable to parse time", err);
            return 0;
        }
    }

    /**
     * Returns -1 for any text that isn't an integer, an empty string included.
     */
    public static int parseInt(String raw) {
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException err) {
            Log.w(TAG, "unable to parse number " + raw);
            return -1;
        }
    }

    /**
     * Logs IDs outside 1 to 439 but returns them unchanged; bad text arrives here as -1 from
     * parseInt.
     */
    public final int parseSatelliteID(@NonNull String raw) {
        var id = parseInt(raw);
        // Check if the id correctly fit in relevant range
        if (id < 1 || id >= 440) {
            synchronized (this) {
                logConsumer.accept("undefined satellite ID '" + raw + "'");
            }
        }
        return id;
    }
}
