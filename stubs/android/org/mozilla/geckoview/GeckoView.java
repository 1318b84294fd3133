/*
 * Stand-in for GeckoView (Mozilla's browser engine, not to be had here): the members the app calls.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

/** Shows a session's page, rendered by the platform WebView it holds. */
public class GeckoView extends FrameLayout {
    private final WebView page;

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        page = new WebView(context);
        page.getSettings().setJavaScriptEnabled(true);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSession(GeckoSession session) {
        session.attach(page);
    }
}
