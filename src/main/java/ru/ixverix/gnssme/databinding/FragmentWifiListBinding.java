package ru.ixverix.gnssme.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;

import ru.ixverix.gnssme.R;
import ru.ixverix.gnssme.ui.satellites.SatellitesCompassView;
import ru.ixverix.gnssme.ui.satellites.SatellitesSNRView;

/**
 * Each field type is the common supertype of what the two constructors pass. For example, View
 * covers both RecyclerView and ImageView for viewItems, and TextView covers both SwitchMaterial
 * and TextView for switchDelay. Narrowing a field breaks one constructor, so users cast at the
 * use. Both constructors keep the root view.
 */
public final class FragmentWifiListBinding {
   public final View root;
   public final View buttonAdd;
   public final View buttonReboot;
   public final TextView textLoading;
   public final TextView buttonSave;
   public final ImageView delayInfoIcon;
   public final View menuPower;
   public final ImageView powerInfoIcon;
   public final View settingsView;
   public final TextView switchDelay;
   public final View viewItems;

   public FragmentWifiListBinding(ScrollView view, Button buttonAdd, Button buttonReboot, Button buttonSave, ImageView delayInfoIcon, TextInputLayout menuPower, ImageView powerInfoIcon, LinearLayout settingsView, SwitchMaterial switchDelay, TextView textLoading, RecyclerView viewItems) {
      this.root = view;
      this.buttonAdd = buttonAdd;
      this.buttonReboot = buttonReboot;
      this.buttonSave = buttonSave;
      this.delayInfoIcon = delayInfoIcon;
      this.menuPower = menuPower;
      this.powerInfoIcon = powerInfoIcon;
      this.settingsView = settingsView;
      this.switchDelay = switchDelay;
      this.textLoading = textLoading;
      this.viewItems = viewItems;
   }

   /**
    * Here buttonAdd and buttonReboot get satellite views, not buttons. Casting them to Button
    * fails for instances built this way. textLoading comes third here but last in the other
    * constructor.
    */
   public FragmentWifiListBinding(View view, SatellitesCompassView buttonAdd, SatellitesSNRView buttonReboot, TextView textLoading, TextView buttonSave, ImageView delayInfoIcon, TextView menuPower, ImageView powerInfoIcon, TextView settingsView, TextView switchDelay, ImageView viewItems) {
      this.root = view;
      this.buttonAdd = buttonAdd;
      this.buttonReboot = buttonReboot;
      this.textLoading = textLoading;
      this.buttonSave = buttonSave;
      this.delayInfoIcon = delayInfoIcon;
      this.menuPower = menuPower;
      this.powerInfoIcon = powerInfoIcon;
      this.settingsView = settingsView;
      this.switchDelay = switchDelay;
      this.viewItems = viewItems;
   }

   /**
    * Inflates fragment_wifi_list, the Wi-Fi screen.
    */
   public static FragmentWifiListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      View root = inflater.inflate(R.layout.fragment_wifi_list, parent, false);
      if (attachToParent) {
         parent.addView(root);
      }
      return new FragmentWifiListBinding((ScrollView) root, RequiredViews.<Button>find(root, R.id.buttonAdd),
            RequiredViews.find(root, R.id.buttonReboot), RequiredViews.find(root, R.id.buttonSave),
            RequiredViews.find(root, R.id.delayInfoIcon), RequiredViews.find(root, R.id.menuPower),
            RequiredViews.find(root, R.id.powerInfoIcon), RequiredViews.find(root, R.id.settingsView),
            RequiredViews.find(root, R.id.switchDelay), RequiredViews.find(root, R.id.textLoading),
            RequiredViews.find(root, R.id.viewItems));
   }
}
