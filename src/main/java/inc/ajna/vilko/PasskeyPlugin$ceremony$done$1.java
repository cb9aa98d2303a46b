/*
 * Settles a passkey ceremony's Invoke once: whichever caller reaches it first wins, and later
 * calls do nothing.
 */
package inc.ajna.vilko;

import android.os.SystemClock;
import android.util.Log;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

final class PasskeyPlugin$ceremony$done$1 extends Lambda implements Function3 {
    public final AtomicBoolean completed;
    public final PasskeyPlugin plugin;
    public final PasskeyTimeoutTask timeoutTask;
    public final String operation;
    public final Invoke invoke;

    public PasskeyPlugin$ceremony$done$1(AtomicBoolean completed, PasskeyPlugin plugin, PasskeyTimeoutTask timeoutTask, String operation, Invoke invoke) {
        super(3);
        this.completed = completed;
        this.plugin = plugin;
        this.timeoutTask = timeoutTask;
        this.operation = operation;
        this.invoke = invoke;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        JSObject result = (JSObject) obj;
        String code = (String) obj2;
        String message = (String) obj3;
        // compareAndSet flips the shared flag only for the first caller, so the Invoke is never
        // resolved and rejected twice.
        if (completed.compareAndSet(false, true)) {
            // Cancels the pending timeout on the handler so it cannot fire after the call is
            // settled.
            plugin.handler.removeCallbacks(timeoutTask);
            // Recorded at settle time, so runCeremony spaces the next start 1.5 s from this
            // moment.
            plugin.lastCeremonyTime = SystemClock.uptimeMillis();
            // A non-null result means success; otherwise code and message become the rejection's
            // error name and text.
            if (result != null) {
                Log.i("VilkoPasskey", operation.concat(": ok"));
                invoke.resolve(result);
            } else {
                Log.w("VilkoPasskey", operation + ": " + code + ": " + message);
                invoke.reject(message, code);
            }
        }
        return Unit.INSTANCE;
    }
}
