/*
 * Adapts the provider's get callback to the shared done function: a passkey credential is returned
 * as a responseJson object, anything else as an error name and message.
 */
package inc.ajna.vilko;

import androidx.credentials.Credential;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.GetCredentialException;

import app.tauri.plugin.JSObject;

import kotlin.jvm.functions.Function3;

public final class PasskeyPlugin$get$1$1 implements CredentialManagerCallback {
    public final Function3 done;
    public final PasskeyPlugin plugin;

    public PasskeyPlugin$get$1$1(Function3 done, PasskeyPlugin plugin) {
        this.done = done;
        this.plugin = plugin;
    }

    @Override
    public final void onError(Object obj) {
        GetCredentialException e = (GetCredentialException) obj;
        String errorName = PasskeyPlugin.errorName(plugin, e);
        CharSequence charSequence = e.getErrorMessage();
        String message;
        // The message falls back to getType() when getErrorMessage() is null.
        if (charSequence == null || (message = charSequence.toString()) == null) {
            message = e.getType();
        }
        done.invoke(null, errorName, message);
    }

    @Override
    public final void onResult(Object obj) {
        GetCredentialResponse result = (GetCredentialResponse) obj;
        // The credential is read from getCredential(); only a PublicKeyCredential carries the JSON
        // response, in getAuthenticationResponseJson().
        Credential credential = result.getCredential();
        boolean isPasskey = credential instanceof PublicKeyCredential;
        if (isPasskey) {
            String responseJson = ((PublicKeyCredential) credential).getAuthenticationResponseJson();
            JSObject responseObject = new JSObject();
            responseObject.put("responseJson", responseJson);
            done.invoke(responseObject, null, null);
            return;
        }
        // Other credential kinds are rejected as NotSupportedError, so callers always receive
        // either passkey JSON or an error.
        done.invoke(null, "NotSupportedError", "Credential Manager returned a non-passkey credential");
    }
}
