/*
 * Passes the string result of a JavaScript evaluation to Rust.onEval together with the web view's
 * label and the request id fixed at construction; the label is read when the result arrives, not
 * when the callback is built.
 */
package inc.ajna.vilko;

import android.webkit.ValueCallback;

import kotlin.jvm.internal.Intrinsics;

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
        Intrinsics.checkNotNullParameter(webView, "this$0");
        String label = webView.label;
        // A null result fails this check with NullPointerException and never reaches Rust.onEval.
        Intrinsics.checkNotNull(value);
        Rust.onEval(label, this.requestId, value);
    }
}
