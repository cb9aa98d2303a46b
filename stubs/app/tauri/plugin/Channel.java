// Stand-in for Tauri's Android runtime (app.tauri), which no registry serves: a channel the page
// passed as a command argument; what is sent on it reaches whoever invoked that command.
package app.tauri.plugin;

public final class Channel {
    public final Object id;
    private final Invoke.Caller caller;

    public Channel(Object id, Invoke.Caller caller) {
        this.id = id;
        this.caller = caller;
    }

    public void send(JSObject data) {
        caller.sent(id, data);
    }
}
