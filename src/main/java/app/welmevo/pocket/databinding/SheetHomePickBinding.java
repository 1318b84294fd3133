/*
 * Gives typed access to the search box, heading, list container and done button inside the
 * R.layout.sheet_home_pick tree. The inflate overloads build the tree and pass its root to bind.
 * bind looks up the four required children in a fixed order and returns a binding whose fields are
 * all non-null. It throws as soon as one child is missing, so a half-filled binding never escapes.
 * A tree inflated by other means can be passed to bind directly.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

public final class SheetHomePickBinding implements ViewBinding {
  /**
   * Holds the same object as pickRoot; getRoot returns this one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout pickContainer;

  @NonNull
  public final Button pickDone;

  @NonNull
  public final TextView pickHeading;

  @NonNull
  public final LinearLayout pickRoot;

  @NonNull
  public final EditText pickSearch;

  private SheetHomePickBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout pickContainer,
      @NonNull Button pickDone, @NonNull TextView pickHeading, @NonNull LinearLayout pickRoot,
      @NonNull EditText pickSearch) {
    this.rootView = rootView;
    this.pickContainer = pickContainer;
    this.pickDone = pickDone;
    this.pickHeading = pickHeading;
    this.pickRoot = pickRoot;
    this.pickSearch = pickSearch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetHomePickBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the returned root is detached and has no container to shape its
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetHomePickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; the root is added by hand below, so
    // attachToParent true with a null parent makes addView throw.
    View root = inflater.inflate(R.layout.sheet_home_pick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetHomePickBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id for the error below.
    int id;
    // The id of the current lookup survives a break, so the error names the first missing child in
    // check order: with pick_done and pick_search both gone, it reports pick_done.
    missingId: {
      id = R.id.pick_container;
      LinearLayout pickContainer = ViewBindings.findChildViewById(rootView, id);
      if (pickContainer == null) {
        break missingId;
      }

      id = R.id.pick_done;
      Button pickDone = ViewBindings.findChildViewById(rootView, id);
      if (pickDone == null) {
        break missingId;
      }

      id = R.id.pick_heading;
      TextView pickHeading = ViewBindings.findChildViewById(rootView, id);
      if (pickHeading == null) {
        break missingId;
      }

      // The cast sits between lookups: if pick_search is missing and the root is not a
      // LinearLayout, ClassCastException is raised here before the missing-id error can be.
      LinearLayout pickRoot = (LinearLayout) rootView;

      id = R.id.pick_search;
      EditText pickSearch = ViewBindings.findChildViewById(rootView, id);
      if (pickSearch == null) {
        break missingId;
      }

      // pickRoot fills both the rootView slot and the public pickRoot field, so the two always
      // refer to one view.
      return new SheetHomePickBinding(pickRoot, pickContainer, pickDone, pickHeading,
          pickRoot, pickSearch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
