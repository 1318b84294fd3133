/*
 * Binds the home_opt_text layout: a LinearLayout root holding an EditText input and a label
 * TextView. bind looks up opt_input first and opt_label second, and stops at the first ID that is
 * absent. The absent ID is reported by resource name in a NullPointerException. An instance holds
 * both children only when both exist.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

public final class HomeOptTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText optInput;

  @NonNull
  public final TextView optLabel;

  private HomeOptTextBinding(@NonNull LinearLayout rootView, @NonNull EditText optInput,
      @NonNull TextView optLabel) {
    this.rootView = rootView;
    this.optInput = optInput;
    this.optLabel = optLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeOptTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeOptTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Without attaching, inflate returns the LinearLayout itself rather than the parent, and a
    // non-null parent still supplies its layout params.
    View root = inflater.inflate(R.layout.home_opt_text, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeOptTextBinding bind(@NonNull View rootView) {
    int id;
    // Because opt_input is checked first, a layout missing both views reports opt_input. If only
    // opt_label is missing, id has moved on to opt_label when the break happens.
    missingId: {
      id = R.id.opt_input;
      // A view with this ID of a type other than EditText fails with ClassCastException rather
      // than being reported as missing.
      EditText optInput = ViewBindings.findChildViewById(rootView, id);
      if (optInput == null) {
        break missingId;
      }

      id = R.id.opt_label;
      TextView optLabel = ViewBindings.findChildViewById(rootView, id);
      if (optLabel == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout.
      return new HomeOptTextBinding((LinearLayout) rootView, optInput, optLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
