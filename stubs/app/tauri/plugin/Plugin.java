// Stand-in for Tauri's Android runtime (app.tauri), which no registry serves: the base of the
// app's plugins, with the permission flow through the launcher that TauriActivity registers.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import app.tauri.annotation.Permission;
import app.tauri.annotation.TauriPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class Plugin {
    private final Activity activity;

    public Plugin(Activity activity) {
        this.activity = activity;
    }

    public void load(WebView webView) {
    }

    public void onNewIntent(Intent intent) {
    }

    /**
     * Asks for the permissions behind the aliases, then calls the plugin's callback method with
     * the same Invoke: at once when all are held, else once the user has answered.
     */
    public void requestPermissionForAliases(String[] aliases, Invoke invoke, String callbackName) {
        ArrayList<String> permissions = new ArrayList<>();
        for (Permission permission : getClass().getAnnotation(TauriPlugin.class).permissions()) {
            if (Arrays.asList(aliases).contains(permission.alias())) {
                permissions.addAll(Arrays.asList(permission.strings()));
            }
        }
        Runnable callback = () -> {
            try {
                call(this, getClass().getDeclaredMethod(callbackName, Invoke.class), invoke);
            } catch (NoSuchMethodException error) {
                invoke.reject("no permission callback " + callbackName, null);
            }
        };
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                PluginManager.pending = callback;
                PluginManager.requestPermissionsLauncher.launch(permissions.toArray(new String[0]));
                return;
            }
        }
        callback.run();
    }

    /** Runs a command or callback method; what it throws rejects the call. */
    static void call(Plugin plugin, Method method, Invoke invoke) {
        try {
            method.setAccessible(true);
            method.invoke(plugin, invoke);
        } catch (InvocationTargetException error) {
            invoke.reject(String.valueOf(error.getCause().getMessage()), null);
        } catch (IllegalAccessException error) {
            invoke.reject(error.getMessage(), null);
        }
    }
}
