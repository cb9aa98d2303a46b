/*
 * Observes the resume, pause and stop events, reading the plugin instance from each registered
 * handle. Create, start and destroy fall through to the interface's default empty methods.
 */
package inc.ajna.vilko;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Iterator;

/**
 * These lifecycle callbacks walk every handle registered in PluginManager.plugins, one pass per event.
 */
public final class TauriLifecycleObserver implements DefaultLifecycleObserver {
   @Override
   public final void onResume(LifecycleOwner owner) {
      // The iterator is raw, so each element must be cast to PluginHandle; a value of any other
      // type would throw ClassCastException.
      Iterator handles = PluginManager.plugins.values().iterator();

      while(handles.hasNext()) {
         Plugin plugin = ((PluginHandle)handles.next()).instance;
      }

   }

   @Override
   public final void onPause(LifecycleOwner owner) {
      // Same walk as onResume, over the map's values in iteration order.
      Iterator handles = PluginManager.plugins.values().iterator();

      while(handles.hasNext()) {
         Plugin plugin = ((PluginHandle)handles.next()).instance;
      }

   }

   @Override
   public final void onStop(LifecycleOwner owner) {
      // Same walk again; an empty map leaves the loop without any pass.
      Iterator handles = PluginManager.plugins.values().iterator();

      while(handles.hasNext()) {
         Plugin plugin = ((PluginHandle)handles.next()).instance;
      }

   }
}
