/*
 * Collects the item_article row's ConstraintLayout root and its nine children into one object of
 * public final fields: the action strip, three buttons, kind badge, offline icon, site text,
 * thumbnail and title. inflate inflates the layout and passes the root to bind. bind fetches each
 * child in turn, stops at the first one that is absent, and otherwise casts the root and calls the
 * private constructor. A row's views are therefore found once and reached through fields from then
 * on.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

/**
 * View binding for one article row in the list (item_article layout): thumbnail,
 * title, site, offline marker, kind badge and the Archive / Favorite / Delete buttons.
 */
public final class ItemArticleBinding implements ViewBinding {
    /**
     * Is the same object bind received, not a copy; getRoot returns it typed as ConstraintLayout
     * instead of plain View.
     */
    private final ConstraintLayout rootView;

    public final LinearLayout articleActions;

    public final Button articleArchive;

    public final Button articleDelete;

    public final Button articleFavorite;

    /**
     * Content-kind tag of the row.
     */
    public final TextView articleKindBadge;

    public final ImageView articleOffline;

    public final TextView articleSite;

    public final ImageView articleThumb;

    /**
     * Article title.
     */
    public final TextView articleTitle;

    private ItemArticleBinding(ConstraintLayout rootView, LinearLayout articleActions,
            Button articleArchive, Button articleDelete, Button articleFavorite,
            TextView articleKindBadge, ImageView articleOffline, TextView articleSite,
            ImageView articleThumb, TextView articleTitle) {
        this.rootView = rootView;
        this.articleActions = articleActions;
        this.articleArchive = articleArchive;
        this.articleDelete = articleDelete;
        this.articleFavorite = articleFavorite;
        this.articleKindBadge = articleKindBadge;
        this.articleOffline = articleOffline;
        this.articleSite = articleSite;
        this.articleThumb = articleThumb;
        this.articleTitle = articleTitle;
    }

    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent, so the root's layout_ attributes in XML are not applied; use the
     * three-argument form with the parent when the row's size must come from them.
     */
    public static ItemArticleBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemArticleBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attachToParent false and attaches by hand below, so parent must be
        // non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.item_article, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemArticleBinding bind(View rootView) {
        // Looks up each required child in turn; the first missing one is reported by name.
        int id;
        // The checks run in alphabetical order of the ids. If both article_delete and
        // article_title are absent, the message names article_delete, and the title is never
        // searched.
        missingId: {
            id = R.id.article_actions;
            // The generic result is cast to LinearLayout at this assignment, so a view with this
            // id of another type throws ClassCastException rather than taking the missing-view
            // path.
            LinearLayout articleActions = ViewBindings.findChildViewById(rootView, id);
            if (articleActions == null) {
                break missingId;
            }

            id = R.id.article_archive;
            Button articleArchive = ViewBindings.findChildViewById(rootView, id);
            if (articleArchive == null) {
                break missingId;
            }

            id = R.id.article_delete;
            Button articleDelete = ViewBindings.findChildViewById(rootView, id);
            if (articleDelete == null) {
                break missingId;
            }

            id = R.id.article_favorite;
            Button articleFavorite = ViewBindings.findChildViewById(rootView, id);
            if (articleFavorite == null) {
                break missingId;
            }

            id = R.id.article_kind_badge;
            TextView articleKindBadge = ViewBindings.findChildViewById(rootView, id);
            if (articleKindBadge == null) {
                break missingId;
            }

            id = R.id.article_offline;
            ImageView articleOffline = ViewBindings.findChildViewById(rootView, id);
            if (articleOffline == null) {
                break missingId;
            }

            id = R.id.article_site;
            TextView articleSite = ViewBindings.findChildViewById(rootView, id);
            if (articleSite == null) {
                break missingId;
            }

            id = R.id.article_thumb;
            ImageView articleThumb = ViewBindings.findChildViewById(rootView, id);
            if (articleThumb == null) {
                break missingId;
            }

            id = R.id.article_title;
            TextView articleTitle = ViewBindings.findChildViewById(rootView, id);
            if (articleTitle == null) {
                break missingId;
            }

            // Reached only when all nine lookups returned non-null; the root cast requires
            // item_article's top view to be a ConstraintLayout.
            return new ItemArticleBinding((ConstraintLayout) rootView, articleActions,
                    articleArchive, articleDelete, articleFavorite, articleKindBadge,
                    articleOffline, articleSite, articleThumb, articleTitle);
        }
        // id holds the id of the lookup that failed, because each step assigns id before
        // searching.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
