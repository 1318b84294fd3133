/*
 * Binds the views of the library screen layout to typed fields so callers can reach them without
 * repeated lookups. There are two ways to get an instance. The inflate methods load
 * R.layout.activity_library and pass the root to bind, or a caller can call bind directly on a
 * root that was already inflated. bind looks up sixteen child views by id in a fixed order. It
 * returns a binding only when all of them are found; otherwise it throws, naming the first id it
 * could not find.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

public final class ActivityLibraryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is non-null once bind returns, because bind builds no binding while any
   * lookup is null.
   */
  @NonNull
  public final ImageButton libraryAddToggle;

  @NonNull
  public final ImageButton libraryCollections;

  @NonNull
  public final ImageButton libraryCustomize;

  @NonNull
  public final ImageButton libraryLexicon;

  @NonNull
  public final ImageButton libraryNotes;

  @NonNull
  public final Button libraryOpenButton;

  /**
   * The type is checked where bind assigns the lookup result, so a view of another class under
   * library_recycler fails with a ClassCastException instead of binding.
   */
  @NonNull
  public final RecyclerView libraryRecycler;

  @NonNull
  public final Button librarySignOut;

  @NonNull
  public final ImageButton libraryStorage;

  @NonNull
  public final SwipeRefreshLayout librarySwipe;

  @NonNull
  public final TextView libraryTitle;

  @NonNull
  public final LinearLayout libraryTopBar;

  @NonNull
  public final ImageButton libraryUpload;

  @NonNull
  public final LinearLayout libraryUrlBar;

  @NonNull
  public final EditText libraryUrlInput;

  @NonNull
  public final TextView libraryVersion;

  /**
   * The constructor is private, so bind is its only caller and every argument has passed bind's
   * null check. Arguments come in bind's lookup order.
   */
  private ActivityLibraryBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton libraryAddToggle, @NonNull ImageButton libraryCollections,
      @NonNull ImageButton libraryCustomize, @NonNull ImageButton libraryLexicon,
      @NonNull ImageButton libraryNotes, @NonNull Button libraryOpenButton,
      @NonNull RecyclerView libraryRecycler, @NonNull Button librarySignOut,
      @NonNull ImageButton libraryStorage, @NonNull SwipeRefreshLayout librarySwipe,
      @NonNull TextView libraryTitle, @NonNull LinearLayout libraryTopBar,
      @NonNull ImageButton libraryUpload, @NonNull LinearLayout libraryUrlBar,
      @NonNull EditText libraryUrlInput, @NonNull TextView libraryVersion) {
    this.rootView = rootView;
    this.libraryAddToggle = libraryAddToggle;
    this.libraryCollections = libraryCollections;
    this.libraryCustomize = libraryCustomize;
    this.libraryLexicon = libraryLexicon;
    this.libraryNotes = libraryNotes;
    this.libraryOpenButton = libraryOpenButton;
    this.libraryRecycler = libraryRecycler;
    this.librarySignOut = librarySignOut;
    this.libraryStorage = libraryStorage;
    this.librarySwipe = librarySwipe;
    this.libraryTitle = libraryTitle;
    this.libraryTopBar = libraryTopBar;
    this.libraryUpload = libraryUpload;
    this.libraryUrlBar = libraryUrlBar;
    this.libraryUrlInput = libraryUrlInput;
    this.libraryVersion = libraryVersion;
  }

  /**
   * Narrows ViewBinding's View return type to ConstraintLayout, so callers can use it without a
   * cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and attaches nothing. The root's layout attributes get no parent to
   * resolve against, and the caller must place getRoot() itself.
   */
  @NonNull
  public static ActivityLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, is passed to the inflater only so the root's layout parameters are
   * created for it. The inflater is always told not to attach.
   */
  @NonNull
  public static ActivityLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_library, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it. The
    // root is added before bind runs, so it stays in the parent even if bind throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLibraryBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: any failed lookup breaks out of it and skips the return. Lookups stop at the
    // first missing id. For example, if both library_add_toggle and library_version are absent,
    // the message names library_add_toggle.
    missingId: {
      id = R.id.library_add_toggle;
      // findChildViewById searches the views below rootView, not rootView itself, and returns null
      // when no view has the id.
      ImageButton libraryAddToggle = ViewBindings.findChildViewById(rootView, id);
      if (libraryAddToggle == null) {
        break missingId;
      }

      id = R.id.library_collections;
      ImageButton libraryCollections = ViewBindings.findChildViewById(rootView, id);
      if (libraryCollections == null) {
        break missingId;
      }

      id = R.id.library_customize;
      ImageButton libraryCustomize = ViewBindings.findChildViewById(rootView, id);
      if (libraryCustomize == null) {
        break missingId;
      }

      id = R.id.library_lexicon;
      ImageButton libraryLexicon = ViewBindings.findChildViewById(rootView, id);
      if (libraryLexicon == null) {
        break missingId;
      }

      id = R.id.library_notes;
      ImageButton libraryNotes = ViewBindings.findChildViewById(rootView, id);
      if (libraryNotes == null) {
        break missingId;
      }

      id = R.id.library_open_button;
      Button libraryOpenButton = ViewBindings.findChildViewById(rootView, id);
      if (libraryOpenButton == null) {
        break missingId;
      }

      id = R.id.library_recycler;
      RecyclerView libraryRecycler = ViewBindings.findChildViewById(rootView, id);
      if (libraryRecycler == null) {
        break missingId;
      }

      id = R.id.library_sign_out;
      Button librarySignOut = ViewBindings.findChildViewById(rootView, id);
      if (librarySignOut == null) {
        break missingId;
      }

      id = R.id.library_storage;
      ImageButton libraryStorage = ViewBindings.findChildViewById(rootView, id);
      if (libraryStorage == null) {
        break missingId;
      }

      id = R.id.library_swipe;
      SwipeRefreshLayout librarySwipe = ViewBindings.findChildViewById(rootView, id);
      if (librarySwipe == null) {
        break missingId;
      }

      id = R.id.library_title;
      TextView libraryTitle = ViewBindings.findChildViewById(rootView, id);
      if (libraryTitle == null) {
        break missingId;
      }

      id = R.id.library_top_bar;
      LinearLayout libraryTopBar = ViewBindings.findChildViewById(rootView, id);
      if (libraryTopBar == null) {
        break missingId;
      }

      id = R.id.library_upload;
      ImageButton libraryUpload = ViewBindings.findChildViewById(rootView, id);
      if (libraryUpload == null) {
        break missingId;
      }

      id = R.id.library_url_bar;
      LinearLayout libraryUrlBar = ViewBindings.findChildViewById(rootView, id);
      if (libraryUrlBar == null) {
        break missingId;
      }

      id = R.id.library_url_input;
      EditText libraryUrlInput = ViewBindings.findChildViewById(rootView, id);
      if (libraryUrlInput == null) {
        break missingId;
      }

      id = R.id.library_version;
      TextView libraryVersion = ViewBindings.findChildViewById(rootView, id);
      if (libraryVersion == null) {
        break missingId;
      }

      // Reached only after all sixteen lookups succeed. The cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new ActivityLibraryBinding((ConstraintLayout) rootView, libraryAddToggle,
          libraryCollections, libraryCustomize, libraryLexicon, libraryNotes, libraryOpenButton,
          libraryRecycler, librarySignOut, libraryStorage, librarySwipe, libraryTitle, libraryTopBar,
          libraryUpload, libraryUrlBar, libraryUrlInput, libraryVersion);
    }
    // id still holds the lookup that failed. getResourceName turns it into its package:type/name
    // form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so bind's non-null result holds for callers.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
