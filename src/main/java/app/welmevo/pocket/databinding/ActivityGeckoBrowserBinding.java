/*
 * Holds typed references to the views of the activity_gecko_browser layout, whose page area is a
 * GeckoView rather than a platform WebView. inflate builds the tree from the layout and passes its
 * root to bind, and bind can also take a root inflated elsewhere. bind checks seven required child
 * views in a fixed order and returns a holder only if each one is present. Otherwise it throws
 * with the first missing id. All view fields are final and set once.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.mozilla.geckoview.GeckoView;

public final class ActivityGeckoBrowserBinding implements ViewBinding {
  /**
   * Top of the tree, returned by getRoot. bind casts the given view to ConstraintLayout, so any
   * other root type throws ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton geckoBack;

  @NonNull
  public final ProgressBar geckoProgress;

  @NonNull
  public final ImageButton geckoReader;

  @NonNull
  public final FloatingActionButton geckoSaveFab;

  @NonNull
  public final LinearLayout geckoUrlBar;

  @NonNull
  public final EditText geckoUrlInput;

  @NonNull
  public final GeckoView geckoView;

  private ActivityGeckoBrowserBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton geckoBack, @NonNull ProgressBar geckoProgress,
      @NonNull ImageButton geckoReader, @NonNull FloatingActionButton geckoSaveFab,
      @NonNull LinearLayout geckoUrlBar, @NonNull EditText geckoUrlInput,
      @NonNull GeckoView geckoView) {
    this.rootView = rootView;
    this.geckoBack = geckoBack;
    this.geckoProgress = geckoProgress;
    this.geckoReader = geckoReader;
    this.geckoSaveFab = geckoSaveFab;
    this.geckoUrlBar = geckoUrlBar;
    this.geckoUrlInput = geckoUrlInput;
    this.geckoView = geckoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGeckoBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form for a tree with no parent: nothing supplies layout parameters and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGeckoBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached here; passing parent only lets the inflater take its layout
    // parameters. The attach step below needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_gecko_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGeckoBrowserBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.gecko_back;
      ImageButton geckoBack = ViewBindings.findChildViewById(rootView, id);
      if (geckoBack == null) {
        break missingId;
      }

      id = R.id.gecko_progress;
      ProgressBar geckoProgress = ViewBindings.findChildViewById(rootView, id);
      if (geckoProgress == null) {
        break missingId;
      }

      id = R.id.gecko_reader;
      ImageButton geckoReader = ViewBindings.findChildViewById(rootView, id);
      if (geckoReader == null) {
        break missingId;
      }

      id = R.id.gecko_save_fab;
      FloatingActionButton geckoSaveFab = ViewBindings.findChildViewById(rootView, id);
      if (geckoSaveFab == null) {
        break missingId;
      }

      id = R.id.gecko_url_bar;
      LinearLayout geckoUrlBar = ViewBindings.findChildViewById(rootView, id);
      if (geckoUrlBar == null) {
        break missingId;
      }

      id = R.id.gecko_url_input;
      EditText geckoUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (geckoUrlInput == null) {
        break missingId;
      }

      id = R.id.gecko_view;
      // The lookup result is cast to GeckoView at this assignment, so a view with this id but of
      // another class throws ClassCastException instead of counting as missing.
      GeckoView geckoView = ViewBindings.findChildViewById(rootView, id);
      if (geckoView == null) {
        break missingId;
      }

      return new ActivityGeckoBrowserBinding((ConstraintLayout) rootView, geckoBack, geckoProgress,
          geckoReader, geckoSaveFab, geckoUrlBar, geckoUrlInput, geckoView);
    }
    // Reached only through a break, with id still holding the last id assigned. For example, it
    // holds R.id.gecko_view when the first six lookups succeeded, and getResourceName gives its
    // readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
