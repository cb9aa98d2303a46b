/*
 * Checks the Android side of the WebView bridge on a Robolectric MainActivity. It covers the setup
 * of clients and JavaScript interfaces, system-bar insets turned into CSS, page messages and
 * main-thread loads reaching the core, JavaScript dialogs, page permission requests and the file
 * chooser. Calls into the core are seen here as log lines under the "Rust" tag, which rustCalls
 * gathers in order. FileChooserResults supplies parseResult as a shadow, so an activity result can
 * become the URIs handed to the page.
 */
package inc.ajna.vilko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import app.tauri.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewJobsTest.FileChooserResults.class)
public class WebViewJobsTest {
    MainActivity activity;
    RustWebView view;
    RustWebChromeClient chrome;

    @Before
    public void start() {
        // PluginManager.activity is static, so it is cleared before a new activity is built.
        PluginManager.activity = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (RustWebView) activity.webView;
        // The chrome client is taken from the WebView's shadow and cast to the app's own class.
        chrome = (RustWebChromeClient) shadowOf(view).getWebChromeClient();
    }

    static List<String> rustCalls() {
        List<String> calls = new ArrayList<>();
        // Each "Rust" log message stands for one core call, in the order made.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Rust")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void startCreatesTheWebViewAndTiesItsLifecycleToTheCore() {
        ShadowWebView webView = shadowOf(view);
        assertTrue(webView.getWebViewClient() instanceof RustWebViewClient);
        assertNotNull(chrome);
        assertNotNull(webView.getJavascriptInterface("ipc"));
        assertNotNull(webView.getJavascriptInterface("VilkoInsets"));
        assertEquals(WryActivity.START_URL, webView.getLastLoadedUrl());
        // The core sees create, wryCreate, start and resume in exactly that order.
        assertEquals(List.of("create", "wryCreate", "start", "resume"), rustCalls());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void systemBarInsetsReachThePageAsCssPixels() {
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(10, 48, 20, 96)).build();
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets.toWindowInsets());
        MainActivity.InsetsBridge bridge = (MainActivity.InsetsBridge) shadowOf(view).getJavascriptInterface("VilkoInsets");
        assertEquals(":root {\n    --safe-area-top: 24px;\n    --safe-area-right: 10px;\n"
                + "    --safe-area-left: 5px;\n    --safe-area-bottom: 48px;\n}", bridge.css());
    }

    @Test
    public void pageMessagesReachTheCoreWithTheViewAndHost() {
        Ipc ipc = (Ipc) shadowOf(view).getJavascriptInterface("ipc");
        // Starting a page sets the host that later ipc messages are tagged with.
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://tauri.localhost/index.html", null);
        ipc.postMessage("{\"cmd\":1}");
        // A null message must not reach the core, so exactly one ipc call is logged.
        ipc.postMessage(null);
        List<String> calls = rustCalls();
        // The logged form is "ipc", the view id, the host, then the message.
        assertEquals("ipc " + view.getId() + " tauri.localhost {\"cmd\":1}", calls.get(calls.size() - 1));
        assertEquals(1, calls.stream().filter(call -> call.startsWith("ipc")).count());
    }

    @Test
    public void theCoreLoadsAndEvaluatesOnTheMainThread() {
        // These calls post work to the main looper, so it must be idled before checking the
        // shadow.
        view.loadHTMLMainThread("<p>hi</p>");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("<p>hi</p>", shadowOf(view).getLastLoadData().data);
        view.loadUrlMainThread("https://tauri.localhost/other");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://tauri.localhost/other", shadowOf(view).getLastLoadedUrl());
        view.evalScript(7, "1 + 1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 + 1", shadowOf(view).getLastEvaluatedJavascript());
        // Answering the evaluation callback reports the script id 7 and the value "2" back to the
        // core.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("2");
        List<String> calls = rustCalls();
        assertEquals("onEval main 7 2", calls.get(calls.size() - 1));
    }

    /** Records a confirmed dialog call (Robolectric records a cancelled one itself). */
    static class Answer implements JsResult.ResultReceiver {
        String value;

        @Override
        public void onJsResultComplete(JsResult result) {
            // getStringResult is null for alert and confirm, which are then recorded as
            // "confirmed".
            String typed = ((JsPromptResult) result).getStringResult();
            value = typed != null ? typed : "confirmed";
        }
    }

    /**
     * kind 0 is alert, 1 is confirm and 2 is prompt. A button of 0 cancels the dialog instead of
     * clicking a button.
     */
    String dialog(int kind, int button) {
        Answer answer = new Answer();
        JsPromptResult result = new JsPromptResult(answer);
        if (kind == 0) {
            chrome.onJsAlert(view, "", "alert", result);
        } else if (kind == 1) {
            chrome.onJsConfirm(view, "", "confirm", result);
        } else {
            chrome.onJsPrompt(view, "", "prompt", "typed", result);
        }
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        if (button == 0) {
            shown.cancel();
        } else {
            shown.getButton(button).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
        // The shadow records a cancellation; otherwise the receiver's value is returned.
        return ((ShadowJsResult) Shadow.extract(result)).wasCancelled() ? "cancelled" : answer.value;
    }

    @Test
    public void jsDialogsSettleThePageCall() {
        assertEquals("confirmed", dialog(0, DialogInterface.BUTTON_POSITIVE));
        // Cancelling an alert also settles it, as cancelled.
        assertEquals("cancelled", dialog(0, 0));
        assertEquals("confirmed", dialog(1, DialogInterface.BUTTON_POSITIVE));
        assertEquals("cancelled", dialog(1, DialogInterface.BUTTON_NEGATIVE));
        assertEquals("cancelled", dialog(1, 0));
        // Confirming a prompt returns its default text, "typed", unchanged.
        assertEquals("typed", dialog(2, DialogInterface.BUTTON_POSITIVE));
        assertEquals("cancelled", dialog(2, DialogInterface.BUTTON_NEGATIVE));
        assertEquals("cancelled", dialog(2, 0));
    }

    /** A page asking for the camera. */
    static class CameraRequest extends PermissionRequest {
        String answer;

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://tauri.localhost");
        }

        @Override
        public String[] getResources() {
            return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            answer = "granted";
        }

        @Override
        public void deny() {
            answer = "denied";
        }
    }

    String askForCamera(boolean grant) {
        CameraRequest request = new CameraRequest();
        chrome.onPermissionRequest(request);
        // If the request is not answered at once, the activity has asked for the Android
        // permission, and answerPermissions replies on the user's behalf.
        if (request.answer == null) {
            AppHost.answerPermissions(activity, grant);
        }
        return request.answer;
    }

    @Test
    public void pagePermissionRequestsFollowTheUsersAnswer() {
        assertEquals("denied", askForCamera(false));
        // The page's video capture request maps to the CAMERA permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("granted", askForCamera(true));
        // held now: granted without asking again
        assertEquals("granted", askForCamera(false));
    }

    Uri[] chooseFile(int resultCode, Intent data) {
        // A one-element array lets the callback lambda store the chosen URIs.
        Uri[][] chosen = {null};
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override
            public int getMode() {
                return MODE_OPEN;
            }

            @Override
            public String[] getAcceptTypes() {
                return new String[] {"image/*"};
            }

            @Override
            public boolean isCaptureEnabled() {
                return false;
            }

            @Override
            public CharSequence getTitle() {
                return null;
            }

            @Override
            public String getFilenameHint() {
                return null;
            }

            @Override
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };
        // Returning true means the client takes charge of the choice and will invoke the callback.
        assertTrue(chrome.onShowFileChooser(view, value -> chosen[0] = value, params));
        // The chooser must open the intent built by the params, here ACTION_GET_CONTENT.
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, opened.intent.getAction());
        // The result goes back to the activity, and idling lets the client pass it to the
        // callback.
        shadowOf(activity).receiveResult(opened.intent, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
        return chosen[0];
    }

    /** The WebView provider's part of the file chooser, which Robolectric leaves out. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResults {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only an OK result with data gives a single URI; any other result gives null.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    public void theFileChooserHandsTheChoiceToThePage() {
        Uri file = Uri.parse("content://files/1");
        assertEquals(file, chooseFile(Activity.RESULT_OK, new Intent().setData(file))[0]);
        // A cancelled chooser hands the page null, not an empty array.
        assertNull(chooseFile(Activity.RESULT_CANCELED, null));
    }
}
