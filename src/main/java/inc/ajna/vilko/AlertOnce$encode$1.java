/*
 * Turns one map entry into key:value by string joining, the form that AlertOnce.decode splits at
 * the last colon; INSTANCE holds no state, so one shared instance serves every call.
 */
package inc.ajna.vilko;

import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** Writes one table entry as tag:millis. */
final class AlertOnce$encode$1 extends Lambda implements Function1 {
    public static final AlertOnce$encode$1 INSTANCE = new AlertOnce$encode$1();

    public AlertOnce$encode$1() {
        super(1);
    }

    @Override
    public final Object invoke(Object value) {
        Map.Entry entry = (Map.Entry) value;
        return entry.getKey() + ":" + entry.getValue();
    }
}
