// Stand-in for a passkey provider (a sign-in service that androidx.credentials reaches through the
// manifest's androidx.credentials.CREDENTIAL_PROVIDER_KEY): it keeps the credentials it creates in
// memory, per relying party, and answers WebAuthn JSON with no signatures.
package passkeys;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalPasskeyProvider implements CredentialProvider {
    /** rp id → the last credential created for it: {id, userId}. */
    static final Map<String, JSONObject> credentials = new ConcurrentHashMap<>();

    public LocalPasskeyProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal,
                                   Executor executor, CredentialManagerCallback callback) {
        try {
            JSONObject options = new JSONObject(((CreatePublicKeyCredentialRequest) request).getRequestJson());
            byte[] id = new byte[16];
            new SecureRandom().nextBytes(id);
            String credentialId = encode(id);
            credentials.put(options.getJSONObject("rp").getString("id"), new JSONObject()
                    .put("id", credentialId).put("userId", options.getJSONObject("user").getString("id")));
            // The reply has only clientDataJSON under response; a WebAuthn create reply also
            // carries an attestationObject, which this one lacks.
            String json = response(credentialId, "webauthn.create", options.getString("challenge"), new JSONObject()).toString();
            executor.execute(() -> callback.onResult(new CreatePublicKeyCredentialResponse(json)));
        } catch (JSONException | ClassCastException error) {
            executor.execute(() -> callback.onError(new CreateCredentialUnknownException(error.getMessage())));
        }
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
                                Executor executor, CredentialManagerCallback callback) {
        try {
            // The first option whose rpId has a stored credential answers; its allowCredentials
            // list is never read, whereas a WebAuthn authenticator offers only the credentials
            // listed there.
            for (CredentialOption option : request.getCredentialOptions()) {
                JSONObject options = new JSONObject(((GetPublicKeyCredentialOption) option).getRequestJson());
                JSONObject credential = credentials.get(options.getString("rpId"));
                if (credential != null) {
                    // The get reply holds userHandle and clientDataJSON but no authenticatorData,
                    // which a WebAuthn assertion reply requires.
                    String json = response(credential.getString("id"), "webauthn.get", options.getString("challenge"),
                            new JSONObject().put("userHandle", credential.getString("userId"))).toString();
                    executor.execute(() -> callback.onResult(new GetCredentialResponse(new PublicKeyCredential(json))));
                    return;
                }
            }
            executor.execute(() -> callback.onError(new NoCredentialException("no passkey for this site")));
        } catch (JSONException | ClassCastException error) {
            executor.execute(() -> callback.onError(new GetCredentialUnknownException(error.getMessage())));
        }
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal, Executor executor,
                                  CredentialManagerCallback callback) {
        executor.execute(() -> callback.onResult(null));
    }

    private static JSONObject response(String credentialId, String type, String challenge, JSONObject response)
            throws JSONException {
        // clientDataJSON holds only type and challenge; in WebAuthn it also names the origin,
        // which relying parties compare with their own.
        String clientData = new JSONObject().put("type", type).put("challenge", challenge).toString();
        response.put("clientDataJSON", encode(clientData.getBytes(StandardCharsets.UTF_8)));
        return new JSONObject().put("id", credentialId).put("rawId", credentialId).put("type", "public-key")
                .put("authenticatorAttachment", "platform").put("response", response);
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
