/*
 * Binds a label TextView and two rule views of the divider layout under a LinearLayout root.
 * inflate loads R.layout.home_body_divider and hands the root to bind. bind needs all three ids to
 * be present and returns a binding holding them, or throws naming the first one it did not find.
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

public final class HomeBodyDividerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dividerLabel;

  /**
   * Both rule fields are typed as plain View, so a view of any class under these ids binds without
   * a cast failure. Only dividerLabel must be a TextView.
   */
  @NonNull
  public final View dividerRuleEnd;

  @NonNull
  public final View dividerRuleStart;

  private HomeBodyDividerBinding(@NonNull LinearLayout rootView, @NonNull TextView dividerLabel,
      @NonNull View dividerRuleEnd, @NonNull View dividerRuleStart) {
    this.rootView = rootView;
    this.dividerLabel = dividerLabel;
    this.dividerRuleEnd = dividerRuleEnd;
    this.dividerRuleStart = dividerRuleStart;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBodyDividerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing attachToParent true with a null parent fails at addView. Inflation never attaches by
   * itself.
   */
  @NonNull
  public static HomeBodyDividerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.home_body_divider, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBodyDividerBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this order: label, end rule, start rule. A layout missing both rules reports
    // divider_rule_end.
    missingId: {
      id = R.id.divider_label;
      TextView dividerLabel = ViewBindings.findChildViewById(rootView, id);
      if (dividerLabel == null) {
        break missingId;
      }

      id = R.id.divider_rule_end;
      View dividerRuleEnd = ViewBindings.findChildViewById(rootView, id);
      if (dividerRuleEnd == null) {
        break missingId;
      }

      id = R.id.divider_rule_start;
      View dividerRuleStart = ViewBindings.findChildViewById(rootView, id);
      if (dividerRuleStart == null) {
        break missingId;
      }

      return new HomeBodyDividerBinding((LinearLayout) rootView, dividerLabel, dividerRuleEnd,
          dividerRuleStart);
    }
    // Resolves the failed id to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
