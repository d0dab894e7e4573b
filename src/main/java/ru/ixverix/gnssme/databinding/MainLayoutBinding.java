/*
 * Wraps the views of the main_layout resource in typed, non-null fields so callers avoid repeated
 * id lookups. Either inflate overload inflates the layout detached, adds it to the parent only if
 * asked, and then passes the root to bind. bind looks up each required child by id in a fixed
 * order and stops at the first one absent. Only once all twelve are found does it build the
 * instance through the private constructor; otherwise it throws, naming the missing id.
 */
package ru.ixverix.gnssme.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;

import ru.ixverix.gnssme.R;

public final class MainLayoutBinding implements ViewBinding {
  /**
   * Holds the view given to bind, which must be a LinearLayout because bind casts it; any other
   * root type fails with a ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView VersionText;

  @NonNull
  public final TextView accuracyText;

  @NonNull
  public final TextView deviceHref;

  @NonNull
  public final TextView gnssmeId;

  @NonNull
  public final TextView locationText;

  @NonNull
  public final TextView logText;

  @NonNull
  public final ImageView siteQR;

  @NonNull
  public final TextView speedText;

  /**
   * A Material Components switch, so the layout must declare this id as a SwitchMaterial or a
   * subclass for the lookup's inferred type to hold.
   */
  @NonNull
  public final SwitchMaterial startServiceSwitch;

  @NonNull
  public final TextView startServiceText1;

  @NonNull
  public final ImageView tgQR;

  @NonNull
  public final TextView timeText;

  private MainLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView VersionText,
      @NonNull TextView accuracyText, @NonNull TextView deviceHref, @NonNull TextView gnssmeId,
      @NonNull TextView locationText, @NonNull TextView logText, @NonNull ImageView siteQR,
      @NonNull TextView speedText, @NonNull SwitchMaterial startServiceSwitch,
      @NonNull TextView startServiceText1, @NonNull ImageView tgQR, @NonNull TextView timeText) {
    this.rootView = rootView;
    this.VersionText = VersionText;
    this.accuracyText = accuracyText;
    this.deviceHref = deviceHref;
    this.gnssmeId = gnssmeId;
    this.locationText = locationText;
    this.logText = logText;
    this.siteQR = siteQR;
    this.speedText = speedText;
    this.startServiceSwitch = startServiceSwitch;
    this.startServiceText1 = startServiceText1;
    this.tgQR = tgQR;
    this.timeText = timeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the exact view passed to bind, whether or not it was attached to a parent.
    return rootView;
  }

  @NonNull
  public static MainLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, layout parameters declared on the layout's root element are not applied,
    // since LayoutInflater needs a parent to build them.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the inflated root itself; with true, LayoutInflater
    // would return the parent, and bind would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.main_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by resource name.
    int id;
    // A labeled block lets each failed lookup jump past the return to the error path, with id
    // still holding the id that was not found.
    missingId: {
      id = R.id.VersionText;
      TextView VersionText = ViewBindings.findChildViewById(rootView, id);
      if (VersionText == null) {
        break missingId;
      }

      id = R.id.accuracyText;
      TextView accuracyText = ViewBindings.findChildViewById(rootView, id);
      if (accuracyText == null) {
        break missingId;
      }

      id = R.id.deviceHref;
      TextView deviceHref = ViewBindings.findChildViewById(rootView, id);
      if (deviceHref == null) {
        break missingId;
      }

      // The resource entry is gnssme_id while the field is gnssmeId, so renaming the id in the
      // layout changes this reference, not the field name.
      id = R.id.gnssme_id;
      TextView gnssmeId = ViewBindings.findChildViewById(rootView, id);
      if (gnssmeId == null) {
        break missingId;
      }

      id = R.id.locationText;
      TextView locationText = ViewBindings.findChildViewById(rootView, id);
      if (locationText == null) {
        break missingId;
      }

      id = R.id.logText;
      TextView logText = ViewBindings.findChildViewById(rootView, id);
      if (logText == null) {
        break missingId;
      }

      id = R.id.siteQR;
      ImageView siteQR = ViewBindings.findChildViewById(rootView, id);
      if (siteQR == null) {
        break missingId;
      }

      id = R.id.speedText;
      TextView speedText = ViewBindings.findChildViewById(rootView, id);
      if (speedText == null) {
        break missingId;
      }

      id = R.id.startServiceSwitch;
      SwitchMaterial startServiceSwitch = ViewBindings.findChildViewById(rootView, id);
      if (startServiceSwitch == null) {
        break missingId;
      }

      id = R.id.startServiceText1;
      TextView startServiceText1 = ViewBindings.findChildViewById(rootView, id);
      if (startServiceText1 == null) {
        break missingId;
      }

      id = R.id.tgQR;
      ImageView tgQR = ViewBindings.findChildViewById(rootView, id);
      if (tgQR == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded.
      return new MainLayoutBinding((LinearLayout) rootView, VersionText, accuracyText, deviceHref,
          gnssmeId, locationText, logText, siteQR, speedText, startServiceSwitch, startServiceText1,
          tgQR, timeText);
    }
    // getResourceName yields the package:type/entry form, so a missing timeText is reported as
    // ru.ixverix.gnssme:id/timeText.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
