/*
 * Adapts the provider's create callback to the shared done function, passing a responseJson object
 * on success or an error name and message on failure.
 */
package inc.ajna.vilko;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.CreateCredentialException;

import app.tauri.plugin.JSObject;

import kotlin.jvm.functions.Function3;

public final class PasskeyPlugin$create$1$1 implements CredentialManagerCallback {
    public final Function3 done;
    public final PasskeyPlugin plugin;

    public PasskeyPlugin$create$1$1(Function3 done, PasskeyPlugin plugin) {
        this.done = done;
        this.plugin = plugin;
    }

    @Override
    public final void onError(Object obj) {
        CreateCredentialException e = (CreateCredentialException) obj;
        String errorName = PasskeyPlugin.errorName(plugin, e);
        CharSequence charSequence = e.getErrorMessage();
        String message;
        // Uses the text of getErrorMessage() when present, otherwise getType(), as the message.
        if (charSequence == null || (message = charSequence.toString()) == null) {
            message = e.getType();
        }
        done.invoke(null, errorName, message);
    }

    @Override
    public final void onResult(Object obj) {
        CreateCredentialResponse result = (CreateCredentialResponse) obj;
        // Only a CreatePublicKeyCredentialResponse result carries a responseJson; any other credential type is reported as
        // NotSupportedError instead of being passed on.
        boolean isPasskey = result instanceof CreatePublicKeyCredentialResponse;
        if (isPasskey) {
            String responseJson = ((CreatePublicKeyCredentialResponse) result).getRegistrationResponseJson();
            JSObject responseObject = new JSObject();
            responseObject.put("responseJson", responseJson);
            done.invoke(responseObject, null, null);
            return;
        }
        done.invoke(null, "NotSupportedError", "Credential Manager returned a non-passkey credential");
    }
}
