package com.miritec.hub.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: the app in its host here, Robolectric. Android's launcher starts the activity that
 * the manifest names for the launcher intent, or for a VIEW intent of the link given as -Dlink.
 * The device's WebView package is the one thing supplied. Prints the URL that the WebView loads,
 * the plugins on the bridge and each JavaScript that the app evaluates in the WebView.
 * Run: mvn -q test -Dtest=Start [-Dlink=https://app-host.example/invite/abc123]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);

        Context context = RuntimeEnvironment.getApplication();
        String link = System.getProperty("link", "");
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (!link.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.getPackageName());
            ResolveInfo handler = context.getPackageManager().resolveActivity(intent, 0);
            if (handler == null) {
                System.out.println("No activity of the app handles " + link);
                return;
            }
            intent.setClassName(context, handler.activityInfo.name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Bridge bridge = ((BridgeActivity) Robolectric.buildActivity(activity, intent).setup().get()).getBridge();
        WebView webView = bridge.getWebView();
        System.out.println("WebView: " + webView.getClass().getName());
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Plugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
        String last = null;
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && !js.equals(last)) System.out.println("Evaluated JS: " + js);
            last = js;
        }
    }
}
