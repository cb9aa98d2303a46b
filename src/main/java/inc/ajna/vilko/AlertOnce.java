package inc.ajna.vilko;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * The per-tag "alerted at" table kept in the alerted_at preference as comma-joined tag:millis
 * entries. A tag alerts again only once ALERT_WINDOW_MS has passed since it last alerted; entries
 * older than that are dropped as the table is updated.
 */
public final class AlertOnce {
    public static final long ALERT_WINDOW_MS = 60000L;

    /** Reads the stored table; a missing value or a malformed entry gives no entry. */
    public static Map<String, Long> decode(String stored) {
        HashMap<String, Long> table = new HashMap<>();
        if (stored == null) {
            return table;
        }
        for (String entry : stored.split(",")) {
            int colon = entry.lastIndexOf(':');
            if (colon <= 0) {
                continue;
            }
            try {
                table.put(entry.substring(0, colon), Long.parseLong(entry.substring(colon + 1)));
            } catch (NumberFormatException ignored) {
            }
        }
        return table;
    }

    /** Returns whether the tag may alert now, and the table to store afterwards. */
    public static Pair<Boolean, Map<String, Long>> check(Map<String, Long> table, String tag, long now) {
        HashMap<String, Long> updated = new HashMap<>();
        for (Map.Entry<String, Long> entry : table.entrySet()) {
            if (now - entry.getValue() < ALERT_WINDOW_MS) {
                updated.put(entry.getKey(), entry.getValue());
            }
        }
        boolean alert = !updated.containsKey(tag);
        if (alert) {
            updated.put(tag, now);
        }
        return new Pair<>(alert, updated);
    }
}
