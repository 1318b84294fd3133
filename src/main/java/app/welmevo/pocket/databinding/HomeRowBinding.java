/*
 * Binds the home_row layout: a LinearLayout root with a subtitle TextView and a title TextView.
 * bind looks up row_sub before row_title. It either returns an instance holding both or throws a
 * NullPointerException naming the first ID that was not found. Fields are final and set only in
 * the private constructor.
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

public final class HomeRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView rowSub;

  @NonNull
  public final TextView rowTitle;

  private HomeRowBinding(@NonNull LinearLayout rootView, @NonNull TextView rowSub,
      @NonNull TextView rowTitle) {
    this.rootView = rootView;
    this.rowSub = rowSub;
    this.rowTitle = rowTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the LinearLayout itself instead of the parent; a
    // non-null parent still supplies its layout params.
    View root = inflater.inflate(R.layout.home_row, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeRowBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress. If row_sub is found but row_title is not, the break leaves
    // id at row_title. If both are missing, row_sub is reported.
    missingId: {
      id = R.id.row_sub;
      TextView rowSub = ViewBindings.findChildViewById(rootView, id);
      if (rowSub == null) {
        break missingId;
      }

      id = R.id.row_title;
      TextView rowTitle = ViewBindings.findChildViewById(rootView, id);
      if (rowTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even when both
      // children exist.
      return new HomeRowBinding((LinearLayout) rootView, rowSub, rowTitle);
    }
    // getResourceName converts the numeric ID to its resource name so the exception identifies the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
