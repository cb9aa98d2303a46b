/*
 * Forwards each lifecycle event it overrides to a matching static call on Rust; onDestroy keeps
 * the interface's empty default.
 */
package inc.ajna.vilko;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class WryLifecycleObserver implements DefaultLifecycleObserver {
   /**
    * One shared object, since the observer keeps no state of its own.
    */
   public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

   @Override
   public final void onResume(LifecycleOwner owner) {
      Rust.resume();
   }

   @Override
   public final void onCreate(LifecycleOwner owner) {
      Rust.create();
      // Runs only after Rust.create has returned.
      Rust.wryCreate();
   }

   @Override
   public final void onPause(LifecycleOwner owner) {
      Rust.pause();
   }

   @Override
   public final void onStart(LifecycleOwner owner) {
      Rust.start();
   }

   @Override
   public final void onStop(LifecycleOwner owner) {
      Rust.stop();
   }
}
