/*
 * Keeps the per-tag preview map encrypted at rest. save seals the JSON with an AES-GCM key held in
 * the Android Keystore and stores IV plus ciphertext as Base64 in the "vilko_push_previews"
 * preferences; loadPreviews reverses this, and getRoom reads one tag into a Room. The key is
 * created only by save, and clear deletes it together with the stored blob. All instance methods
 * are synchronized on the single INSTANCE, so reads and writes do not interleave; the static
 * getOrCreateKey is outside that lock.
 */
package inc.ajna.vilko;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PreviewVault {

    /**
     * Shared instance whose monitor serializes every save, load and clear.
     */
    public static final PreviewVault INSTANCE = new PreviewVault();

    public final synchronized void clear(Context context) {
        context.getSharedPreferences("vilko_push_previews", Context.MODE_PRIVATE).edit().clear().commit();
        // Keystore failures are swallowed, so clear returns normally once the preferences are
        // wiped, even if the key could not be deleted.
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("vilko_push_previews_v1");
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when nothing is stored, the key is missing, the blob is too short or the tag is
     * absent; decryption and JSON failures propagate as the declared exceptions.
     */
    public final synchronized Room getRoom(Context context, String tag) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject previews = loadPreviews(context);
        JSONObject roomObject = previews != null ? previews.optJSONObject(tag) : null;
        if (roomObject == null) {
            return null;
        }
        // Missing k or m arrays become empty lists, so a Room may have no keys or members, and a
        // missing g gives "".
        JSONArray keyArray = roomObject.optJSONArray("k");
        if (keyArray == null) {
            keyArray = new JSONArray();
        }
        JSONArray memberArray = roomObject.optJSONArray("m");
        if (memberArray == null) {
            memberArray = new JSONArray();
        }
        final String groupId = roomObject.optString("g");
        IntRange keyRange = RangesKt.until(0, keyArray.length());
        final ArrayList keys = new ArrayList();
        Iterator keyIterator = keyRange.iterator();
        // Walks the indices of the key array; elements that are not JSON objects are skipped.
        while (((IntProgressionIterator) keyIterator).hasNext()) {
            JSONObject keyObject = keyArray.optJSONObject(((IntProgressionIterator) keyIterator).nextInt());
            PushPreview.Key key = null;
            if (keyObject != null) {
                long epoch = keyObject.optLong("e");
                String encodedKey = keyObject.optString("k");
                // Stored keys must be URL-safe Base64; malformed text makes Base64.decode throw
                // IllegalArgumentException.
                byte[] decoded = Base64.decode(encodedKey, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                key = new PushPreview.Key(epoch, decoded);
            }
            if (key != null) {
                keys.add(key);
            }
        }
        IntRange memberRange = RangesKt.until(0, memberArray.length());
        final ArrayList members = new ArrayList();
        Iterator memberIterator = memberRange.iterator();
        while (((IntProgressionIterator) memberIterator).hasNext()) {
            JSONObject memberObject = memberArray.optJSONObject(((IntProgressionIterator) memberIterator).nextInt());
            PushPreview.Member member = null;
            if (memberObject != null) {
                String encodedKey = memberObject.optString("k");
                byte[] decoded = Base64.decode(encodedKey, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                String name = memberObject.optString("n");
                member = new PushPreview.Member(decoded, name);
            }
            if (member != null) {
                members.add(member);
            }
        }
        return new Room(groupId, keys, members);
    }

    public final synchronized void save(Context context, JSONObject previews) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // An empty map deletes both the blob and the key instead of sealing an empty object, so a
        // later load returns null.
        if (previews.length() == 0) {
            clear(context);
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Because the key requires randomized encryption, the cipher picks a fresh IV on each
        // save, which getIV reads back.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(true));
        byte[] iv = cipher.getIV();
        String json = previews.toString();
        byte[] bytes = json.getBytes(Charsets.UTF_8);
        byte[] sealed = cipher.doFinal(bytes);
        // Stored layout: IV followed by the GCM ciphertext.
        byte[] result = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, result, iv.length, sealed.length);
        // commit writes synchronously and replaces the previous blob.
        context.getSharedPreferences("vilko_push_previews", Context.MODE_PRIVATE).edit().putString("sealed", Base64.encodeToString(result, Base64.NO_WRAP)).commit();
    }

    /**
     * Returns the existing keystore key, or null when it is absent and create is false, so loading
     * never makes a key; otherwise it generates a 256-bit AES key for GCM without padding under
     * the same alias.
     */
    public static SecretKey getOrCreateKey(boolean create) throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey secretKey = (SecretKey) keyStore.getKey("vilko_push_previews_v1", null);
        if (secretKey != null) {
            return secretKey;
        }
        if (!create) {
            return null;
        }
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("vilko_push_previews_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(256);
        KeyGenParameterSpec spec = builder.setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(true).setUserAuthenticationRequired(false).build();
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        keyGenerator.init(spec);
        return keyGenerator.generateKey();
    }

    public final synchronized JSONObject loadPreviews(Context context) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String stored = context.getSharedPreferences("vilko_push_previews", Context.MODE_PRIVATE).getString("sealed", null);
        if (stored == null) {
            return null;
        }
        SecretKey existingKey = getOrCreateKey(false);
        if (existingKey == null) {
            return null;
        }
        byte[] decoded = Base64.decode(stored, Base64.NO_WRAP);
        // Anything shorter than the 12-byte IV plus one byte counts as no data; a longer blob that
        // fails authentication makes doFinal throw an AEADBadTagException, which is a
        // BadPaddingException.
        if (decoded.length < 13) {
            return null;
        }
        // The first 12 bytes are the GCM IV.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Decrypts with a 128-bit authentication tag and the IV taken from the blob's first 12
        // bytes.
        cipher.init(Cipher.DECRYPT_MODE, existingKey, new GCMParameterSpec(128, decoded, 0, 12));
        byte[] plain = cipher.doFinal(decoded, 12, decoded.length - 12);
        // Decoded with the same charset, UTF-8, that save used to encode.
        return new JSONObject(new String(plain, Charsets.UTF_8));
    }

    /**
     * Decoded view of one tag's entry: the group id plus lists of PushPreview.Key and
     * PushPreview.Member.
     */
    public static final class Room {
        public final String groupId;
        public final ArrayList keys;
        public final ArrayList members;

        public Room(String groupId, ArrayList keys, ArrayList members) {
            this.groupId = groupId;
            this.keys = keys;
            this.members = members;
        }
    }
}
