/*
 * Binds the home_opt_select layout: a LinearLayout root holding a label TextView and a Spinner.
 * bind looks up opt_label and then opt_spinner. It either returns an instance with both views or
 * throws a NullPointerException naming the first ID it did not find. All views are final and
 * non-null once built.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

public final class HomeOptSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView optLabel;

  @NonNull
  public final Spinner optSpinner;

  private HomeOptSelectBinding(@NonNull LinearLayout rootView, @NonNull TextView optLabel,
      @NonNull Spinner optSpinner) {
    this.rootView = rootView;
    this.optLabel = optLabel;
    this.optSpinner = optSpinner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeOptSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeOptSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the inflated LinearLayout rather than the parent, while a
    // non-null parent still supplies its layout params.
    View root = inflater.inflate(R.layout.home_opt_select, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeOptSelectBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID currently being looked up. For example, if opt_label is found but
    // opt_spinner is not, the break leaves id at opt_spinner and the message names it.
    missingId: {
      id = R.id.opt_label;
      TextView optLabel = ViewBindings.findChildViewById(rootView, id);
      if (optLabel == null) {
        break missingId;
      }

      id = R.id.opt_spinner;
      // A view with this ID that is not a Spinner fails with ClassCastException instead of the
      // missing-ID path.
      Spinner optSpinner = ViewBindings.findChildViewById(rootView, id);
      if (optSpinner == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new HomeOptSelectBinding((LinearLayout) rootView, optLabel, optSpinner);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
