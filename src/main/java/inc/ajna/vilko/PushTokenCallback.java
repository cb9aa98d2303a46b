package inc.ajna.vilko;

import android.util.Log;

import app.tauri.plugin.Invoke;

import f2.o_2;

/**
 * d reports a failure to get a token. e handles completion of a token deletion.
 */
public final class PushTokenCallback implements f2.d_2, f2.c_2 {
    public final Invoke invoke;

    public PushTokenCallback(Invoke invoke) {
        this.invoke = invoke;
    }

    @Override // f2.d_2
    public final void d(Exception exc) {
        Invoke invoke = this.invoke;
        u3.h_2.e("$invoke", invoke);
        StringBuilder sb = new StringBuilder("FCM token unavailable: ");
        sb.append(exc.getMessage());
        Log.w("VilkoPush", sb.toString());
        String message = exc.getMessage();
        // getMessage can be null. The fallback keeps the invoke error text non-null, while the log
        // line shows "null".
        if (message == null) {
            message = "FCM token unavailable";
        }
        invoke.b(message, "TokenUnavailable");
    }

    @Override // f2.c_2
    public final void e(o_2 task) {
        Invoke invoke = this.invoke;
        u3.h_2.e("$invoke", invoke);
        u3.h_2.e("task", task);
        // The invoke succeeds whether or not the deletion worked. A failure is only logged.
        if (task.i()) {
            invoke.c();
            return;
        }
        StringBuilder sb = new StringBuilder("FCM token not deleted: ");
        Throwable error = task.f();
        sb.append(error != null ? error.getMessage() : null);
        Log.w("VilkoPush", sb.toString());
        invoke.c();
    }
}
