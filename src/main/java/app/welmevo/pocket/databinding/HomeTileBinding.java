/*
 * Wraps the home_tile layout's root LinearLayout, its ImageView and its TextView in one object
 * with public final fields. inflate inflates the layout and hands the root to bind. bind fetches
 * the icon and then the label, stops at the first one that is missing, and otherwise builds the
 * instance. Callers get instances only from inflate or bind, because the constructor is private.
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
 * View binding for one Home tile (home_tile layout): an icon and its label.
 */
public final class HomeTileBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final ImageView tileIcon;

    public final TextView tileLabel;

    private HomeTileBinding(LinearLayout rootView, ImageView tileIcon, TextView tileLabel) {
        this.rootView = rootView;
        this.tileIcon = tileIcon;
        this.tileLabel = tileLabel;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static HomeTileBinding inflate(LayoutInflater inflater) {
        // A null parent means the root's layout_ attributes from XML have nothing to be resolved
        // against; use the three-argument form when those attributes matter.
        return inflate(inflater, null, false);
    }

    public static HomeTileBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates without attaching, then adds the view itself when asked; with attachToParent
        // true, parent must not be null.
        View root = inflater.inflate(R.layout.home_tile, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static HomeTileBinding bind(View rootView) {
        // Looks up each required child in turn; the first missing one is reported by name.
        int id;
        missingId: {
            id = R.id.tile_icon;
            ImageView tileIcon = ViewBindings.findChildViewById(rootView, id);
            if (tileIcon == null) {
                break missingId;
            }

            id = R.id.tile_label;
            TextView tileLabel = ViewBindings.findChildViewById(rootView, id);
            if (tileLabel == null) {
                break missingId;
            }

            // The cast needs the layout's top view to be a LinearLayout; any other root type
            // throws ClassCastException instead of the missing-view error.
            return new HomeTileBinding((LinearLayout) rootView, tileIcon, tileLabel);
        }
        // Example: if tile_icon is absent, id is still R.id.tile_icon, because the label was never
        // searched for.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
