/*
 * Binds the home_cat_item layout: a LinearLayout root with two TextViews and an ImageView. bind
 * searches for the three child IDs in order and stops at the first one that is absent, throwing a
 * NullPointerException that carries its resource name. An instance exists only when all three
 * children were found and the root is a LinearLayout.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

public final class HomeCatItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView catBlurb;

  @NonNull
  public final TextView catName;

  @NonNull
  public final ImageView catPlus;

  private HomeCatItemBinding(@NonNull LinearLayout rootView, @NonNull TextView catBlurb,
      @NonNull TextView catName, @NonNull ImageView catPlus) {
    this.rootView = rootView;
    this.catBlurb = catBlurb;
    this.catName = catName;
    this.catPlus = catPlus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeCatItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeCatItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the inflated LinearLayout instead of the parent, and a non-null
    // parent still supplies its layout params.
    View root = inflater.inflate(R.layout.home_cat_item, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeCatItemBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so after a break it names the missing view. For example,
    // if cat_blurb and cat_name resolve but cat_plus does not, the message names cat_plus.
    missingId: {
      id = R.id.cat_blurb;
      TextView catBlurb = ViewBindings.findChildViewById(rootView, id);
      if (catBlurb == null) {
        break missingId;
      }

      id = R.id.cat_name;
      TextView catName = ViewBindings.findChildViewById(rootView, id);
      if (catName == null) {
        break missingId;
      }

      id = R.id.cat_plus;
      // If a view with this ID exists but is not an ImageView, the assignment fails with
      // ClassCastException rather than taking the missing-ID path.
      ImageView catPlus = ViewBindings.findChildViewById(rootView, id);
      if (catPlus == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the root is not a LinearLayout, even after all
      // children were found.
      return new HomeCatItemBinding((LinearLayout) rootView, catBlurb, catName, catPlus);
    }
    // getResourceName turns the numeric ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
