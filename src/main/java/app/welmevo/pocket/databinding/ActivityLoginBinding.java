/*
 * Binds the six views of the login layout to typed fields. inflate loads R.layout.activity_login
 * and passes the root to bind. bind finds each child by id in order and returns a binding only if
 * every one is present; otherwise it throws with the first missing id.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

import com.google.android.material.button.MaterialButton;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView loginError;

  /**
   * Typed as MaterialButton, a subclass of Button. A plain Button under login_google_button fails
   * bind's assignment with a ClassCastException.
   */
  @NonNull
  public final MaterialButton loginGoogleButton;

  @NonNull
  public final MaterialButton loginPairButton;

  @NonNull
  public final TextView loginPairHint;

  @NonNull
  public final TextView loginSubtitle;

  @NonNull
  public final TextView loginTitle;

  /**
   * Private, with bind as the only caller, so every field is non-null by construction.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull TextView loginError,
      @NonNull MaterialButton loginGoogleButton, @NonNull MaterialButton loginPairButton,
      @NonNull TextView loginPairHint, @NonNull TextView loginSubtitle,
      @NonNull TextView loginTitle) {
    this.rootView = rootView;
    this.loginError = loginError;
    this.loginGoogleButton = loginGoogleButton;
    this.loginPairButton = loginPairButton;
    this.loginPairHint = loginPairHint;
    this.loginSubtitle = loginSubtitle;
    this.loginTitle = loginTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true requires a non-null parent. The inflater itself never attaches, so the
   * root is added at most once.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be the root of the login layout, because it is cast to ConstraintLayout on
   * success.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup records its id before searching, so a break leaves id set to the view that was
    // not found. For example, a missing login_pair_hint stops the lookups before login_subtitle
    // and login_title are tried.
    missingId: {
      id = R.id.login_error;
      TextView loginError = ViewBindings.findChildViewById(rootView, id);
      if (loginError == null) {
        break missingId;
      }

      id = R.id.login_google_button;
      MaterialButton loginGoogleButton = ViewBindings.findChildViewById(rootView, id);
      if (loginGoogleButton == null) {
        break missingId;
      }

      id = R.id.login_pair_button;
      MaterialButton loginPairButton = ViewBindings.findChildViewById(rootView, id);
      if (loginPairButton == null) {
        break missingId;
      }

      id = R.id.login_pair_hint;
      TextView loginPairHint = ViewBindings.findChildViewById(rootView, id);
      if (loginPairHint == null) {
        break missingId;
      }

      id = R.id.login_subtitle;
      TextView loginSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (loginSubtitle == null) {
        break missingId;
      }

      id = R.id.login_title;
      TextView loginTitle = ViewBindings.findChildViewById(rootView, id);
      if (loginTitle == null) {
        break missingId;
      }

      return new ActivityLoginBinding((ConstraintLayout) rootView, loginError, loginGoogleButton,
          loginPairButton, loginPairHint, loginSubtitle, loginTitle);
    }
    // Reports the missing view by resource name, for example "app.welmevo.pocket:id/login_title".
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so bind's result needs no null check.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
