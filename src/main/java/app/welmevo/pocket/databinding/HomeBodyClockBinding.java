/*
 * Binds the clock layout's two text views, date and time, under a LinearLayout root. inflate loads
 * R.layout.home_body_clock and passes the root to bind. bind requires both ids to be present and
 * otherwise throws, naming the first one that is missing.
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

public final class HomeBodyClockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView clockDate;

  @NonNull
  public final TextView clockTime;

  private HomeBodyClockBinding(@NonNull LinearLayout rootView, @NonNull TextView clockDate,
      @NonNull TextView clockTime) {
    this.rootView = rootView;
    this.clockDate = clockDate;
    this.clockTime = clockTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBodyClockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true the parent must be non-null. Inflation itself never attaches, so the
   * root is added once.
   */
  @NonNull
  public static HomeBodyClockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.home_body_clock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBodyClockBinding bind(@NonNull View rootView) {
    int id;
    // clock_date is looked up before clock_time, so if both are absent the error names clock_date.
    missingId: {
      id = R.id.clock_date;
      TextView clockDate = ViewBindings.findChildViewById(rootView, id);
      if (clockDate == null) {
        break missingId;
      }

      id = R.id.clock_time;
      TextView clockTime = ViewBindings.findChildViewById(rootView, id);
      if (clockTime == null) {
        break missingId;
      }

      // Casts the root to LinearLayout; a root of another class throws ClassCastException here.
      return new HomeBodyClockBinding((LinearLayout) rootView, clockDate, clockTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
