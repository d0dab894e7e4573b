package ru.ixverix.gnssme.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

/**
 * Looks up the required views of the hand-written bindings.
 */
public final class RequiredViews {

  private RequiredViews() {
  }

  /**
   * Returns the child view with the id, or throws naming the resource of the missing view.
   */
  @NonNull
  public static <T extends View> T find(@NonNull View root, int id) {
    T view = ViewBindings.findChildViewById(root, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }
    return view;
  }
}
