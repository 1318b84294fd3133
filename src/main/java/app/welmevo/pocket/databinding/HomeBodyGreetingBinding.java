/*
 * Gives typed access to the home_body_greeting layout: a LinearLayout root and its two TextViews.
 * Both inflate overloads lead into bind. bind finds each child by ID and either builds the
 * instance or throws, naming the first ID it could not find. The fields are final and set only in
 * the private constructor, so an instance always holds non-null views.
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

public final class HomeBodyGreetingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView greetingLine;

  @NonNull
  public final TextView greetingSub;

  private HomeBodyGreetingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView greetingLine, @NonNull TextView greetingSub) {
    this.rootView = rootView;
    this.greetingLine = greetingLine;
    this.greetingSub = greetingSub;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBodyGreetingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeBodyGreetingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still lets a non-null parent supply layout params, and it
    // returns the inflated view itself rather than the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.home_body_greeting, parent, false);
    if (attachToParent) {
      // Passing attachToParent as true requires a non-null parent, because addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBodyGreetingBinding bind(@NonNull View rootView) {
    int id;
    // id holds the last ID tried, so a break leaves it on the missing view. For example, if
    // greeting_line is found but greeting_sub is not, the exception names greeting_sub.
    missingId: {
      id = R.id.greeting_line;
      TextView greetingLine = ViewBindings.findChildViewById(rootView, id);
      if (greetingLine == null) {
        break missingId;
      }

      id = R.id.greeting_sub;
      TextView greetingSub = ViewBindings.findChildViewById(rootView, id);
      if (greetingSub == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout, even when both
      // children were found.
      return new HomeBodyGreetingBinding((LinearLayout) rootView, greetingLine, greetingSub);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
