// Stand-in for Tauri's Android runtime (app.tauri), which no registry serves: a loaded plugin.
package app.tauri.plugin;

public final class PluginHandle {
    public final Plugin instance;

    public PluginHandle(Plugin plugin) {
        this.instance = plugin;
    }
}
