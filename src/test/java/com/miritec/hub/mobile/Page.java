/*
 * Launches the app's activities through the package manager as Android would and plays the remote
 * page: it posts plugin-call messages into Capacitor's JavaScript interface and reads the scripts
 * the bridge evaluates in reply. start registers a device WebView package before building the
 * activity; call waits for the bridge thread and then the main looper, so the answer is evaluated
 * before a test asserts. assertAnswer and lastJs see only the most recent script, so each check
 * must directly follow the call it checks.
 */
package com.miritec.hub.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Test helper: launches the app as Android does and speaks for the remote page over the bridge. */
final class Page {

    private Page() {}

    /** Launches the activity that Android picks for the intent (the launcher's for null), as Android does. */
    static ActivityController<MainActivity> start(Intent intent) throws ClassNotFoundException {
        // The device's WebView package, which Capacitor checks before loading the site.
        PackageInfo webView = new PackageInfo();
        // Capacitor reads this package before loading the site; ShadowWebView reports it as the
        // current WebView package.
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Null means the launcher's intent for this package.
        if (intent == null) intent = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving through the package manager lets the manifest's intent filters choose the
        // activity, as they would on a device.
        Class<?> activity = Class.forName(pm.resolveActivity(intent, 0).activityInfo.name);
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> controller = (ActivityController<MainActivity>)
                Robolectric.buildActivity(activity.asSubclass(Activity.class), intent);
        // setup runs create, start, resume and makes the activity visible.
        return controller.setup();
    }

    static MainActivity launch(Intent intent) throws ClassNotFoundException {
        return start(intent).get();
    }

    /** Sends what Capacitor's JS sends for a plugin call, then waits for the answer. */
    static void call(MainActivity activity, String callbackId, String pluginId, String method, String options)
            throws InterruptedException {
        Bridge bridge = activity.getBridge();
        // Capacitor's JavaScript interface, called directly with the message its JS would post.
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        CountDownLatch done = new CountDownLatch(1);
        // A task queued on the bridge's thread runs after the message's dispatch, so the latch
        // confirms the call was handled there; the 5 s limit fails the test instead of hanging.
        bridge.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Plugin answers are evaluated on the main thread, so it is idled before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Asserts that the JavaScript last evaluated answers callbackId and holds the given part. */
    static void assertAnswer(MainActivity activity, String callbackId, String part) {
        String js = lastJs(activity);
        // The callback id and the part must both appear in the same, most recent script.
        assertTrue(js, js.contains("\"callbackId\":\"" + callbackId + "\"") && js.contains(part));
    }

    /** The JavaScript last evaluated in the app's WebView. */
    static String lastJs(MainActivity activity) {
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }
}
