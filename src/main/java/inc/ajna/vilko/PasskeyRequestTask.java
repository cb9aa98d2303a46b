package inc.ajna.vilko;

import android.os.CancellationSignal;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class PasskeyRequestTask implements Runnable {
    public final PasskeyPlugin plugin;
    public final PasskeyTimeoutTask timeoutTask;
    public final long timeoutMs;
    public final Lambda manager;
    public final String requestJson;
    public final CancellationSignal cancelSignal;
    public final Function3 callback;

    public PasskeyRequestTask(PasskeyPlugin plugin, PasskeyTimeoutTask timeoutTask, long timeoutMs, Function3 manager, String requestJson, CancellationSignal cancelSignal, Function3 callback) {
        this.plugin = plugin;
        this.timeoutTask = timeoutTask;
        this.timeoutMs = timeoutMs;
        // The manager is stored as Lambda and cast back to Function3 in run, so a Function3 that is not a Lambda
        // fails here with ClassCastException.
        this.manager = (Lambda) manager;
        this.requestJson = requestJson;
        this.cancelSignal = cancelSignal;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PasskeyPlugin plugin = this.plugin;
        PasskeyTimeoutTask timeoutTask = this.timeoutTask;
        long timeoutMs = this.timeoutMs;
        Lambda manager = this.manager;
        CancellationSignal cancelSignal = this.cancelSignal;
        Function3 callback = this.callback;
        String requestJson = this.requestJson;
        Intrinsics.checkNotNullParameter(requestJson, "$requestJson");
        try {
            // The timeout is armed before the request starts, so a request that never answers
            // still ends after timeoutMs.
            plugin.handler.postDelayed(timeoutTask, timeoutMs);
            ((Function3) manager).invoke(requestJson, cancelSignal, callback);
        } catch (Exception e) {
            ((PasskeyPlugin$ceremony$done$1) callback).invoke(null, "NotSupportedError", "Credential Manager refused the request: " + e.getMessage());
        }
    }
}
