/*
 * Gives up on a passkey request that has not settled by the time it runs. The done flag is
 * supplied from outside, so other holders of the same flag can mark the request finished.
 * compareAndSet lets this task act only while the flag is still false and sets it in the same
 * step, so this path rejects the invoke at most once. When it wins, it logs a warning, cancels the
 * signal, stamps the plugin's lastCeremonyTime and rejects with NotAllowedError.
 */
package inc.ajna.vilko;

import android.os.CancellationSignal;
import android.os.SystemClock;
import android.util.Log;

import app.tauri.plugin.Invoke;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PasskeyTimeoutTask implements Runnable {
    public final AtomicBoolean done;
    public final String operation;
    public final long timeoutMs;
    public final CancellationSignal signal;
    public final PasskeyPlugin plugin;
    public final Invoke invoke;

    public PasskeyTimeoutTask(AtomicBoolean done, String operation, long timeoutMs, CancellationSignal signal, PasskeyPlugin plugin, Invoke invoke) {
        this.done = done;
        this.operation = operation;
        this.timeoutMs = timeoutMs;
        this.signal = signal;
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.done.compareAndSet(false, true)) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.operation);
            sb.append(": no answer after ");
            sb.append(this.timeoutMs);
            sb.append("ms, cancelling");
            Log.w("VilkoPasskey", sb.toString());
            this.signal.cancel();
            // uptimeMillis stops during deep sleep, so this stamp can only be compared with other
            // uptime readings.
            this.plugin.lastCeremonyTime = SystemClock.uptimeMillis();
            this.invoke.reject("The passkey request got no answer", "NotAllowedError");
        }
    }
}
