/*
 * Describes one satellite by its numeric id and navigation system, with mutable fields for
 * azimuth, elevation, signal-to-noise ratio and fix flags. The system is fixed at construction. It
 * is taken either from id ranges alone, or from a given system that the id ranges fill in only
 * when that system is UNDEFINED.
 */
package ru.ixverix.gnssme.nmea;

import java.util.Objects;

public final class Satellite {

    public final int id;
    public float azimuth;
    public float elevation;
    public float signalNoiseRatio;
    public boolean hasEphemeris, usedInFix;
    public final System system;

    public Satellite(int id) {
        this.id = id;
        // Ids that match no range below stay UNDEFINED, for example 0 or 100.
        var s = System.UNDEFINED;
        if ((id >= 1) && (id <= 32)) {
            s = System.GPS;
        } else if (((id >= 33) && (id <= 64)) || ((id >= 159) && (id <= 163))) {
            s = System.BeiDou;
        } else if (((id >= 65) && (id <= 96)) || (id == 255)) {
            s = System.GLONASS;
        } else if ((id >= 120) && (id <= 158)) {
            s = System.SBAS;
        } else if ((id >= 173) && (id <= 182)) {
            s = System.IMES;
        } else if ((id >= 193) && (id <= 202)) {
            s = System.QZSS;
        } else if ((id >= 211) && (id <= 246)) {
            s = System.Galileo;
        }
        this.system = s;
    }

    public Satellite(int id, System system) {
        this.id = id;
        this.system = guessSystem(id, system);
    }

    /**
     * A system other than UNDEFINED is returned unchanged; otherwise this range table applies, and
     * it differs from the one in the one-argument constructor, so id 40 maps to SBAS here but to
     * BeiDou there.
     */
    public final static System guessSystem(int id, System system) {
        if (system == System.UNDEFINED) {
            if ((id >= 1) && (id <= 32)) {
                system = System.GPS;
            } else if (((id >= 33) && (id <= 64)) || ((id >= 152) && (id <= 158))) {
                system = System.SBAS;
            } else if ((id >= 65) && (id <= 96)) {
                system = System.GLONASS;
            } else if ((id >= 173) && (id <= 182)) {
                system = System.IMES;
            } else if ((id >= 193) && (id <= 202)) {
                system = System.QZSS;
            } else if ((id >= 301) && (id <= 336)) {
                system = System.Galileo;
            } else if ((id >= 401) && (id <= 437)) {
                system = System.BeiDou;
            }
        }
        return system;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        // Equality requires the exact Satellite class and compares only id and system, so changes
        // to the mutable fields never affect equals or hashCode.
        var clazz = other.getClass();
        if (Satellite.class != clazz) {
            return false;
        }
        var satellite = (Satellite) other;
        return ((this.id == satellite.id) && (this.system == satellite.system));
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.id, this.system);
    }

    public enum System {
        //<editor-fold desc="Elements">
         UNDEFINED, GPS, SBAS, GLONASS, QZSS, BeiDou, Galileo, IMES
        //</editor-fold>
    }
}
