/*
 * Gives typed access to the ten required child views of the activity_handwritten_page layout,
 * including the app's ReaderWebView. The inflate overloads build the tree from that layout and
 * route its root through bind, which also works on a root inflated elsewhere. bind resolves ids
 * one by one in a fixed order and creates the holder only when all of them resolve. The first one
 * missing ends the search and is reported by resource name. Fields are final and set once in the
 * private constructor.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;
import app.welmevo.pocket.ui.reader.ReaderWebView;

public final class ActivityHandwrittenPageBinding implements ViewBinding {
  /**
   * Root returned by getRoot. bind casts it to ConstraintLayout, so the layout's top element must
   * be that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton hwBack;

  @NonNull
  public final ImageButton hwMore;

  @NonNull
  public final ImageButton hwPen;

  @NonNull
  public final TextView hwStatus;

  @NonNull
  public final ImageButton hwStyle;

  @NonNull
  public final TextView hwTitle;

  @NonNull
  public final LinearLayout hwTopBar;

  @NonNull
  public final ImageButton hwTranscribe;

  @NonNull
  public final ImageButton hwUndo;

  @NonNull
  public final ReaderWebView hwWebview;

  /**
   * Private so that bind, which has already rejected every null lookup, is the only way to build
   * an instance.
   */
  private ActivityHandwrittenPageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton hwBack, @NonNull ImageButton hwMore, @NonNull ImageButton hwPen,
      @NonNull TextView hwStatus, @NonNull ImageButton hwStyle, @NonNull TextView hwTitle,
      @NonNull LinearLayout hwTopBar, @NonNull ImageButton hwTranscribe,
      @NonNull ImageButton hwUndo, @NonNull ReaderWebView hwWebview) {
    this.rootView = rootView;
    this.hwBack = hwBack;
    this.hwMore = hwMore;
    this.hwPen = hwPen;
    this.hwStatus = hwStatus;
    this.hwStyle = hwStyle;
    this.hwTitle = hwTitle;
    this.hwTopBar = hwTopBar;
    this.hwTranscribe = hwTranscribe;
    this.hwUndo = hwUndo;
    this.hwWebview = hwWebview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHandwrittenPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHandwrittenPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the attach step can be done explicitly. When attachToParent is
    // true, parent must not be null or addView fails.
    View root = inflater.inflate(R.layout.activity_handwritten_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHandwrittenPageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.hw_back;
      ImageButton hwBack = ViewBindings.findChildViewById(rootView, id);
      if (hwBack == null) {
        break missingId;
      }

      id = R.id.hw_more;
      ImageButton hwMore = ViewBindings.findChildViewById(rootView, id);
      if (hwMore == null) {
        break missingId;
      }

      id = R.id.hw_pen;
      ImageButton hwPen = ViewBindings.findChildViewById(rootView, id);
      if (hwPen == null) {
        break missingId;
      }

      id = R.id.hw_status;
      TextView hwStatus = ViewBindings.findChildViewById(rootView, id);
      if (hwStatus == null) {
        break missingId;
      }

      id = R.id.hw_style;
      ImageButton hwStyle = ViewBindings.findChildViewById(rootView, id);
      if (hwStyle == null) {
        break missingId;
      }

      id = R.id.hw_title;
      TextView hwTitle = ViewBindings.findChildViewById(rootView, id);
      if (hwTitle == null) {
        break missingId;
      }

      // The top bar is required here even though it is a container, so removing or renaming its id
      // in the layout makes bind throw.
      id = R.id.hw_top_bar;
      LinearLayout hwTopBar = ViewBindings.findChildViewById(rootView, id);
      if (hwTopBar == null) {
        break missingId;
      }

      id = R.id.hw_transcribe;
      ImageButton hwTranscribe = ViewBindings.findChildViewById(rootView, id);
      if (hwTranscribe == null) {
        break missingId;
      }

      id = R.id.hw_undo;
      ImageButton hwUndo = ViewBindings.findChildViewById(rootView, id);
      if (hwUndo == null) {
        break missingId;
      }

      id = R.id.hw_webview;
      // Assigning to ReaderWebView casts the lookup result, so a plain view under this id throws
      // ClassCastException rather than being treated as missing.
      ReaderWebView hwWebview = ViewBindings.findChildViewById(rootView, id);
      if (hwWebview == null) {
        break missingId;
      }

      return new ActivityHandwrittenPageBinding((ConstraintLayout) rootView, hwBack, hwMore, hwPen,
          hwStatus, hwStyle, hwTitle, hwTopBar, hwTranscribe, hwUndo, hwWebview);
    }
    // Example: with hw_back and hw_more present but hw_pen absent, id holds R.id.hw_pen and the
    // message ends with its id/hw_pen resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
