/*
 * Formats each key byte as two lowercase hex digits for storage, so a byte of -1 becomes "ff" and
 * intentKey can parse the 64-digit text back.
 */
package inc.ajna.vilko;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PushNotifications$intentKey$2 extends Lambda implements Function1 {
    public static final PushNotifications$intentKey$2 instance = new PushNotifications$intentKey$2(1);

    /** Formats one byte as two lowercase hex digits. */
    @Override
    public final Object invoke(Object value) {
        return String.format("%02x", ((Number) value).byteValue());
    }

    public PushNotifications$intentKey$2(int arity) {
        super(arity);
    }
}
