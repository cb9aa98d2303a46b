/*
 * Receives Firebase Cloud Messaging events and turns accepted data pushes into local
 * notifications. A token change is flagged in the vilko_push preferences and, when a PushPlugin
 * with an open channel exists, signalled to it. A message is checked by version, tag shape and
 * class, then matched against the tag table saved in the same preferences to find the conversation
 * title, route and mute state. From that it may decrypt a preview with keys from PreviewVault,
 * builds an intent signed by IntentSeal, limits repeat alerts through AlertOnce and posts the
 * result. Most failures end in a log line rather than an exception.
 */
package inc.ajna.vilko;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.tauri.plugin.Channel;
import app.tauri.plugin.JSObject;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class VilkoMessagingService extends FirebaseMessagingService {
    @Override
    public final void onNewToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        Log.i("VilkoPush", "new FCM token");
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        PushPlugin pushPlugin = PushPlugin.instance;
        // A token equal to the one PushPlugin already holds changes nothing, so neither the flag
        // nor the event is produced.
        if (pushPlugin != null && token.equals(pushPlugin.fcmToken)) {
            return;
        }
        // The flag is written even when no plugin instance exists, so the rotation is still
        // recorded for a later start to read.
        applicationContext.getSharedPreferences("vilko_push", Context.MODE_PRIVATE).edit().putBoolean("token_rotated", true).apply();
        Channel channel = pushPlugin != null ? pushPlugin.eventHandler : null;
        if (channel == null) {
            Log.i("VilkoPush", "FCM token rotated; the app registers it at the next start");
        } else {
            channel.send(new JSObject().put("event", "token"));
            Log.i("VilkoPush", "FCM token rotated; asked the web to register again");
        }
    }

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        PushNotifications pushNotifications = PushNotifications.instance;
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // The built map is stored back on the message, so a later read of data reuses it instead
        // of scanning the bundle again.
        if (message.data == null) {
            // Builds the data map from the bundle, leaving out the transport's own keys
            BaseBundle bundle = message.bundle;
            ArrayMap map = new ArrayMap(0);
            for (String key : bundle.keySet()) {
                Object obj = bundle.get(key);
                // Non-string bundle values are dropped as well, so every value in the map is a
                // String, which the casts below rely on.
                if (obj instanceof String) {
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                        map.put(key, obj);
                    }
                }
            }
            message.data = map;
        }
        // Working on a copy leaves message.data untouched.
        HashMap data = new HashMap(message.data);
        String messageClass = (String) data.get("class");
        String tag = (String) data.get("tag");
        // Ringing needs both class chat and ring equal to "1"; a ring field on any other class is
        // ignored.
        boolean ringing = Intrinsics.areEqual(messageClass, "chat") && Intrinsics.areEqual(data.get("ring"), "1");
        // Only version "1" with a tag is accepted; a missing v, a v of "2" or a missing tag all
        // end here.
        if (!(Intrinsics.areEqual(data.get("v"), "1") && tag != null)) {
            Log.w("VilkoPush", "ignored a push with an unknown shape");
            return;
        }
        Pattern pattern = PushNotifications.tagPattern.toPattern();
        // The whole tag must match tagPattern, since it later keys the tag table, the vault lookup,
        // the request code and the posted notification.
        if (!pattern.matcher(tag).matches()) {
            Log.w("VilkoPush", "ignored a push with an unknown shape");
            return;
        }
        Pair channelAndText = null;
        // Each known class picks a channel id and the generic body text used when no preview is
        // shown; a null or unknown class leaves the pair null.
        if (messageClass != null) {
            switch (messageClass) {
                case "space":
                    channelAndText = new Pair("documents", "New activity in a document");
                    break;
                case "test":
                    channelAndText = new Pair("messages", "Test notification: push works");
                    break;
                case "chat":
                    channelAndText = new Pair("messages", ringing ? "Incoming call" : "New message");
                    break;
                case "invite":
                    channelAndText = new Pair("invites", "You're invited to join a workspace");
                    break;
            }
        }
        if (channelAndText == null) {
            Log.i("VilkoPush", "ignored a push of class " + messageClass);
            return;
        }
        String channelId = (String) channelAndText.first;
        String fallbackText = (String) channelAndText.second;
        // A test push skips the foreground check, so it is shown even while the app is open.
        if (!Intrinsics.areEqual(messageClass, "test")) {
            // Nothing is posted while the app is in the foreground
            ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(runningAppProcessInfo);
            if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return;
            }
        }
        // The tag table is a JSON object keyed by tag; a missing table, unparsable JSON or an
        // absent tag all leave conversation null.
        String tagTable = applicationContext.getSharedPreferences("vilko_push", Context.MODE_PRIVATE).getString("tag_table", null);
        PushNotifications.Conversation conversation;
        if (tagTable != null) {
            Object entry;
            try {
                entry = new JSONObject(tagTable).optJSONObject(tag);
            } catch (Throwable th) {
                // Parse errors are wrapped as a failure result and then treated the same as a
                // missing entry.
                entry = ResultKt.createFailure(th);
            }
            JSONObject row = (JSONObject) (entry instanceof Result.Failure ? null : entry);
            if (row != null) {
                // optString returns an empty string for a missing route, so the regex alone
                // decides; a route that fails it drops the whole entry.
                String route = row.optString("route");
                if (route != null) {
                    if (!PushNotifications.routePattern.toPattern().matcher(route).matches()) {
                        route = null;
                    }
                } else {
                    route = null;
                }
                if (route != null) {
                    long mutedUntil = row.optLong("muted_until", 0L);
                    // A muted_until of 0 means no end; otherwise the mute holds only before that
                    // time, so muted true with muted_until 1000 and a clock of 2000 counts as not
                    // muted.
                    boolean muted = row.optBoolean("muted", false) && (mutedUntil == 0 || System.currentTimeMillis() < mutedUntil);
                    String title = row.optString("title");
                    Intrinsics.checkNotNullExpressionValue(title, "optString(...)");
                    conversation = new PushNotifications.Conversation(title, route, muted);
                } else {
                    conversation = null;
                }
            } else {
                conversation = null;
            }
        } else {
            conversation = null;
        }
        // A muted conversation posts nothing at all, while an unknown tag is never treated as
        // muted.
        if (conversation == null || !conversation.muted) {
            if (!PushNotifications.areNotificationsEnabled(applicationContext)) {
                Log.i("VilkoPush", "notifications are off; push not shown");
                return;
            }
            // Channels are created before the builder below refers to channelId.
            PushNotifications.createChannels(applicationContext);
            String preview = (String) data.get("p");
            String previewText;
            if (preview != null) {
                // Previews are only decrypted for chats with a known conversation
                if (!Intrinsics.areEqual(messageClass, "chat") || conversation == null) {
                    preview = null;
                }
                if (preview != null) {
                    SharedPreferences prefs = applicationContext.getSharedPreferences("vilko_push", Context.MODE_PRIVATE);
                    // A missing preview_level counts as full, and a level of off stops decryption
                    // before any keys are loaded.
                    String storedLevel = prefs.getString("preview_level", "full");
                    String level = storedLevel != null ? storedLevel : "full";
                    if (!Intrinsics.areEqual(level, "off")) {
                        try {
                            // Any exception from loading keys, decrypting or rendering falls back
                            // to the generic text instead of dropping the notification.
                            PreviewVault.Room room = PreviewVault.INSTANCE.getRoom(applicationContext, tag);
                            if (room != null) {
                                // Decryption gets the group id, the room's keys and members and the
                                // current time; a null shown means it refused, and only the reason
                                // is logged.
                                PushPreview.Result result = PushPreview.decryptPreview(preview, room.groupId, room.keys, room.members, System.currentTimeMillis());
                                PushPreview.Shown shown = result.shown;
                                if (shown == null) {
                                    Log.i("VilkoPush", "preview fell back: " + result.why);
                                }
                                if (shown != null) {
                                    previewText = PushPreview.formatText(shown, level);
                                } else {
                                    previewText = null;
                                }
                            } else {
                                Log.i("VilkoPush", "preview fell back: no keys");
                                previewText = null;
                            }
                        } catch (Exception e) {
                            Log.i("VilkoPush", "preview fell back: " + e.getClass().getSimpleName());
                            previewText = null;
                        }
                    } else {
                        previewText = null;
                    }
                } else {
                    previewText = null;
                }
            } else {
                previewText = null;
            }
            Intent intent = new Intent(applicationContext, MainActivity.class);
            // With a known conversation the intent carries the route and an IntentSeal signature
            // over it, made with intentKey; without one it just launches the app.
            if (conversation != null) {
                intent.setAction("inc.ajna.vilko.OPEN_TARGET");
                String route = conversation.route;
                intent.putExtra("route", route);
                intent.putExtra("sig", IntentSeal.sign(PushNotifications.instance.intentKey(applicationContext), route));
            } else {
                intent.setAction("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.LAUNCHER");
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The tag's hash is the request code, giving each tag its own PendingIntent; two tags
            // whose hashes collide would share one.
            PendingIntent contentIntent = PendingIntent.getActivity(applicationContext, tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String title;
            if (conversation != null) {
                title = conversation.title;
            } else {
                title = applicationContext.getString(R.string.push_fallback_title);
                Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(applicationContext, channelId);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setContentTitle(title);
            // The body is the decrypted preview when there is one, else the class's fallback text;
            // the builder cuts every text to its length limit.
            builder.setContentText(previewText == null ? fallbackText : previewText);
            if (previewText != null) {
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(previewText);
                builder.setStyle(style);
                builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
                // The lock screen shows the generic text instead of the preview
                NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(applicationContext, channelId);
                publicBuilder.setSmallIcon(R.drawable.ic_notification);
                publicBuilder.setContentTitle(applicationContext.getString(R.string.push_fallback_title));
                publicBuilder.setContentText(fallbackText);
                builder.setPublicVersion(publicBuilder.build());
            }
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            // A ring is call, other pushes on the messages channel (chat and test) are msg, and
            // document and invite pushes are social.
            builder.setCategory(ringing ? "call" : Intrinsics.areEqual(channelId, "messages") ? "msg" : "social");
            builder.setAutoCancel(true);
            boolean onlyAlertOnce = false;
            // Ringing pushes skip the AlertOnce table, so they neither read nor update alerted_at
            // and pass false to setOnlyAlertOnce.
            if (!ringing) {
                boolean alert;
                // Locking on the PushNotifications instance makes the read, check and write of
                // alerted_at one step, so two pushes handled together cannot both read the old
                // table and lose an update.
                synchronized (pushNotifications) {
                    // Asks AlertOnce whether this tag may alert and stores its updated table
                    SharedPreferences prefs = applicationContext.getSharedPreferences("vilko_push", Context.MODE_PRIVATE);
                    Pair checked = AlertOnce.check(AlertOnce.decode(prefs.getString("alerted_at", null)), tag, System.currentTimeMillis());
                    alert = (Boolean) checked.first;
                    Map table = (Map) checked.second;
                    SharedPreferences.Editor edit = prefs.edit();
                    Intrinsics.checkNotNullParameter(table, "table");
                    // The updated table is written back as comma-joined entries, each encoded by
                    // AlertOnce$encode$1.
                    edit.putString("alerted_at", CollectionsKt.joinToString(table.entrySet(), ",", "", "", -1, "...", AlertOnce$encode$1.INSTANCE)).apply();
                }
                if (!alert) {
                    // onlyAlertOnce becomes true only when AlertOnce refused this tag at this
                    // time.
                    onlyAlertOnce = true;
                }
            }
            builder.setOnlyAlertOnce(onlyAlertOnce);
            if (ringing) {
                // A ringing notification gets a timeout of 60000 ms, one minute.
                builder.setTimeoutAfter(60000L);
            }
            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();
            Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
            try {
                // The tag plus 1 for a ring or 0 otherwise is handed to notify, so a ring and a
                // message for the same tag use different ids; a SecurityException from posting is
                // logged and the push is dropped.
                NotificationManagerCompat.from(applicationContext).notify(tag, ringing ? 1 : 0, notification);
            } catch (SecurityException e) {
                Log.w("VilkoPush", "notification not posted: " + e.getMessage());
            }
        }
    }
}
