/*
 * Binds an already inflated app_bar_primary. The root is cast to CoordinatorLayout, the toolbar
 * and content_primary are required through RequiredViews.find, and textStatus is optional. This
 * bind also binds the nested content through ContentPrimaryBinding, so one call builds the whole
 * chain below the app bar.
 */
package ru.ixverix.gnssme.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;

import ru.ixverix.gnssme.R;

/**
 * Views of app_bar_primary, included by activity_primary.
 */
public final class AppBarPrimaryBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @Nullable
  public final TextView textStatus;

  @NonNull
  public final ContentPrimaryBinding contentPrimary;

  private AppBarPrimaryBinding(@NonNull CoordinatorLayout rootView, @NonNull Toolbar toolbar,
      @Nullable TextView textStatus, @NonNull ContentPrimaryBinding contentPrimary) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.textStatus = textStatus;
    this.contentPrimary = contentPrimary;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppBarPrimaryBinding bind(@NonNull View rootView) {
    // textStatus uses plain findViewById, so a layout without it yields null instead of an
    // exception.
    return new AppBarPrimaryBinding((CoordinatorLayout) rootView,
        RequiredViews.find(rootView, R.id.toolbar), rootView.findViewById(R.id.textStatus),
        ContentPrimaryBinding.bind(RequiredViews.find(rootView, R.id.content_primary)));
  }
}
