/*
 * Holds typed references to the thirteen required views of the activity_ink_page layout, whose
 * root is a LinearLayout rather than a ConstraintLayout. Callers get an instance either from
 * inflate, which creates the tree from that layout and hands its root to bind, or from bind on a
 * root inflated elsewhere. bind resolves each id in a fixed order and throws with the first id it
 * cannot find, so it never returns a partly bound holder. The sizes, swatches and ink host
 * containers are bound as plain layouts, and nothing placed inside them is tracked here.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

public final class ActivityInkPageBinding implements ViewBinding {
  /**
   * Root returned by getRoot. bind casts it to LinearLayout, so the layout's top element must be a
   * LinearLayout or the cast throws.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton inkBack;

  @NonNull
  public final FrameLayout inkHost;

  @NonNull
  public final ImageButton inkRedo;

  @NonNull
  public final LinearLayout inkSizes;

  @NonNull
  public final TextView inkStatus;

  @NonNull
  public final ImageButton inkStylusOnly;

  @NonNull
  public final LinearLayout inkSwatches;

  @NonNull
  public final TextView inkTitle;

  @NonNull
  public final ImageButton inkTranscribe;

  @NonNull
  public final ImageButton inkUndo;

  @NonNull
  public final ImageButton toolEraser;

  @NonNull
  public final ImageButton toolHighlighter;

  @NonNull
  public final ImageButton toolPen;

  /**
   * Takes the root plus thirteen child views in the same order bind finds them. Only bind calls
   * it, after each lookup has returned non-null.
   */
  private ActivityInkPageBinding(@NonNull LinearLayout rootView, @NonNull ImageButton inkBack,
      @NonNull FrameLayout inkHost, @NonNull ImageButton inkRedo, @NonNull LinearLayout inkSizes,
      @NonNull TextView inkStatus, @NonNull ImageButton inkStylusOnly,
      @NonNull LinearLayout inkSwatches, @NonNull TextView inkTitle,
      @NonNull ImageButton inkTranscribe, @NonNull ImageButton inkUndo,
      @NonNull ImageButton toolEraser, @NonNull ImageButton toolHighlighter,
      @NonNull ImageButton toolPen) {
    this.rootView = rootView;
    this.inkBack = inkBack;
    this.inkHost = inkHost;
    this.inkRedo = inkRedo;
    this.inkSizes = inkSizes;
    this.inkStatus = inkStatus;
    this.inkStylusOnly = inkStylusOnly;
    this.inkSwatches = inkSwatches;
    this.inkTitle = inkTitle;
    this.inkTranscribe = inkTranscribe;
    this.inkUndo = inkUndo;
    this.toolEraser = toolEraser;
    this.toolHighlighter = toolHighlighter;
    this.toolPen = toolPen;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInkPageBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent, so the root gets no parent layout parameters and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInkPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached so that attaching stays an explicit step. Setting attachToParent true with
    // a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_ink_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInkPageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.ink_back;
      ImageButton inkBack = ViewBindings.findChildViewById(rootView, id);
      if (inkBack == null) {
        break missingId;
      }

      id = R.id.ink_host;
      // The cast to FrameLayout happens at this assignment, so a view with this id but of another
      // class throws ClassCastException rather than breaking out as missing.
      FrameLayout inkHost = ViewBindings.findChildViewById(rootView, id);
      if (inkHost == null) {
        break missingId;
      }

      id = R.id.ink_redo;
      ImageButton inkRedo = ViewBindings.findChildViewById(rootView, id);
      if (inkRedo == null) {
        break missingId;
      }

      id = R.id.ink_sizes;
      LinearLayout inkSizes = ViewBindings.findChildViewById(rootView, id);
      if (inkSizes == null) {
        break missingId;
      }

      id = R.id.ink_status;
      TextView inkStatus = ViewBindings.findChildViewById(rootView, id);
      if (inkStatus == null) {
        break missingId;
      }

      id = R.id.ink_stylus_only;
      ImageButton inkStylusOnly = ViewBindings.findChildViewById(rootView, id);
      if (inkStylusOnly == null) {
        break missingId;
      }

      id = R.id.ink_swatches;
      LinearLayout inkSwatches = ViewBindings.findChildViewById(rootView, id);
      if (inkSwatches == null) {
        break missingId;
      }

      id = R.id.ink_title;
      TextView inkTitle = ViewBindings.findChildViewById(rootView, id);
      if (inkTitle == null) {
        break missingId;
      }

      id = R.id.ink_transcribe;
      ImageButton inkTranscribe = ViewBindings.findChildViewById(rootView, id);
      if (inkTranscribe == null) {
        break missingId;
      }

      id = R.id.ink_undo;
      ImageButton inkUndo = ViewBindings.findChildViewById(rootView, id);
      if (inkUndo == null) {
        break missingId;
      }

      // The tool buttons are checked after the ink_ views, so when several views are missing the
      // error names whichever comes first in this order.
      id = R.id.tool_eraser;
      ImageButton toolEraser = ViewBindings.findChildViewById(rootView, id);
      if (toolEraser == null) {
        break missingId;
      }

      id = R.id.tool_highlighter;
      ImageButton toolHighlighter = ViewBindings.findChildViewById(rootView, id);
      if (toolHighlighter == null) {
        break missingId;
      }

      id = R.id.tool_pen;
      ImageButton toolPen = ViewBindings.findChildViewById(rootView, id);
      if (toolPen == null) {
        break missingId;
      }

      return new ActivityInkPageBinding((LinearLayout) rootView, inkBack, inkHost, inkRedo,
          inkSizes, inkStatus, inkStylusOnly, inkSwatches, inkTitle, inkTranscribe, inkUndo,
          toolEraser, toolHighlighter, toolPen);
    }
    // Example: if every ink_ view is found but tool_eraser is not, id holds R.id.tool_eraser, and
    // getResourceName gives a name ending in id/tool_eraser for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
