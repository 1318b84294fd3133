/*
 * Stand-in for androidx.viewbinding (the artifact is not served here): the one member the
 * app's hand-written bindings implement.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A binding of one inflated layout; {@link #getRoot()} is the layout's root view. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
