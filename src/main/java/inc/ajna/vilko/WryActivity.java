package inc.ajna.vilko;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

/**
 * Creates the page's RustWebView with its two clients and the ipc bridge, ties the activity's
 * lifecycle to the Rust core and loads the start page.
 */
public abstract class WryActivity extends ComponentActivity {
    public static final String START_URL = "https://tauri.localhost/";

    /** Called once the web view exists and its start page is on its way. */
    public void onWebViewCreate(RustWebView webView) {
    }

    /** Whether the activity keeps the platform's own handling of keys and navigation. */
    public boolean isDefaultHandlingEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);
        RustWebView webView = new RustWebView(this, "main");
        RustWebViewClient webViewClient = new RustWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new RustWebChromeClient(this));
        webView.addJavascriptInterface(new Ipc(webView, webViewClient), "ipc");
        setContentView(webView);
        webView.loadUrlMainThread(START_URL);
        onWebViewCreate(webView);
    }
}
