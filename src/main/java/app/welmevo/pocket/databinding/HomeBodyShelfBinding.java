/*
 * Wraps the home_body_shelf layout, whose root is a RecyclerView, so rootView and shelfRecycler
 * are the same object. inflate builds the view and passes it to bind. bind checks it for null and
 * casts it, with no child lookup.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import app.welmevo.pocket.R;

public final class HomeBodyShelfBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView shelfRecycler;

  private HomeBodyShelfBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView shelfRecycler) {
    this.rootView = rootView;
    this.shelfRecycler = shelfRecycler;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBodyShelfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeBodyShelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the RecyclerView itself rather than the parent, and a non-null
    // parent still supplies layout params.
    View root = inflater.inflate(R.layout.home_body_shelf, parent, false);
    if (attachToParent) {
      // Passing true for attachToParent requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBodyShelfBinding bind(@NonNull View rootView) {
    // Without this check a null view would survive the cast and be stored.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the layout root is not a RecyclerView.
    RecyclerView shelfRecycler = (RecyclerView) rootView;

    return new HomeBodyShelfBinding(shelfRecycler, shelfRecycler);
  }
}
