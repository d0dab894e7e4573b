/*
 * Groups typed references to the views of a tracking settings screen: input wrappers, a switch, a
 * save button, plain labels and the row and table containers around them. The constructor copies
 * each argument straight into a public final field and does no lookup or checking, so the set of
 * views is fixed once the object exists.
 */
package ru.ixverix.gnssme.databinding;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentTrackingBinding {
   public final Button buttonSave;
   /**
    * A TextInputLayout only wraps an input field; the typed value lives in its inner EditText,
    * reached through getEditText(), which returns null if the layout holds no such field.
    */
   public final TextInputLayout menuFreq;
   public final TextInputLayout menuFreqOurServer;
   public final LinearLayout settingsView;
   public final SwitchMaterial switchEnable;
   public final TextView textBalance;
   public final TextInputLayout textDeviceID;
   public final TextView textLoading;
   public final TextInputLayout textLogin;
   public final TextInputLayout textPassword;
   public final TextInputLayout textServerName;
   public final TextInputLayout textServerPath;
   public final TextInputLayout textServerPort;
   public final TextView textTariff;
   public final TextView textTrackingAppAddress;
   public final TextView textValidTill;
   /**
    * Rows and linear or table layouts; setting visibility on one of these applies to every child
    * it contains, so a whole group can be shown or hidden with one call.
    */
   public final TableRow viewBalance;
   public final LinearLayout viewOurServer;
   public final TableLayout viewOurServerParams;
   public final TableLayout viewOwnServer;
   public final TableRow viewValidTill;
   /**
    * Many parameters share a type, eight of them TextInputLayout and five TextView, so a
    * transposed pair still compiles; callers must pass views in exactly this positional order.
    */
   public FragmentTrackingBinding(ScrollView view,
      Button buttonSave,
      TextInputLayout menuFreq,
      TextInputLayout menuFreqOurServer,
      LinearLayout settingsView,
      SwitchMaterial switchEnable,
      TextView textBalance,
      TextInputLayout textDeviceID,
      TextView textLoading,
      TextInputLayout textLogin,
      TextInputLayout textPassword,
      TextInputLayout textServerName,
      TextInputLayout textServerPath,
      TextInputLayout textServerPort,
      TextView textTariff,
      TextView textTrackingAppAddress,
      TextView textValidTill,
      TableRow viewBalance,
      LinearLayout viewOurServer,
      TableLayout viewOurServerParams,
      TableLayout viewOwnServer,
      TableRow viewValidTill) {
      this.buttonSave=buttonSave;
      this.menuFreq=menuFreq;
      this.menuFreqOurServer=menuFreqOurServer;
      this.settingsView=settingsView;
      this.switchEnable=switchEnable;
      this.textBalance=textBalance;
      this.textDeviceID=textDeviceID;
      this.textLoading=textLoading;
      this.textLogin=textLogin;
      this.textPassword=textPassword;
      this.textServerName=textServerName;
      this.textServerPath=textServerPath;
      this.textServerPort=textServerPort;
      this.textTariff=textTariff;
      this.textTrackingAppAddress=textTrackingAppAddress;
      this.textValidTill=textValidTill;
      this.viewBalance=viewBalance;
      this.viewOurServer=viewOurServer;
      this.viewOurServerParams=viewOurServerParams;
      this.viewOwnServer=viewOwnServer;
      this.viewValidTill=viewValidTill;
   }
}
