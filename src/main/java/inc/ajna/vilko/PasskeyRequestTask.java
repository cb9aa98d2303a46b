/*
 * Starts a passkey request behind a timeout. run schedules timeoutTask on the plugin's handler
 * after timeoutMs, then calls startRequest with the request JSON, the cancellation signal and the
 * callback. If either step throws, the callback receives a null result, the name NotSupportedError
 * and a message carrying the exception text.
 */
package inc.ajna.vilko;

import android.os.CancellationSignal;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

public final class PasskeyRequestTask implements Runnable {
    public final PasskeyPlugin plugin;
    public final PasskeyTimeoutTask timeoutTask;
    public final long timeoutMs;
    public final Function3 startRequest;
    public final String requestJson;
    public final CancellationSignal cancelSignal;
    public final Function3 callback;

    public PasskeyRequestTask(PasskeyPlugin plugin, PasskeyTimeoutTask timeoutTask, long timeoutMs, Function3 startRequest, String requestJson, CancellationSignal cancelSignal, Function3 callback) {
        this.plugin = plugin;
        this.timeoutTask = timeoutTask;
        this.timeoutMs = timeoutMs;
        this.startRequest = startRequest;
        this.requestJson = requestJson;
        this.cancelSignal = cancelSignal;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Intrinsics.checkNotNullParameter(requestJson, "$requestJson");
        try {
            // The timeout is posted first, so it stays scheduled even when startRequest throws and
            // the callback reports the error.
            plugin.handler.postDelayed(timeoutTask, timeoutMs);
            startRequest.invoke(requestJson, cancelSignal, callback);
        } catch (Exception e) {
            callback.invoke(null, "NotSupportedError", "Credential Manager refused the request: " + e.getMessage());
        }
    }
}
