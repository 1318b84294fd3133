/*
 * Wraps the home_body_text layout, whose single TextView is the root, so rootView and homeMessage
 * point to the same view. bind does no child lookup. It rejects null and casts the root to
 * TextView.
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

public final class HomeBodyTextBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView homeMessage;

  private HomeBodyTextBinding(@NonNull TextView rootView, @NonNull TextView homeMessage) {
    this.rootView = rootView;
    this.homeMessage = homeMessage;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBodyTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeBodyTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the TextView itself comes back instead of the parent, while a
    // non-null parent still supplies its layout params.
    View root = inflater.inflate(R.layout.home_body_text, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBodyTextBinding bind(@NonNull View rootView) {
    // A null view would otherwise pass the cast and end up in both fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of another type fails here with ClassCastException.
    TextView homeMessage = (TextView) rootView;

    return new HomeBodyTextBinding(homeMessage, homeMessage);
  }
}
