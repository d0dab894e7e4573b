/*
 * Inflates the Wi-Fi list layout and gathers its root ScrollView, buttons, info icons, switch,
 * input wrapper, settings container, loading label and RecyclerView into one object. inflate
 * builds the tree, optionally attaches it, looks up each child by id, then passes them to the
 * constructor, whose parameter order that call must follow.
 */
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

/**
 * Holds the Wi-Fi screen's views; the root is the ScrollView of fragment_wifi_list.
 */
public final class FragmentWifiListBinding {
   public final ScrollView root;
   public final Button buttonAdd;
   public final Button buttonReboot;
   public final TextView textLoading;
   public final Button buttonSave;
   public final ImageView delayInfoIcon;
   public final TextInputLayout menuPower;
   public final ImageView powerInfoIcon;
   public final LinearLayout settingsView;
   public final SwitchMaterial switchDelay;
   public final RecyclerView viewItems;

   /**
    * Parameter order differs from field order (textLoading comes after switchDelay here), so a new
    * view must take the same position here and in inflate's argument list.
    */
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
    * Inflates fragment_wifi_list, the Wi-Fi screen.
    */
   public static FragmentWifiListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
      // Always inflates without attaching, because with true LayoutInflater returns the parent
      // instead of the layout's own root, and the ScrollView cast and id lookups below need that
      // root.
      View root = inflater.inflate(R.layout.fragment_wifi_list, parent, false);
      if (attachToParent) {
         // parent must be non-null whenever attachToParent is true, or this throws
         // NullPointerException; with false, parent only supplies layout parameters and may be
         // null.
         parent.addView(root);
      }
      // The cast throws ClassCastException if the layout's root is not a ScrollView.
      return new FragmentWifiListBinding((ScrollView) root, RequiredViews.find(root, R.id.buttonAdd),
            RequiredViews.find(root, R.id.buttonReboot), RequiredViews.find(root, R.id.buttonSave),
            RequiredViews.find(root, R.id.delayInfoIcon), RequiredViews.find(root, R.id.menuPower),
            RequiredViews.find(root, R.id.powerInfoIcon), RequiredViews.find(root, R.id.settingsView),
            RequiredViews.find(root, R.id.switchDelay), RequiredViews.find(root, R.id.textLoading),
            RequiredViews.find(root, R.id.viewItems));
   }
}
