package inc.ajna.vilko;

import android.app.Activity;
import android.webkit.WebView;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

/** Prints a text through the system print service, as a job named after the file name. */
@TauriPlugin
public final class KitSharePlugin extends Plugin {
    public final Activity activity;
    /** The page being printed; the print service only gets it once it has loaded. */
    public WebView printView;

    public KitSharePlugin(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Command
    public final void print(Invoke invoke) {
        KitShareArgs args = invoke.parseArgs(KitShareArgs.class);
        activity.runOnUiThread(new KitSharePrintTask(this, args, invoke, args.getFileName()));
    }
}
