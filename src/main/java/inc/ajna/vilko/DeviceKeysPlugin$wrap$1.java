/*
 * Seals a caller value under the Keystore wrapping key with AES-GCM, binding in the caller's AAD.
 * It frames the output as version byte, IV, then ciphertext and tag, and resolves with it as
 * unpadded URL-safe base64. The decoded input bytes are zeroed whether sealing succeeds or fails.
 */
package inc.ajna.vilko;

import android.util.Base64;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

final class DeviceKeysPlugin$wrap$1 implements Callable<Object> {
   public final Invoke invoke;
   public final DeviceKeysPlugin plugin;

   public DeviceKeysPlugin$wrap$1(Invoke invoke, DeviceKeysPlugin plugin) {
      this.invoke = invoke;
      this.plugin = plugin;
   }

   @Override
   public final Object call() throws Exception {
      WrapArgs args = this.invoke.parseArgs(WrapArgs.class);
      byte[] raw = DeviceKeysPlugin.decodeBase64(this.plugin, args.getData());

      try {
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         // Passing true creates the key on the first wrap. No IV is supplied, so the cipher
         // generates a random one.
         cipher.init(Cipher.ENCRYPT_MODE, DeviceKeysPlugin.obtainWrappingKey(this.plugin, true));
         cipher.updateAAD(DeviceKeysPlugin.decodeBase64(this.plugin, args.getAad()));
         // ciphertext followed by the 16-byte tag
         byte[] payload = cipher.doFinal(raw);
         byte[] iv = cipher.getIV();
         // The framing reserves exactly 12 bytes for the IV, and unwrap reads exactly 12.
         if (iv.length != 12) {
            throw new IllegalStateException("unexpected IV length " + iv.length);
         }

         // For example, 16 raw bytes give a 32-byte payload (16 ciphertext plus 16 tag), so the
         // sealed value is 45 bytes.
         byte[] sealed = new byte[payload.length + 13];
         sealed[0] = 1;
         System.arraycopy(iv, 0, sealed, 1, iv.length);
         System.arraycopy(payload, 0, sealed, 13, payload.length);
         String data = Base64.encodeToString(sealed, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
         JSObject result = new JSObject();
         result.put("data", data);
         this.invoke.resolve(result);
      } finally {
         Arrays.fill(raw, 0, raw.length, (byte) 0);
      }

      return null;
   }
}
