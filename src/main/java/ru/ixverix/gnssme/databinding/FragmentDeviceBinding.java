/*
 * Keeps typed references to the views of a device-status screen, handed in by a caller that has
 * already found them, so screen code can reach each button, switch, image and label directly
 * instead of searching the view tree. The constructor only copies each argument into a matching
 * public final field and does nothing else, so every field stays bound to the same view object for
 * as long as the binding exists.
 */
package ru.ixverix.gnssme.databinding;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;

public final class FragmentDeviceBinding {
   public final Button buttonInstall;
   public final Button buttonReboot;
   public final Button buttonRequestParams;
   public final Button buttonRestart;
   public final SwitchMaterial enableServiceSwitch;
   public final ImageView imageConStatusInfo;
   public final TextView textAGPS;
   public final TextView textAltitude;
   public final TextView textAvgSNR;
   public final TextView textConStatus;
   public final TextView textDRMS;
   public final TextView textFirmware;
   public final TextView textHDOP;
   public final TextView textID;
   public final TextView textLatitude;
   public final TextView textLocationConsumed;
   public final TextView textLongitude;
   public final TextView textManage;
   public final TextView textSatellitesActive;
   public final TextView textSatellitesCount;
   public final TextView textSatellitesTime;
   public final TextView textSpeed;
   public final TextView textStatus;
   public final TextView textUpdate;
   public final TextView textWiFiConsumed;
   /**
    * These three are containers rather than single widgets, so a visibility change on one of them
    * applies to every child inside it at once.
    */
   public final LinearLayout updateContainer;
   public final TableRow viewLocationConsumed;
   public final TableRow viewWiFiConsumed;
   /**
    * Arguments are matched to fields by position only, and most share the type TextView, so
    * swapping two of them still compiles but binds labels to the wrong fields; any call site must
    * pass views in exactly this order.
    */
   public FragmentDeviceBinding(ScrollView view,
      Button buttonInstall,
      Button buttonReboot,
      Button buttonRequestParams,
      Button buttonRestart,
      SwitchMaterial enableServiceSwitch,
      ImageView imageConStatusInfo,
      TextView textAGPS,
      TextView textAltitude,
      TextView textAvgSNR,
      TextView textConStatus,
      TextView textDRMS,
      TextView textFirmware,
      TextView textHDOP,
      TextView textID,
      TextView textLatitude,
      TextView textLocationConsumed,
      TextView textLongitude,
      TextView textManage,
      TextView textSatellitesActive,
      TextView textSatellitesCount,
      TextView textSatellitesTime,
      TextView textSpeed,
      TextView textStatus,
      TextView textUpdate,
      TextView textWiFiConsumed,
      LinearLayout updateContainer,
      TableRow viewLocationConsumed,
      TableRow viewWiFiConsumed) {
      // No null checks are made: a null argument is stored as-is and fails only when a caller
      // later dereferences that field.
      this.buttonInstall=buttonInstall;
      this.buttonReboot=buttonReboot;
      this.buttonRequestParams=buttonRequestParams;
      this.buttonRestart=buttonRestart;
      this.enableServiceSwitch=enableServiceSwitch;
      this.imageConStatusInfo=imageConStatusInfo;
      this.textAGPS=textAGPS;
      this.textAltitude=textAltitude;
      this.textAvgSNR=textAvgSNR;
      this.textConStatus=textConStatus;
      this.textDRMS=textDRMS;
      this.textFirmware=textFirmware;
      this.textHDOP=textHDOP;
      this.textID=textID;
      this.textLatitude=textLatitude;
      this.textLocationConsumed=textLocationConsumed;
      this.textLongitude=textLongitude;
      this.textManage=textManage;
      this.textSatellitesActive=textSatellitesActive;
      this.textSatellitesCount=textSatellitesCount;
      this.textSatellitesTime=textSatellitesTime;
      this.textSpeed=textSpeed;
      this.textStatus=textStatus;
      this.textUpdate=textUpdate;
      this.textWiFiConsumed=textWiFiConsumed;
      this.updateContainer=updateContainer;
      this.viewLocationConsumed=viewLocationConsumed;
      this.viewWiFiConsumed=viewWiFiConsumed;
   }
}
