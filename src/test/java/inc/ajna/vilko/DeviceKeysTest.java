/*
 * Runs the device keys plugin's commands through AppHost. It checks that ensure keeps a single
 * key, that wrap and unwrap round-trip under the same aad, and which codes each failure brings
 * back. Before each test, destroy runs so that every test starts without a key.
 */
package inc.ajna.vilko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.util.Arrays;

import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeysTest {
    static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    final AppHost host = new AppHost();

    @Before
    public void start() throws Exception {
        host.start();
        host.call("devicekeys", "destroy", "{}");
    }

    String call(String command, String data, String aad) throws Exception {
        // The data and aad strings are passed exactly as given, in the same unpadded URL-safe
        // base64 that FLAGS decodes.
        return host.call("devicekeys", command, new JSONObject().put("data", data).put("aad", aad).toString());
    }

    static String data(String outcome) throws Exception {
        // This only works on a resolved outcome: it drops the resolved prefix and reads the data
        // field, so a rejected outcome makes the helper throw.
        return new JSONObject(outcome.substring("resolved ".length())).getString("data");
    }

    @Test
    public void ensureKeepsOneKeyAndWrappedValuesOpenUnderTheSameAad() throws Exception {
        assertEquals("resolved {}", host.call("devicekeys", "ensure", "{}"));
        SecretKey key = DeviceKeysPlugin.obtainWrappingKey(null, false);
        host.call("devicekeys", "ensure", "{}");
        // The second ensure hands back the same key object, so ensure does not replace a key that
        // already exists.
        assertSame(key, DeviceKeysPlugin.obtainWrappingKey(null, false));

        String sealed = data(call("wrap", "aGVsbG8", "YWFk"));
        // Wrapping the same data twice gives different sealed values, so equal inputs cannot be
        // spotted by comparing outputs.
        assertNotEquals(sealed, data(call("wrap", "aGVsbG8", "YWFk")));
        // Seven base64 characters decode to five bytes, and the output adds a fixed 29 bytes,
        // giving 34; the empty case below shows the same 29-byte overhead on its own.
        assertEquals(1 + 12 + 5 + 16, Base64.decode(sealed, FLAGS).length);
        assertEquals("aGVsbG8", data(call("unwrap", sealed, "YWFk")));
        String empty = data(call("wrap", "", "YWFk"));
        assertEquals(29, Base64.decode(empty, FLAGS).length);
        assertEquals("", data(call("unwrap", empty, "YWFk")));
    }

    @Test
    public void failuresCarryTheirCodes() throws Exception {
        String sealed = data(call("wrap", "aGVsbG8", "YWFk"));
        byte[] bytes = Base64.decode(sealed, FLAGS);
        // Opening with a different aad fails just as tampering does, with the same message.
        assertTrue(call("unwrap", sealed, "b3RoZXI").startsWith("rejected OperationError: the sealed value does not open"));
        bytes[20] ^= 1;
        assertTrue(call("unwrap", Base64.encodeToString(bytes, FLAGS), "YWFk").startsWith("rejected OperationError: the sealed value does not open"));
        // When the first byte is changed, the error is malformed and not does not open, so that
        // byte is checked before the value is opened.
        bytes[0] = 2;
        assertEquals("rejected OperationError: the sealed value is malformed", call("unwrap", Base64.encodeToString(bytes, FLAGS), "YWFk"));
        // Twenty-eight bytes is one short of the 29-byte minimum, so the value is reported as
        // malformed before any opening is tried.
        assertEquals("rejected OperationError: the sealed value is malformed", call("unwrap", Base64.encodeToString(Arrays.copyOf(Base64.decode(sealed, FLAGS), 28), FLAGS), "YWFk"));
        // A single base64 character cannot decode to any bytes, so this input is rejected as
        // invalid input, not as an operation error.
        assertTrue(call("unwrap", "A", "YWFk").startsWith("rejected InvalidInput: "));

        assertEquals("resolved {}", host.call("devicekeys", "destroy", "{}"));
        // destroy succeeds even when there is no key, so it can be called again safely; once the
        // key is gone, earlier sealed values report the key as unavailable.
        assertEquals("resolved {}", host.call("devicekeys", "destroy", "{}"));
        assertTrue(call("unwrap", sealed, "YWFk").startsWith("rejected KeyUnavailable: "));
    }
}
