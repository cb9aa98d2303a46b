package inc.ajna.vilko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;

import app.tauri.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    MainActivity activity;

    @Before
    public void start() {
        PluginManager.b = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static List<String> rustCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Rust")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void startCreatesTheWebViewAndTiesItsLifecycleToTheCore() {
        assertTrue(activity.webView instanceof RustWebView);
        ShadowWebView webView = shadowOf(activity.webView);
        assertTrue(webView.getWebViewClient() instanceof RustWebViewClient);
        assertTrue(webView.getWebChromeClient() instanceof RustWebChromeClient);
        assertNotNull(webView.getJavascriptInterface("ipc"));
        assertNotNull(webView.getJavascriptInterface("VilkoInsets"));
        assertEquals(WryActivity.START_URL, webView.getLastLoadedUrl());
        assertEquals(List.of("create", "wryCreate", "start", "resume"), rustCalls());
    }
}
