package inc.ajna.vilko;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/** The page's web view; the Rust core loads and evaluates through it from any thread. */
public final class RustWebView extends WebView {
    public final String label;

    public RustWebView(Context context, String label) {
        super(context);
        this.label = label;
        setId(View.generateViewId());
        getSettings().setJavaScriptEnabled(true);
    }

    public final void loadHTMLMainThread(String html) {
        post(new WebViewLoadTask(this, html, 0));
    }

    public final void loadUrlMainThread(String url) {
        post(new WebViewLoadTask(this, url, 1));
    }

    /** Evaluates the script on the main thread and hands its result to Rust.onEval under id. */
    public final void evalScript(int id, String script) {
        post(() -> evaluateJavascript(script, new EvalResultCallback(this, id)));
    }
}
