/*
 * Hosts the app's web content, keeps it running in the background and routes invite links into the
 * page. onCreate registers the two plugins, allows autoplay and installs document-start scripts:
 * one making every page report itself visible, and an equalizer for a set of video origins. Invite
 * codes from the launch intent or a later one are pushed into the page by a retry loop on the main
 * thread once the site's host is loaded. On pause and stop the WebView is resumed again.
 */
package com.miritec.hub.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

public class MainActivity extends BridgeActivity {

    /**
     * At document start, overrides the visibility getters on Document.prototype, makes hasFocus
     * return true and stops the listed events in the capture phase at window and document, so page
     * handlers never see them; any error is swallowed.
     */
    private static final String KEEP_VISIBLE_JS =
        "(function(){try{" +
        "var d=Document.prototype;" +
        "Object.defineProperty(d,'hidden',{configurable:true,get:function(){return false;}});" +
        "Object.defineProperty(d,'visibilityState',{configurable:true,get:function(){return 'visible';}});" +
        "Object.defineProperty(d,'webkitHidden',{configurable:true,get:function(){return false;}});" +
        "Object.defineProperty(d,'webkitVisibilityState',{configurable:true,get:function(){return 'visible';}});" +
        "d.hasFocus=function(){return true;};" +
        "var stop=function(e){e.stopImmediatePropagation();};" +
        "['visibilitychange','webkitvisibilitychange','pagehide','freeze','blur']" +
        ".forEach(function(t){window.addEventListener(t,stop,true);document.addEventListener(t,stop,true);});" +
        "}catch(e){}})();";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bridge is built in super.onCreate, so plugins must be registered first.
        registerPlugin(BackgroundAudioPlugin.class);
        registerPlugin(ProjectfyAudioOutPlugin.class);
        super.onCreate(savedInstanceState);
        try {
            WebView wv = getWebView();
            if (wv != null) {
                WebSettings ws = wv.getSettings();
                ws.setMediaPlaybackRequiresUserGesture(false);
                // The equalizer also uses document-start scripts, so it is added only when this
                // feature exists.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    WebViewCompat.addDocumentStartJavaScript(wv, KEEP_VISIBLE_JS, Collections.singleton("*"));
                    addEqualizer(wv);
                }
            }
        } catch (Exception ignored) {
        }
        deliverInvite(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return this one.
        setIntent(intent);
        deliverInvite(intent);
    }

    private static final String SITE = "https://app-host.example";

    /**
     * Accepts only a VIEW intent whose last path segment, upper-cased, is six letters or digits or
     * CO- plus eight hex digits; ab12cd gives AB12CD, anything else null.
     */
    private static String inviteCode(Intent intent) {
        try {
            if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
            Uri u = intent.getData();
            if (u == null) return null;
            String seg = u.getLastPathSegment();
            if (seg == null) return null;
            String code = seg.toUpperCase(Locale.ROOT);
            if (code.matches("[A-Z0-9]{6}") || code.matches("CO-[0-9A-F]{8}")) return code;
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private final Handler linkHandler = new Handler(Looper.getMainLooper());
    private int linkTries = 0;

    private void deliverInvite(Intent intent) {
        String code = inviteCode(intent);
        if (code == null) return;
        try {
            // Clears the intent so a later inviteCode on it returns null and the code is not
            // delivered twice.
            intent.setData(null);
            intent.setAction(Intent.ACTION_MAIN);
        } catch (Exception ignored) {
        }

        // Drops retries left from an earlier invite and restarts the count, so only the newest
        // code is pushed.
        linkHandler.removeCallbacksAndMessages(null);
        linkTries = 0;

        // Stores the code in localStorage and calls PFLink.handle when present, but returns 'no'
        // off the site's host so the loop retries until that page loads; the code passed the
        // pattern above, so it holds only letters, digits and a hyphen.
        final String js = "(function(){try{" +
            "if(location.hostname.indexOf('" + Uri.parse(SITE).getHost() + "')<0)return 'no';" +
            "localStorage.setItem('pf_link_pending','" + code + "');" +
            "if(window.PFLink)PFLink.handle('" + code + "');" +
            "return 'ok';}catch(e){return 'no';}})()";

        final Runnable attempt = new Runnable() {
            @Override
            public void run() {
                WebView wv = getWebView();
                if (wv == null) { retry(this); return; }
                try {
                    // The callback gets the result as JSON text, such as a quoted ok, hence
                    // contains; inside the lambda this is the Runnable, so retry reposts the same
                    // attempt.
                    wv.evaluateJavascript(js, value -> {
                        if (value == null || !value.contains("ok")) retry(this);
                    });
                } catch (Exception ex) {
                    retry(this);
                }
            }
        };
        // First attempt 300 ms after delivery.
        linkHandler.postDelayed(attempt, 300);
    }

    private void retry(Runnable attempt) {
        // linkTries climbs to 60, so 59 retries follow the first attempt, 700 ms apart, ending
        // after about 41 seconds of delays.
        if (++linkTries < 60) linkHandler.postDelayed(attempt, 700);
    }

    /**
     * If the asset cannot be read neither script is added, so the site never sees the flag.
     */
    private void addEqualizer(WebView wv) {
        String js = readAsset("pf-eq-inject.js");
        if (js == null) return;
        WebViewCompat.addDocumentStartJavaScript(wv, js,
            new HashSet<>(Arrays.asList(
                "https://www.youtube.com",
                "https://www.youtube-nocookie.com",
                "https://youtube.com")));
        // Sets the flag only on pages of the site's origin.
        WebViewCompat.addDocumentStartJavaScript(wv,
            "window.__pfNativeEq=1;",
            Collections.singleton(SITE));
    }

    /**
     * Reads the whole asset as UTF-8; any failure, including a missing file, gives null.
     */
    private String readAsset(String name) {
        try (InputStream is = getAssets().open(name)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) > 0) os.write(buf, 0, len);
            return new String(os.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    private WebView getWebView() {
        // Null until the bridge exists; every caller checks for it.
        return bridge != null ? bridge.getWebView() : null;
    }

    /**
     * resumeTimers acts on every WebView in the process; errors are ignored.
     */
    private void keepWebViewAlive() {
        try {
            WebView wv = getWebView();
            if (wv != null) { wv.onResume(); wv.resumeTimers(); }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs after super so the resume follows the base class's pause handling.
        keepWebViewAlive();
    }

    @Override
    public void onStop() {
        super.onStop();
        keepWebViewAlive();
    }
}
