/*
 * Binds the home_body_quote layout: a LinearLayout root holding a card container, three TextViews
 * and a plain View. bind looks up five IDs in a fixed order and stops at the first one that is
 * absent, reporting its resource name through a NullPointerException. All fields are final and set
 * once in the private constructor, so an instance exists only after every view was found.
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

public final class HomeBodyQuoteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout quoteCard;

  @NonNull
  public final TextView quoteNote;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View quoteRule;

  @NonNull
  public final TextView quoteSource;

  @NonNull
  public final TextView quoteText;

  private HomeBodyQuoteBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout quoteCard,
      @NonNull TextView quoteNote, @NonNull View quoteRule, @NonNull TextView quoteSource,
      @NonNull TextView quoteText) {
    this.rootView = rootView;
    this.quoteCard = quoteCard;
    this.quoteNote = quoteNote;
    this.quoteRule = quoteRule;
    this.quoteSource = quoteSource;
    this.quoteText = quoteText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBodyQuoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeBodyQuoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the new root rather than the parent, while a
    // non-null parent still provides layout params for it.
    View root = inflater.inflate(R.layout.home_body_quote, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBodyQuoteBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before the lookup, and a break jumps past the return to the
    // throw. For example, if quote_card, quote_note and quote_rule are found but quote_source is
    // not, id is quote_source and quote_text is never looked up.
    missingId: {
      id = R.id.quote_card;
      LinearLayout quoteCard = ViewBindings.findChildViewById(rootView, id);
      if (quoteCard == null) {
        break missingId;
      }

      id = R.id.quote_note;
      TextView quoteNote = ViewBindings.findChildViewById(rootView, id);
      if (quoteNote == null) {
        break missingId;
      }

      id = R.id.quote_rule;
      View quoteRule = ViewBindings.findChildViewById(rootView, id);
      if (quoteRule == null) {
        break missingId;
      }

      id = R.id.quote_source;
      TextView quoteSource = ViewBindings.findChildViewById(rootView, id);
      if (quoteSource == null) {
        break missingId;
      }

      id = R.id.quote_text;
      TextView quoteText = ViewBindings.findChildViewById(rootView, id);
      if (quoteText == null) {
        break missingId;
      }

      // The root must be a LinearLayout; otherwise this cast throws ClassCastException after all
      // five lookups succeeded.
      return new HomeBodyQuoteBinding((LinearLayout) rootView, quoteCard, quoteNote, quoteRule,
          quoteSource, quoteText);
    }
    // getResourceName turns the numeric ID into its resource name, so the message names the view
    // instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
