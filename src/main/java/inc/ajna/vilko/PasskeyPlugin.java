/*
 * Exposes passkey registration ("create") and sign-in ("get") as Tauri commands backed by Android
 * credential providers. Each command wraps the platform call in a three-argument function and
 * hands it to runCeremony. runCeremony reads the request JSON, clamps its timeout, builds a
 * timeout task and schedules the start on the main looper, keeping ceremonies at least 1.5 s
 * apart. Provider results, provider failures and the no-provider case all flow into one shared
 * done callback that settles the Invoke exactly once, with errors named through errorName.
 */
package inc.ajna.vilko;

import android.app.Activity;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.os.ExecutorCompat;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CredentialProvider;
import androidx.credentials.CredentialProviderFactory;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialInterruptedException;
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException;
import androidx.credentials.exceptions.CreateCredentialProviderConfigurationException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialInterruptedException;
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException;
import androidx.credentials.exceptions.GetCredentialUnsupportedException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.credentials.exceptions.publickeycredential.CreatePublicKeyCredentialDomException;
import androidx.credentials.exceptions.publickeycredential.GetPublicKeyCredentialDomException;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.Plugin;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import org.json.JSONObject;

@TauriPlugin
public final class PasskeyPlugin extends Plugin {
    public final Handler handler;
    public final Activity activity;
    public final Executor executor;
    /**
     * Uptime in milliseconds at which the last ceremony settled; the done callback sets it and
     * runCeremony reads it to delay the next start. It is zero until a ceremony finishes.
     */
    public long lastCeremonyTime;

    public PasskeyPlugin(Activity activity) {
        super(activity);
        this.activity = activity;
        // From API 28 the executor is the context's main executor; older releases use ExecutorCompat
        // wrapping a Handler for the main looper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            executor = activity.getMainExecutor();
        } else {
            executor = ExecutorCompat.create(new Handler(activity.getMainLooper()));
        }
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Wrapper exceptions CreatePublicKeyCredentialDomException and GetPublicKeyCredentialDomException
     * are unwrapped to their inner error and named by PasskeyErrorsKt. The listed exception types map to NotSupportedError or NotAllowedError, and
     * anything else, including null, becomes UnknownError.
     */
    public static final String errorName(PasskeyPlugin passkeyPlugin, Exception exc)
    {
        if (exc instanceof CreatePublicKeyCredentialDomException) {
            return PasskeyErrorsKt.domExceptionName(((CreatePublicKeyCredentialDomException) exc).getDomError());
        }
        if (exc instanceof GetPublicKeyCredentialDomException) {
            return PasskeyErrorsKt.domExceptionName(((GetPublicKeyCredentialDomException) exc).getDomError());
        }
        if ((exc instanceof CreateCredentialProviderConfigurationException) || (exc instanceof GetCredentialProviderConfigurationException) || (exc instanceof CreateCredentialUnsupportedException) || (exc instanceof GetCredentialUnsupportedException)) {
            return "NotSupportedError";
        }
        if ((exc instanceof CreateCredentialInterruptedException) || (exc instanceof GetCredentialInterruptedException) || (exc instanceof CreateCredentialNoCreateOptionException) || (exc instanceof CreateCredentialCancellationException) || (exc instanceof GetCredentialCancellationException) || (exc instanceof NoCredentialException)) {
            return "NotAllowedError";
        }
        return "UnknownError";
    }

    @Command
    public final void create(Invoke invoke) {
        final class CreateCeremony extends Lambda implements Function3 {
            @Override
            public final Object invoke(Object obj, Object obj2, Object obj3) {
                String requestJson = (String) obj;
                CancellationSignal signal = (CancellationSignal) obj2;
                Function3 done = (Function3) obj3;
                Activity activity = PasskeyPlugin.this.activity;
                CreatePublicKeyCredentialRequest request = new CreatePublicKeyCredentialRequest(requestJson);
                Executor executor = PasskeyPlugin.this.executor;
                final PasskeyPlugin passkeyPlugin = PasskeyPlugin.this;
                PasskeyPlugin$create$1$1 callback = new PasskeyPlugin$create$1$1(done, passkeyPlugin);
                CredentialProviderFactory providerFactory = new CredentialProviderFactory(activity);
                CredentialProvider provider = providerFactory.getBestAvailableProvider(request, true);
                // Without a matching provider, the error goes through the same callback as a
                // provider failure, so errorName reports CreateCredentialProviderConfigurationException as
                // NotSupportedError and no platform UI appears.
                if (provider == null) {
                    callback.onError(new CreateCredentialProviderConfigurationException("createCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"));
                } else {
                    provider.onCreateCredential(activity, request, signal, executor, callback);
                }
                return Unit.INSTANCE;
            }

            public CreateCeremony() {
                super(3);
            }
        }
        runCeremony(invoke, "create", new CreateCeremony());
    }

    @Command
    public final void get(Invoke invoke) {
        final class GetCeremony extends Lambda implements Function3 {
            @Override
            public final Object invoke(Object obj, Object obj2, Object obj3) {
                String requestJson = (String) obj;
                CancellationSignal signal = (CancellationSignal) obj2;
                Function3 done = (Function3) obj3;
                Activity activity = PasskeyPlugin.this.activity;
                GetCredentialRequest request = new GetCredentialRequest(CollectionsKt.listOf(new GetPublicKeyCredentialOption(requestJson)));
                Executor executor = PasskeyPlugin.this.executor;
                PasskeyPlugin passkeyPlugin = PasskeyPlugin.this;
                PasskeyPlugin$get$1$1 callback = new PasskeyPlugin$get$1$1(done, passkeyPlugin);
                CredentialProviderFactory providerFactory = new CredentialProviderFactory(activity);
                CredentialProvider provider = providerFactory.getBestAvailableProvider(request, true);
                if (provider == null) {
                    // GetCredentialProviderConfigurationException is one of the types errorName maps to NotSupportedError, matching the
                    // create path.
                    callback.onError(new GetCredentialProviderConfigurationException("getCredentialAsync no provider dependencies found - please ensure the desired provider dependencies are added"));
                } else {
                    provider.onGetCredential(activity, request, signal, executor, callback);
                }
                return Unit.INSTANCE;
            }

            public GetCeremony() {
                super(3);
            }
        }
        runCeremony(invoke, "get", new GetCeremony());
    }

    /**
     * The timeout task, the done callback and the start task share completed and the
     * CancellationSignal, so whichever outcome arrives first settles the call and later ones are
     * ignored.
     */
    public final void runCeremony(Invoke invoke, String operation, Function3 registerOperation) {
        PasskeyTimeoutTask timeoutTask;
        final AtomicBoolean completed;
        String requestJson = invoke.parseArgs(PasskeyArgs.class).getRequestJson();
        Object requestedTimeout;
        try {
            // A missing "timeout" yields the 120000 ms default, while invalid JSON throws and is
            // caught below; a failure value is also replaced by that default.
            requestedTimeout = new JSONObject(requestJson).optLong("timeout", 120000L);
        } catch (Throwable th) {
            requestedTimeout = ResultKt.createFailure(th);
        }
        if (requestedTimeout instanceof Result.Failure) {
            requestedTimeout = 120000L;
        }
        final long minTimeout = 30000;
        // Clamps to 30–120 s: a request of 5000 gives 30000, 300000 gives 120000, and 60000 stays
        // 60000.
        long timeout = Math.max(minTimeout, Math.min(120000, ((Number) requestedTimeout).longValue()));
        CancellationSignal cancellation = new CancellationSignal();
        completed = new AtomicBoolean(false);
        timeoutTask = new PasskeyTimeoutTask(completed, operation, timeout, cancellation, this, invoke);
        PasskeyPlugin$ceremony$done$1 done = new PasskeyPlugin$ceremony$done$1(completed, this, timeoutTask, operation, invoke);
        long now = SystemClock.uptimeMillis();
        // Keep consecutive ceremonies at least 1.5 s apart.
        long earliestStart = this.lastCeremonyTime + 1500L;
        // Example: the last ceremony settled at uptime 10000 and now is 10800, so the start waits
        // 11500 − 10800 = 700 ms; once 1.5 s have passed, the value goes negative and is clamped
        // to 0.
        long delay = earliestStart - now;
        if (delay < 0) {
            delay = 0;
        }
        Log.i("VilkoPasskey", operation + ": starting in " + delay + "ms (timeout " + timeout + "ms)");
        PasskeyRequestTask start = new PasskeyRequestTask(this, timeoutTask, timeout, registerOperation, requestJson, cancellation, done);
        // Posted to the main-looper handler, the same one done uses to remove timeoutTask.
        handler.postDelayed(start, delay);
    }

    public static final class Companion {}
}
