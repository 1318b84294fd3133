/*
 * Binds the card around one Home widget, item_home_widget, to its LinearLayout root and eleven
 * children. These are the head with its title and action button, the body frame, and the edit bar
 * with its name text and five image buttons. inflate inflates the layout and passes the root to
 * bind. bind looks up every child, stops at the first one absent, and otherwise casts the root and
 * calls the private constructor. That constructor is the only place the public final fields are
 * set, so each field refers to the same view for the binding's whole life.
 */
package app.welmevo.pocket.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.welmevo.pocket.R;

/**
 * View binding for the card around one Home widget (item_home_widget layout): a head
 * with title and action, a body, and an edit bar with the widget name and its
 * options, move up/down, visibility and remove controls.
 */
public final class ItemHomeWidgetBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button hwAction;

    /**
     * Declared as FrameLayout, so the view with id hw_body must be a FrameLayout or the cast at
     * lookup throws ClassCastException.
     */
    public final FrameLayout hwBody;

    public final TextView hwEditName;

    public final LinearLayout hwEditbar;

    public final LinearLayout hwHead;

    public final ImageButton hwMoveDown;

    public final ImageButton hwMoveUp;

    public final ImageButton hwOptions;

    public final ImageButton hwRemove;

    public final TextView hwTitle;

    public final ImageButton hwVisibility;

    private ItemHomeWidgetBinding(LinearLayout rootView, Button hwAction, FrameLayout hwBody,
            TextView hwEditName, LinearLayout hwEditbar, LinearLayout hwHead,
            ImageButton hwMoveDown, ImageButton hwMoveUp, ImageButton hwOptions,
            ImageButton hwRemove, TextView hwTitle, ImageButton hwVisibility) {
        this.rootView = rootView;
        this.hwAction = hwAction;
        this.hwBody = hwBody;
        this.hwEditName = hwEditName;
        this.hwEditbar = hwEditbar;
        this.hwHead = hwHead;
        this.hwMoveDown = hwMoveDown;
        this.hwMoveUp = hwMoveUp;
        this.hwOptions = hwOptions;
        this.hwRemove = hwRemove;
        this.hwTitle = hwTitle;
        this.hwVisibility = hwVisibility;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * A null parent means the root's XML layout_ attributes are not resolved; the three-argument
     * form with a parent keeps them.
     */
    public static ItemHomeWidgetBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemHomeWidgetBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflates unattached and attaches by hand when asked, so parent must be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.item_home_widget, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ItemHomeWidgetBinding bind(View rootView) {
        // Looks up each required child in turn; the first missing one is reported by name.
        int id;
        // The checks go in alphabetical order of the ids. hw_edit_name comes before hw_editbar
        // because '_' sorts before 'b', so if both are absent the message names hw_edit_name.
        missingId: {
            id = R.id.hw_action;
            // The generic lookup result is cast at this assignment, so a view with this id that is
            // not a Button throws ClassCastException rather than breaking out to the message.
            Button hwAction = ViewBindings.findChildViewById(rootView, id);
            if (hwAction == null) {
                break missingId;
            }

            id = R.id.hw_body;
            FrameLayout hwBody = ViewBindings.findChildViewById(rootView, id);
            if (hwBody == null) {
                break missingId;
            }

            id = R.id.hw_edit_name;
            TextView hwEditName = ViewBindings.findChildViewById(rootView, id);
            if (hwEditName == null) {
                break missingId;
            }

            id = R.id.hw_editbar;
            LinearLayout hwEditbar = ViewBindings.findChildViewById(rootView, id);
            if (hwEditbar == null) {
                break missingId;
            }

            id = R.id.hw_head;
            LinearLayout hwHead = ViewBindings.findChildViewById(rootView, id);
            if (hwHead == null) {
                break missingId;
            }

            id = R.id.hw_move_down;
            ImageButton hwMoveDown = ViewBindings.findChildViewById(rootView, id);
            if (hwMoveDown == null) {
                break missingId;
            }

            id = R.id.hw_move_up;
            ImageButton hwMoveUp = ViewBindings.findChildViewById(rootView, id);
            if (hwMoveUp == null) {
                break missingId;
            }

            id = R.id.hw_options;
            ImageButton hwOptions = ViewBindings.findChildViewById(rootView, id);
            if (hwOptions == null) {
                break missingId;
            }

            id = R.id.hw_remove;
            ImageButton hwRemove = ViewBindings.findChildViewById(rootView, id);
            if (hwRemove == null) {
                break missingId;
            }

            id = R.id.hw_title;
            TextView hwTitle = ViewBindings.findChildViewById(rootView, id);
            if (hwTitle == null) {
                break missingId;
            }

            id = R.id.hw_visibility;
            ImageButton hwVisibility = ViewBindings.findChildViewById(rootView, id);
            if (hwVisibility == null) {
                break missingId;
            }

            // Reached only when all eleven lookups returned non-null; the cast requires the
            // layout's top view to be a LinearLayout.
            return new ItemHomeWidgetBinding((LinearLayout) rootView, hwAction, hwBody, hwEditName,
                    hwEditbar, hwHead, hwMoveDown, hwMoveUp, hwOptions, hwRemove, hwTitle,
                    hwVisibility);
        }
        // id holds the last id assigned, which is the one whose lookup failed, and is shown as a
        // name of the form package:id/hw_remove.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
