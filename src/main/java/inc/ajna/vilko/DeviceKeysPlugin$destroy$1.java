/*
 * Deletes the wrapping key from the Android Keystore if it exists and resolves with no payload.
 * Afterwards unwrap rejects with KeyUnavailable, and the next ensure or wrap generates a new key.
 */
package inc.ajna.vilko;

import app.tauri.plugin.Invoke;

import java.security.KeyStore;
import java.util.concurrent.Callable;

final class DeviceKeysPlugin$destroy$1 implements Callable<Object> {
   public final Invoke invoke;

   public DeviceKeysPlugin$destroy$1(Invoke invoke, DeviceKeysPlugin plugin) {
      this.invoke = invoke;
   }

   @Override
   public final Object call() throws Exception {
      KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
      keyStore.load(null);
      // Checking first means destroy also resolves normally when there is no key to remove.
      if (keyStore.containsAlias(DeviceKeysPlugin.WRAPPING_KEY_ALIAS)) {
         keyStore.deleteEntry(DeviceKeysPlugin.WRAPPING_KEY_ALIAS);
      }

      this.invoke.resolve();
      return null;
   }
}
