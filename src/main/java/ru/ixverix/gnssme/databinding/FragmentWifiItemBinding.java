/*
 * Inflates one list row from fragment_wifi_item and binds its SSID text, delete button and bottom
 * divider. All three are required through RequiredViews.find, which throws with the missing
 * resource's name. The row is attached to the parent only when the caller asks for it.
 */
package ru.ixverix.gnssme.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.ixverix.gnssme.R;

/**
 * Views of fragment_wifi_item, one row of the Wi-Fi connection list.
 */
public final class FragmentWifiItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView textSSID;

  @NonNull
  public final ImageButton buttonDelete;

  @NonNull
  public final View bottomDivider;

  private FragmentWifiItemBinding(@NonNull LinearLayout rootView, @NonNull TextView textSSID,
      @NonNull ImageButton buttonDelete, @NonNull View bottomDivider) {
    this.rootView = rootView;
    this.textSSID = textSSID;
    this.buttonDelete = buttonDelete;
    this.bottomDivider = bottomDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWifiItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters. The row is added by addView when requested,
    // and a null parent with attachToParent true fails at that call.
    View root = inflater.inflate(R.layout.fragment_wifi_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new FragmentWifiItemBinding((LinearLayout) root, RequiredViews.find(root, R.id.textSSID),
        RequiredViews.find(root, R.id.buttonDelete), RequiredViews.find(root, R.id.bottomDivider));
  }
}
