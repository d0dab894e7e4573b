/*
 * Immutable device status record that DataParser.parseSSM builds from one SSM sentence and passes
 * on as a Message; the constructor turns null text into empty strings, and getSource returns the
 * sender address given as source.
 */
package ru.ixverix.gnssme.nmea;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Information
 */
public final class Info implements Message {
    public final String id;
    public final String fwVersion;
    public final String fwNewVersion;
    public final String balance;
    public final String source;
    public final String aGPSDate;
    public final int status;
    public final int timeToWiFi;
    public final int timeToLocation;

    /**
     * Parameter order differs from field order, and parseSSM's splitter reads follow it: source,
     * id, fwVersion, balance, status, fwNewVersion, aGPSDate, then timeToWiFi and timeToLocation.
     */
    public Info(@Nullable String source, @Nullable String id, @Nullable String fwVersion, @Nullable String balance, int status, @Nullable String fwNewVersion, @Nullable String aGPSDate, int timeToWiFi, int timeToLocation) {
        this.source = source != null ? source : "";
        this.id = id != null ? id : "";
        this.fwVersion = fwVersion != null ? fwVersion : "";
        this.balance = balance != null ? balance : "";
        this.status = status;
        this.fwNewVersion = fwNewVersion != null ? fwNewVersion : "";
        this.aGPSDate = aGPSDate != null ? aGPSDate : "";
        this.timeToWiFi = timeToWiFi;
        this.timeToLocation = timeToLocation;
    }

    @Override
    public final @NonNull String getSource() {
        return source;
    }

    @Override
    public final String toString() {
        // Lists every field as name=value, with text fields quoted.
        return "id='" + id +
                "', fwVersion='" + fwVersion +
                "', fwNewVersion='" + fwNewVersion +
                "', balance='" + balance +
                "', source='" + source +
                "', aGPSDate='" + aGPSDate +
                "', status=" + status +
                ", timeToWiFi=" + timeToWiFi +
                ", timeToLocation=" + timeToLocation;
    }
}
