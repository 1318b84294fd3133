/*
 * Binds a single LinearLayout, flow_container, found under the HorizontalScrollView root of
 * R.layout.home_body_flow. inflate loads that layout and passes the root to bind. bind returns the
 * binding, or throws naming the id when the container is absent.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

public final class HomeBodyFlowBinding implements ViewBinding {
  @NonNull
  private final HorizontalScrollView rootView;

  /**
   * The view under flow_container must be a LinearLayout; any other class fails bind with a
   * ClassCastException.
   */
  @NonNull
  public final LinearLayout flowContainer;

  private HomeBodyFlowBinding(@NonNull HorizontalScrollView rootView,
      @NonNull LinearLayout flowContainer) {
    this.rootView = rootView;
    this.flowContainer = flowContainer;
  }

  @Override
  @NonNull
  public HorizontalScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBodyFlowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeBodyFlowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.home_body_flow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBodyFlowBinding bind(@NonNull View rootView) {
    int id;
    // There is only one lookup, so the error path can only report flow_container.
    missingId: {
      id = R.id.flow_container;
      LinearLayout flowContainer = ViewBindings.findChildViewById(rootView, id);
      if (flowContainer == null) {
        break missingId;
      }

      // The root is cast to HorizontalScrollView, so bind must be given the root of this layout.
      return new HomeBodyFlowBinding((HorizontalScrollView) rootView, flowContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
