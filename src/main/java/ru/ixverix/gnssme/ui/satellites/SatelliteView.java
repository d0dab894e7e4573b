/*
 * Base view holding the satellite list that subclasses draw, plus a flag raised whenever that list
 * is replaced.
 */
package ru.ixverix.gnssme.ui.satellites;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.ixverix.gnssme.nmea.Satellite;

public abstract class SatelliteView extends View {
    public final AtomicBoolean updated = new AtomicBoolean();
    public List<Satellite> satellites = Collections.emptyList();

    public SatelliteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSatellites(List<Satellite> satellites) {
        // Null becomes an empty list, so subclasses can loop over satellites without a null check.
        if (satellites == null) {
            this.satellites = Collections.emptyList();
        } else {
            this.satellites = satellites;
        }
        // Set after the reference swap; this class never clears the flag itself.
        updated.set(true);
    }
}
