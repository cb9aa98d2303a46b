/*
 * Adapts the provider's get callback to the shared done function: a passkey credential is returned
 * as a responseJson object, anything else as an error name and message.
 */
package inc.ajna.vilko;

import R.n_2;

import S.k_2;

import app.tauri.plugin.JSObject;

import kotlin.jvm.functions.Function3;

public final class PasskeyPlugin$get$1$1 implements R.g_2 {
    public final Function3 done;
    public final PasskeyPlugin plugin;

    public PasskeyPlugin$get$1$1(Function3 callback, PasskeyPlugin plugin) {
        this.done = callback;
        this.plugin = plugin;
    }

    @Override
    public final void a(Object obj) {
        k_2 e = (k_2) obj;
        String errorName = PasskeyPlugin.errorName(plugin, e);
        CharSequence charSequence = e.g;
        String message;
        // The message falls back to e.a() when e.g is null.
        if (charSequence == null || (message = charSequence.toString()) == null) {
            message = e.a();
        }
        done.invoke(null, errorName, message);
    }

    @Override
    public final void onResult(Object obj) {
        n_2 result = (n_2) obj;
        // The credential is read from result.a; only an R.q_2 carries the JSON response, in its f
        // field.
        O1.a_2 credential = result.a;
        boolean isPasskey = credential instanceof R.q_2;
        Function3 callback = done;
        if (isPasskey) {
            String responseJson = ((R.q_2) credential).f;
            JSObject responseObject = new JSObject();
            responseObject.put("responseJson", responseJson);
            callback.invoke(responseObject, null, null);
            return;
        }
        // Other credential kinds are rejected as NotSupportedError, so callers always receive
        // either passkey JSON or an error.
        callback.invoke(null, "NotSupportedError", "Credential Manager returned a non-passkey credential");
    }
}
