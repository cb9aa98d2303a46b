/*
 * Bridges the Tauri webview to Firebase Cloud Messaging and to notification launches. register
 * creates channels, asks for the notifications permission where needed and ends in
 * afterPermission, which answers with the token, install id and rotation flag. load and
 * onNewIntent keep only routes that pass PushNotifications.getVerifiedRoute and park them in
 * launchRoute. For a new intent an open event is also sent, and takeLaunchTarget hands each route
 * out once. setTagTable stores the filtered tag table and preview level in the vilko_push
 * preferences and rebuilds preview rows through PreviewVault; clearPreviews and unregister undo
 * parts of this.
 */
package inc.ajna.vilko;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import app.tauri.annotation.Command;
import app.tauri.annotation.Permission;
import app.tauri.annotation.PermissionCallback;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Channel;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Registers for FCM, hands verified launch routes to the webview and keeps the tag table for notifications. */
@TauriPlugin(
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { "android.permission.POST_NOTIFICATIONS" }
        )
    }
)
public final class PushPlugin extends Plugin {
    // Set on every load; volatile so a read on another thread sees the latest plugin.
    public static volatile PushPlugin instance;
    // Null until setEventHandler runs; while it is null onNewIntent sends no event and the route
    // simply waits for takeLaunchTarget.
    public volatile Channel eventHandler;
    public volatile String fcmToken;
    public final Activity activity;
    // Holds at most one pending route: a newer verified intent overwrites an untaken one, and
    // takeLaunchTarget clears it atomically.
    public final AtomicReference launchRoute;

    public PushPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
        this.launchRoute = new AtomicReference<>(null);
    }

    /** Runs after the permission request (or directly when none is needed) and fetches the FCM token. */
    @PermissionCallback
    private final void afterPermission(Invoke invoke) {
        // On API 33+ this also runs as the permission callback, so a refused request ends here and
        // resolves with denied instead of failing the invoke; below API 33 a disabled app switch
        // gives the same answer.
        if (!PushNotifications.areNotificationsEnabled(activity)) {
            Log.i("VilkoPush", "notifications not allowed; not registering");
            JSObject result = new JSObject();
            result.put("permission", "denied");
            invoke.resolve(result);
            return;
        }
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(true);
        Task tokenTask = messaging.getToken();
        final class TokenCallback extends Lambda implements Function1 {
            @Override
            public final Object invoke(Object value) {
                String token = (String) value;
                Log.i("VilkoPush", "FCM token ready");
                PushPlugin.this.fcmToken = token;
                SharedPreferences prefs = PushPlugin.this.activity.getSharedPreferences("vilko_push", Context.MODE_PRIVATE);
                // Read and then cleared, so the rotated flag reaches the webview at most once per
                // setting of token_rotated.
                boolean rotated = prefs.getBoolean("token_rotated", false);
                if (rotated) {
                    prefs.edit().remove("token_rotated").apply();
                }
                JSObject result = new JSObject();
                result.put("permission", "granted");
                result.put("token", token);
                SharedPreferences installPrefs = PushPlugin.this.activity.getSharedPreferences("vilko_push", Context.MODE_PRIVATE);
                String installId = installPrefs.getString("install_id", null);
                // The install id is created on the first successful registration and reused
                // afterwards, so it survives token changes until the app's data is cleared.
                if (installId == null) {
                    installId = UUID.randomUUID().toString();
                    installPrefs.edit().putString("install_id", installId).apply();
                }
                result.put("installId", installId);
                result.put("appVersion", "0.1.14");
                result.put("rotated", rotated);
                invoke.resolve(result);
                return Unit.INSTANCE;
            }

            public TokenCallback() {
                super(1);
            }
        }
        TokenCallback onToken = new TokenCallback();
        WindowInsetsHandler onSuccess = new WindowInsetsHandler(onToken);
        Executor mainThread = TaskExecutors.MAIN_THREAD;
        tokenTask.addOnSuccessListener(mainThread, onSuccess);
        tokenTask.addOnFailureListener(mainThread, new PushTokenCallback(invoke));
    }

    @Override
    public final void load(WebView webView) {
        instance = this;
        // Only the intent that started the activity is checked here; intents arriving later go
        // through onNewIntent.
        Intent intent = this.activity.getIntent();
        String route = PushNotifications.instance.getVerifiedRoute(this.activity, intent);
        if (route != null) {
            // No event is sent from here; the route waits in launchRoute until takeLaunchTarget
            // reads it.
            this.launchRoute.set(route);
            // the route is taken once; a later reload must not open it again
            this.activity.getIntent().setAction("android.intent.action.MAIN");
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        String route = PushNotifications.instance.getVerifiedRoute(this.activity, intent);
        if (route != null) {
            this.launchRoute.set(route);
            Channel handler = this.eventHandler;
            if (handler != null) {
                // The event carries no route, so the route is read only through takeLaunchTarget,
                // which also clears it.
                handler.send(new JSObject().put("event", "open"));
            }
        }
    }

    @Command
    public final void clearPreviews(Invoke invoke) {
        Context context = this.activity;
        // Storing off before clearing the vault leaves the level off even if clear throws.
        context.getSharedPreferences("vilko_push", Context.MODE_PRIVATE).edit().putString("preview_level", "off").apply();
        PreviewVault.INSTANCE.clear(context);
        invoke.resolve();
    }

    @Command
    public final void register(Invoke invoke) {
        PushNotifications.createChannels(this.activity);
        // Below API 33 no request is made even when notifications are disabled, and
        // afterPermission answers denied; channels are created first so they exist whichever
        // branch runs.
        if (!PushNotifications.areNotificationsEnabled(this.activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissionForAliases(new String[] { "notifications" }, invoke, "afterPermission");
        } else {
            afterPermission(invoke);
        }
    }

    @Command
    public final void setEventHandler(Invoke invoke) {
        // Replaces any earlier handler; only the latest one receives open events.
        this.eventHandler = invoke.parseArgs(EventHandlerArgs.class).getHandler();
        invoke.resolve();
    }

    /**
     * Stores the entries whose tag and route have the allowed shape and whose title is not
     * blank, together with the preview level, then rebuilds the stored preview rows.
     */
    @Command
    public final void setTagTable(Invoke invoke) throws JSONException {
        TagTableArgs args = invoke.parseArgs(TagTableArgs.class);
        String entries = args.getEntries();
        String previews = args.getPreviews();
        PreviewVault vault = PreviewVault.INSTANCE;
        Context context = this.activity;
        JSONObject tagTable = new JSONObject();
        ArrayList conversations = new ArrayList<>();
        // An absent or unknown preview level becomes full; for example name stays name, while NAME
        // or an empty string falls back to full.
        String level = "full";
        if (previews != null) {
            if (!previews.equals("full") && !previews.equals("name") && !previews.equals("off")) {
                previews = null;
            }
            if (previews != null) {
                level = previews;
            }
        }
        Object parsed;
        try {
            parsed = new JSONArray(entries);
        } catch (Throwable e) {
            parsed = ResultKt.createFailure(e);
        }
        JSONArray table = (JSONArray) (parsed instanceof Result.Failure ? new JSONArray() : parsed);
        int length = table.length();
        for (int i = 0; i < length; i++) {
            JSONObject entry = table.optJSONObject(i);
            if (entry == null) {
                continue;
            }
            String tag = entry.optString("tag");
            String title = entry.optString("title");
            int titleLength = title.length();
            // Titles are cut to their first 120 characters before the blank check; a 200-character
            // title keeps characters 0 to 119.
            if (120 <= titleLength) {
                titleLength = 120;
            }
            title = title.substring(0, titleLength);
            // optString returns an empty string for a missing key, which the route pattern
            // rejects, so such entries are skipped.
            String route = entry.optString("route");
            if (route != null) {
                if (!PushNotifications.routePattern.toPattern().matcher(route).matches()) {
                    route = null;
                }
            } else {
                route = null;
            }
            if (route == null) {
                continue;
            }
            // A bad tag or blank title also drops the entry; a repeated tag overwrites the earlier
            // row in tagTable, while conversations keeps both source objects.
            if (PushNotifications.tagPattern.toPattern().matcher(tag).matches() && !StringsKt.isBlank(title)) {
                JSONObject row = new JSONObject().put("title", title).put("route", route)
                        .put("muted", entry.optBoolean("muted"));
                // muted_until is written only when positive, so a zero, negative or missing value
                // leaves it out of the row.
                long mutedUntil = entry.optLong("muted_until", 0L);
                if (mutedUntil > 0L) {
                    row.put("muted_until", mutedUntil);
                }
                tagTable.put(tag, row);
                // The untrimmed source object, not the row, is what PreviewRows.buildRows
                // receives, so its title is not cut to 120 characters.
                conversations.add(entry);
            }
        }
        // The table and level are stored before the preview step, so they persist even when that
        // step fails.
        context.getSharedPreferences("vilko_push", Context.MODE_PRIVATE).edit().putString("tag_table", tagTable.toString())
                .putString("preview_level", level).apply();

        try {
            JSONObject previous;
            // At level off no preview keys are loaded, and buildRows receives null in their place.
            if (level.equals("off")) {
                previous = null;
            } else {
                Object loaded;
                try {
                    loaded = vault.loadPreviews(context);
                } catch (Throwable e) {
                    loaded = ResultKt.createFailure(e);
                }
                previous = (JSONObject) (loaded instanceof Result.Failure ? null : loaded);
            }
            vault.save(context, PreviewRows.buildRows(previous, conversations, level));
        } catch (Exception e) {
            Log.w("VilkoPush", "preview keys not kept: ".concat(e.getClass().getSimpleName()));
            try {
                vault.clear(context);
            } catch (Throwable e1) {
                ResultKt.createFailure(e1);
            }
        }

        invoke.resolve();
    }

    @Command
    public final void takeLaunchTarget(Invoke invoke) {
        JSObject jsonObject = new JSObject();
        // getAndSet makes the take atomic: a second call gets an empty object until a new verified
        // intent arrives.
        String route = (String) this.launchRoute.getAndSet(null);
        if (route != null) {
            jsonObject.put("route", route);
        }
        invoke.resolve(jsonObject);
    }

    /** Turns off auto-init and deletes the FCM token; the invoke is answered when the deletion completes. */
    @Command
    public final void unregister(Invoke invoke) {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(false);
        Task deleteTask = messaging.deleteToken();
        PushTokenCallback listener = new PushTokenCallback(invoke);
        Executor mainThread = TaskExecutors.MAIN_THREAD;
        deleteTask.addOnCompleteListener(mainThread, listener);
    }

    public static final class Companion {}
}
