/*
 * Android location that is also a Message, so DataParser can publish copies of its shared
 * location; getSource reads back the location_source extra set by sendLocation, or returns an
 * empty string without it.
 */
package ru.ixverix.gnssme.nmea;

import androidx.annotation.NonNull;

/**
 * Extended location object
 */
public final class Location extends android.location.Location implements Message {

    public Location(@NonNull String provider) {
        super(provider);
    }

    public Location(@NonNull android.location.Location location) {
        super(location);
    }

    @Override
    public final @NonNull String getSource() {
        var extras = getExtras();
        return extras != null ? extras.getString("location_source", "") : "";
    }
}
