package ru.ixverix.gnssme.nmea;

/**
 * NMEA message.
 */
public interface Message {

    /**
     * NMEA sentence this message is produced from.
     * @return NMEA sentence this message is produced from.
     */
    public String getSource();
}
