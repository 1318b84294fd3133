/*
 * Gives typed access to the library header's filter tabs, search bar, view toggle, size buttons
 * and count and empty-state labels inside the R.layout.view_library_header tree. The inflate
 * overloads build the tree and pass its root to bind, which can also bind a tree inflated
 * elsewhere. bind looks up 14 children in a fixed order and casts the root as the fifteenth view,
 * then returns a binding whose fields are all non-null. The first child it cannot find ends the
 * process with a NullPointerException naming that child's id.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

public final class ViewLibraryHeaderBinding implements ViewBinding {
  /**
   * Holds the same LinearLayout object as libraryHeader; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is set once from a child found by bind, so none is null and none changes
   * after construction.
   */
  @NonNull
  public final Button filterArchived;

  @NonNull
  public final Button filterFavorites;

  @NonNull
  public final Button filterInbox;

  @NonNull
  public final Button filterType;

  @NonNull
  public final TextView libraryCount;

  @NonNull
  public final TextView libraryEmpty;

  @NonNull
  public final LinearLayout libraryFilterTabs;

  @NonNull
  public final LinearLayout libraryHeader;

  @NonNull
  public final LinearLayout librarySearchBar;

  @NonNull
  public final Button librarySearchClear;

  @NonNull
  public final EditText librarySearchInput;

  @NonNull
  public final Button libraryViewToggle;

  @NonNull
  public final Button sizeL;

  @NonNull
  public final Button sizeM;

  @NonNull
  public final Button sizeS;

  /**
   * Private: instances come only from bind, after every required view was found.
   */
  private ViewLibraryHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull Button filterArchived, @NonNull Button filterFavorites, @NonNull Button filterInbox,
      @NonNull Button filterType, @NonNull TextView libraryCount, @NonNull TextView libraryEmpty,
      @NonNull LinearLayout libraryFilterTabs, @NonNull LinearLayout libraryHeader,
      @NonNull LinearLayout librarySearchBar, @NonNull Button librarySearchClear,
      @NonNull EditText librarySearchInput, @NonNull Button libraryViewToggle, @NonNull Button sizeL,
      @NonNull Button sizeM, @NonNull Button sizeS) {
    this.rootView = rootView;
    this.filterArchived = filterArchived;
    this.filterFavorites = filterFavorites;
    this.filterInbox = filterInbox;
    this.filterType = filterType;
    this.libraryCount = libraryCount;
    this.libraryEmpty = libraryEmpty;
    this.libraryFilterTabs = libraryFilterTabs;
    this.libraryHeader = libraryHeader;
    this.librarySearchBar = librarySearchBar;
    this.librarySearchClear = librarySearchClear;
    this.librarySearchInput = librarySearchInput;
    this.libraryViewToggle = libraryViewToggle;
    this.sizeL = sizeL;
    this.sizeM = sizeM;
    this.sizeS = sizeS;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLibraryHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewLibraryHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent shapes the root's layout params without attaching it; attachToParent true with a null
    // parent makes addView throw.
    View root = inflater.inflate(R.layout.view_library_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewLibraryHeaderBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id for the error below.
    int id;
    // Lookups stop at the first miss, so the error names only the earliest absent id: with
    // filter_type and size_s both missing, filter_type is reported and size_s is never searched.
    missingId: {
      id = R.id.filter_archived;
      Button filterArchived = ViewBindings.findChildViewById(rootView, id);
      if (filterArchived == null) {
        break missingId;
      }

      id = R.id.filter_favorites;
      Button filterFavorites = ViewBindings.findChildViewById(rootView, id);
      if (filterFavorites == null) {
        break missingId;
      }

      id = R.id.filter_inbox;
      Button filterInbox = ViewBindings.findChildViewById(rootView, id);
      if (filterInbox == null) {
        break missingId;
      }

      id = R.id.filter_type;
      Button filterType = ViewBindings.findChildViewById(rootView, id);
      if (filterType == null) {
        break missingId;
      }

      id = R.id.library_count;
      TextView libraryCount = ViewBindings.findChildViewById(rootView, id);
      if (libraryCount == null) {
        break missingId;
      }

      id = R.id.library_empty;
      TextView libraryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (libraryEmpty == null) {
        break missingId;
      }

      id = R.id.library_filter_tabs;
      LinearLayout libraryFilterTabs = ViewBindings.findChildViewById(rootView, id);
      if (libraryFilterTabs == null) {
        break missingId;
      }

      // The root becomes libraryHeader without a lookup; if it is not a LinearLayout,
      // ClassCastException is raised here, after the first seven children were found and before
      // the search bar is checked.
      LinearLayout libraryHeader = (LinearLayout) rootView;

      id = R.id.library_search_bar;
      LinearLayout librarySearchBar = ViewBindings.findChildViewById(rootView, id);
      if (librarySearchBar == null) {
        break missingId;
      }

      id = R.id.library_search_clear;
      Button librarySearchClear = ViewBindings.findChildViewById(rootView, id);
      if (librarySearchClear == null) {
        break missingId;
      }

      id = R.id.library_search_input;
      EditText librarySearchInput = ViewBindings.findChildViewById(rootView, id);
      if (librarySearchInput == null) {
        break missingId;
      }

      id = R.id.library_view_toggle;
      Button libraryViewToggle = ViewBindings.findChildViewById(rootView, id);
      if (libraryViewToggle == null) {
        break missingId;
      }

      id = R.id.size_l;
      Button sizeL = ViewBindings.findChildViewById(rootView, id);
      if (sizeL == null) {
        break missingId;
      }

      id = R.id.size_m;
      Button sizeM = ViewBindings.findChildViewById(rootView, id);
      if (sizeM == null) {
        break missingId;
      }

      id = R.id.size_s;
      Button sizeS = ViewBindings.findChildViewById(rootView, id);
      if (sizeS == null) {
        break missingId;
      }

      // libraryHeader is passed twice, as the private rootView and the public field, so both name
      // the root.
      return new ViewLibraryHeaderBinding(libraryHeader, filterArchived, filterFavorites,
          filterInbox, filterType, libraryCount, libraryEmpty, libraryFilterTabs, libraryHeader,
          librarySearchBar, librarySearchClear, librarySearchInput, libraryViewToggle, sizeL, sizeM,
          sizeS);
    }
    // getResourceName turns the failed lookup's id into its full package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
