/*
 * Loads content into a RustWebView when run. Kind 0 treats payload as HTML and passes it to
 * loadData as text/html with no encoding given, and any other kind treats payload as a URL for
 * loadUrl.
 */
package inc.ajna.vilko;

import kotlin.jvm.internal.Intrinsics;

public final class WebViewLoadTask implements Runnable {
    public final int kind;
    public final RustWebView view;
    public final String payload;

    public WebViewLoadTask(RustWebView view, String payload, int kind) {
        this.kind = kind;
        this.view = view;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // The null checks on the view and payload run before any load is attempted.
                Intrinsics.checkNotNullParameter(view, "this$0");
                Intrinsics.checkNotNullParameter(payload, "$html");
                view.loadData(payload, "text/html", null);
                return;
            default:
                Intrinsics.checkNotNullParameter(view, "this$0");
                Intrinsics.checkNotNullParameter(payload, "$url");
                view.loadUrl(payload);
                return;
        }
    }
}
