/*
 * Turns window insets into CSS custom properties and a keyboard margin for the main activity's web
 * view. System bar and display cutout insets are converted to CSS pixels and written as --sat,
 * --sab, --sal and --sar. When the keyboard is visible with a positive height, the bottom inset
 * becomes 0 and the web view's bottom margin takes the keyboard height instead. The style is
 * pushed into the page only when the CSS string differs from the one last stored on the activity,
 * and the insets are then passed on to ViewCompat's default handling.
 */
package inc.ajna.vilko;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * One object serves two callback interfaces, and the delegate's type depends on which one is
 * called: onSuccess casts it to Function1, and onApplyWindowInsets casts it to MainActivity.
 */
public final class WindowInsetsHandler implements OnApplyWindowInsetsListener, OnSuccessListener {
    /**
     * Cast on every call, so a handler built with the wrong type fails only when that callback
     * fires.
     */
    public final Object delegate;

    public WindowInsetsHandler(Object o) {
        this.delegate = o;
    }

    @Override // OnSuccessListener
    public final void onSuccess(Object obj) {
        Function1 function1 = (Function1) this.delegate;
        Intrinsics.checkNotNullParameter(function1, "$tmp0");
        function1.invoke(obj);
    }

    @Override // OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        MainActivity mainActivity = (MainActivity) this.delegate;
        Intrinsics.checkNotNullParameter(view, "view");
        // Bars and cutout are combined so content clears a notch as well as the status and
        // navigation bars.
        Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Intrinsics.checkNotNullExpressionValue(barInsets, "getInsets(...)");
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        Intrinsics.checkNotNullExpressionValue(imeInsets, "getInsets(...)");
        boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
        // A visible keyboard with a zero bottom inset is treated as hidden, which keeps the bar
        // inset and a zero margin.
        boolean imeShown = imeVisible && imeInsets.bottom > 0;
        float density = mainActivity.getResources().getDisplayMetrics().density;
        // While the keyboard is shown the bottom margin takes its height, so the CSS bottom inset is 0
        int bottomInset = imeShown ? 0 : barInsets.bottom;
        StringBuilder sb = new StringBuilder("--sat:");
        sb.append(MainActivity.toCssPx(barInsets.top, density));
        sb.append(";--sab:");
        sb.append(MainActivity.toCssPx(bottomInset, density));
        sb.append(";--sal:");
        sb.append(MainActivity.toCssPx(barInsets.left, density));
        sb.append(";--sar:");
        sb.append(MainActivity.toCssPx(barInsets.right, density));
        String css = sb.toString();
        WebView webView = mainActivity.webView;
        if (webView != null) {
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            // Only margin-capable layout params can carry the keyboard offset; other params skip
            // the margin update, but the CSS is still compared and posted.
            ViewGroup.MarginLayoutParams marginLayoutParams = layoutParams instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) layoutParams : null;
            if (marginLayoutParams != null) {
                // Example: a 900 px keyboard gives a 900 px bottom margin while --sab is 0; when
                // it hides, the margin drops to 0 and --sab returns to the bar inset.
                int bottomMargin = imeShown ? imeInsets.bottom : 0;
                // setLayoutParams, which requests a new layout, is called only when the margin
                // changes, so repeated passes with the same keyboard state leave the layout alone.
                if (marginLayoutParams.bottomMargin != bottomMargin) {
                    marginLayoutParams.bottomMargin = bottomMargin;
                    webView.setLayoutParams(marginLayoutParams);
                }
            }
            // The new string is stored before the post, so a second pass with the same insets
            // skips the script even if the first has not run yet.
            if (!Intrinsics.areEqual(css, mainActivity.insetsCss)) {
                mainActivity.insetsCss = css;
                // JSONObject.quote turns the CSS into a quoted, escaped JavaScript string literal.
                // The script is posted to the web view's queue rather than run during the insets
                // pass, its result is discarded, and assigning cssText replaces the root element's
                // entire inline style.
                webView.post(() -> webView.evaluateJavascript("document.documentElement.style.cssText=" + JSONObject.quote(css), null));
            }
        }
        return ViewCompat.onApplyWindowInsets(view, insets);
    }
}
