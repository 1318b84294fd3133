/*
 * Stand-in for GeckoView (Mozilla's browser engine, not to be had here): the members the app calls.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

/** Installs built-in extensions; each page that finishes loading connects to them. */
public class WebExtensionController {
    final List<WebExtension> installed = new ArrayList<>();

    /** The extension's own scripts are not run: its content script is played by WebExtension.Port. */
    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        WebExtension ext = new WebExtension(id);
        installed.add(ext);
        return GeckoResult.fromValue(ext);
    }
}
