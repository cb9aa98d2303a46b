/*
 * Exercises the passkey plugin under Robolectric, both through the host's command path and by
 * calling runCeremony directly with a hand-made provider operation. Outcomes are strings that
 * start with "resolved " or "rejected ". call returns them, and direct ceremonies leave them in
 * host.outcome. The timing tests move the main looper's clock with idleFor, so the order of idling
 * and asserting decides which scheduled steps have already run.
 */
package inc.ajna.vilko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;

import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.domerrors.AbortError;
import androidx.credentials.exceptions.domerrors.NotAllowedError;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;

import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;

import java.time.Duration;

import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasskeyTest {
    /**
     * %s takes the relying party id. The user and challenge fields hold fixed short values that
     * are shared with GET.
     */
    static final String CREATE = "{\"rp\":{\"id\":\"%s\"},\"user\":{\"id\":\"dTE\",\"name\":\"ana\",\"displayName\":\"Ana\"},\"challenge\":\"Y2g\"}";
    static final String GET = "{\"rpId\":\"%s\",\"challenge\":\"Y2g\"}";
    final AppHost host = new AppHost();

    @Before
    public void start() {
        host.start();
    }

    /**
     * The request is sent as a JSON string inside the requestJson field, so the plugin receives it
     * still encoded.
     */
    String call(String command, String requestJson) throws Exception {
        return host.call("passkey", command, new JSONObject().put("requestJson", requestJson).toString());
    }

    @Test
    public void createThenGetAnswerWithTheProvidersJson() throws Exception {
        String created = call("create", String.format(CREATE, "vilko.test"));
        assertTrue(created, created.startsWith("resolved {\"responseJson\":"));
        // substring(9) drops the nine characters of "resolved ". responseJson is itself a JSON
        // string, so it is parsed a second time to reach the credential id.
        String credentialId = new JSONObject(new JSONObject(created.substring(9)).getString("responseJson")).getString("id");
        String got = call("get", String.format(GET, "vilko.test"));
        assertEquals(credentialId, new JSONObject(new JSONObject(got.substring(9)).getString("responseJson")).getString("id"));
        // A get for a different relying party id must not find the passkey created for vilko.test.
        assertEquals("rejected NotAllowedError: no passkey for this site", call("get", String.format(GET, "elsewhere.test")));
    }

    @Test
    public void withNoProviderCreateIsNotSupported() throws Exception {
        // Clearing the metaData of every service in the app's package info leaves create with no
        // provider to use, which must reject as NotSupportedError.
        for (ServiceInfo service : shadowOf(host.activity.getPackageManager())
                .getInternalMutablePackageInfo(host.activity.getPackageName()).services) {
            service.metaData = null;
        }
        assertTrue(call("create", String.format(CREATE, "vilko.test")).startsWith("rejected NotSupportedError: "));
    }

    /** A provider operation that records when it starts and keeps the done callback. */
    static class Operation extends Lambda implements Function3 {
        Function3 done;
        long startedAt;
        boolean answers;

        Operation(boolean answers) {
            // Declares an arity of three to the Kotlin Lambda base, matching the three parameters
            // of invoke.
            super(3);
            this.answers = answers;
        }

        @Override
        public Object invoke(Object requestJson, Object signal, Object done) {
            // Keeping done lets the tests see whether the ceremony has started (non-null) and
            // answer it late.
            this.done = (Function3) done;
            startedAt = SystemClock.uptimeMillis();
            // An answering operation settles at once with responseJson "{}" and nulls for the
            // other two callback arguments.
            if (answers) {
                this.done.invoke(new JSObject().put("responseJson", "{}"), null, null);
            }
            return null;
        }
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due within it.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    Operation ceremony(PasskeyPlugin plugin, String requestJson, boolean answers) throws Exception {
        Operation operation = new Operation(answers);
        // Clearing outcome lets a later assertNull show that this ceremony has not settled yet.
        host.outcome = null;
        // The Printer receiver is where the asserts read the result back from, through
        // host.outcome.
        plugin.runCeremony(new Invoke(new JSONObject().put("requestJson", requestJson), host.new Printer()), "create", operation);
        return operation;
    }

    /** Runs a ceremony that gets no answer and checks it gives up after exactly the expected timeout. */
    void givesUpAfter(long timeout, String requestJson) throws Exception {
        Operation operation = ceremony(new PasskeyPlugin(host.activity), requestJson, false);
        // The operation may run later than runCeremony returns, so the clock moves in 10 ms steps
        // until done is set.
        while (operation.done == null) {
            idleFor(10);
        }
        // Stops one millisecond short of the deadline. For example, with startedAt 2000 and
        // timeout 30000, this idles until 31999 and outcome must still be null; the idleFor(1)
        // below reaches 32000, where the rejection fires.
        idleFor(operation.startedAt + timeout - 1 - SystemClock.uptimeMillis());
        assertNull(host.outcome);
        idleFor(1);
        assertEquals("rejected NotAllowedError: The passkey request got no answer", host.outcome);
        // A late answer after the timeout must leave the rejection in place, so the ceremony
        // settles only once.
        operation.done.invoke(new JSObject().put("responseJson", "{}"), null, null);
        assertEquals("rejected NotAllowedError: The passkey request got no answer", host.outcome);
    }

    @Test
    public void theTimeoutIsClampedAndSettlesOnce() throws Exception {
        // 5000 is raised to 30000, 60000 is kept, and 300000 is lowered to 120000. A request with
        // no timeout, or one that is not JSON, gets 120000.
        givesUpAfter(30000, "{\"timeout\":5000}");
        givesUpAfter(60000, "{\"timeout\":60000}");
        givesUpAfter(120000, "{\"timeout\":300000}");
        givesUpAfter(120000, "{}");
        givesUpAfter(120000, "not json");
    }

    @Test
    public void ceremoniesStartOneAndAHalfSecondsApart() throws Exception {
        PasskeyPlugin plugin = new PasskeyPlugin(host.activity);
        // Moves the clock forward first so that the first ceremony can start at once.
        idleFor(2000);
        ceremony(plugin, "{}", true);
        // idleFor(0) runs only the tasks that are already due.
        idleFor(0);
        assertEquals("resolved {\"responseJson\":\"{}\"}", host.outcome);
        Operation second = ceremony(plugin, "{}", true);
        // At 1499 ms the second operation has not been invoked. At 1500 ms it runs and resolves.
        idleFor(1499);
        assertNull(second.done);
        idleFor(1);
        assertEquals("resolved {\"responseJson\":\"{}\"}", host.outcome);
    }

    @Test
    public void errorsAreNamedAsTheWebWouldName() {
        // The first argument is null throughout. DOM exceptions take the name of their wrapped DOM
        // error. Unsupported and provider-configuration failures become NotSupportedError,
        // cancellation and no credential become NotAllowedError, and an unknown exception or null
        // becomes UnknownError.
        assertEquals("NotAllowedError", PasskeyPlugin.errorName(null, new CreatePublicKeyCredentialDomException(new NotAllowedError(), "x")));
        assertEquals("AbortError", PasskeyPlugin.errorName(null, new GetPublicKeyCredentialDomException(new AbortError(), "x")));
        assertEquals("NotSupportedError", PasskeyPlugin.errorName(null, new CreateCredentialUnsupportedException("x")));
        assertEquals("NotSupportedError", PasskeyPlugin.errorName(null, new GetCredentialProviderConfigurationException("x")));
        assertEquals("NotAllowedError", PasskeyPlugin.errorName(null, new GetCredentialCancellationException("x")));
        assertEquals("NotAllowedError", PasskeyPlugin.errorName(null, new NoCredentialException("x")));
        assertEquals("UnknownError", PasskeyPlugin.errorName(null, new CreateCredentialUnknownException("x")));
        assertEquals("UnknownError", PasskeyPlugin.errorName(null, null));
    }
}
