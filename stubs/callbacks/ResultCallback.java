// Stand-in for Tauri's Android runtime, which no registry serves: the result callback of the
// launchers TauriActivity registers (20 activity result, 21 intent sender, 22 permissions). Each
// result resumes what waits for it.
package callbacks;

import androidx.activity.result.ActivityResultCallback;

import app.tauri.plugin.PluginManager;

public final class ResultCallback implements ActivityResultCallback {
    public final int kind;

    public ResultCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void onActivityResult(Object result) {
        Runnable pending = PluginManager.pending;
        PluginManager.pending = null;
        if (pending != null) {
            pending.run();
        }
    }
}
