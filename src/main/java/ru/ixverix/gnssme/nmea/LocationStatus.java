/*
 * Immutable message holding a status code, a time value and the source sentence; a null source is
 * stored as an empty string, so getSource never returns null.
 */
package ru.ixverix.gnssme.nmea;

public final class LocationStatus implements Message {

    public final int status;
    public final long time;
    public final String source;

    public LocationStatus(int status, long time, String source) {
        this.status = status;
        this.time = time;
        this.source = (source != null)? source: "";
    }

    @Override
    public final String getSource() {
        return this.source;
    }

    @Override
    public final String toString() {
        return "status=" + this.status + ", time=" + this.time + "}";
    }
}
