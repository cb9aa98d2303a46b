package inc.ajna.vilko;

import android.os.CancellationSignal;

import t3.q_2;

public final class PasskeyRequestTask implements Runnable {
    public final PasskeyPlugin plugin;
    public final PasskeyTimeoutTask timeoutTask;
    public final long timeoutMs;
    public final u3.i manager;
    public final String requestJson;
    public final CancellationSignal cancelSignal;
    public final q_2 callback;

    public PasskeyRequestTask(PasskeyPlugin plugin, PasskeyTimeoutTask timeoutTask, long timeoutMs, q_2 manager, String requestJson, CancellationSignal cancelSignal, q_2 callback) {
        this.plugin = plugin;
        this.timeoutTask = timeoutTask;
        this.timeoutMs = timeoutMs;
        // The manager is stored as u3.i and cast back to q_2 in run, so a q_2 that is not a u3.i
        // fails here with ClassCastException.
        this.manager = (u3.i) manager;
        this.requestJson = requestJson;
        this.cancelSignal = cancelSignal;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PasskeyPlugin plugin = this.plugin;
        PasskeyTimeoutTask timeoutTask = this.timeoutTask;
        long timeoutMs = this.timeoutMs;
        u3.i manager = this.manager;
        CancellationSignal cancelSignal = this.cancelSignal;
        q_2 callback = this.callback;
        String requestJson = this.requestJson;
        u3.h_2.e("$requestJson", requestJson);
        try {
            // The timeout is armed before the request starts, so a request that never answers
            // still ends after timeoutMs.
            plugin.handler.postDelayed(timeoutTask, timeoutMs);
            ((q_2) manager).f(requestJson, cancelSignal, callback);
        } catch (Exception e) {
            ((PasskeyPlugin$ceremony$done$1) callback).f(null, "NotSupportedError", "Credential Manager refused the request: " + e.getMessage());
        }
    }
}
