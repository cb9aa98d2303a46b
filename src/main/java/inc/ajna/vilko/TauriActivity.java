/*
 * Base activity that ties a Tauri app's plugins to the Android lifecycle. On first creation it
 * stores itself in PluginManager.activity and registers three activity-result launchers, keeping
 * two of them in PluginManager.startActivityForResultLauncher and
 * PluginManager.requestPermissionsLauncher. New intents are then handed to every plugin held in
 * PluginManager.plugins. The lifecycle overrides are final except onCreate, so subclasses can
 * extend only creation.
 */
package inc.ajna.vilko;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContracts;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import callbacks.ResultCallback;

import kotlin.jvm.internal.Intrinsics;

public abstract class TauriActivity extends WryActivity {
    public final PluginManager getPluginManager() {
        return PluginManager.INSTANCE;
    }

    @Override
    public final boolean isDefaultHandlingEnabled() {
        return false;
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        Intrinsics.checkNotNullParameter(configuration, "newConfig");
        super.onConfigurationChanged(configuration);
        for (PluginHandle pluginHandle : PluginManager.plugins.values()) {
            Plugin plugin = pluginHandle.instance;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getLifecycle().addObserver(new TauriLifecycleObserver());
        // Only the first instance to get here registers the launchers; while PluginManager.activity
        // holds an activity that is not finishing, any later onCreate skips registration entirely.
        if (PluginManager.activity != null && !PluginManager.activity.isFinishing()) {
            return;
        }
        PluginManager.activity = this;
        // Registration sits in onCreate because result launchers must be registered before the
        // activity is started; the launcher from the middle call is not kept anywhere.
        PluginManager.startActivityForResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallback(20));
        registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ResultCallback(21));
        PluginManager.requestPermissionsLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ResultCallback(22));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A later instance registers anew, so this one's launchers are let go with it.
        if (PluginManager.activity == this) {
            PluginManager.activity = null;
            PluginManager.startActivityForResultLauncher = null;
            PluginManager.requestPermissionsLauncher = null;
        }
        for (PluginHandle pluginHandle : PluginManager.plugins.values()) {
            pluginHandle.instance.getClass();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // Calls onNewIntent with the intent on each plugin, after the activity's own handling in super has
        // run.
        for (PluginHandle pluginHandle : PluginManager.plugins.values()) {
            pluginHandle.instance.onNewIntent(intent);
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        for (PluginHandle pluginHandle : PluginManager.plugins.values()) {
            pluginHandle.instance.getClass();
        }
    }
}
