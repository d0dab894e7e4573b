/*
 * Inflates fragment_logs, attaches it to the parent when asked, and binds the required log text
 * view. The scroll field is the root view itself, so callers scroll the log through it.
 */
package ru.ixverix.gnssme.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import ru.ixverix.gnssme.R;

/**
 * Views of fragment_logs; the root is the scroll view itself.
 */
public final class FragmentLogsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final TextView textLog;

  private FragmentLogsBinding(@NonNull ScrollView rootView, @NonNull TextView textLog) {
    this.rootView = rootView;
    this.scroll = rootView;
    this.textLog = textLog;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLogsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation passes false, so the returned view is the layout's own root and the parent
    // supplies only layout parameters. Attaching is done by addView, and a null parent with
    // attachToParent true fails there.
    View root = inflater.inflate(R.layout.fragment_logs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new FragmentLogsBinding((ScrollView) root, RequiredViews.find(root, R.id.textLog));
  }
}
