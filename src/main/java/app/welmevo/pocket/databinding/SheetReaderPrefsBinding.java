/*
 * Gives typed access to the 18 ChipGroup rows inside the R.layout.sheet_reader_prefs tree, whose
 * root is a ScrollView. The inflate overloads build the tree and pass its root to bind; bind may
 * also be handed a tree inflated elsewhere. bind looks up every group in a fixed order, stops at
 * the first one absent and throws a NullPointerException naming it. Only when all 18 are found
 * does it cast the root and call the private constructor, so each field of a returned binding is
 * non-null. The binding keeps no other state and does no work after bind returns.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

import com.google.android.material.chip.ChipGroup;

public final class SheetReaderPrefsBinding implements ViewBinding {
  /**
   * The scrolling root of the sheet; unlike the other fields it is private and reached only
   * through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each ChipGroup field below is written once by the constructor from a child bind found under
   * the root and stays fixed for the life of the binding.
   */
  @NonNull
  public final ChipGroup groupAlign;

  @NonNull
  public final ChipGroup groupDoubleTap;

  @NonNull
  public final ChipGroup groupDropcap;

  @NonNull
  public final ChipGroup groupFont;

  @NonNull
  public final ChipGroup groupFullscreen;

  @NonNull
  public final ChipGroup groupHyphens;

  @NonNull
  public final ChipGroup groupLeading;

  @NonNull
  public final ChipGroup groupPageDir;

  @NonNull
  public final ChipGroup groupParagraphs;

  @NonNull
  public final ChipGroup groupReadMode;

  @NonNull
  public final ChipGroup groupSize;

  @NonNull
  public final ChipGroup groupTapTranslate;

  @NonNull
  public final ChipGroup groupTheme;

  @NonNull
  public final ChipGroup groupTranslateLang;

  @NonNull
  public final ChipGroup groupTranslateModel;

  @NonNull
  public final ChipGroup groupTranslationLayout;

  @NonNull
  public final ChipGroup groupVoice;

  @NonNull
  public final ChipGroup groupWidth;

  /**
   * Private, so bind is the only way in, and it calls this only after every lookup succeeded;
   * argument order follows the alphabetical id order used by bind.
   */
  private SheetReaderPrefsBinding(@NonNull ScrollView rootView, @NonNull ChipGroup groupAlign,
      @NonNull ChipGroup groupDoubleTap, @NonNull ChipGroup groupDropcap,
      @NonNull ChipGroup groupFont, @NonNull ChipGroup groupFullscreen,
      @NonNull ChipGroup groupHyphens, @NonNull ChipGroup groupLeading,
      @NonNull ChipGroup groupPageDir, @NonNull ChipGroup groupParagraphs,
      @NonNull ChipGroup groupReadMode, @NonNull ChipGroup groupSize,
      @NonNull ChipGroup groupTapTranslate, @NonNull ChipGroup groupTheme,
      @NonNull ChipGroup groupTranslateLang, @NonNull ChipGroup groupTranslateModel,
      @NonNull ChipGroup groupTranslationLayout, @NonNull ChipGroup groupVoice,
      @NonNull ChipGroup groupWidth) {
    this.rootView = rootView;
    this.groupAlign = groupAlign;
    this.groupDoubleTap = groupDoubleTap;
    this.groupDropcap = groupDropcap;
    this.groupFont = groupFont;
    this.groupFullscreen = groupFullscreen;
    this.groupHyphens = groupHyphens;
    this.groupLeading = groupLeading;
    this.groupPageDir = groupPageDir;
    this.groupParagraphs = groupParagraphs;
    this.groupReadMode = groupReadMode;
    this.groupSize = groupSize;
    this.groupTapTranslate = groupTapTranslate;
    this.groupTheme = groupTheme;
    this.groupTranslateLang = groupTranslateLang;
    this.groupTranslateModel = groupTranslateModel;
    this.groupTranslationLayout = groupTranslationLayout;
    this.groupVoice = groupVoice;
    this.groupWidth = groupWidth;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // The return type is narrowed to ScrollView, so callers can scroll the sheet without casting.
    return rootView;
  }

  @NonNull
  public static SheetReaderPrefsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root comes back detached and its layout params are not derived
    // from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetReaderPrefsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only lends layout params to the root; adding it is left to the branch below, where
    // attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.sheet_reader_prefs, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetReaderPrefsBinding bind(@NonNull View rootView) {
    // A missing view leaves the block with its id for the error below.
    int id;
    // Checks run alphabetically by id, and the first failure ends the block: with group_font and
    // group_voice both absent, the message names group_font and group_voice is never looked up.
    missingId: {
      id = R.id.group_align;
      // ViewBindings.findChildViewById searches the root's children and their subtrees, not the
      // root itself; the target type is inferred from the variable it is assigned to.
      ChipGroup groupAlign = ViewBindings.findChildViewById(rootView, id);
      if (groupAlign == null) {
        break missingId;
      }

      id = R.id.group_double_tap;
      ChipGroup groupDoubleTap = ViewBindings.findChildViewById(rootView, id);
      if (groupDoubleTap == null) {
        break missingId;
      }

      id = R.id.group_dropcap;
      ChipGroup groupDropcap = ViewBindings.findChildViewById(rootView, id);
      if (groupDropcap == null) {
        break missingId;
      }

      id = R.id.group_font;
      ChipGroup groupFont = ViewBindings.findChildViewById(rootView, id);
      if (groupFont == null) {
        break missingId;
      }

      id = R.id.group_fullscreen;
      ChipGroup groupFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (groupFullscreen == null) {
        break missingId;
      }

      id = R.id.group_hyphens;
      ChipGroup groupHyphens = ViewBindings.findChildViewById(rootView, id);
      if (groupHyphens == null) {
        break missingId;
      }

      id = R.id.group_leading;
      ChipGroup groupLeading = ViewBindings.findChildViewById(rootView, id);
      if (groupLeading == null) {
        break missingId;
      }

      id = R.id.group_page_dir;
      ChipGroup groupPageDir = ViewBindings.findChildViewById(rootView, id);
      if (groupPageDir == null) {
        break missingId;
      }

      id = R.id.group_paragraphs;
      ChipGroup groupParagraphs = ViewBindings.findChildViewById(rootView, id);
      if (groupParagraphs == null) {
        break missingId;
      }

      id = R.id.group_read_mode;
      ChipGroup groupReadMode = ViewBindings.findChildViewById(rootView, id);
      if (groupReadMode == null) {
        break missingId;
      }

      id = R.id.group_size;
      ChipGroup groupSize = ViewBindings.findChildViewById(rootView, id);
      if (groupSize == null) {
        break missingId;
      }

      id = R.id.group_tap_translate;
      ChipGroup groupTapTranslate = ViewBindings.findChildViewById(rootView, id);
      if (groupTapTranslate == null) {
        break missingId;
      }

      id = R.id.group_theme;
      ChipGroup groupTheme = ViewBindings.findChildViewById(rootView, id);
      if (groupTheme == null) {
        break missingId;
      }

      id = R.id.group_translate_lang;
      ChipGroup groupTranslateLang = ViewBindings.findChildViewById(rootView, id);
      if (groupTranslateLang == null) {
        break missingId;
      }

      id = R.id.group_translate_model;
      ChipGroup groupTranslateModel = ViewBindings.findChildViewById(rootView, id);
      if (groupTranslateModel == null) {
        break missingId;
      }

      id = R.id.group_translation_layout;
      ChipGroup groupTranslationLayout = ViewBindings.findChildViewById(rootView, id);
      if (groupTranslationLayout == null) {
        break missingId;
      }

      id = R.id.group_voice;
      ChipGroup groupVoice = ViewBindings.findChildViewById(rootView, id);
      if (groupVoice == null) {
        break missingId;
      }

      id = R.id.group_width;
      ChipGroup groupWidth = ViewBindings.findChildViewById(rootView, id);
      if (groupWidth == null) {
        break missingId;
      }

      // The root is cast only after all 18 lookups pass, so a root that is not a ScrollView yields
      // ClassCastException here, never the missing-id error.
      return new SheetReaderPrefsBinding((ScrollView) rootView, groupAlign, groupDoubleTap,
          groupDropcap, groupFont, groupFullscreen, groupHyphens, groupLeading, groupPageDir,
          groupParagraphs, groupReadMode, groupSize, groupTapTranslate, groupTheme,
          groupTranslateLang, groupTranslateModel, groupTranslationLayout, groupVoice, groupWidth);
    }
    // id still holds the constant of the failed lookup; getResourceName expands it to the
    // package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
