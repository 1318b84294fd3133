/*
 * Wraps the home_pick_row layout, a lone CheckBox at the root, so rootView and pickCheck refer to
 * the same view. bind does no child lookup. It only rejects null and casts the root.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.welmevo.pocket.R;

public final class HomePickRowBinding implements ViewBinding {
  @NonNull
  private final CheckBox rootView;

  @NonNull
  public final CheckBox pickCheck;

  private HomePickRowBinding(@NonNull CheckBox rootView, @NonNull CheckBox pickCheck) {
    this.rootView = rootView;
    this.pickCheck = pickCheck;
  }

  @Override
  @NonNull
  public CheckBox getRoot() {
    return rootView;
  }

  @NonNull
  public static HomePickRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomePickRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating without attaching returns the CheckBox rather than the parent, while a non-null
    // parent still supplies its layout params.
    View root = inflater.inflate(R.layout.home_pick_row, parent, false);
    if (attachToParent) {
      // attachToParent true needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomePickRowBinding bind(@NonNull View rootView) {
    // Without this check a null view would be stored, because the cast below accepts null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of another type throws ClassCastException here.
    CheckBox pickCheck = (CheckBox) rootView;

    return new HomePickRowBinding(pickCheck, pickCheck);
  }
}
