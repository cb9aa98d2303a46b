/*
 * Exposes postMessage to page JavaScript and forwards each non-null message to Rust.ipc, together
 * with the webview id and the client's cachedHost.
 */
package inc.ajna.vilko;

import android.webkit.JavascriptInterface;

public final class Ipc {
  public final RustWebView webView;
  public final RustWebViewClient webViewClient;

  public Ipc(RustWebView webView, RustWebViewClient webViewClient) {
    this.webView = webView;
    this.webViewClient = webViewClient;
  }

  @JavascriptInterface
  public final void postMessage(String message) {
    // Null messages are silently dropped.
    if (message != null) {
      Rust.ipc(webView.getId(), webViewClient.cachedHost, message);
    }
  }
}
