package inc.ajna.vilko;

import android.webkit.ValueCallback;

/**
 * The requestId pairs this result with its evaluation when it is passed to Rust.onEval with the
 * view's label.
 */
public final class EvalResultCallback implements ValueCallback {
    public final RustWebView webView;
    public final int requestId;

    public EvalResultCallback(RustWebView webView, int requestId) {
        this.webView = webView;
        this.requestId = requestId;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String value = (String) obj;
        int marker = RustWebView.INIT_MARKER;
        RustWebView rustWebView = this.webView;
        u3.h_2.e("this$0", rustWebView);
        String label = rustWebView.label;
        u3.h_2.b(value);
        Rust.onEval(label, this.requestId, value);
    }
}
