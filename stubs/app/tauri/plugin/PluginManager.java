// Stand-in for Tauri's Android runtime (app.tauri), which no registry serves: loads plugins and
// runs their @Command methods by name. The field names are those the app's code reads.
package app.tauri.plugin;

import android.app.Activity;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;

import app.tauri.annotation.Command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginManager {
    public static final PluginManager a = new PluginManager();
    /** The activity that registered the launchers. */
    public static Activity b;
    /** Loaded plugins by name. */
    public static final Map<String, PluginHandle> c = new LinkedHashMap<>();
    /** Activity-result launcher. */
    public static ActivityResultLauncher d;
    /** Permissions launcher. */
    public static ActivityResultLauncher e;
    /** What waits for the next launcher result. */
    public static Runnable pending;

    public void load(WebView webView, String name, Plugin plugin) {
        c.put(name, new PluginHandle(plugin));
        plugin.load(webView);
    }

    public void runCommand(String name, String command, Invoke invoke) {
        PluginHandle handle = c.get(name);
        if (handle == null) {
            invoke.reject("no plugin " + name, null);
            return;
        }
        for (Method method : handle.a.getClass().getMethods()) {
            if (method.getName().equals(command) && method.isAnnotationPresent(Command.class)) {
                Plugin.call(handle.a, method, invoke);
                return;
            }
        }
        invoke.reject("no command " + command + " in " + name, null);
    }
}
