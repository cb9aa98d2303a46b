/*
 * Runs kitshare's print command through AppHost, where PageLoads finishes each load and
 * PrintService records each job's name. One test checks the HTML the text becomes, one checks that
 * the page lives until it is printed, and one checks the answer when no WebView can be made.
 */
package inc.ajna.vilko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PageLoads.class, AppHost.PrintService.class})
public class KitShareTest {
    final AppHost host = new AppHost();

    @Before
    public void start() {
        host.start();
        // The job list is static and shared with every other test, so it is emptied after start
        // and before each test's command.
        AppHost.PrintService.jobs.clear();
    }

    @Test
    public void printLoadsTheEscapedTextAndPrintsItUnderTheFileName() throws Exception {
        // The text's less-than sign and ampersand become entities and its newline becomes a br
        // tag, so the loaded page ends with the escaped text inside body.
        assertEquals("resolved {}", host.call("kitshare", "print", "{\"fileName\": \"notes.txt\", \"text\": \"a < b & c\\nnext\"}"));
        // The command can resolve before the posted page finish has run, so the looper is drained
        // once more before the jobs are counted.
        AppHost.idle();
        assertEquals(1, AppHost.PrintService.jobs.size());
        assertEquals("notes.txt", AppHost.PrintService.jobs.get(0));
        String page = AppHost.PageLoads.lastData;
        assertTrue(page, page.endsWith(">a &lt; b &amp; c<br>next</body>"));
    }

    /** An engine that holds the page only weakly while it loads; its owner keeps it. */
    @Implements(WebView.class)
    public static class WeakEngine extends AppHost.PageLoads {
        @Override
        void finish(String url) {
            // Only a weak reference is kept, and gc runs first, so the page survives to
            // onPageFinished only if the plugin holds it strongly.
            WeakReference<WebView> page = new WeakReference<>(view);
            WebViewClient client = getWebViewClient();
            new Handler(Looper.getMainLooper()).post(() -> {
                System.gc();
                if (page.get() != null) {
                    // This engine skips onPageStarted and calls only the finish callback, because
                    // that is the one that prints.
                    client.onPageFinished(page.get(), url);
                }
            });
        }
    }

    @Test
    @Config(shadows = WeakEngine.class)
    public void thePageIsKeptUntilItIsPrinted() throws Exception {
        host.call("kitshare", "print", "{\"fileName\": \"notes.txt\", \"text\": \"a\"}");
        AppHost.idle();
        // Exactly one job, named after the file name, shows that the view was still held when its
        // load finished.
        assertEquals(List.of("notes.txt"), AppHost.PrintService.jobs);
    }

    /** A device whose WebView cannot be made. */
    @Implements(WebView.class)
    public static class NoWebView extends AppHost.PageLoads {
        static boolean gone;

        @Implementation
        protected void __constructor__(android.content.Context context) {
            // gone is set only inside the test, after start has built MainActivity's web view, so
            // only the WebView that print tries to create fails.
            if (gone) {
                throw new IllegalStateException("no WebView");
            }
        }
    }

    @Test
    @Config(shadows = NoWebView.class)
    public void printWithoutAWebViewIsRejected() throws Exception {
        NoWebView.gone = true;
        // The rejection carries no code, and Printer prints it as null before the message.
        assertEquals("rejected null: printing is not available", host.call("kitshare", "print", "{\"fileName\": \"a\", \"text\": \"b\"}"));
    }
}
