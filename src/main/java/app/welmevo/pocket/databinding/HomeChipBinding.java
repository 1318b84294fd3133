/*
 * Wraps the home_chip layout, whose root is a single TextView, so rootView and chipLabel refer to
 * the same view. bind does no child lookup. It only checks for null and casts the root.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.welmevo.pocket.R;

public final class HomeChipBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView chipLabel;

  private HomeChipBinding(@NonNull TextView rootView, @NonNull TextView chipLabel) {
    this.rootView = rootView;
    this.chipLabel = chipLabel;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeChipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the TextView itself is returned instead of the parent; a non-null
    // parent still supplies its layout params.
    View root = inflater.inflate(R.layout.home_chip, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeChipBinding bind(@NonNull View rootView) {
    // A null view would otherwise pass the cast and be stored.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException here.
    TextView chipLabel = (TextView) rootView;

    return new HomeChipBinding(chipLabel, chipLabel);
  }
}
