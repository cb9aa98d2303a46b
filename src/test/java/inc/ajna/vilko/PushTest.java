/*
 * Tests the push plugin and its helpers through the host. The tests cover registration with a
 * notification-permission step, token rotation reported by the messaging service, replacement of
 * the event handler, and the tag table and preview level kept in "vilko_push" preferences. They
 * also cover preview keys sealed and read back through PreviewVault, notification taps, and signed
 * open-target intents. Each test starts the host afresh. host.step delivers an outside event of
 * the named kind, and host.events collects handler events as the handler number followed by the
 * event JSON. Preferences are read directly to check what was stored.
 */
package inc.ajna.vilko;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.tauri.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * TAG has 22 characters, like every tag the table keeps; the five-character "short" tag is
     * dropped.
     */
    static final String TAG = "AAAAAAAAAAAAAAAAAAAAAA";
    final AppHost host = new AppHost();

    @Before
    public void start() {
        host.start();
    }

    SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return host.activity.getSharedPreferences("vilko_push", 0);
    }

    JSONObject register(String answer) throws Exception {
        // When a permission prompt is expected, the call settles only after host.step answers it.
        // A null answer means no prompt is expected, and the outcome is read straight away.
        host.call("push", "register", "{}");
        if (answer != null) {
            host.step("permission", answer, "");
        }
        // Strips "resolved " and parses the rest as the registration answer.
        return new JSONObject(host.outcome.substring("resolved ".length()));
    }

    @Test
    public void registerAsksForNotificationsThenAnswersWithTheToken() throws Exception {
        // Even when permission is denied, the three notification channels are created. They are
        // sorted because the manager's order is not asserted.
        assertEquals("denied", register("deny").getString("permission"));
        List<String> channels = new ArrayList<>();
        NotificationManager manager = host.activity.getSystemService(NotificationManager.class);
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            channels.add(channel.getId());
        }
        assertEquals(List.of("documents", "invites", "messages"), channels.stream().sorted().toList());

        JSONObject first = register("grant");
        assertEquals("granted", first.getString("permission"));
        assertFalse(first.getBoolean("rotated"));
        // A token rotation reported to the messaging service marks the next registration as
        // rotated. The install id and token in that answer still match the first, and the flag
        // clears after being reported once.
        Robolectric.setupService(VilkoMessagingService.class).onNewToken("rotated-token");
        JSONObject second = register(null);
        assertTrue(second.getBoolean("rotated"));
        assertEquals(first.getString("installId"), second.getString("installId"));
        assertEquals(first.getString("token"), second.getString("token"));
        assertFalse(register(null).getBoolean("rotated"));

        // After unregister, registering again yields a token different from the first.
        assertEquals("resolved {}", host.call("push", "unregister", "{}"));
        assertNotEquals(first.getString("token"), register(null).getString("token"));
    }

    @Test
    public void aRelaunchedActivityAsksForNotificationsThroughItsOwnLaunchers() throws Exception {
        // Tearing the activity down must clear PluginManager.activity. A new activity is then
        // built with the push plugin loaded into its webView, and the permission prompt has to
        // work through that activity.
        host.activity.finish();
        host.controller.pause().stop().destroy();
        assertNull(PluginManager.activity);
        host.controller = Robolectric.buildActivity(MainActivity.class).setup();
        host.activity = host.controller.get();
        PluginManager.INSTANCE.load(host.activity.webView, "push", new PushPlugin(host.activity));
        assertEquals("granted", register("grant").getString("permission"));
    }

    @Test
    public void theLatestEventHandlerGetsTheEvents() throws Exception {
        // The second handler replaces the first, so only handler 2 receives the token event.
        host.call("push", "setEventHandler", "{\"handler\": 1}");
        host.call("push", "setEventHandler", "{\"handler\": 2}");
        Robolectric.setupService(VilkoMessagingService.class).onNewToken("another-token");
        assertEquals(List.of("2 {\"event\":\"token\"}"), host.events);
    }

    static JSONObject entry(String tag, String title, String route) throws Exception {
        return new JSONObject().put("tag", tag).put("title", title).put("route", route);
    }

    String setTagTable(JSONArray entries, String previews) throws Exception {
        // entries is sent as a JSON string, not as an array.
        return host.call("push", "setTagTable", new JSONObject().put("entries", entries.toString()).put("previews", previews).toString());
    }

    @Test
    public void theTagTableKeepsOnlyWellFormedEntries() throws Exception {
        String longTitle = "t".repeat(200);
        JSONArray entries = new JSONArray()
                .put(entry(TAG, longTitle, "/dm?id=a1").put("muted", true).put("muted_until", 5000))
                .put(entry("BBBBBBBBBBBBBBBBBBBBBB", "Docs", "/docs?id=d%201").put("muted_until", 0))
                .put(entry("short", "Short tag", "/dm?id=a1"))
                .put(entry("CCCCCCCCCCCCCCCCCCCCCC", "Bad route", "/admin?id=1"))
                .put(entry("DDDDDDDDDDDDDDDDDDDDDD", "   ", "/dm?id=a1"));
        assertEquals("resolved {}", setTagTable(entries, "name"));
        JSONObject table = new JSONObject(prefs().getString("tag_table", null));
        // Only two of the five entries survive. TAG is kept with its title cut from 200 to 120
        // characters, and the B tag is kept. The short tag, the /admin route and the blank title
        // are dropped.
        assertEquals(2, table.length());
        assertEquals(new JSONObject().put("title", "t".repeat(120)).put("route", "/dm?id=a1").put("muted", true)
                .put("muted_until", 5000).toString(), table.getJSONObject(TAG).toString());
        // A muted_until of 0 is not stored.
        assertFalse(table.getJSONObject("BBBBBBBBBBBBBBBBBBBBBB").has("muted_until"));
        assertEquals("name", prefs().getString("preview_level", null));

        // Entries that are not JSON leave an empty table. A previews value of "NAME", unlike
        // "name", is stored as full.
        host.call("push", "setTagTable", "{\"entries\": \"not json\", \"previews\": \"NAME\"}");
        assertEquals("{}", prefs().getString("tag_table", null));
        assertEquals("full", prefs().getString("preview_level", null));
    }

    static JSONObject withPreviews(JSONObject entry, String groupId, String key, String member) throws Exception {
        // Adds a group id, one preview key with epoch 7, and one member with a key and the name
        // Ana.
        return entry.put("group_id", groupId)
                .put("preview_keys", new JSONArray().put(new JSONObject().put("epoch", 7).put("key", key)))
                .put("members", new JSONArray().put(new JSONObject().put("key", member).put("name", "Ana")));
    }

    @Test
    public void previewKeysAreSealedAndReadBackPerConversation() throws Exception {
        setTagTable(new JSONArray().put(withPreviews(entry(TAG, "Team", "/dm?id=a1"), "g1", "AAEC", "AwQF")), "full");
        // The group id must not appear in plain form in the sealed preferences blob.
        assertFalse(host.activity.getSharedPreferences("vilko_push_previews", 0).getString("sealed", "").contains("\"g1\""));
        // The room read back holds the group id, the key id taken from the epoch, the key bytes,
        // and the member's public key and name.
        PreviewVault.Room room = PreviewVault.INSTANCE.getRoom(host.activity, TAG);
        assertEquals("g1", room.groupId);
        assertEquals(7, ((PushPreview.Key) room.keys.get(0)).keyId);
        assertArrayEquals(new byte[] {0, 1, 2}, ((PushPreview.Key) room.keys.get(0)).secret);
        assertArrayEquals(new byte[] {3, 4, 5}, ((PushPreview.Member) room.members.get(0)).publicKey);
        assertEquals("Ana", ((PushPreview.Member) room.members.get(0)).senderName);

        // clearPreviews turns the preview level off and removes the room, and
        // getOrCreateKey(false) afterwards yields null.
        assertEquals("resolved {}", host.call("push", "clearPreviews", "{}"));
        assertEquals("off", prefs().getString("preview_level", null));
        assertNull(PreviewVault.INSTANCE.getRoom(host.activity, TAG));
        assertNull(PreviewVault.getOrCreateKey(false));
    }

    @Test
    public void anEntryWithoutKeysKeepsItsEarlierRowUntilPreviewsAreOff() throws Exception {
        setTagTable(new JSONArray().put(withPreviews(entry(TAG, "Team", "/dm?id=a1"), "g1", "AAEC", "AwQF")), "full");
        // An entry with no preview fields leaves the earlier room in place. Only switching
        // previews off, even with keys present, removes it.
        setTagTable(new JSONArray().put(entry(TAG, "Team", "/dm?id=a1")), "full");
        assertEquals("g1", PreviewVault.INSTANCE.getRoom(host.activity, TAG).groupId);
        setTagTable(new JSONArray().put(withPreviews(entry(TAG, "Team", "/dm?id=a1"), "g1", "AAEC", "AwQF")), "off");
        assertNull(PreviewVault.INSTANCE.getRoom(host.activity, TAG));
    }

    Intent openTarget(String route, String sig) {
        // An open-target intent carries the route and its signature as extras.
        return new Intent(host.activity, MainActivity.class).setAction("inc.ajna.vilko.OPEN_TARGET")
                .putExtra("route", route).putExtra("sig", sig);
    }

    String seal(String route) {
        // Signs the route with the app's intent key, as a genuine notification would.
        return IntentSeal.sign(PushNotifications.instance.intentKey(host.activity), route);
    }

    @Test
    public void aTappedNotificationOpensItsRouteOnce() throws Exception {
        // Granting POST_NOTIFICATIONS lets the incoming push be shown so that it can be tapped.
        shadowOf(host.activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        host.call("push", "setEventHandler", "{\"handler\": 1}");
        setTagTable(new JSONArray().put(entry(TAG, "Team", "/dm?id=a1")), "full");
        // The payload is passed in two parts, which together form one JSON object with v, class
        // and tag.
        host.step("push", "{\"v\": \"1\", \"class\": \"test\",", "\"tag\": \"" + TAG + "\"}");
        host.step("tap", TAG, "");
        // The tap sends one open event without the route. The route is taken once through
        // takeLaunchTarget, and a second take is empty; the slash appears escaped in the JSON.
        assertEquals(List.of("1 {\"event\":\"open\"}"), host.events);
        assertEquals("resolved {\"route\":\"\\/dm?id=a1\"}", host.call("push", "takeLaunchTarget", "{}"));
        assertEquals("resolved {}", host.call("push", "takeLaunchTarget", "{}"));
    }

    @Test
    public void unverifiedRoutesAreIgnored() throws Exception {
        host.call("push", "setEventHandler", "{\"handler\": 1}");
        String sealed = seal("/dm?id=a1");
        // Replacing every occurrence of the first character with a different letter alters the
        // signature.
        host.controller.newIntent(openTarget("/dm?id=a1", sealed.replace(sealed.charAt(0), sealed.charAt(0) == 'a' ? 'b' : 'a')));
        host.controller.newIntent(openTarget("/dm?id=a1", null));
        // This route is signed correctly but has an extra query parameter, and it must still be
        // ignored.
        host.controller.newIntent(openTarget("/dm?id=a1&x=1", seal("/dm?id=a1&x=1")));
        // A different key is planted, so the signature made earlier no longer matches.
        prefs().edit().putString("intent_key", "AB".repeat(32)).commit();
        host.controller.newIntent(openTarget("/dm?id=a1", sealed));
        // After the intent, the stored intent_key no longer holds the planted value.
        assertNotEquals("AB".repeat(32), prefs().getString("intent_key", null));
        // None of the four intents yields an open event or a launch target.
        assertEquals(List.of(), host.events);
        assertEquals("resolved {}", host.call("push", "takeLaunchTarget", "{}"));
    }

    @Test
    public void aVerifiedLaunchIntentIsTakenOnLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String route = "/docs?id=d1";
        // The verified intent is the launching intent here rather than a new intent.
        host.start(new Intent(context, MainActivity.class).setAction("inc.ajna.vilko.OPEN_TARGET").putExtra("route", route)
                .putExtra("sig", IntentSeal.sign(PushNotifications.instance.intentKey(context), route)));
        // Once handled, the activity's intent is replaced by a plain ACTION_MAIN intent.
        assertEquals(Intent.ACTION_MAIN, host.activity.getIntent().getAction());
        host.call("push", "setEventHandler", "{\"handler\": 1}");
        // A launch-time route is kept for takeLaunchTarget, and no open event is sent.
        assertEquals("resolved {\"route\":\"\\/docs?id=d1\"}", host.call("push", "takeLaunchTarget", "{}"));
        assertEquals(List.of(), host.events);
    }
}
