/*
 * Gathers the home_stat layout's root LinearLayout and its two TextViews into one object, so
 * callers use fields instead of looking the views up each time. Both inflate overloads inflate the
 * layout and pass its root to bind. bind checks that each child exists and builds the instance
 * through the private constructor, the only place the fields are set. bind also accepts a view
 * that was inflated elsewhere.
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
 * View binding for one Home stat (home_stat layout): a number and its label.
 */
public final class HomeStatBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final TextView statLabel;

    public final TextView statNum;

    private HomeStatBinding(LinearLayout rootView, TextView statLabel,
            TextView statNum) {
        this.rootView = rootView;
        this.statLabel = statLabel;
        this.statNum = statNum;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static HomeStatBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static HomeStatBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Always inflates with attachToParent false, so the parent only resolves the root's layout
        // params; the view is attached by hand below, so parent must be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.home_stat, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static HomeStatBinding bind(View rootView) {
        // Looks up each required child in turn; the first missing one is reported by name.
        int id;
        missingId: {
            id = R.id.stat_label;
            TextView statLabel = ViewBindings.findChildViewById(rootView, id);
            if (statLabel == null) {
                break missingId;
            }

            id = R.id.stat_num;
            TextView statNum = ViewBindings.findChildViewById(rootView, id);
            if (statNum == null) {
                break missingId;
            }

            // Reached only when both lookups returned non-null; the cast requires the layout's top
            // view to be a LinearLayout and throws ClassCastException otherwise.
            return new HomeStatBinding((LinearLayout) rootView, statLabel, statNum);
        }
        // id still holds the lookup that failed. For example, a root with stat_label but no
        // stat_num leaves id at R.id.stat_num, and the message ends in a name of the form
        // package:id/stat_num.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
