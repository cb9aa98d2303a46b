package inc.ajna.vilko;

import N.I;
import N.g0_2;
import N.n_2;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import t3.l_2;

/**
 * One object serves two callback interfaces, and the delegate's type depends on which one is
 * called: b casts it to l_2, and m casts it to MainActivity.
 */
public final class WindowInsetsHandler implements n_2, f2.e_2 {
    public final Object delegate;

    public WindowInsetsHandler(Object o) {
        this.delegate = o;
    }

    @Override // f2.e_2
    public final void b(Object obj) {
        l_2 function1 = (l_2) this.delegate;
        u3.h_2.e("$tmp0", function1);
        function1.j(obj);
    }

    @Override // N.n_2
    public final g0_2 m(View view, g0_2 insets) {
        MainActivity mainActivity = (MainActivity) this.delegate;
        int zeroValue = MainActivity.ZERO_VALUE;
        u3.h_2.e("view", view);
        F.c_2 barInsets = insets.a.f(135);
        u3.h_2.d("getInsets(...)", barInsets);
        F.c_2 imeInsets = insets.a.f(8);
        u3.h_2.d("getInsets(...)", imeInsets);
        boolean imeVisible = insets.a.o(8);
        // The keyboard counts as shown only if it is reported visible and also has a nonzero
        // bottom inset.
        boolean imeShown = imeVisible && imeInsets.d > 0;
        float density = mainActivity.getResources().getDisplayMetrics().density;
        // While the keyboard is shown the bottom margin takes its height, so the CSS bottom inset is 0
        int bottomInset = imeShown ? 0 : barInsets.d;
        StringBuilder sb = new StringBuilder("--sat:");
        sb.append(MainActivity.toCssPx(barInsets.b, density));
        sb.append(";--sab:");
        sb.append(MainActivity.toCssPx(bottomInset, density));
        sb.append(";--sal:");
        sb.append(MainActivity.toCssPx(barInsets.a, density));
        sb.append(";--sar:");
        sb.append(MainActivity.toCssPx(barInsets.c, density));
        String css = sb.toString();
        WebView webView = mainActivity.webView;
        if (webView != null) {
            ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
            ViewGroup.MarginLayoutParams marginLayoutParams = layoutParams instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) layoutParams : null;
            if (marginLayoutParams != null) {
                int bottomMargin = imeShown ? imeInsets.d : 0;
                // setLayoutParams requests a new layout, so it is called only when the margin
                // actually changes.
                if (marginLayoutParams.bottomMargin != bottomMargin) {
                    marginLayoutParams.bottomMargin = bottomMargin;
                    webView.setLayoutParams(marginLayoutParams);
                }
            }
            // The CSS is posted only when it differs from the last one cached, so repeated inset
            // passes with the same values post nothing. With no WebView, nothing is cached and a
            // later pass still posts.
            if (!u3.h_2.a(css, mainActivity.insetsCss)) {
                mainActivity.insetsCss = css;
                webView.post(new app.tauri.dialog.a_2(webView, mainActivity, css, 3));
            }
        }
        return I.h(view, insets);
    }
}
