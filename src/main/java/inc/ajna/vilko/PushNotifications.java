/*
 * Decides whether the app may post notifications and creates its channels on Android 8 and later.
 * It also guards the routes that come back in launch intents. intentKey owns one 32-byte key per
 * install, kept as lowercase hex in the vilko_push preferences. getVerifiedRoute rereads that key
 * on every check and compares the intent's sig extra with IntentSeal.sign over the route, so a
 * route passes only while the key that sealed it is still stored. The two patterns are shared with
 * PushPlugin, which applies them to the tag table it stores.
 */
package inc.ajna.vilko;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.Regex;

/**
 * Notification channels, the per-install key that seals launch intents and the check of
 * routes that come back in those intents.
 */
public final class PushNotifications {
    /**
     * A single shared instance; intentKey is synchronized on it, so every key read and first-time
     * creation is serialized through this object.
     */
    public static final PushNotifications instance = new PushNotifications();
    public static final Regex tagPattern = new Regex("^[A-Za-z0-9_-]{22}$");
    /**
     * A route is one of five paths, then ?id= and 1 to 256 id characters; for example /dm?id=a1
     * matches, while /dm?id= or /dm?id=a1#x does not.
     */
    public static final Regex routePattern = new Regex("^/(dm|channel|docs|sheets|books)\\?id=[A-Za-z0-9%._~:-]{1,256}$");

    /** True when the app may post notifications: the runtime permission (API 33+) and the user's app-level switch. */
    public static boolean areNotificationsEnabled(Context context) {
        // Before API 33 there is no runtime permission, so only the app-level switch decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Creates the app's notification channels. Safe to call repeatedly. */
    public static void createChannels(Context context) {
        // Channels exist only from API 26; on older versions the call does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Creating a channel whose id already exists does not add a duplicate, which is why
        // repeated calls are harmless.
        manager.createNotificationChannel(new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel("documents", "Documents", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("invites", "Invites", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Returns the 32-byte key used to seal launch intents. A stored key is used when it is
     * 64 lowercase hex digits; otherwise a new random key is made and stored.
     */
    public final synchronized byte[] intentKey(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("vilko_push", Context.MODE_PRIVATE);
        String stored = prefs.getString("intent_key", null);
        // The labelled block lets a bad digit jump to the regeneration below; a null value, a
        // wrong length or any character outside 0-9 and a-f, uppercase included, discards the
        // stored key.
        hex: {
            if (stored != null && stored.length() == 64) {
                for (int i = 0; i < stored.length(); i++) {
                    char ch = stored.charAt(i);
                    // ':' follows '9' and 'g' follows 'f', so the test accepts exactly 0-9 and
                    // a-f.
                    if (('0' > ch || ch >= ':') && ('a' > ch || ch >= 'g')) {
                        break hex;
                    }
                }
                byte[] key = new byte[32];
                for (int i = 0; i < 32; i++) {
                    int offset = i * 2;
                    String pair = stored.substring(offset, offset + 2);
                    // Each pair of digits becomes one byte; for example "0f" gives 15, and "ff"
                    // gives 255, which the cast stores as -1.
                    key[i] = (byte) Integer.parseInt(pair, 16);
                }
                return key;
            }
        }
        // A replaced key makes every sig sealed with the old one fail in getVerifiedRoute.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        // commit writes synchronously, so the key is stored before it can seal anything, and the
        // synchronized method keeps two callers from each storing a different key.
        prefs.edit().putString("intent_key", ArraysKt.joinToString(key, "", "", "", -1, "...", PushNotifications$intentKey$2.instance)).commit();
        return key;
    }

    /**
     * Returns the route of an OPEN_TARGET intent when it has the allowed shape and its "sig"
     * extra matches the seal made with this install's key; otherwise null.
     */
    public final String getVerifiedRoute(Context context, Intent intent) {
        // Any other action, or a null intent, yields null without loading the key.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "inc.ajna.vilko.OPEN_TARGET")) {
            String route = intent.getStringExtra("route");
            if (route != null) {
                if (!routePattern.toPattern().matcher(route).matches()) {
                    route = null;
                }
            } else {
                route = null;
            }
            // The shape check runs before the key is loaded or a seal computed, so malformed
            // routes never reach IntentSeal.sign.
            if (route != null) {
                byte[] key = intentKey(context);
                String sig = intent.getStringExtra("sig");
                boolean equal;
                // A missing or empty sig fails at once.
                if (sig != null && sig.length() != 0) {
                    String expected = IntentSeal.sign(key, route);
                    Charset charset = Charsets.UTF_8;
                    // Both strings are compared as bytes in the same charset; arrays of different
                    // lengths count as unequal.
                    byte[] expectedBytes = expected.getBytes(charset);
                    byte[] sigBytes = sig.getBytes(charset);
                    // constant-time comparison
                    equal = MessageDigest.isEqual(expectedBytes, sigBytes);
                } else {
                    equal = false;
                }
                if (equal) {
                    return route;
                }
            }
        }
        return null;
    }

    /** One entry of the stored tag table. */
    public static final class Conversation {
        public final String title;
        public final String route;
        public final boolean muted;

        public Conversation(String title, String route, boolean muted) {
            this.title = title;
            this.route = route;
            this.muted = muted;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Conversation)) {
                return false;
            }
            Conversation conversation = (Conversation) o;
            if (!Intrinsics.areEqual(title, conversation.title)) {
                return false;
            }
            if (!Intrinsics.areEqual(route, conversation.route)) {
                return false;
            }
            return muted == conversation.muted;
        }

        @Override
        public final int hashCode() {
            // The hash is (title hash * 31 + route hash) * 31 + muted hash, where Boolean.hashCode
            // gives 1231 for true and 1237 for false; it uses the same three fields equals
            // compares.
            int result = title.hashCode() * 31;
            result = (route.hashCode() + result) * 31;
            return Boolean.hashCode(muted) + result;
        }

        @Override
        public final String toString() {
            return "Conversation(title=" + title + ", route=" + route + ", muted=" + muted + ")";
        }
    }
}
