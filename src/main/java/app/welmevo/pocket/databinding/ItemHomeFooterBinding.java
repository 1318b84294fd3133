/*
 * Holds the item_home_footer row's LinearLayout root and its three buttons as public final fields.
 * inflate inflates the layout and hands the root to bind. bind fetches the Add, Done and Reset
 * buttons in that order, stops at the first one missing, and otherwise builds the instance through
 * the private constructor. bind also works on a footer view inflated elsewhere.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

/**
 * View binding for the Home footer row (item_home_footer layout) with its Add, Done
 * and Reset buttons.
 */
public final class ItemHomeFooterBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button footerAdd;

    public final Button footerDone;

    public final Button footerReset;

    private ItemHomeFooterBinding(LinearLayout rootView, Button footerAdd, Button footerDone,
            Button footerReset) {
        this.rootView = rootView;
        this.footerAdd = footerAdd;
        this.footerDone = footerDone;
        this.footerReset = footerReset;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ItemHomeFooterBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's layout_ attributes from XML are not applied.
        return inflate(inflater, null, false);
    }

    public static ItemHomeFooterBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // attachToParent is never passed to the inflater; the view is added here by hand, so a
        // null parent with attachToParent true fails at addView.
        View root = inflater.inflate(R.layout.item_home_footer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemHomeFooterBinding bind(View rootView) {
        // Looks up each required child in turn; the first missing one is reported by name.
        int id;
        // Example: with footer_add present and footer_done absent, id is R.id.footer_done at the
        // break, and footer_reset is never searched.
        missingId: {
            id = R.id.footer_add;
            // Each result is cast to Button at its assignment, so a view with the right id but
            // another type throws ClassCastException instead of reaching the missing-view message.
            Button footerAdd = ViewBindings.findChildViewById(rootView, id);
            if (footerAdd == null) {
                break missingId;
            }

            id = R.id.footer_done;
            Button footerDone = ViewBindings.findChildViewById(rootView, id);
            if (footerDone == null) {
                break missingId;
            }

            id = R.id.footer_reset;
            Button footerReset = ViewBindings.findChildViewById(rootView, id);
            if (footerReset == null) {
                break missingId;
            }

            // Reached only when all three buttons were found; the root cast needs the layout's top
            // view to be a LinearLayout.
            return new ItemHomeFooterBinding((LinearLayout) rootView, footerAdd, footerDone,
                    footerReset);
        }
        // Builds the message from the id of the lookup that failed, in the form
        // package:id/footer_reset.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
