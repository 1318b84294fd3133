/*
 * Stand-in for GeckoView (Mozilla's browser engine, not to be had here): the members the app calls.
 */
package org.mozilla.geckoview;

import android.webkit.WebView;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A built-in extension. Its content script connects a Port when a page finishes loading; the port
 * answers {"action":"extract"} with the page's {html, title, url}, read from the WebView.
 */
public class WebExtension {
    public final String id;
    MessageDelegate delegate;

    WebExtension(String id) {
        this.id = id;
    }

    public interface MessageDelegate {
        default void onConnect(@NonNull Port port) {}
    }

    public interface PortDelegate {
        default void onPortMessage(@NonNull Object message, @NonNull Port port) {}

        default void onDisconnect(@NonNull Port port) {}
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        this.delegate = delegate;
    }

    /** The messaging channel between the app and the content script of one page. */
    public static class Port {
        private final WebView page;
        private PortDelegate delegate;

        Port(WebView page) {
            this.page = page;
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        public void postMessage(JSONObject message) {
            if (!"extract".equals(message.optString("action"))) return;
            page.evaluateJavascript("JSON.stringify({html: document.documentElement.outerHTML,"
                    + " title: document.title, url: location.href})", result -> {
                if (delegate == null || result == null) return;
                try {
                    // evaluateJavascript hands back the string JSON-quoted.
                    String json = new JSONTokener(result).nextValue().toString();
                    delegate.onPortMessage(new JSONObject(json), this);
                } catch (JSONException ignored) {
                    // Not a page that could be read: the app times out and saves the URL alone.
                }
            });
        }

        void disconnect() {
            if (delegate != null) delegate.onDisconnect(this);
        }
    }
}
