/*
 * A plain holder of the satellites screen's views. Unlike the other bindings, it does no inflation
 * or lookup and does not implement ViewBinding, so the caller finds each view and passes it in.
 * The root is kept as a plain View, with no cast to a layout type.
 */
package ru.ixverix.gnssme.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.ixverix.gnssme.ui.satellites.SatellitesCompassView;
import ru.ixverix.gnssme.ui.satellites.SatellitesSNRView;

/**
 * Holds the satellites screen's views, named by their ids in fragment_satellites.
 */
public final class FragmentSatellitesBinding {
   public final View root;
   public final SatellitesCompassView compassView;
   public final SatellitesSNRView snrView;
   public final TextView textAvgSNR;
   public final TextView textDRMS;
   public final ImageView textDrmsInfoSatellites;
   public final TextView textHDOP;
   public final ImageView textHdopInfoSatellites;
   public final TextView textSatellitesActive;
   public final TextView textSatellitesCount;
   public final ImageView textSnrInfoSatellites;

   /**
    * Arguments are stored as given, with no null checks, so any check for a missing view, such as
    * RequiredViews.find, belongs to the caller.
    */
   public FragmentSatellitesBinding(View view, SatellitesCompassView compassView, SatellitesSNRView snrView, TextView textAvgSNR, TextView textDRMS, ImageView textDrmsInfoSatellites, TextView textHDOP, ImageView textHdopInfoSatellites, TextView textSatellitesActive, TextView textSatellitesCount, ImageView textSnrInfoSatellites) {
      this.root = view;
      this.compassView = compassView;
      this.snrView = snrView;
      this.textAvgSNR = textAvgSNR;
      this.textDRMS = textDRMS;
      this.textDrmsInfoSatellites = textDrmsInfoSatellites;
      this.textHDOP = textHDOP;
      this.textHdopInfoSatellites = textHdopInfoSatellites;
      this.textSatellitesActive = textSatellitesActive;
      this.textSatellitesCount = textSatellitesCount;
      this.textSnrInfoSatellites = textSnrInfoSatellites;
   }
}
