/*
 * Adapts the provider's create callback to the shared done function, passing a responseJson object
 * on success or an error name and message on failure.
 */
package inc.ajna.vilko;

import app.tauri.plugin.JSObject;

import kotlin.jvm.functions.Function3;

public final class PasskeyPlugin$create$1$1 implements R.g_2 {
    public final Function3 done;
    public final PasskeyPlugin plugin;

    public PasskeyPlugin$create$1$1(Function3 callback, PasskeyPlugin plugin) {
        this.done = callback;
        this.plugin = plugin;
    }

    @Override
    public final void a(Object obj) {
        S.c_2 e = (S.c_2) obj;
        String errorName = PasskeyPlugin.errorName(plugin, e);
        CharSequence charSequence = e.g;
        String message;
        // Uses the text of e.g when present, otherwise e.a(), as the message.
        if (charSequence == null || (message = charSequence.toString()) == null) {
            message = e.a();
        }
        done.invoke(null, errorName, message);
    }

    @Override
    public final void onResult(Object obj) {
        R.c_2 result = (R.c_2) obj;
        // Only an R.f_2 result carries a responseJson; any other credential type is reported as
        // NotSupportedError instead of being passed on.
        boolean isPasskey = result instanceof R.f_2;
        Function3 callback = done;
        if (isPasskey) {
            String responseJson = ((R.f_2) result).a;
            JSObject responseObject = new JSObject();
            responseObject.put("responseJson", responseJson);
            callback.invoke(responseObject, null, null);
            return;
        }
        callback.invoke(null, "NotSupportedError", "Credential Manager returned a non-passkey credential");
    }
}
