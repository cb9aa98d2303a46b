/*
 * Base activity that ties a Tauri app's plugins to the Android lifecycle. On first creation it
 * stores itself in PluginManager.b and registers three activity-result launchers, keeping two of
 * them in PluginManager.d and PluginManager.e. New intents are then handed to every plugin held in
 * PluginManager.c. The lifecycle overrides are final except onCreate, so subclasses can extend
 * only creation.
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
        return PluginManager.a;
    }

    @Override
    public final boolean isDefaultHandlingEnabled() {
        return false;
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        Intrinsics.checkNotNullParameter(configuration, "newConfig");
        super.onConfigurationChanged(configuration);
        for (PluginHandle pluginHandle : PluginManager.c.values()) {
            Plugin plugin = pluginHandle.a;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getLifecycle().addObserver(new TauriLifecycleObserver());
        // Only the first instance to get here registers the launchers; while PluginManager.b holds
        // an activity that is not finishing, any later onCreate skips registration entirely.
        if (PluginManager.b != null && !PluginManager.b.isFinishing()) {
            return;
        }
        PluginManager.b = this;
        // Registration sits in onCreate because result launchers must be registered before the
        // activity is started; the launcher from the middle call is not kept anywhere.
        PluginManager.d = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallback(20));
        registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new ResultCallback(21));
        PluginManager.e = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ResultCallback(22));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // A later instance registers anew, so this one's launchers are let go with it.
        if (PluginManager.b == this) {
            PluginManager.b = null;
            PluginManager.d = null;
            PluginManager.e = null;
        }
        PluginManager pluginManager = PluginManager.a;
        for (PluginHandle pluginHandle : PluginManager.c.values()) {
            pluginHandle.a.getClass();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // Calls onNewIntent with the intent on each plugin, after the activity's own handling in super has
        // run.
        for (PluginHandle pluginHandle : PluginManager.c.values()) {
            pluginHandle.a.onNewIntent(intent);
        }
    }

    @Override
    public final void onRestart() {
        super.onRestart();
        PluginManager pluginManager = PluginManager.a;
        for (PluginHandle pluginHandle : PluginManager.c.values()) {
            pluginHandle.a.getClass();
        }
    }
}
