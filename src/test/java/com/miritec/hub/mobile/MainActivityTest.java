package com.miritec.hub.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsBridgeOnSiteWithBothPlugins() {
        MainActivity activity = Page.launch(null);
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        assertTrue(webView instanceof KeepAliveWebView);
        assertNotNull(bridge.getPlugin("BackgroundAudio"));
        assertNotNull(bridge.getPlugin("ProjectfyAudioOut"));
        assertEquals("https://app-host.example", shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        String pkg = activity.getPackageName();
        assertEquals(R.layout.bridge_layout_main, activity.getResources().getIdentifier("bridge_layout_main", "layout", pkg));
        assertEquals(androidx.coordinatorlayout.R.attr.layout_behavior,
                activity.getResources().getIdentifier("layout_behavior", "attr", pkg));
    }
}
