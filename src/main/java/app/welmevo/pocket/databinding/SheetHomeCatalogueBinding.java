/*
 * Binds the sheet_home_catalogue layout to its LinearLayout root, a heading TextView and a
 * LinearLayout container for the entries. inflate inflates the layout and passes the root to bind.
 * bind looks up the container and the heading and fails on the first one missing. It does not look
 * up the root, but passes that one reference as both rootView and catalogueRoot. Callers therefore
 * get the same object from getRoot and from the catalogueRoot field.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

/**
 * View binding for the Home widget catalogue sheet (sheet_home_catalogue layout): a
 * heading and a container for the catalogue entries.
 */
public final class SheetHomeCatalogueBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final LinearLayout catalogueContainer;

    public final TextView catalogueHeading;

    /**
     * Holds the same LinearLayout as rootView, because bind passes one reference to both
     * constructor parameters.
     */
    public final LinearLayout catalogueRoot;

    private SheetHomeCatalogueBinding(LinearLayout rootView, LinearLayout catalogueContainer,
            TextView catalogueHeading, LinearLayout catalogueRoot) {
        this.rootView = rootView;
        this.catalogueContainer = catalogueContainer;
        this.catalogueHeading = catalogueHeading;
        this.catalogueRoot = catalogueRoot;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static SheetHomeCatalogueBinding inflate(LayoutInflater inflater) {
        // A null parent means the root's XML layout_ attributes are not resolved against any
        // parent.
        return inflate(inflater, null, false);
    }

    public static SheetHomeCatalogueBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Always inflates unattached and attaches by hand, so parent must be non-null when
        // attachToParent is true.
        View root = inflater.inflate(R.layout.sheet_home_catalogue, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SheetHomeCatalogueBinding bind(View rootView) {
        // Looks up each required child in turn; the first missing one is reported by name.
        int id;
        missingId: {
            id = R.id.catalogue_container;
            LinearLayout catalogueContainer = ViewBindings.findChildViewById(rootView, id);
            if (catalogueContainer == null) {
                break missingId;
            }

            id = R.id.catalogue_heading;
            TextView catalogueHeading = ViewBindings.findChildViewById(rootView, id);
            if (catalogueHeading == null) {
                break missingId;
            }

            // The root view itself carries the catalogue_root id.
            LinearLayout catalogueRoot = (LinearLayout) rootView;

            // Only two lookups can fail, so the message can name catalogue_container or
            // catalogue_heading but never catalogue_root.
            return new SheetHomeCatalogueBinding(catalogueRoot, catalogueContainer,
                    catalogueHeading, catalogueRoot);
        }
        // Example: a root without catalogue_heading leaves id at R.id.catalogue_heading, and the
        // message ends in package:id/catalogue_heading.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
