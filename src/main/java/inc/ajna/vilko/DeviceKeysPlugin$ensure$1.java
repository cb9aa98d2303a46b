package inc.ajna.vilko;

import app.tauri.plugin.Invoke;

import java.util.concurrent.Callable;

/**
 * Runs the ensure command: it looks up the wrapping key, generates one if none exists, and then
 * resolves. Any failure propagates to runGuarded, which turns it into a rejection.
 */
final class DeviceKeysPlugin$ensure$1 implements Callable<Object> {
   public final DeviceKeysPlugin plugin;
   public final Invoke invoke;

   public DeviceKeysPlugin$ensure$1(Invoke invoke, DeviceKeysPlugin plugin) {
      this.plugin = plugin;
      this.invoke = invoke;
   }

   @Override
   public final Object call() throws Exception {
      // The returned key is discarded here; the call only matters for its side effect of making
      // sure the key exists.
      DeviceKeysPlugin.obtainWrappingKey(this.plugin, true);
      this.invoke.resolve();
      return null;
   }
}
