/*
 * Settles a plugin Invoke from Play services task callbacks. onFailure logs the exception message
 * under the VilkoPush tag and rejects the invoke with code TokenUnavailable, falling back to a
 * fixed message when the exception has none. onComplete resolves the invoke whether or not the
 * task succeeded, logging the failure cause first when it did not.
 */
package inc.ajna.vilko;

import android.util.Log;

import app.tauri.plugin.Invoke;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import kotlin.jvm.internal.Intrinsics;

/**
 * onFailure reports a failure to get a token. onComplete handles completion of a token deletion.
 */
public final class PushTokenCallback implements OnFailureListener, OnCompleteListener {
    public final Invoke invoke;

    public PushTokenCallback(Invoke invoke) {
        this.invoke = invoke;
    }

    @Override // OnFailureListener
    public final void onFailure(Exception exc) {
        Intrinsics.checkNotNullParameter(invoke, "$invoke");
        StringBuilder sb = new StringBuilder("FCM token unavailable: ");
        sb.append(exc.getMessage());
        Log.w("VilkoPush", sb.toString());
        String message = exc.getMessage();
        if (message == null) {
            message = "FCM token unavailable";
        }
        invoke.reject(message, "TokenUnavailable");
    }

    @Override // OnCompleteListener
    public final void onComplete(Task task) {
        Intrinsics.checkNotNullParameter(invoke, "$invoke");
        Intrinsics.checkNotNullParameter(task, "task");
        if (task.isSuccessful()) {
            invoke.resolve();
            return;
        }
        // A failed deletion is still resolved, so the caller sees success and only the log records
        // the failure, with null printed when the task carries no exception.
        StringBuilder sb = new StringBuilder("FCM token not deleted: ");
        Throwable error = task.getException();
        sb.append(error != null ? error.getMessage() : null);
        Log.w("VilkoPush", sb.toString());
        invoke.resolve();
    }
}
