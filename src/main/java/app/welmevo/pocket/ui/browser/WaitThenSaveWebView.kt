/*
 * Exposes BrowserActivity's waitForContentThenSave as an internal suspending extension that only
 * delegates to it.
 */
package app.welmevo.pocket.ui.browser

internal suspend fun BrowserActivity.waitThenSaveWebView() {
    waitForContentThenSave()
}
