/*
 * Starts MainActivity under Robolectric with two shadows: PageLoads, which finishes page loads,
 * and PrintService, which records print jobs. It then loads the four plugins the way the runtime
 * would. run reads a script, and each line goes to step, which sends it to call, push, a
 * permission answer, a token or a notification tap, then drains the main looper. Printer, used by
 * every call, writes each outcome into the shared outcome field, which call polls. The other test
 * classes build their own AppHost and reuse start, call, push and notification.
 */
package inc.ajna.vilko;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.PluginManager;

import com.google.firebase.messaging.RemoteMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part, run as `mvn test -Dtest=AppHost -Dscript=FILE`: starts MainActivity, loads the
 * four plugins, then runs the script's lines (see README) and prints each outcome.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageLoads.class, AppHost.PrintService.class})
public class AppHost {
    // Set by start; step, push and notification all work on this activity and its controller.
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /** The last command's outcome, null while it is pending; events sent on its channels. */
    String outcome;
    // Filled by Printer.sent for each message on a channel, in the order the messages arrive,
    // across every call this host makes.
    final List<String> events = new ArrayList<>();

    @Test
    public void run() throws Exception {
        start();
        System.out.println("MainActivity is up with its web view " + ((RustWebView) activity.webView).label);
        // Without -Dscript the test only checks that MainActivity starts.
        String script = System.getProperty("script");
        if (script == null) {
            return;
        }
        for (String line : Files.readAllLines(Path.of(script))) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                System.out.println("> " + line);
                // The line is split into at most three parts, so the JSON after the command keeps
                // its spaces. For example, push setTagTable {"a": 1} gives verb push, word
                // setTagTable and rest {"a": 1}; a missing rest becomes {}.
                String[] words = line.split("\\s+", 3);
                step(words[0], words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : "{}");
            }
        }
    }

    /** MainActivity with the device stand-ins in place and the plugins loaded, as the Tauri runtime does. */
    void start() {
        start(null);
    }

    /** Starts MainActivity with the given launch intent (null: the launcher's). */
    void start(Intent intent) {
        // This clears the static activity left by an earlier start in the same JVM, before the new
        // activity is built.
        PluginManager.activity = null;
        AndroidKeyStoreProvider.install();
        // setup() takes the activity through create, start and resume, so onCreate has already
        // built the web view before any plugin is loaded.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // the device's passkeys come from the manifest's provider, not the framework service
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService("credential");
        PluginManager.INSTANCE.load(activity.webView, "devicekeys", new DeviceKeysPlugin(activity));
        PluginManager.INSTANCE.load(activity.webView, "passkey", new PasskeyPlugin(activity));
        PluginManager.INSTANCE.load(activity.webView, "push", new PushPlugin(activity));
        PluginManager.INSTANCE.load(activity.webView, "kitshare", new KitSharePlugin(activity));
        // Runs the callbacks posted during start, such as the start page's simulated finish.
        idle();
    }

    void step(String verb, String word, String rest) throws Exception {
        // A push whose second word opens a JSON object was cut at its first space by the split.
        // For example, push {"tag": "x"} arrives as word {"tag": and rest "x"}, so the two are
        // joined again before parsing.
        if (verb.equals("push") && word.startsWith("{")) {
            push(new JSONObject(word + " " + rest));
        } else switch (verb) {
            case "permission":
                answerPermissions(activity, word.equals("grant"));
                break;
            case "token":
                Robolectric.setupService(VilkoMessagingService.class).onNewToken(word);
                break;
            case "tap":
                Notification tapped = notification(word);
                if (tapped == null) {
                    System.out.println("no notification for " + word);
                } else {
                    // The tap is simulated by handing the notification's saved content intent to
                    // the running activity as a new intent.
                    controller.newIntent(shadowOf(tapped.contentIntent).getSavedIntent());
                }
                break;
            default:
                call(verb, word, rest);
        }
        // Draining the looper after every step means each line sees all work queued by the lines
        // before it.
        idle();
    }

    /** Runs a command as the page would and waits, on the main looper's clock, for its outcome. */
    String call(String plugin, String command, String args) throws JSONException {
        // Clearing outcome first makes the loop wait for this command's answer, not the previous
        // one.
        outcome = null;
        PluginManager.INSTANCE.runCommand(plugin, command, new Invoke(new JSONObject(args), new Printer()));
        // The wait advances the looper's clock one second at a time, for at most 130 simulated
        // seconds; if the command is still pending after that, null is returned.
        for (int seconds = 0; outcome == null && seconds < 130; seconds++) {
            idleFor(Duration.ofSeconds(1));
        }
        return outcome;
    }

    /** Delivers a push as FCM would and returns the notification it posted, if any. */
    Notification push(JSONObject data) {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Every value is stored as a string through optString, because the bundle given to
            // RemoteMessage here holds only strings.
            bundle.putString(key, data.optString(key));
        }
        String tag = data.optString("tag");
        Notification before = notification(tag);
        Robolectric.setupService(VilkoMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
        Notification posted = notification(tag);
        // The check compares object identity: if the lookup after delivery gives the same object
        // as before, or nothing at all, then this push posted nothing new.
        if (posted == null || posted == before) {
            System.out.println("nothing posted");
            return null;
        }
        Intent intent = shadowOf(posted.contentIntent).getSavedIntent();
        System.out.println("posted on " + posted.getChannelId()
                + ": " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + posted.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " | " + intent.getAction() + (intent.hasExtra("route") ? " " + intent.getStringExtra("route") : "")
                + ((posted.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0 ? " (alerts once)" : ""));
        return posted;
    }

    Notification notification(String tag) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 is checked before id 0 for the same tag, so a ring posted under id 1 is found ahead
        // of an ordinary notification.
        Notification ring = shadowOf(manager).getNotification(tag, 1);
        return ring != null ? ring : shadowOf(manager).getNotification(tag, 0);
    }

    /** The user's answer to the pending permission request, delivered as the system delivers it. */
    static void answerPermissions(Activity activity, boolean grant) {
        // This takes the permission request intent that the activity started most recently, the
        // one the request launcher sent.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so a grant needs no fill;
        // a denial overwrites every entry.
        int[] results = new int[names.length];
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // The reply reuses the request's own permission names, so the result lines up entry by
        // entry with what was asked.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The page's side of a command: prints what comes back. */
    class Printer implements Invoke.Caller {
        @Override
        public void resolved(JSObject data) {
            // Setting outcome is what ends call's polling loop.
            outcome = "resolved " + data;
            System.out.println(outcome);
        }

        @Override
        public void rejected(String message, String code) {
            outcome = "rejected " + code + ": " + message;
            System.out.println(outcome);
        }

        @Override
        public void sent(Object channelId, JSObject data) {
            events.add(channelId + " " + data);
            System.out.println("event on channel " + channelId + ": " + data);
        }
    }

    /** The WebView engine's part that Robolectric leaves out: a loaded page starts and finishes. */
    @Implements(WebView.class)
    public static class PageLoads extends ShadowWebView {
        /**
         * Static, so it holds the data of the most recent loadDataWithBaseURL from any view; tests
         * read it right after a load.
         */
        static String lastData;
        @RealObject
        WebView view;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            // Without this, Robolectric's WebView never reports that a load has finished, and page
            // clients such as the print one would never run.
            finish(url);
        }

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            lastData = data;
            // Data loads are reported under about:blank, so onPageStarted sees that URL instead of
            // the base URL.
            finish("about:blank");
        }

        void finish(String url) {
            // The client is read at load time. A client set after the load but before the looper
            // runs is not the one that gets called back.
            WebViewClient client = getWebViewClient();
            // Posting the callbacks makes them run on the next idle of the main looper, after the
            // load call has returned, and the start callback always runs before the finish
            // callback.
            new Handler(Looper.getMainLooper()).post(() -> {
                client.onPageStarted(view, url, null);
                client.onPageFinished(view, url);
            });
        }
    }

    /** The system print service: prints the job it is given. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static and shared by every test in the JVM, so tests that count jobs clear it first.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            System.out.println("print job " + name);
            // No PrintJob is returned; the plugin code shown here ignores print's return value.
            return null;
        }
    }
}
