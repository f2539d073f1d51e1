/*
 * Subclasses WebChromeClient without overrides, so its default behavior applies.
 */
package webview;

import android.webkit.WebChromeClient;

public class CustomWebChromeClient extends WebChromeClient {
}
