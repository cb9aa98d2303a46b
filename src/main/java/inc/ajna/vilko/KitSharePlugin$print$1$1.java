/*
 * Prints a page once it has finished loading. It takes the print service from the plugin's
 * activity and starts a job named pageTitle, using the view's own print adapter and default
 * attributes.
 */
package inc.ajna.vilko;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Once the text page has loaded, hands it to the print service under the page title. */
public final class KitSharePlugin$print$1$1 extends WebViewClient {
    public final KitSharePlugin plugin;
    public final String pageTitle;

    public KitSharePlugin$print$1$1(KitSharePlugin plugin, String pageTitle) {
        this.plugin = plugin;
        this.pageTitle = pageTitle;
    }

    /**
     * Each finished load of the view this client is set on starts one more job.
     */
    @Override
    public final void onPageFinished(WebView view, String url) {
        PrintManager printManager = (PrintManager) plugin.activity.getSystemService(Context.PRINT_SERVICE);
        printManager.print(pageTitle, view.createPrintDocumentAdapter(pageTitle), new PrintAttributes.Builder().build());
    }
}
