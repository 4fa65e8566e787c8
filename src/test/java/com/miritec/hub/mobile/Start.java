/*
 * Launches the app under Robolectric, optionally through a VIEW intent built from the link
 * property, then inspects the Capacitor bridge's WebView. The intent is resolved against the
 * package manager before launching. After launch, the main looper is idled in steps so queued work
 * runs, and each change in the last evaluated script is printed.
 */
package com.miritec.hub.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the app in its host here, Robolectric. Android's launcher starts the activity that
 * the manifest names for the launcher intent, or for a VIEW intent of the link given as -Dlink
 * (Page.launch, which supplies only the device's WebView package). Prints the URL that the WebView loads,
 * the plugins on the bridge and each JavaScript that the app evaluates in the WebView.
 * Run: mvn -q test -Dtest=Start [-Dlink=https://app-host.example/invite/abc123]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String link = System.getProperty("link", "");
        // An empty link, the default, leaves the intent null.
        Intent intent = link.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // With no matching activity the test prints a note and returns, still passing.
        if (intent != null && RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) == null) {
            System.out.println("No activity of the app handles " + link);
            return;
        }
        Bridge bridge = Page.launch(intent).getBridge();
        WebView webView = bridge.getWebView();
        System.out.println("WebView: " + webView.getClass().getName());
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        // The plugins field is read by reflection, and setAccessible makes it readable whatever
        // its access modifier.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Plugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
        String last = null;
        // Fifty 100 ms steps give about five seconds of looper time. Only the newest script per
        // step is seen, and a script repeated back to back prints once.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && !js.equals(last)) System.out.println("Evaluated JS: " + js);
            last = js;
        }
    }
}
