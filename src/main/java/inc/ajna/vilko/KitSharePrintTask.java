/*
 * Builds an offscreen WebView for printing, stores it in the plugin's printView field and loads
 * the share text into it as escaped monospace HTML. The view's client is built from the plugin and
 * page title. The invoke is resolved as soon as loading is started, or rejected if any step
 * throws.
 */
package inc.ajna.vilko;

import android.text.Html;
import android.webkit.WebView;

import app.tauri.plugin.Invoke;

public final class KitSharePrintTask implements Runnable {
   public final KitSharePlugin plugin;
   public final KitShareArgs args;
   public final Invoke invoke;
   public final String pageTitle;

   public KitSharePrintTask(KitSharePlugin plugin, KitShareArgs args, Invoke invoke, String pageTitle) {
      this.plugin = plugin;
      this.args = args;
      this.invoke = invoke;
      this.pageTitle = pageTitle;
   }

   @Override
   public final void run() {
      try {
         WebView view = plugin.printView = new WebView(plugin.activity);
         view.setWebViewClient(new KitSharePlugin$print$1$1(plugin, pageTitle));
         view.getSettings().setJavaScriptEnabled(false);
         // escapeHtml also writes a newline as the entity &#10;, so the replace below turns line
         // breaks into <br>: "a<b\nc" becomes "a&lt;b&#10;c", then "a&lt;b<br>c".
         String escaped = Html.escapeHtml(args.getText());
         view.loadDataWithBaseURL(null, "<!doctype html><meta charset=utf-8><body style=\"font-family:monospace;font-size:13pt;color:#000\">" + escaped.replace("&#10;", "<br>") + "</body>", "text/html", "utf-8", null);
         // Runs right after loading is queued, not after the page has finished loading.
         invoke.resolve();
      } catch (Exception e) {
         invoke.reject("printing is not available", null);
      }

   }
}
