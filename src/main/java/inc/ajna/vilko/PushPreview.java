/*
 * Opens encrypted, signed notification previews and turns them into notification text.
 * decryptPreview decodes the envelope, finds the preview key by key id and decrypts with AES-GCM.
 * It then finds the signer among the given members by a public-key fingerprint, checks the
 * signature over buildSignedData, and validates the padded JSON and its age. Each checked failure
 * returns a Result with no Shown and a reason naming the step that failed. formatText renders a
 * successful Shown according to the preview level.
 */
package inc.ajna.vilko;

import android.util.Base64;

import com.google.crypto.tink.subtle.Ed25519Verify;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgressionIterator;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushPreview {
    /**
     * Placed first in every signed message, so bytes signed under a different prefix do not verify
     * here.
     */
    public static final byte[] magic;

    static {
        byte[] bytes = "vilko push preview v2".getBytes(Charsets.US_ASCII);
        magic = bytes;
    }

    /**
     * Opens a preview envelope and checks who signed it.
     *
     * The envelope is 365 bytes: version 2, an 8-byte key id, a 12-byte GCM nonce and the
     * AES-GCM ciphertext. Its plaintext holds a 256-byte padded blob, the first 8 bytes of the
     * SHA-256 of the signer's public key and a 64-byte signature over the blob. The blob is a
     * 2-byte length, the JSON text and zero padding. Previews older than 30 minutes or more
     * than 5 minutes ahead of [now] are "stale".
     */
    public static Result decryptPreview(String envelope, String sessionId, ArrayList keys,
                                       ArrayList members, long now) throws NoSuchAlgorithmException {
        Key found;
        byte[] rawEnvelope;
        try {
            rawEnvelope = Base64.decode(envelope, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (IllegalArgumentException unused) {
            return new Result(null, "shape");
        }
        // 365 = 1 version byte + 8 key id + 12 nonce + 344 ciphertext, and the ciphertext is the
        // 328-byte plaintext plus a 16-byte tag; any other length or version gives shape.
        if (rawEnvelope.length == 365 && rawEnvelope[0] == 2) {
            // The key id is read big-endian from bytes 1 to 8.
            long keyId = ByteBuffer.wrap(rawEnvelope, 1, 8).getLong();
            Iterator it = keys.iterator();
            while (true) {
                if (!it.hasNext()) {
                    found = null;
                    break;
                }
                Object candidate = it.next();
                // The first key with a matching id is used; later keys with the same id are never
                // tried.
                if (((Key) candidate).keyId == keyId) {
                    found = (Key) candidate;
                    break;
                }
            }
            Key key = found;
            if (key == null) {
                return new Result(null, "no key");
            }
            byte[] plain;
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag length matches the 16 tag bytes, and the nonce is bytes 9 to 20.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.secret, "AES"), new GCMParameterSpec(128, rawEnvelope, 9, 12));
                // The version byte and key id are authenticated as AAD, so changing either makes
                // doFinal throw and the result is tag.
                cipher.updateAAD(rawEnvelope, 0, 9);
                plain = cipher.doFinal(rawEnvelope, 21, rawEnvelope.length - 21);
            } catch (GeneralSecurityException unused) {
                return new Result(null, "tag");
            }
            // The 328 plaintext bytes split as blob 0-255, fingerprint 256-263 and signature
            // 264-327.
            byte[] plainBlob = Arrays.copyOfRange(plain, 0, 256);
            byte[] senderFingerprint = Arrays.copyOfRange(plain, 256, 264);
            byte[] signature = Arrays.copyOfRange(plain, 264, 328);
            Iterator memberIterator = members.iterator();
            Member member = null;
            while (true) {
                if (!memberIterator.hasNext()) {
                    break;
                }
                Member candidate = (Member) memberIterator.next();
                // Keys that are not 32 bytes are skipped without being hashed.
                if (candidate.publicKey.length != 32) {
                    continue;
                }
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(candidate.publicKey);
                byte[] fingerprint = Arrays.copyOf(digest, 8);
                // The first member whose 8-byte SHA-256 prefix matches is taken as signer; two
                // members sharing those bytes resolve to the earlier one in the list.
                if (Arrays.equals(fingerprint, senderFingerprint)) {
                    member = candidate;
                    break;
                }
            }
            if (member == null) {
                return new Result(null, "signer");
            }
            try {
                // The signed data binds the session id and key id to the blob, so a valid blob
                // presented under another session or key id fails here.
                new Ed25519Verify(member.publicKey).verify(signature, PushPreview.buildSignedData(sessionId, keyId, plainBlob));
            } catch (GeneralSecurityException unused) {
                return new Result(null, "signature");
            }
            // The length is big-endian: bytes 0x01 0x2C give 300, and 300 + 2 > 256 rejects it;
            // the largest accepted length is 254.
            int jsonLength = (plainBlob[0] & 255) << 8 | plainBlob[1] & 255;
            if (jsonLength + 2 > 256) {
                return new Result(null, "plaintext");
            }
            // everything after the JSON text must be zero padding
            Iterable padding = RangesKt.until(jsonLength + 2, 256);
            // For a 100-byte JSON text the padding is bytes 102 to 255; one non-zero byte there
            // gives plaintext.
            if (!(padding instanceof Collection) || !((Collection) padding).isEmpty()) {
                Iterator paddingIterator = padding.iterator();
                while (true) {
                    IntProgressionIterator rangeIterator = (IntProgressionIterator) paddingIterator;
                    if (!rangeIterator.hasNext()) {
                        break;
                    } else if (plainBlob[rangeIterator.nextInt()] != 0) {
                        return new Result(null, "plaintext");
                    }
                }
            }
            JSONObject json = null;
            try {
                Charset charset = Charsets.UTF_8;
                // Exactly jsonLength bytes after the prefix are decoded; text that is not a JSON
                // object gives plaintext.
                String jsonString = new String(plainBlob, 2, jsonLength, charset);
                json = new JSONObject(jsonString);
            } catch (JSONException unused2) {
                json = null;
            }
            if (json == null) {
                return new Result(null, "plaintext");
            }
            String text = json.optString("t");
            String kind = json.optString("k");
            // A missing or non-numeric ts becomes -1, which, like an empty k, sends the preview to
            // plaintext.
            long timestamp = json.optLong("ts", -1);
            if (kind.length() != 0 && timestamp >= 0) {
                // Times are in milliseconds: 1800000 is 30 minutes back and 300000 is 5 minutes
                // ahead; with now at 2000000, ts 100000 is 1900000 old and stale, while ts 2250000
                // is 250000 ahead and shown.
                if (now - timestamp <= 1800000 && timestamp - now <= 300000) {
                    // The name shown comes from the local member list, not from the signed JSON.
                    String senderName = member.senderName;
                    Shown shown = new Shown(senderName, text, kind);
                    return new Result(shown, "shown");
                }
                return new Result(null, "stale");
            }
            return new Result(null, "plaintext");
        }
        return new Result(null, "shape");
    }

    /** The bytes a sender signs: the magic, the length-prefixed session id, the key id and the blob. */
    public static byte[] buildSignedData(String sessionId, long keyId, byte[] blob) {
        byte[] idText = sessionId.getBytes(Charsets.UTF_8);
        byte[] prefix = PushPreview.magic;
        // For a 3-byte session id and a 256-byte blob the buffer is magic length + 2 + 3 + 8 + 256
        // bytes, filled exactly by the puts below.
        ByteBuffer buffer = ByteBuffer.allocate(prefix.length + 2 + idText.length + 8 + blob.length);
        buffer.put(prefix);
        // The length prefix fixes where the session id ends, so different session ids cannot
        // produce the same bytes by shifting that boundary.
        buffer.putShort((short) idText.length);
        buffer.put(idText);
        buffer.putLong(keyId);
        buffer.put(blob);
        return buffer.array();
    }

    /** The notification text for a preview; the "name" level shows only who sent it. */
    public static String formatText(Shown shown, String previewLevel) {
        String text = shown.text;
        String name = shown.name;
        String kind = shown.kind;
        // ring comes before the level check, so a call reads "Sender is calling" even at the name
        // level.
        if (kind.equals("ring")) {
            return name.concat(" is calling");
        }
        if (previewLevel.equals("name")) {
            return "New message from ".concat(name);
        }
        // The fixed phrase is used only when the text is exactly "sent a file"; other file texts
        // fall through, for example to "Sender: report.pdf".
        if (kind.equals("file") && text.equals("sent a file")) {
            return name.concat(" sent a file");
        }
        return name + ": " + text;
    }

    /** A preview key held on this device. */
    public static final class Key {
        public final long keyId;
        /**
         * Used as given by SecretKeySpec, so its length of 16, 24 or 32 bytes selects the AES key
         * size.
         */
        public final byte[] secret;

        public Key(long keyId, byte[] secret) {
            this.keyId = keyId;
            this.secret = secret;
        }
    }

    /** A possible sender: its public signing key and the name shown for it. */
    public static final class Member {
        /**
         * Must be exactly 32 bytes to take part in the signer lookup.
         */
        public final byte[] publicKey;
        public final String senderName;

        public Member(byte[] publicKey, String senderName) {
            this.publicKey = publicKey;
            this.senderName = senderName;
        }
    }

    /** [shown] is set only on success; [why] names the outcome. */
    public static final class Result {
        public final Shown shown;
        public final String why;

        public Result(Shown shown, String why) {
            this.shown = shown;
            this.why = why;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Result)) {
                return false;
            }
            Result result = (Result) o;
            if (!Intrinsics.areEqual(shown, result.shown)) {
                return false;
            }
            if (!Intrinsics.areEqual(why, result.why)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            Shown value = shown;
            // shown may be null and then counts as 0; why is hashed directly.
            int result = (value == null ? 0 : value.hashCode()) * 31;
            return why.hashCode() + result;
        }

        @Override
        public final String toString() {
            return "Result(shown=" + shown + ", why=" + why + ")";
        }
    }

    /** A verified preview: the sender's local name, the text and its kind. */
    public static final class Shown {
        public final String name;
        public final String text;
        public final String kind;

        public Shown(String name, String text, String kind) {
            this.name = name;
            this.text = text;
            this.kind = kind;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Shown)) {
                return false;
            }
            Shown shown = (Shown) o;
            if (!Intrinsics.areEqual(name, shown.name)) {
                return false;
            }
            if (!Intrinsics.areEqual(text, shown.text)) {
                return false;
            }
            if (!Intrinsics.areEqual(kind, shown.kind)) {
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // All three fields enter the hash in the order equals compares them.
            int result = name.hashCode() * 31;
            result = (text.hashCode() + result) * 31;
            return kind.hashCode() + result;
        }

        @Override
        public final String toString() {
            return "Shown(name=" + name + ", text=" + text + ", kind=" + kind + ")";
        }
    }
}
