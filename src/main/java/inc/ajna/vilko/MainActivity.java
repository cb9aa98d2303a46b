/*
 * Turns on edge-to-edge drawing and keeps a CSS rule with safe-area variables up to date from the
 * system-bar insets. It exposes this rule to page JavaScript as VilkoInsets.css(). The insets
 * listener writes the string on the UI thread, and the JavaScript interface reads it from its own
 * thread.
 */
package inc.ajna.vilko;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public final class MainActivity extends TauriActivity {
  public WebView webView;

  /**
   * The field is volatile because JavaScript interface calls run off the UI thread. It stays empty
   * until the first insets pass.
   */
  public volatile String insetsCss = "";

  /** Converts a length in physical pixels to a CSS pixel value. */
  public static final String toCssPx(int px, float density) {
    // For example, 84 physical pixels at density 2.625 gives 32px.
    return Math.round(px / density) + "px";
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Edge-to-edge is enabled before super.onCreate so the window is set up to draw under the
    // system bars before content is created.
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
  }

  @Override
  public final void onWebViewCreate(RustWebView webView) {
    this.webView = webView;
    webView.addJavascriptInterface(new InsetsBridge(), "VilkoInsets");

    View decorView = getWindow().getDecorView();
    ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, windowInsets) -> {
      Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
      float density = view.getResources().getDisplayMetrics().density;

      this.insetsCss =
          ":root {\n"
              + "    --safe-area-top: " + toCssPx(insets.top, density) + ";\n"
              + "    --safe-area-right: " + toCssPx(insets.right, density) + ";\n"
              + "    --safe-area-left: " + toCssPx(insets.left, density) + ";\n"
              + "    --safe-area-bottom: " + toCssPx(insets.bottom, density) + ";\n"
              + "}";
      // Returning the insets unconsumed lets child views still receive them.
      return windowInsets;
    });

    // This forces an immediate insets pass so the CSS is filled in without waiting for a layout
    // change.
    ViewCompat.requestApplyInsets(getWindow().getDecorView());
  }

  public final class InsetsBridge {
    @JavascriptInterface
    public final String css() {
      return insetsCss;
    }
  }
}
