// Stand-in for Tauri's Android runtime (app.tauri), which no registry serves: one command call, its
// JSON arguments and the way back to whoever made it.
package app.tauri.plugin;

import java.lang.reflect.Method;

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

    /** Fills an @InvokeArg class through its setters from the arguments of the same name. */
    public <T> T parseArgs(Class<T> type) {
        try {
            T value = type.getDeclaredConstructor().newInstance();
            for (Method setter : type.getMethods()) {
                String name = setter.getName();
                if (!name.startsWith("set") || setter.getParameterCount() != 1) {
                    continue;
                }
                Object arg = args.opt(Character.toLowerCase(name.charAt(3)) + name.substring(4));
                if (arg != null && arg != JSONObject.NULL) {
                    setter.invoke(value, setter.getParameterTypes()[0] == Channel.class ? new Channel(arg, caller) : arg);
                }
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
