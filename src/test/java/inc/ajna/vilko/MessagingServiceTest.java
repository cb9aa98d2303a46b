/*
 * Tests VilkoMessagingService's push handling through AppHost, against a tag table that the push
 * plugin stores. The table holds one known tag with a group, a preview key and one member, and one
 * muted tag. Tests deliver pushes with host.push and check what gets posted: the channel, text,
 * route signature and alert-once flag. The preview helper builds signed, encrypted previews the
 * way a sender would, and the tests check when they open and how the preview level shows them.
 */
package inc.ajna.vilko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.util.Base64;

import com.google.crypto.tink.subtle.Ed25519Sign;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    static final String KNOWN = "AAAAAAAAAAAAAAAAAAAAAA";
    static final String MUTED = "BBBBBBBBBBBBBBBBBBBBBB";
    /**
     * Only KNOWN and MUTED appear in the table that setTagTable stores; UNKNOWN is a well-formed
     * tag with no entry.
     */
    static final String UNKNOWN = "CCCCCCCCCCCCCCCCCCCCCC";
    static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    /**
     * The same bytes are stored in the table as the key for epoch 7 and used by preview to seal,
     * so previews under key id 7 can open.
     */
    static final byte[] PREVIEW_KEY = new byte[32];
    final AppHost host = new AppHost();
    Ed25519Sign.KeyPair signer;

    @Before
    public void start() throws Exception {
        host.start();
        // Notification permission is granted for every test, so whether a notification is posted
        // depends only on how the service handles the push.
        shadowOf(host.activity.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // A new signer for each test is also the only member key in the table, so each preview it
        // signs matches Ana.
        signer = Ed25519Sign.KeyPair.newKeyPair();
        setTagTable("full");
    }

    void setTagTable(String level) throws Exception {
        JSONObject known = new JSONObject().put("tag", KNOWN).put("title", "Team").put("route", "/dm?id=a1").put("group_id", "g1")
                .put("preview_keys", new JSONArray().put(new JSONObject().put("epoch", 7).put("key", Base64.encodeToString(PREVIEW_KEY, FLAGS))))
                .put("members", new JSONArray().put(new JSONObject().put("key", Base64.encodeToString(signer.getPublicKey(), FLAGS)).put("name", "Ana")));
        JSONObject muted = new JSONObject().put("tag", MUTED).put("title", "Quiet").put("route", "/channel?id=q").put("muted", true);
        // The entries go in as one JSON string, not as an array, with the preview level beside
        // them.
        host.call("push", "setTagTable", new JSONObject().put("entries", new JSONArray().put(known).put(muted).toString())
                .put("previews", level).toString());
    }

    void inBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        // Giving this process cached importance makes the app count as being in the background;
        // the first push in onlyWellFormedPushesOfKnownClassesArePosted is sent before this and
        // shows that a chat is not posted while the app is in the foreground.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(host.activity.getSystemService(ActivityManager.class)).setProcesses(List.of(info));
    }

    Notification push(String messageClass, String tag, String... more) throws Exception {
        JSONObject data = new JSONObject().put("v", "1").put("class", messageClass).put("tag", tag);
        // more holds key, value pairs, so an odd count runs past the end of the array.
        for (int i = 0; i < more.length; i += 2) {
            data.put(more[i], more[i + 1]);
        }
        return host.push(data);
    }

    static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void aNewTokenFlagsRotationOnlyWhenItDiffers() throws Exception {
        host.call("push", "setEventHandler", "{\"handler\": 1}");
        PushPlugin.instance.fcmToken = "same";
        VilkoMessagingService service = Robolectric.setupService(VilkoMessagingService.class);
        // A token equal to the stored fcmToken changes nothing: no rotation flag is set and no
        // event is sent.
        service.onNewToken("same");
        assertFalse(host.activity.getSharedPreferences("vilko_push", 0).contains("token_rotated"));
        service.onNewToken("new");
        assertTrue(host.activity.getSharedPreferences("vilko_push", 0).getBoolean("token_rotated", false));
        // The one event on channel 1, which setEventHandler registered, shows that only the
        // differing token sent an event.
        assertEquals(List.of("1 {\"event\":\"token\"}"), host.events);
    }

    @Test
    public void onlyWellFormedPushesOfKnownClassesArePosted() throws Exception {
        assertNull(push("chat", KNOWN));
        // A test push is posted even in the foreground and even for a tag the table does not know.
        assertEquals("messages", push("test", UNKNOWN).getChannelId());
        inBackground();
        // Version 2 is refused; the pushes after it show, one by one, a malformed tag, an unknown
        // class and a muted tag, all posting nothing.
        assertNull(host.push(new JSONObject().put("v", "2").put("class", "chat").put("tag", KNOWN)));
        assertNull(push("chat", "not-a-tag"));
        assertNull(push("poll", KNOWN));
        assertNull(push("chat", MUTED));
        // For a tag with no entry, the app name and generic text are used, and space pushes say a
        // document changed.
        assertEquals("Vilko | New activity in a document", text(push("space", UNKNOWN)));
        Notification invite = push("invite", UNKNOWN);
        assertEquals("invites", invite.getChannelId());
        // Invites go to their own channel and open the app at its main action, without a route.
        assertEquals(Intent.ACTION_MAIN, shadowOf(invite.contentIntent).getSavedIntent().getAction());

        Notification chat = push("chat", KNOWN);
        assertEquals("Team | New message", text(chat));
        Intent open = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals("/dm?id=a1", open.getStringExtra("route"));
        // The route's signature must equal IntentSeal.sign under the service's intent key, so a
        // tapped intent can be checked before its route is used.
        assertEquals(IntentSeal.sign(PushNotifications.instance.intentKey(host.activity), "/dm?id=a1"), open.getStringExtra("sig"));
    }

    @Test
    public void repeatAlertsAreQuietAndRingsAreCalls() throws Exception {
        inBackground();
        // The first chat for a tag alerts. The second, arriving within AlertOnce's 60000 ms
        // window, is posted with FLAG_ONLY_ALERT_ONCE so it stays quiet.
        assertEquals(0, push("chat", KNOWN).flags & Notification.FLAG_ONLY_ALERT_ONCE);
        assertTrue((push("chat", KNOWN).flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        Notification ring = push("chat", UNKNOWN, "ring", "1");
        // host.notification looks at id 1 before id 0, so getting the ring back here shows it was
        // posted where that lookup finds it first.
        assertEquals(ring, host.notification(UNKNOWN));
        assertEquals("call", ring.category);
        // The ring stops after 60000 ms and is posted as a call with its own text.
        assertEquals(60000, ring.getTimeoutAfter());
        assertEquals(0, ring.flags & Notification.FLAG_ONLY_ALERT_ONCE);
        assertEquals("Vilko | Incoming call", text(ring));
    }

    /** A preview as a sender makes it; padding is the value of the blob's last byte. */
    String preview(String session, long keyId, Ed25519Sign.KeyPair by, String json, int padding) throws Exception {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        byte[] blob = new byte[256];
        // The blob is 256 bytes: a two-byte big-endian length, then the UTF-8 text, with padding
        // in the last byte. The text must fit between the length bytes and that last byte.
        blob[0] = (byte) (text.length >> 8);
        blob[1] = (byte) text.length;
        System.arraycopy(text, 0, blob, 2, text.length);
        blob[255] = (byte) padding;
        byte[] signature = new Ed25519Sign(by.getPrivateKey()).sign(PushPreview.buildSignedData(session, keyId, blob));
        // The fingerprint is the first 8 bytes of the SHA-256 hash of the signer's public key; it
        // lets the receiver pick the member to verify against.
        byte[] fingerprint = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(by.getPublicKey()), 8);
        // The 21-byte head is a first byte of 2, the 8-byte key id, and 12 bytes from which GCM
        // takes its IV. The first 9 bytes are authenticated as aad.
        byte[] head = ByteBuffer.allocate(21).put((byte) 2).putLong(keyId).put(new byte[12]).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(PREVIEW_KEY, "AES"), new GCMParameterSpec(128, head, 9, 12));
        cipher.updateAAD(head, 0, 9);
        // The plaintext is 256 blob bytes, 8 fingerprint bytes and the 64-byte Ed25519 signature,
        // 328 in all. GCM adds a 16-byte tag, which gives 344 bytes, and the 21-byte head makes
        // 365.
        byte[] sealed = cipher.doFinal(ByteBuffer.allocate(328).put(blob).put(fingerprint).put(signature).array());
        return Base64.encodeToString(ByteBuffer.allocate(365).put(head).put(sealed).array(), FLAGS);
    }

    String message(String text, long ts) throws Exception {
        return new JSONObject().put("t", text).put("k", "text").put("ts", ts).toString();
    }

    @Test
    public void previewsOpenOnlyWhenEveryCheckPasses() throws Exception {
        long now = System.currentTimeMillis();
        ArrayList<PushPreview.Key> keys = new ArrayList<>(List.of(new PushPreview.Key(7, PREVIEW_KEY)));
        ArrayList<PushPreview.Member> members = new ArrayList<>(List.of(new PushPreview.Member(signer.getPublicKey(), "Ana")));
        String good = preview("g1", 7, signer, message("hi", now), 0);
        // A preview passes only if the session, key id, signer, padding, fields and timestamp all
        // match, and it then gives the sender's name, the text and the kind.
        assertEquals(new PushPreview.Shown("Ana", "hi", "text"), PushPreview.decryptPreview(good, "g1", keys, members, now).shown);
        byte[] flipped = Base64.decode(good, FLAGS);
        flipped[100] ^= 1;
        // Each row gives the expected reason, the preview and the session to open it under.
        // Opening the good preview under g2 fails at the signature, because the session is part of
        // the signed data.
        String[][] outcomes = {
            {"shape", "AAAA", "g1"},
            {"no key", preview("g1", 8, signer, message("hi", now), 0), "g1"},
            {"tag", Base64.encodeToString(flipped, FLAGS), "g1"},
            {"signer", preview("g1", 7, Ed25519Sign.KeyPair.newKeyPair(), message("hi", now), 0), "g1"},
            {"signature", good, "g2"},
            {"plaintext", preview("g1", 7, signer, message("hi", now), 1), "g1"},
            {"plaintext", preview("g1", 7, signer, "{\"t\":\"hi\"}", 0), "g1"},
            {"stale", preview("g1", 7, signer, message("hi", now - 1800001), 0), "g1"},
            {"stale", preview("g1", 7, signer, message("hi", now + 300001), 0), "g1"},
        };
        for (String[] outcome : outcomes) {
            PushPreview.Result result = PushPreview.decryptPreview(outcome[1], outcome[2], keys, members, now);
            // Every failure gives its reason and nothing to show, so the caller falls back to the
            // generic text.
            assertEquals(outcome[0], result.why);
            assertNull(result.shown);
        }
    }

    @Test
    public void aChatPreviewIsShownAsTheLevelAllows() throws Exception {
        inBackground();
        String hello = preview("g1", 7, signer, message("hello", System.currentTimeMillis()), 0);
        Notification full = push("chat", KNOWN, "p", hello);
        assertEquals("Team | Ana: hello", text(full));
        // The public version keeps only the app name and generic text, even when the full preview
        // is shown.
        assertEquals("Vilko | New message", text(full.publicVersion));
        // This preview was signed for g2 with timestamp 0, so it does not open, and the text falls
        // back to the tag's title and the generic message.
        assertEquals("Team | New message", text(push("chat", KNOWN, "p", preview("g2", 7, signer, message("hello", 0), 0))));
        setTagTable("name");
        // At the name level the sender is named but the text is held back, and at off the preview
        // is ignored.
        assertEquals("Team | New message from Ana", text(push("chat", KNOWN, "p", hello)));
        setTagTable("off");
        assertEquals("Team | New message", text(push("chat", KNOWN, "p", hello)));
    }
}
