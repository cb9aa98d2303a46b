// Stand-in for Tauri's Android runtime (app.tauri), which no registry serves: one command call, its
// JSON arguments and the way back to whoever made it.
package app.tauri.plugin;

import java.lang.reflect.Field;

import org.json.JSONObject;

public final class Invoke {
    /** Whoever invoked the command: it hears the outcome and what is sent on its channels. */
    public interface Caller {
        void resolved(JSObject data);

        void rejected(String message, String code);

        void sent(Object channelId, JSObject data);
    }

    public final JSONObject args;
    private final Caller caller;

    public Invoke(JSONObject args, Caller caller) {
        this.args = args;
        this.caller = caller;
    }

    /** Fills the public fields of an @InvokeArg class from the arguments of the same name. */
    public <T> T parseArgs(Class<T> type) {
        try {
            T value = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                Object arg = args.opt(field.getName());
                if (arg == null || arg == JSONObject.NULL) {
                    continue;
                }
                field.set(value, field.getType() == Channel.class ? new Channel(arg, caller) : arg);
            }
            return value;
        } catch (ReflectiveOperationException error) {
            throw new IllegalArgumentException(error);
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        caller.resolved(data);
    }

    public void reject(String message, String code) {
        caller.rejected(message, code);
    }
}
