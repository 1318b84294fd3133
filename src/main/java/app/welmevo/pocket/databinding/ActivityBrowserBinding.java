/*
 * Binds the views of the activity_browser layout to typed fields, so callers can reach them
 * without repeated lookups. Callers either use an inflate overload, which builds the view tree and
 * hands its root to bind, or pass an already inflated root to bind directly. bind looks up eight
 * required child views in a fixed order and builds the holder only when all of them are found.
 * Otherwise it throws with the first missing id. The instance keeps the root and each child as
 * final fields, set once by the private constructor.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityBrowserBinding implements ViewBinding {
  /**
   * Root of the inflated tree. bind casts the passed view to ConstraintLayout, so a layout whose
   * top element is another type fails there with a ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton browserBack;

  @NonNull
  public final ProgressBar browserProgress;

  @NonNull
  public final ImageButton browserReader;

  @NonNull
  public final FloatingActionButton browserSaveFab;

  @NonNull
  public final TextView browserSaveStatus;

  @NonNull
  public final LinearLayout browserUrlBar;

  @NonNull
  public final EditText browserUrlInput;

  @NonNull
  public final WebView browserWebview;

  private ActivityBrowserBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton browserBack, @NonNull ProgressBar browserProgress,
      @NonNull ImageButton browserReader, @NonNull FloatingActionButton browserSaveFab,
      @NonNull TextView browserSaveStatus, @NonNull LinearLayout browserUrlBar,
      @NonNull EditText browserUrlInput, @NonNull WebView browserWebview) {
    this.rootView = rootView;
    this.browserBack = browserBack;
    this.browserProgress = browserProgress;
    this.browserReader = browserReader;
    this.browserSaveFab = browserSaveFab;
    this.browserSaveStatus = browserSaveStatus;
    this.browserUrlBar = browserUrlBar;
    this.browserUrlInput = browserUrlInput;
    this.browserWebview = browserWebview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets the parent supply layout parameters without adding
    // the view. Attaching is done by hand below, so asking to attach with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.activity_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBrowserBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.browser_back;
      // The generic lookup casts its result to the declared type, so a view with the right id but
      // a different class throws ClassCastException instead of breaking out as missing.
      ImageButton browserBack = ViewBindings.findChildViewById(rootView, id);
      if (browserBack == null) {
        break missingId;
      }

      id = R.id.browser_progress;
      ProgressBar browserProgress = ViewBindings.findChildViewById(rootView, id);
      if (browserProgress == null) {
        break missingId;
      }

      id = R.id.browser_reader;
      ImageButton browserReader = ViewBindings.findChildViewById(rootView, id);
      if (browserReader == null) {
        break missingId;
      }

      id = R.id.browser_save_fab;
      FloatingActionButton browserSaveFab = ViewBindings.findChildViewById(rootView, id);
      if (browserSaveFab == null) {
        break missingId;
      }

      id = R.id.browser_save_status;
      TextView browserSaveStatus = ViewBindings.findChildViewById(rootView, id);
      if (browserSaveStatus == null) {
        break missingId;
      }

      id = R.id.browser_url_bar;
      LinearLayout browserUrlBar = ViewBindings.findChildViewById(rootView, id);
      if (browserUrlBar == null) {
        break missingId;
      }

      id = R.id.browser_url_input;
      EditText browserUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (browserUrlInput == null) {
        break missingId;
      }

      id = R.id.browser_webview;
      WebView browserWebview = ViewBindings.findChildViewById(rootView, id);
      if (browserWebview == null) {
        break missingId;
      }

      return new ActivityBrowserBinding((ConstraintLayout) rootView, browserBack, browserProgress,
          browserReader, browserSaveFab, browserSaveStatus, browserUrlBar, browserUrlInput,
          browserWebview);
    }
    // Example: if browser_back is found but browser_progress is not, id still holds
    // R.id.browser_progress, and getResourceName turns it into a package:type/entry name ending in
    // id/browser_progress for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
