/*
 * Wraps the home_cat_group layout, a lone TextView used as the group label, so rootView and
 * catGroupLabel are the same object. inflate hands the inflated view to bind. bind checks it for
 * null and casts it, with no child lookup.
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

public final class HomeCatGroupBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView catGroupLabel;

  private HomeCatGroupBinding(@NonNull TextView rootView, @NonNull TextView catGroupLabel) {
    this.rootView = rootView;
    this.catGroupLabel = catGroupLabel;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeCatGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeCatGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here makes inflate return the TextView rather than the parent, while a
    // non-null parent still supplies layout params.
    View root = inflater.inflate(R.layout.home_cat_group, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeCatGroupBinding bind(@NonNull View rootView) {
    // Stops a null view, which the cast would accept, from being stored.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not a TextView.
    TextView catGroupLabel = (TextView) rootView;

    return new HomeCatGroupBinding(catGroupLabel, catGroupLabel);
  }
}
