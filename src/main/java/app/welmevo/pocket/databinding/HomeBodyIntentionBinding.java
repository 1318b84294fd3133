/*
 * Wraps the home_body_intention layout, whose root is itself the EditText, so rootView and
 * intentionInput refer to the same object. inflate creates the view and bind only checks and casts
 * it, with no child lookup.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import app.welmevo.pocket.R;

public final class HomeBodyIntentionBinding implements ViewBinding {
  @NonNull
  private final EditText rootView;

  @NonNull
  public final EditText intentionInput;

  private HomeBodyIntentionBinding(@NonNull EditText rootView,
      @NonNull EditText intentionInput) {
    this.rootView = rootView;
    this.intentionInput = intentionInput;
  }

  @Override
  @NonNull
  public EditText getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBodyIntentionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeBodyIntentionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflated EditText, not the parent, is returned; a non-null
    // parent still supplies its layout params.
    View root = inflater.inflate(R.layout.home_body_intention, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBodyIntentionBinding bind(@NonNull View rootView) {
    // Without this check a null view would pass the cast below and be stored in both fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any other type fails here with ClassCastException.
    EditText intentionInput = (EditText) rootView;

    return new HomeBodyIntentionBinding(intentionInput, intentionInput);
  }
}
