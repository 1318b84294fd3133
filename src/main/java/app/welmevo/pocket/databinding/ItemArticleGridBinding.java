/*
 * Binds the item_article_grid tile's LinearLayout root and its six children into one object: cover
 * image, fallback text, kind badge, offline icon, subtitle and title. inflate inflates the layout
 * and gives the root to bind. bind looks up each child, breaks out at the first one missing, and
 * otherwise casts the root and builds the instance. The private constructor is the only place the
 * public final fields are set.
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
 * View binding for one article tile in the grid (item_article_grid layout): cover
 * image with its fallback text, kind badge, offline marker, title and subtitle.
 */
public final class ItemArticleGridBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ImageView gridCover;

    /**
     * The cover image and its fallback text are both required for bind to succeed; which of the
     * two is shown is left to the caller.
     */
    public final TextView gridCoverFallback;

    /**
     * Content-kind tag of the tile.
     */
    public final TextView gridKindBadge;

    public final ImageView gridOffline;

    public final TextView gridSub;

    public final TextView gridTitle;

    private ItemArticleGridBinding(LinearLayout rootView, ImageView gridCover,
            TextView gridCoverFallback, TextView gridKindBadge, ImageView gridOffline,
            TextView gridSub, TextView gridTitle) {
        this.rootView = rootView;
        this.gridCover = gridCover;
        this.gridCoverFallback = gridCoverFallback;
        this.gridKindBadge = gridKindBadge;
        this.gridOffline = gridOffline;
        this.gridSub = gridSub;
        this.gridTitle = gridTitle;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemArticleGridBinding inflate(LayoutInflater inflater) {
        // A null parent leaves the root's XML layout_ attributes unresolved; use the
        // three-argument form when the tile's size must come from them.
        return inflate(inflater, null, false);
    }

    public static ItemArticleGridBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates unattached and adds the view by hand only when asked, so parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.item_article_grid, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemArticleGridBinding bind(View rootView) {
        // Looks up each required child in turn; the first missing one is reported by name.
        int id;
        // Example: grid_cover present but grid_cover_fallback missing leaves id at
        // R.id.grid_cover_fallback at the break, so the message names the fallback and not the
        // cover.
        missingId: {
            id = R.id.grid_cover;
            ImageView gridCover = ViewBindings.findChildViewById(rootView, id);
            if (gridCover == null) {
                break missingId;
            }

            id = R.id.grid_cover_fallback;
            TextView gridCoverFallback = ViewBindings.findChildViewById(rootView, id);
            if (gridCoverFallback == null) {
                break missingId;
            }

            id = R.id.grid_kind_badge;
            TextView gridKindBadge = ViewBindings.findChildViewById(rootView, id);
            if (gridKindBadge == null) {
                break missingId;
            }

            id = R.id.grid_offline;
            ImageView gridOffline = ViewBindings.findChildViewById(rootView, id);
            if (gridOffline == null) {
                break missingId;
            }

            id = R.id.grid_sub;
            TextView gridSub = ViewBindings.findChildViewById(rootView, id);
            if (gridSub == null) {
                break missingId;
            }

            id = R.id.grid_title;
            TextView gridTitle = ViewBindings.findChildViewById(rootView, id);
            if (gridTitle == null) {
                break missingId;
            }

            // Reached only after all six lookups succeed; the cast requires the layout's top view
            // to be a LinearLayout.
            return new ItemArticleGridBinding((LinearLayout) rootView, gridCover,
                    gridCoverFallback, gridKindBadge, gridOffline, gridSub, gridTitle);
        }
        // Turns the failed id into a name of the form package:id/grid_sub for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
