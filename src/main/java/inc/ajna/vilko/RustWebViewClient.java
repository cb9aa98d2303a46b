package inc.ajna.vilko;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps the host of the page being loaded; Ipc reports it with every message. */
public final class RustWebViewClient extends WebViewClient {
    public volatile String cachedHost;

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        cachedHost = Uri.parse(url).getHost();
        super.onPageStarted(view, url, favicon);
    }
}
