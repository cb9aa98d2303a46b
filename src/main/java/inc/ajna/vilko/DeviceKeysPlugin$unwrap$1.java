/*
 * Opens a value sealed by the wrap command. It decodes the value, checks the version byte and
 * minimum length, and rebuilds the GCM parameters from the embedded IV. It then authenticates
 * against the caller's AAD and resolves with the plaintext as unpadded URL-safe base64. Framing
 * and tag failures are thrown as DkException, which runGuarded turns into rejections with codes.
 */
package inc.ajna.vilko;

import android.util.Base64;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class DeviceKeysPlugin$unwrap$1 implements Callable<Object> {
   public final Invoke invoke;
   public final DeviceKeysPlugin plugin;

   public DeviceKeysPlugin$unwrap$1(Invoke invoke, DeviceKeysPlugin plugin) {
      this.invoke = invoke;
      this.plugin = plugin;
   }

   @Override
   public final Object call() throws Exception {
      WrapArgs args = this.invoke.parseArgs(WrapArgs.class);
      byte[] sealed = DeviceKeysPlugin.decodeBase64(this.plugin, args.getData());
      // at least the version byte, the 12-byte IV and the 16-byte tag
      if (sealed.length < 29 || sealed[0] != 1) {
         throw new DeviceKeysPlugin.DkException("OperationError", "the sealed value is malformed");
      }
      // Passing false reports a missing key instead of generating a new one.
      SecretKey key = DeviceKeysPlugin.obtainWrappingKey(this.plugin, false);
      if (key == null) {
         throw new DeviceKeysPlugin.DkException("KeyUnavailable", "the wrapping key is gone; reopen the wallet with the passkey");
      }
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The IV is read from bytes 1 to 12 of the sealed value, and the tag length is 128 bits.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 1, 12));
      // The AAD must match the bytes given to wrap; any difference shows up as a tag failure in
      // doFinal.
      cipher.updateAAD(DeviceKeysPlugin.decodeBase64(this.plugin, args.getAad()));

      byte[] raw;
      try {
         // Ciphertext and tag start at offset 13 (one version byte plus the 12-byte IV). For
         // example, a 45-byte sealed value passes 32 bytes here and yields 16 plaintext bytes.
         raw = cipher.doFinal(sealed, 13, sealed.length - 13);
      } catch (AEADBadTagException error) {
         throw new DeviceKeysPlugin.DkException("OperationError", "the sealed value does not open under this key and AAD");
      }

      try {
         String data = Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
         JSObject result = new JSObject();
         result.put("data", data);
         this.invoke.resolve(result);
      } finally {
         // The plaintext buffer is zeroed after encoding, even when resolve throws.
         Arrays.fill(raw, 0, raw.length, (byte) 0);
      }

      return null;
   }
}
