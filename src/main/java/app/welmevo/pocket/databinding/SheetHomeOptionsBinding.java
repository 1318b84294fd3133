/*
 * Gives typed access to the heading and container inside the R.layout.sheet_home_options tree.
 * Both inflate overloads build the tree and hand its root to bind, which looks up each required
 * child and returns the binding. bind also works on a tree inflated elsewhere, but fails with a
 * NullPointerException naming the first child it cannot find.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

public final class SheetHomeOptionsBinding implements ViewBinding {
  /**
   * Holds the same LinearLayout object as optionsRoot, because bind passes the root cast once for
   * both; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout optionsContainer;

  @NonNull
  public final TextView optionsHeading;

  @NonNull
  public final LinearLayout optionsRoot;

  private SheetHomeOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout optionsContainer, @NonNull TextView optionsHeading,
      @NonNull LinearLayout optionsRoot) {
    this.rootView = rootView;
    this.optionsContainer = optionsContainer;
    this.optionsHeading = optionsHeading;
    this.optionsRoot = optionsRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetHomeOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetHomeOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater size the root's layout params for
    // parent without adding it; attachToParent true then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.sheet_home_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetHomeOptionsBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id for the error below.
    int id;
    // Lookups run in this order, so if both children are absent the message names
    // options_container, the first one tried.
    missingId: {
      id = R.id.options_container;
      LinearLayout optionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (optionsContainer == null) {
        break missingId;
      }

      id = R.id.options_heading;
      TextView optionsHeading = ViewBindings.findChildViewById(rootView, id);
      if (optionsHeading == null) {
        break missingId;
      }

      // The root is used directly, not searched for; a root that is not a LinearLayout throws
      // ClassCastException here, only after both children were found.
      LinearLayout optionsRoot = (LinearLayout) rootView;

      return new SheetHomeOptionsBinding(optionsRoot, optionsContainer, optionsHeading,
          optionsRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
