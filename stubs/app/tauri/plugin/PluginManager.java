// Stand-in for Tauri's Android runtime (app.tauri), which no registry serves: loads plugins and
// runs their @Command methods by name.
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
    public static final PluginManager INSTANCE = new PluginManager();
    /** The activity that registered the launchers. */
    public static Activity activity;
    /** Loaded plugins by name. */
    public static final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    /** Activity-result launcher. */
    public static ActivityResultLauncher startActivityForResultLauncher;
    /** Permissions launcher. */
    public static ActivityResultLauncher requestPermissionsLauncher;
    /** What waits for the next launcher result. */
    public static Runnable pending;

    public void load(WebView webView, String name, Plugin plugin) {
        plugins.put(name, new PluginHandle(plugin));
        plugin.load(webView);
    }

    public void runCommand(String name, String command, Invoke invoke) {
        PluginHandle handle = plugins.get(name);
        if (handle == null) {
            invoke.reject("no plugin " + name, null);
            return;
        }
        for (Method method : handle.instance.getClass().getMethods()) {
            if (method.getName().equals(command) && method.isAnnotationPresent(Command.class)) {
                Plugin.call(handle.instance, method, invoke);
                return;
            }
        }
        invoke.reject("no command " + command + " in " + name, null);
    }
}
