/*
 * Stand-in for GeckoView (Mozilla's browser engine, not to be had here): the members the app calls.
 * The "engine" is the platform WebView; see GeckoView and GeckoSession.
 */
package org.mozilla.geckoview;

import android.content.Context;

/** The shared engine: holds the built-in extensions that sessions' pages connect to. */
public class GeckoRuntime {
    private final WebExtensionController controller = new WebExtensionController();

    public static GeckoRuntime create(Context context) {
        return new GeckoRuntime();
    }

    public WebExtensionController getWebExtensionController() {
        return controller;
    }
}
