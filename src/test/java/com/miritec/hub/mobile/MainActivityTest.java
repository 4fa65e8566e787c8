/*
 * Launches MainActivity under Robolectric, with shadows that behave like a device's WebView, and
 * checks the bridge and plugin setup, document-start scripts added for their origins, invite links
 * turned into retried page calls, and the WebView kept running when the activity pauses or stops.
 * The three shadows record into static fields, which outlive a test, so reset puts them back
 * before each one. Page builds activities the way the launcher or a link would.
 */
package com.miritec.hub.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * instrumentedPackages makes Robolectric instrument androidx.webkit, which the two androidx
 * shadows need in order to take effect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.DeviceWebViewFeature.class, MainActivityTest.DeviceWebViewCompat.class,
        MainActivityTest.DeviceWebView.class}, instrumentedPackages = "androidx.webkit")
public class MainActivityTest {

    /** Stands in for a device's WebView that has document-start scripts, when documentStart is set. */
    @Implements(WebViewFeature.class)
    public static class DeviceWebViewFeature {
        static boolean documentStart;

        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Only the document-start feature is ever reported, and only while documentStart is
            // true.
            return documentStart && WebViewFeature.DOCUMENT_START_SCRIPT.equals(feature);
        }
    }

    /** Records the document-start scripts, each with its origins, as the device's WebView adds them. */
    @Implements(WebViewCompat.class)
    public static class DeviceWebViewCompat {
        /**
         * Each entry is {script, origins}, in the order the app added them.
         */
        static final List<Object[]> scripts = new ArrayList<>();

        @Implementation
        public static ScriptHandler addDocumentStartJavaScript(WebView webView, String script, Set<String> origins) {
            scripts.add(new Object[] {script, origins});
            return null;
        }
    }

    /** Records what the WebView's own callbacks and timers are given, as a device's WebView acts on them. */
    @Implements(WebView.class)
    public static class DeviceWebView extends ShadowWebView {
        /**
         * Static because WebView timers are process-wide, not per view.
         */
        static boolean timersRunning = true;
        boolean resumed;
        /**
         * -1 means never called, distinct from View.VISIBLE, which is 0.
         */
        int windowVisibility = -1;
        int visibility = -1;
        boolean focus;

        @Implementation
        protected void pauseTimers() { timersRunning = false; }
        @Implementation
        protected void resumeTimers() { timersRunning = true; }
        @Override @Implementation
        protected void onResume() { super.onResume(); resumed = true; }
        @Implementation
        protected void onWindowVisibilityChanged(int v) { windowVisibility = v; }
        @Implementation
        protected void onVisibilityChanged(View changed, int v) { visibility = v; }
        @Implementation
        protected void onWindowFocusChanged(boolean hasFocus) { focus = hasFocus; }
    }

    @Before
    public void reset() {
        DeviceWebViewFeature.documentStart = false;
        DeviceWebViewCompat.scripts.clear();
        DeviceWebView.timersRunning = true;
    }

    @Test
    public void launcherStartsBridgeOnSiteWithBothPlugins() throws Exception {
        MainActivity activity = Page.launch(null);
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        assertTrue(webView instanceof KeepAliveWebView);
        assertNotNull(bridge.getPlugin("BackgroundAudio"));
        assertNotNull(bridge.getPlugin("ProjectfyAudioOut"));
        assertEquals("https://app-host.example", shadowOf(webView).getLastLoadedUrl());
        // Media may start without a user gesture, which background playback from the page needs.
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        String pkg = activity.getPackageName();
        assertEquals(R.layout.bridge_layout_main, activity.getResources().getIdentifier("bridge_layout_main", "layout", pkg));
        assertEquals(androidx.coordinatorlayout.R.attr.layout_behavior,
                activity.getResources().getIdentifier("layout_behavior", "attr", pkg));
    }

    @Test
    public void documentStartScriptsGoToTheirOrigins() throws Exception {
        Page.launch(null);
        // Without the feature, the app adds no document-start scripts at all.
        assertTrue("no scripts without the feature", DeviceWebViewCompat.scripts.isEmpty());

        DeviceWebViewFeature.documentStart = true;
        Page.launch(null);
        // Capacitor's own bridge script comes first; then the app's three.
        List<Object[]> scripts = DeviceWebViewCompat.scripts;
        assertEquals(4, scripts.size());
        // The second script, holding the visibilityState override, is added for every origin.
        assertTrue(((String) scripts.get(1)[0]).contains("'visibilityState'"));
        assertEquals(Collections.singleton("*"), scripts.get(1)[1]);
        // The third is the asset file verbatim, limited to the three video site origins.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/pf-eq-inject.js")), "UTF-8"),
                scripts.get(2)[0]);
        assertEquals(new HashSet<>(Arrays.asList("https://www.youtube.com", "https://www.youtube-nocookie.com",
                "https://youtube.com")), scripts.get(2)[1]);
        // The fourth sets the native EQ flag only on the same origin the launcher loads.
        assertEquals("window.__pfNativeEq=1;", scripts.get(3)[0]);
        assertEquals(Collections.singleton("https://app-host.example"), scripts.get(3)[1]);
    }

    private static Intent link(String url) {
        // The assertion below makes the manifest route the link to MainActivity, so tests only use
        // links Android would deliver there.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        assertEquals(MainActivity.class.getName(), pm.resolveActivity(view, 0).activityInfo.name);
        return view;
    }

    private static void idle(long ms) {
        // Advances the looper's clock by ms, running every post that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void coldStartInviteReachesPageAndRetriesUntilOk() throws Exception {
        Intent intent = link("https://app-host.example/invite/abc123");
        long start = SystemClock.uptimeMillis();
        MainActivity activity = Page.launch(intent);
        // The activity consumes the link: its data is cleared and its action set to MAIN.
        assertNull(intent.getData());
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        // Stops 1 ms short of 300 ms after launch: nothing has been evaluated yet, and the next
        // 300 ms crosses it, so the first attempt waits 300 ms.
        idle(start + 299 - SystemClock.uptimeMillis());
        assertNull(web.getLastEvaluatedJavascript());
        idle(300);
        String js = web.getLastEvaluatedJavascript();
        // The script checks the hostname before handing over the code, which abc123 in the link
        // turns into ABC123.
        assertTrue(js, js.contains("location.hostname.indexOf('app-host.example')<0"));
        assertTrue(js, js.contains("PFLink.handle('ABC123')"));

        // The page answers "no" each time: 60 tries in all, 700 ms apart.
        int tries = 1;
        // Each "no" schedules a retry 700 ms later with a new callback; when no new callback
        // appears after 700 ms the retries are over. The count includes the first attempt.
        ValueCallback<String> answer = web.getLastEvaluatedJavascriptCallback();
        while (true) {
            answer.onReceiveValue("\"no\"");
            idle(700);
            if (web.getLastEvaluatedJavascriptCallback() == answer) break;
            answer = web.getLastEvaluatedJavascriptCallback();
            tries++;
        }
        assertEquals(60, tries);

        // "ok" ends the retries.
        activity.onNewIntent(link("com.miritec.hub.mobile://join/abc123"));
        idle(300);
        answer = web.getLastEvaluatedJavascriptCallback();
        answer.onReceiveValue("\"ok\"");
        // After "ok", nothing more is evaluated even 5 s later.
        idle(5000);
        assertSame(answer, web.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void newIntentInviteCancelsOldOneAndOtherLinksAreIgnored() throws Exception {
        ActivityController<MainActivity> controller = Page.start(link("https://app-host.example/invite/abc123"));
        MainActivity activity = controller.get();
        idle(300);
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"no\"");

        // A newer invite of the /i/ form, whose code is upper-cased too.
        controller.newIntent(link("https://app-host.example/i/co-0a1b2c3d"));
        idle(300);
        assertTrue(web.getLastEvaluatedJavascript().contains("PFLink.handle('CO-0A1B2C3D')"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        // The old invite answered "no" and would retry after 700 ms; the last script still holding
        // the new code shows that retry was cancelled.
        idle(700);
        assertTrue("the old invite's retry was cancelled", web.getLastEvaluatedJavascript().contains("CO-0A1B2C3D"));

        ValueCallback<String> last = web.getLastEvaluatedJavascriptCallback();
        // These differ from accepted links only by one character fewer, or by a final G where D
        // was accepted, and neither may cause any evaluation.
        controller.newIntent(link("https://app-host.example/invite/abc12"));
        controller.newIntent(link("https://app-host.example/invite/CO-0A1B2C3G"));
        idle(1000);
        assertSame(last, web.getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void webViewKeepsRunningInBackground() throws Exception {
        ActivityController<MainActivity> controller = Page.start(null);
        WebView webView = controller.get().getBridge().getWebView();
        DeviceWebView device = (DeviceWebView) shadowOf(webView);
        // Timers are paused and resumed is cleared before each lifecycle step, so the checks show
        // the activity itself resumed the WebView and restarted timers after pause and after stop.
        webView.pauseTimers();
        device.resumed = false;
        controller.pause();
        assertTrue(device.resumed && DeviceWebView.timersRunning);
        webView.pauseTimers();
        device.resumed = false;
        controller.stop();
        assertTrue(device.resumed && DeviceWebView.timersRunning);

        // The app's WebView absorbs pause, window-hide, visibility and focus-loss calls: none
        // reach the underlying WebView, which keeps seeing itself visible and focused.
        webView.onPause();
        assertFalse(device.wasOnPauseCalled());
        webView.dispatchWindowVisibilityChanged(View.GONE);
        assertEquals(View.VISIBLE, device.windowVisibility);
        webView.setVisibility(View.INVISIBLE);
        assertEquals(View.VISIBLE, device.visibility);
        webView.dispatchWindowFocusChanged(false);
        assertTrue(device.focus);
    }
}
