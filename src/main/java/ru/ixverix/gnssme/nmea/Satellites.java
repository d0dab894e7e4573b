/*
 * Message carrying a set of satellites together with its source sentence; the set reference is
 * stored as given, and a null source becomes empty.
 */
package ru.ixverix.gnssme.nmea;

import java.util.Set;

public final class Satellites implements Message {

    public final String source;
    public final Set satellites;

    public Satellites(String source, Set satellites) {
        this.source = (source != null)? source: "";
        this.satellites = satellites;
    }

    @Override
    public final String getSource() {
        return this.source;
    }
}
