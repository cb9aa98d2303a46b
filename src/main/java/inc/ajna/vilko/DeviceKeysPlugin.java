package inc.ajna.vilko;

import android.app.Activity;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.concurrent.Callable;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

@TauriPlugin
public final class DeviceKeysPlugin extends Plugin {
    /**
     * Changing the alias leaves the old key in place, and values sealed under it no longer open.
     */
    static final String WRAPPING_KEY_ALIAS = "vilko.device-keys.wallet-wrapping-key.v1";
    private static final int AES_KEY_SIZE_BITS = 256;

    public DeviceKeysPlugin(Activity activity) {
        super(activity);
    }

    /**
     * Ensures the non-extractable AES key exists in the Android Keystore, generating it on first
     * use; raw key material never crosses the bridge.
     */
    @Command
    public final void ensure(Invoke invoke) {
        runGuarded(invoke, new DeviceKeysPlugin$ensure$1(invoke, this));
    }

    /**
     * Seals the base64-encoded raw value: AES-256-GCM under the wrapping key with the AAD bound in,
     * output framed as `[0x01 version | 12-byte IV | ciphertext | 16-byte tag]`, base64-encoded.
     */
    @Command
    public final void wrap(Invoke invoke) {
        runGuarded(invoke, new DeviceKeysPlugin$wrap$1(invoke, this));
    }

    /**
     * Opens a sealed value back to the base64-encoded raw value. A GCM tag mismatch (tampered
     * bundle or value opened under another AAD) surfaces as OperationError; a missing or
     * invalidated key as KeyUnavailable.
     */
    @Command
    public final void unwrap(Invoke invoke) {
        runGuarded(invoke, new DeviceKeysPlugin$unwrap$1(invoke, this));
    }

    /** Removes the wrapping key. */
    @Command
    public final void destroy(Invoke invoke) {
        runGuarded(invoke, new DeviceKeysPlugin$destroy$1(invoke, this));
    }

    /**
     * Looks up the wrapping key, optionally generating it. Generation prefers a StrongBox-backed
     * key and falls back to a regular Keystore key when that fails.
     */
    public static final SecretKey obtainWrappingKey(DeviceKeysPlugin plugin, boolean canCreate)
            throws GeneralSecurityException, IOException {
        // The Android Keystore must be loaded, with a null parameter, before any lookup.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // This returns null when no entry exists under the alias, which the caller uses to decide
        // whether to create one.
        SecretKey key = (SecretKey) keyStore.getKey(WRAPPING_KEY_ALIAS, null);
        if (key != null) {
            return key;
        }
        if (!canCreate) {
            return null;
        }
        // StrongBox can only be requested on API 28 and later, so older devices go straight to a
        // regular key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return createWrappingKey(true);
            } catch (Exception error) {
                // StrongBox generation failed; fall back to a regular key below
            }
        }
        // Also reached when StrongBox generation throws for any reason, so a device without
        // StrongBox still gets a key.
        return createWrappingKey(false);
    }

    public static SecretKey createWrappingKey(boolean strongBox) throws InvalidAlgorithmParameterException,
        NoSuchAlgorithmException,
        NoSuchProviderException {
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
            WRAPPING_KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(AES_KEY_SIZE_BITS)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true);
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            spec.setIsStrongBoxBacked(true);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(spec.build());
        return generator.generateKey();
    }

    /**
     * Decodes URL-safe, unwrapped, unpadded base64. Malformed input throws
     * IllegalArgumentException, which runGuarded reports as InvalidInput.
     */
    public static final byte[] decodeBase64(DeviceKeysPlugin plugin, String encoded) {
        return Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Each command resolves its own Invoke; the block's return value is ignored. Catch order
     * matters: KeyPermanentlyInvalidatedException is a GeneralSecurityException, so it must come
     * before the final Exception catch.
     */
    public static void runGuarded(Invoke invoke, Callable<?> block) {
        try {
            block.call();
        } catch (DkException error) {
            invoke.reject(error.getMessage(), error.code);
        } catch (KeyPermanentlyInvalidatedException error) {
            invoke.reject(
                "the Keystore invalidated the wrapping key",
                "KeyUnavailable"
            );
        } catch (IllegalArgumentException error) {
            String message = error.getMessage();
            invoke.reject(message != null ? message : "invalid input", "InvalidInput");
        } catch (Exception error) {
            // any other failure is reported with its type and message
            invoke.reject(error.getClass().getSimpleName() + ": " + error.getMessage(), "UnknownError");
        }
    }

    /**
     * Carries the reject code, such as OperationError or KeyUnavailable, alongside the message.
     */
    public static final class DkException extends Exception {
        public final String code;

        public DkException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
