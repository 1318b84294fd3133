/*
 * Stand-in for GeckoView (Mozilla's browser engine, not to be had here): the members the app calls.
 */
package org.mozilla.geckoview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/** One browsing session, shown in a GeckoView and loaded by its WebView. */
public class GeckoSession {
    private GeckoRuntime runtime;
    private WebView page;
    private String pendingUri;
    private WebExtension.Port port;
    private ProgressDelegate progressDelegate;
    private NavigationDelegate navigationDelegate;

    public interface ProgressDelegate {
        default void onPageStart(@NonNull GeckoSession session, @NonNull String url) {}

        default void onPageStop(@NonNull GeckoSession session, boolean success) {}
    }

    public interface NavigationDelegate {
        default void onLocationChange(@NonNull GeckoSession session, @Nullable String url,
                @NonNull List<PermissionDelegate.ContentPermission> perms,
                @NonNull Boolean hasUserGesture) {}

        default void onCanGoBack(@NonNull GeckoSession session, boolean canGoBack) {}
    }

    public interface PermissionDelegate {
        class ContentPermission {}
    }

    public void open(GeckoRuntime runtime) {
        this.runtime = runtime;
    }

    public ProgressDelegate getProgressDelegate() {
        return progressDelegate;
    }

    public void setProgressDelegate(ProgressDelegate delegate) {
        progressDelegate = delegate;
    }

    public NavigationDelegate getNavigationDelegate() {
        return navigationDelegate;
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public void loadUri(String uri) {
        if (page == null) pendingUri = uri; else page.loadUrl(uri);
    }

    public void goBack() {
        if (page != null) page.goBack();
    }

    public void close() {
        if (port != null) port.disconnect();
        port = null;
        page = null;
    }

    /** Called by GeckoView: the page's events drive the delegates and the extensions' ports. */
    void attach(WebView view) {
        page = view;
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progressDelegate != null) progressDelegate.onPageStart(GeckoSession.this, url);
                if (navigationDelegate != null) {
                    // Here the permission list is always empty and the user-gesture flag is always
                    // false, whereas GeckoView passes the values that belong to the navigation.
                    navigationDelegate.onLocationChange(GeckoSession.this, url, new ArrayList<>(), false);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (navigationDelegate != null) {
                    navigationDelegate.onCanGoBack(GeckoSession.this, view.canGoBack());
                }
                // This stub always reports success as true, even when the page failed to load,
                // unlike GeckoView, which reports false for a failed load.
                if (progressDelegate != null) progressDelegate.onPageStop(GeckoSession.this, true);
                connectContentScripts(view);
            }
        });
        if (pendingUri != null) {
            view.loadUrl(pendingUri);
            pendingUri = null;
        }
    }

    private void connectContentScripts(WebView view) {
        if (runtime == null) return;
        if (port != null) port.disconnect();
        port = new WebExtension.Port(view);
        for (WebExtension ext : runtime.getWebExtensionController().installed) {
            if (ext.delegate != null) ext.delegate.onConnect(port);
        }
    }
}
