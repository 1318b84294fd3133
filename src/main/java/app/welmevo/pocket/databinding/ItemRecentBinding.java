/*
 * Gathers the item_recent card's LinearLayout root and its five children into one object: byline,
 * cover image, fallback text, progress view and title. inflate inflates the layout and hands the
 * root to bind. bind fetches each child, breaks out at the first one missing, and otherwise builds
 * the instance through the private constructor. Callers then reach the card's views through its
 * public final fields.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

/**
 * View binding for one recently-read card (item_recent layout): cover image with its
 * fallback text, title, byline and reading-progress view.
 */
public final class ItemRecentBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * Byline of the card.
     */
    public final TextView recentByline;

    public final ImageView recentCover;

    public final TextView recentCoverFallback;

    /**
     * Typed as plain View, so any widget with id recent_progress satisfies bind; a caller that
     * needs more than View methods must cast it.
     */
    public final View recentProgress;

    /**
     * Article title.
     */
    public final TextView recentTitle;

    private ItemRecentBinding(LinearLayout rootView, TextView recentByline, ImageView recentCover,
            TextView recentCoverFallback, View recentProgress, TextView recentTitle) {
        this.rootView = rootView;
        this.recentByline = recentByline;
        this.recentCover = recentCover;
        this.recentCoverFallback = recentCoverFallback;
        this.recentProgress = recentProgress;
        this.recentTitle = recentTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemRecentBinding inflate(LayoutInflater inflater) {
        // A null parent leaves the root's layout_ attributes from XML unapplied.
        return inflate(inflater, null, false);
    }

    public static ItemRecentBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates without attaching and adds the view by hand only when asked, so parent must not
        // be null when attachToParent is true.
        View root = inflater.inflate(R.layout.item_recent, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemRecentBinding bind(View rootView) {
        // Looks up each required child in turn; the first missing one is reported by name.
        int id;
        // Example: if recent_cover exists but recent_cover_fallback does not, id is
        // R.id.recent_cover_fallback at the break, and the progress view and title are never
        // searched.
        missingId: {
            id = R.id.recent_byline;
            TextView recentByline = ViewBindings.findChildViewById(rootView, id);
            if (recentByline == null) {
                break missingId;
            }

            id = R.id.recent_cover;
            ImageView recentCover = ViewBindings.findChildViewById(rootView, id);
            if (recentCover == null) {
                break missingId;
            }

            id = R.id.recent_cover_fallback;
            TextView recentCoverFallback = ViewBindings.findChildViewById(rootView, id);
            if (recentCoverFallback == null) {
                break missingId;
            }

            id = R.id.recent_progress;
            View recentProgress = ViewBindings.findChildViewById(rootView, id);
            if (recentProgress == null) {
                break missingId;
            }

            id = R.id.recent_title;
            TextView recentTitle = ViewBindings.findChildViewById(rootView, id);
            if (recentTitle == null) {
                break missingId;
            }

            // Reached only when all five lookups succeed; the cast needs the card's top view to be
            // a LinearLayout.
            return new ItemRecentBinding((LinearLayout) rootView, recentByline, recentCover,
                    recentCoverFallback, recentProgress, recentTitle);
        }
        // Converts the failed id into a name of the form package:id/recent_title for the exception
        // message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
