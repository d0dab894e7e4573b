/*
 * Binds an inflated content_primary by casting its root to LinearLayout. It looks up
 * bottom_nav_view with plain findViewById, so callers must check bottomNavView for null.
 */
package ru.ixverix.gnssme.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import ru.ixverix.gnssme.R;

/**
 * Views of content_primary. The bottom navigation exists only in the phone layout.
 */
public final class ContentPrimaryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @Nullable
  public final BottomNavigationView bottomNavView;

  private ContentPrimaryBinding(@NonNull LinearLayout rootView,
      @Nullable BottomNavigationView bottomNavView) {
    this.rootView = rootView;
    this.bottomNavView = bottomNavView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentPrimaryBinding bind(@NonNull View rootView) {
    // A root that is not a LinearLayout throws ClassCastException here, before any lookup.
    return new ContentPrimaryBinding((LinearLayout) rootView, rootView.findViewById(R.id.bottom_nav_view));
  }
}
