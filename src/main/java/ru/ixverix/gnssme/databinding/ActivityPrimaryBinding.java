/*
 * Inflates activity_primary with no parent and casts its root to DrawerLayout. It then binds the
 * included app bar through AppBarPrimaryBinding, which binds the content below it in turn.
 * Required views go through RequiredViews.find, which throws on a missing id, while nav_view uses
 * findViewById and may be null.
 */
package ru.ixverix.gnssme.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.navigation.NavigationView;

import ru.ixverix.gnssme.R;

/**
 * Views of activity_primary. The drawer view exists only in the wide-screen layout.
 */
public final class ActivityPrimaryBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final AppBarPrimaryBinding appBarPrimary;

  @NonNull
  public final DrawerLayout drawerLayout;

  @Nullable
  public final NavigationView navView;

  private ActivityPrimaryBinding(@NonNull DrawerLayout rootView,
      @NonNull AppBarPrimaryBinding appBarPrimary, @Nullable NavigationView navView) {
    this.rootView = rootView;
    this.appBarPrimary = appBarPrimary;
    // The layout's root is the drawer itself, so drawerLayout and rootView are the same view.
    this.drawerLayout = rootView;
    this.navView = navView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrimaryBinding inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.activity_primary, null, false);
    return new ActivityPrimaryBinding((DrawerLayout) root,
        AppBarPrimaryBinding.bind(RequiredViews.find(root, R.id.app_bar_primary)),
        root.findViewById(R.id.nav_view));
  }
}
