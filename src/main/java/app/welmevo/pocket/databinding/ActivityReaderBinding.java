/*
 * Binds the fourteen views of the reader layout to typed fields, including the app's own
 * ReaderWebView. An instance comes from inflate, which loads R.layout.activity_reader and hands
 * its root to bind, or from calling bind on a root inflated elsewhere. bind resolves every id in a
 * fixed order and returns only when all are present. Otherwise it throws a NullPointerException
 * naming the first missing id. The view fields are final and are never reassigned.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import app.welmevo.pocket.ui.reader.ReaderWebView;

public final class ActivityReaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton readerBack;

  @NonNull
  public final LinearLayout readerLoading;

  @NonNull
  public final TextView readerLoadingLabel;

  @NonNull
  public final ImageButton readerMore;

  @NonNull
  public final ImageButton readerOriginal;

  @NonNull
  public final ImageButton readerPenButton;

  @NonNull
  public final ImageButton readerPenStyle;

  @NonNull
  public final ImageButton readerPenUndo;

  @NonNull
  public final Button readerPrefsButton;

  @NonNull
  public final ProgressBar readerProgress;

  @NonNull
  public final TextView readerTitle;

  @NonNull
  public final LinearLayout readerTopBar;

  @NonNull
  public final ImageButton readerTtsButton;

  /**
   * The view with id reader_webview must be a ReaderWebView or a subclass. A plain WebView there
   * fails bind with a ClassCastException.
   */
  @NonNull
  public final ReaderWebView readerWebview;

  /**
   * Private, so every field passes bind's null checks first. Arguments follow bind's lookup order.
   */
  private ActivityReaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton readerBack, @NonNull LinearLayout readerLoading,
      @NonNull TextView readerLoadingLabel, @NonNull ImageButton readerMore,
      @NonNull ImageButton readerOriginal, @NonNull ImageButton readerPenButton,
      @NonNull ImageButton readerPenStyle, @NonNull ImageButton readerPenUndo,
      @NonNull Button readerPrefsButton, @NonNull ProgressBar readerProgress,
      @NonNull TextView readerTitle, @NonNull LinearLayout readerTopBar,
      @NonNull ImageButton readerTtsButton, @NonNull ReaderWebView readerWebview) {
    this.rootView = rootView;
    this.readerBack = readerBack;
    this.readerLoading = readerLoading;
    this.readerLoadingLabel = readerLoadingLabel;
    this.readerMore = readerMore;
    this.readerOriginal = readerOriginal;
    this.readerPenButton = readerPenButton;
    this.readerPenStyle = readerPenStyle;
    this.readerPenUndo = readerPenUndo;
    this.readerPrefsButton = readerPrefsButton;
    this.readerProgress = readerProgress;
    this.readerTitle = readerTitle;
    this.readerTopBar = readerTopBar;
    this.readerTtsButton = readerTtsButton;
    this.readerWebview = readerWebview;
  }

  /**
   * Covariant override of ViewBinding.getRoot that returns the ConstraintLayout itself.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root's layout parameters are not created from a container
   * and nothing is attached. The caller places getRoot() itself.
   */
  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent still shapes the root's layout parameters even though the inflater is told not to
    // attach. Attaching is done explicitly on the next step.
    View root = inflater.inflate(R.layout.activity_reader, parent, false);
    // Needs a non-null parent when true. The root is added before bind runs, so it stays in the
    // parent even if bind then throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout root. Lookups search only its descendants, never rootView
   * itself.
   */
  @NonNull
  public static ActivityReaderBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out of this block and skips the constructor call. For instance, if
    // reader_pen_style is absent, reader_back through reader_pen_button are found, the break
    // fires, and id still holds reader_pen_style for the message.
    missingId: {
      id = R.id.reader_back;
      ImageButton readerBack = ViewBindings.findChildViewById(rootView, id);
      if (readerBack == null) {
        break missingId;
      }

      id = R.id.reader_loading;
      LinearLayout readerLoading = ViewBindings.findChildViewById(rootView, id);
      if (readerLoading == null) {
        break missingId;
      }

      id = R.id.reader_loading_label;
      TextView readerLoadingLabel = ViewBindings.findChildViewById(rootView, id);
      if (readerLoadingLabel == null) {
        break missingId;
      }

      id = R.id.reader_more;
      ImageButton readerMore = ViewBindings.findChildViewById(rootView, id);
      if (readerMore == null) {
        break missingId;
      }

      id = R.id.reader_original;
      ImageButton readerOriginal = ViewBindings.findChildViewById(rootView, id);
      if (readerOriginal == null) {
        break missingId;
      }

      id = R.id.reader_pen_button;
      ImageButton readerPenButton = ViewBindings.findChildViewById(rootView, id);
      if (readerPenButton == null) {
        break missingId;
      }

      id = R.id.reader_pen_style;
      ImageButton readerPenStyle = ViewBindings.findChildViewById(rootView, id);
      if (readerPenStyle == null) {
        break missingId;
      }

      id = R.id.reader_pen_undo;
      ImageButton readerPenUndo = ViewBindings.findChildViewById(rootView, id);
      if (readerPenUndo == null) {
        break missingId;
      }

      id = R.id.reader_prefs_button;
      Button readerPrefsButton = ViewBindings.findChildViewById(rootView, id);
      if (readerPrefsButton == null) {
        break missingId;
      }

      id = R.id.reader_progress;
      ProgressBar readerProgress = ViewBindings.findChildViewById(rootView, id);
      if (readerProgress == null) {
        break missingId;
      }

      id = R.id.reader_title;
      TextView readerTitle = ViewBindings.findChildViewById(rootView, id);
      if (readerTitle == null) {
        break missingId;
      }

      id = R.id.reader_top_bar;
      LinearLayout readerTopBar = ViewBindings.findChildViewById(rootView, id);
      if (readerTopBar == null) {
        break missingId;
      }

      id = R.id.reader_tts_button;
      ImageButton readerTtsButton = ViewBindings.findChildViewById(rootView, id);
      if (readerTtsButton == null) {
        break missingId;
      }

      id = R.id.reader_webview;
      // The found view is checked against ReaderWebView at this assignment, before the null test
      // runs.
      ReaderWebView readerWebview = ViewBindings.findChildViewById(rootView, id);
      if (readerWebview == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups succeed. The cast fails if rootView is not a
      // ConstraintLayout.
      return new ActivityReaderBinding((ConstraintLayout) rootView, readerBack, readerLoading,
          readerLoadingLabel, readerMore, readerOriginal, readerPenButton, readerPenStyle,
          readerPenUndo, readerPrefsButton, readerProgress, readerTitle, readerTopBar,
          readerTtsButton, readerWebview);
    }
    // Converts the stored numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, which keeps bind's result non-null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
