/*
 * Stand-in for androidx.viewbinding (the artifact is not served here): the lookup the app's
 * hand-written bindings call.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

/** Helpers for bindings. */
public final class ViewBindings {
    private ViewBindings() {}

    /**
     * Finds the view with {@code id} among the descendants of {@code rootView}, not the root
     * itself, so an id that only the root carries reads as missing.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public static <T extends View> T findChildViewById(View rootView, @IdRes int id) {
        if (!(rootView instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) rootView;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = group.getChildAt(i).findViewById(id);
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }
}
