/*
 * Wraps the home_body_rows layout, whose root LinearLayout is itself the rows container, so both
 * fields hold the same view. bind performs no child lookup. It only rejects null and casts the
 * root.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.welmevo.pocket.R;

public final class HomeBodyRowsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rowsContainer;

  private HomeBodyRowsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout rowsContainer) {
    this.rootView = rootView;
    this.rowsContainer = rowsContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBodyRowsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeBodyRowsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the LinearLayout itself; a non-null parent still
    // supplies its layout params.
    View root = inflater.inflate(R.layout.home_body_rows, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBodyRowsBinding bind(@NonNull View rootView) {
    // Guards against null, which the cast below would otherwise let through into both fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root that is not a LinearLayout throws ClassCastException here.
    LinearLayout rowsContainer = (LinearLayout) rootView;

    return new HomeBodyRowsBinding(rowsContainer, rowsContainer);
  }
}
