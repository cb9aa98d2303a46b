/*
 * Builds log tags: with no parts it returns Tauri, and tag("a", "b") gives Tauri/a/b.
 */
package inc.ajna.vilko;

import android.text.TextUtils;

public final class Logger {
    public static final class Companion {
        public static String tag(String... values) {
            if (values.length == 0) {
                return "Tauri";
            }
            return "Tauri/" + TextUtils.join("/", values);
        }
    }
}
