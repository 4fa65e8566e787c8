/*
 * Drives the BackgroundAudio plugin through the page bridge and checks what MediaPlaybackService
 * publishes: its foreground notification, its media session metadata and state, its wake and Wi-Fi
 * locks, and the events it sends back to the page. Page.call sends each plugin call, and
 * runServices then acts as the system: it delivers queued service starts, tears the service down
 * once it stops itself, and idles the main looper. SystemMediaSession captures what the app gives
 * its session, so tests can read that state and call the registered callback as system media
 * controls would. Cover tests use native graphics with real files, named pipes or a stubbed https
 * handler.
 */
package com.miritec.hub.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Config puts SystemMediaSession behind every MediaSession these tests create, so the service's
 * session is always observable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundAudioTest.SystemMediaSession.class)
public class BackgroundAudioTest {

    /** The system's side of the media session: keeps what the app publishes, calls its callback. */
    @Implements(MediaSession.class)
    public static class SystemMediaSession extends ShadowMediaSession {
        /**
         * Static and set only in setCallback, so it points at whichever session most recently had
         * its callback registered; nothing here resets it between tests.
         */
        static SystemMediaSession last;
        /**
         * Each setter replaces the previous value, so tests only ever see the latest metadata and
         * playback state the service published.
         */
        MediaMetadata metadata;
        PlaybackState state;
        MediaSession.Callback callback;

        @Implementation
        protected void setMetadata(MediaMetadata m) { metadata = m; }
        @Implementation
        protected void setPlaybackState(PlaybackState s) { state = s; }
        @Implementation
        protected void setCallback(MediaSession.Callback c, Handler h) { callback = c; last = this; }
    }

    /**
     * Left without its closing brace so tests can append fields such as cover and then close it
     * with "}". The fractional position 1234.9 is later read back from the session as 1234.
     */
    private static final String PLAYING = "{\"title\":\"Song\",\"artist\":\"Band\",\"playing\":true,\"canPrev\":true,"
            + "\"canNext\":true,\"canLike\":true,\"canShuffle\":true,\"position\":1234.9,\"duration\":200000";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MediaPlaybackService> service;
    /**
     * Grows across every start in a test, the way the system hands onStartCommand increasing start
     * ids.
     */
    private int startId;

    /** Does what Android does with the services that the app starts. */
    private void runServices() {
        Intent intent;
        // Drains every queued start in order, so intents sent by the plugin, by notification
        // buttons or by the service itself are all delivered.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A service is built only for the first start, or after the previous one stopped
            // itself; otherwise the running instance gets the intent, as Android reuses a started
            // service.
            if (service == null) service = Robolectric.buildService(MediaPlaybackService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            // Once the service stops itself the controller is destroyed and cleared, so the next
            // start builds a fresh instance.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        // Runs work the service posted to the main thread, such as notification updates and page
        // events, before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A service still running at test end is destroyed so its session and locks are not left for
     * later tests.
     */
    @After
    public void destroyService() {
        if (service != null) service.destroy();
    }

    /**
     * Callback id "2" is reused for every update, so the assertion only checks the most recent
     * answer; runServices then delivers whatever start the update queued.
     */
    private void update(MainActivity activity, String options) throws Exception {
        Page.call(activity, "2", "BackgroundAudio", "update", options);
        Page.assertAnswer(activity, "2", "\"callbackId\":\"2\",\"pluginId\":\"BackgroundAudio\",\"methodName\":\"update\",\"success\":true");
        runServices();
    }

    private Notification notification() {
        // Null once the service has cancelled its notification, which assertStopped relies on.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4120);
    }

    private List<String> actions() {
        List<String> titles = new ArrayList<>();
        for (Notification.Action a : notification().actions) titles.add(a.title.toString());
        return titles;
    }

    /**
     * The wake lock and the Wi-Fi lock must move together: the wake lock being held must match
     * exactly one active Wi-Fi lock. Returns the wake lock's state.
     */
    private boolean locksHeld() {
        boolean wake = ShadowPowerManager.getLatestWakeLock().isHeld();
        assertEquals(wake, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount() == 1);
        return wake;
    }

    @Test
    public void updateRunsServiceWithNotificationSessionAndLocks() throws Exception {
        MainActivity activity = Page.launch(null);
        // With no service running, a paused update queues no start, so runServices leaves service
        // null.
        update(activity, "{\"title\":\"Song\",\"playing\":false}");
        assertNull("a paused update starts no service", service);

        update(activity, PLAYING + "}");
        assertEquals(4120, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Song", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Band", notification().extras.getString(Notification.EXTRA_TEXT));
        // Playing with canPrev and canNext gives three buttons; the middle one is pause because
        // the track is playing.
        assertEquals(List.of("Anterior", "Pausar", "Próxima"), actions());
        SystemMediaSession session = SystemMediaSession.last;
        assertEquals("Song", session.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Band", session.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(200000, session.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(PlaybackState.STATE_PLAYING, session.state.getState());
        // 1234.9 ms from the page becomes 1234 in the session state.
        assertEquals(1234, session.state.getPosition());
        // Shuffle is custom action 0 and like is 1; the icon checks in the button test depend on
        // these indexes.
        assertEquals("pf_shuffle", session.state.getCustomActions().get(0).getAction());
        assertEquals("pf_like", session.state.getCustomActions().get(1).getAction());
        assertTrue(locksHeld());

        // A paused update keeps the service running but drops the custom actions, leaves one play
        // button and releases both locks.
        update(activity, "{\"title\":\"Song\",\"playing\":false,\"position\":5000}");
        assertEquals(PlaybackState.STATE_PAUSED, session.state.getState());
        assertTrue(session.state.getCustomActions().isEmpty());
        assertEquals(List.of("Tocar"), actions());
        assertFalse(locksHeld());

        // A live track: the artist text is replaced in both notification and session, the given
        // duration 9000 becomes -1, position is -1, seeking is removed, and prev and next are
        // dropped despite canPrev and canNext, leaving only pause.
        update(activity, "{\"title\":\"Radio\",\"artist\":\"Band\",\"playing\":true,\"live\":true,\"canPrev\":true,\"canNext\":true,\"duration\":9000}");
        assertEquals("Rádio Global · ao vivo", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Rádio Global · ao vivo", session.metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(-1, session.metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(-1, session.state.getPosition());
        assertEquals(0, session.state.getActions() & PlaybackState.ACTION_SEEK_TO);
        assertEquals(List.of("Pausar"), actions());
    }

    private void assertStopped(ServiceController<MediaPlaybackService> stopped) {
        // Checks a full shutdown: the service stopped itself and left the foreground, the
        // notification is gone and the wake lock is released. Takes the controller captured before
        // runServices cleared service.
        assertTrue(shadowOf(stopped.get()).isStoppedBySelf());
        assertTrue(shadowOf(stopped.get()).isForegroundStopped());
        assertNull(notification());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void stopSwipeAndTaskRemovalShutServiceDown() throws Exception {
        MainActivity activity = Page.launch(null);
        // Stop with nothing running still answers success but queues no service start.
        Page.call(activity, "3", "BackgroundAudio", "stop", "{}");
        Page.assertAnswer(activity, "3", "\"callbackId\":\"3\",\"pluginId\":\"BackgroundAudio\",\"methodName\":\"stop\",\"success\":true");
        assertNull("stop starts no service", shadowOf(app).getNextStartedService());

        update(activity, PLAYING + "}");
        // Captured now because runServices sets service to null once the service stops itself.
        ServiceController<MediaPlaybackService> running = service;
        Page.call(activity, "3", "BackgroundAudio", "stop", "{}");
        runServices();
        assertStopped(running);
        assertFalse(MediaPlaybackService.isRunning());

        update(activity, PLAYING + "}");
        running = service;
        // Swiping the notification away fires its delete intent, which reaches the service as a
        // start and shuts it down.
        notification().deleteIntent.send();
        runServices();
        assertStopped(running);

        update(activity, PLAYING + "}");
        // Called directly on the service; the shutdown finishes within the call, since
        // assertStopped passes without runServices or idling.
        service.get().onTaskRemoved(null);
        assertStopped(service);
    }

    private void assertEvent(MainActivity activity, String action, long position) {
        // Page events are evaluated on the main thread, so pending work runs first; "9" is the
        // listener's callback id and position is in ms.
        shadowOf(Looper.getMainLooper()).idle();
        Page.assertAnswer(activity, "9", "\"data\":{\"action\":\"" + action + "\",\"position\":" + position + "}");
    }

    private void sendToService(String action) {
        // The action is prefixed with the package name, the same form notification buttons use to
        // reach the service.
        app.startService(new Intent(app, MediaPlaybackService.class).setAction("com.miritec.hub.mobile." + action));
        runServices();
    }

    @Test
    public void notificationButtonsAndSessionCallbacksReachPage() throws Exception {
        MainActivity activity = Page.launch(null);
        // Registers under callback id "9", the id assertEvent checks.
        Page.call(activity, "9", "BackgroundAudio", "addListener", "{\"eventName\":\"action\"}");
        update(activity, PLAYING + "}");
        Notification.Action[] buttons = notification().actions;
        String[] expected = {"prev", "pause", "next"};
        // Buttons come in prev, pause, next order; each send queues a service start that
        // runServices delivers, and the event carries the position 1234 from the update.
        for (int i = 0; i < 3; i++) {
            buttons[i].actionIntent.send();
            runServices();
            assertEvent(activity, expected[i], 1234);
        }
        sendToService("LIKE");
        assertEvent(activity, "like", 1234);
        // Like switches custom action 1 to the filled heart icon; shuffle switches action 0 to the
        // on icon.
        assertEquals(R.drawable.ic_pf_heart_filled, SystemMediaSession.last.state.getCustomActions().get(1).getIcon());
        sendToService("SHUFFLE");
        assertEvent(activity, "shuffle", 1234);
        assertEquals(R.drawable.ic_pf_shuffle_on, SystemMediaSession.last.state.getCustomActions().get(0).getIcon());

        // Calling this callback acts as the system's media controls.
        MediaSession.Callback system = SystemMediaSession.last.callback;
        system.onPlay();
        assertEvent(activity, "play", 1234);
        system.onPause();
        assertEvent(activity, "pause", 1234);
        system.onSkipToNext();
        assertEvent(activity, "next", 1234);
        system.onSkipToPrevious();
        assertEvent(activity, "prev", 1234);
        // The system's stop is reported to the page as pause, not as a separate event.
        system.onStop();
        assertEvent(activity, "pause", 1234);
        // A seek reports the new position and also moves the session's position, so the like and
        // shuffle events after it carry 5000.
        system.onSeekTo(5000);
        assertEvent(activity, "seek", 5000);
        assertEquals(5000, SystemMediaSession.last.state.getPosition());
        system.onCustomAction("pf_like", null);
        assertEvent(activity, "like", 5000);
        system.onCustomAction("pf_shuffle", null);
        assertEvent(activity, "shuffle", 5000);

        // Like and shuffle act only when the last update allows them.
        update(activity, "{\"title\":\"Song\",\"playing\":true}");
        String before = Page.lastJs(activity);
        sendToService("LIKE");
        sendToService("SHUFFLE");
        system.onCustomAction("pf_like", null);
        system.onCustomAction("pf_shuffle", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, Page.lastJs(activity));
    }

    /**
     * Red image with black bars of bar rows at the top and bottom, like a letterboxed cover.
     */
    private static byte[] png(int width, int height, int bar) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        for (int y = 0; y < bar; y++) {
            for (int x = 0; x < width; x++) {
                b.setPixel(x, y, Color.BLACK);
                b.setPixel(x, height - 1 - y, Color.BLACK);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Idles the main looper while the cover loads run, for up to the given time, until art shows. */
    private Bitmap art(long ms) throws InterruptedException {
        // Waits in wall-clock time because cover loads run on other threads, which idling the
        // looper alone does not advance; it polls every 10 ms.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap art = SystemMediaSession.last.metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
            if (art != null) return art;
        }
        return null;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void localCoverIsSquaredOntoSessionAndNotificationAndStaleLoadIsDropped() throws Exception {
        MainActivity activity = Page.launch(null);
        File file = new File(app.getCacheDir(), "cover.png");
        // 400 × 300 with 30-row bars: trimming both bars leaves 400 × 240, and the centred square
        // is 240 × 240, under the 720 limit. Red at the corner shows the bars were removed.
        Files.write(file.toPath(), png(400, 300, 30));
        update(activity, PLAYING + ",\"cover\":\"" + file + "\"}");
        Bitmap art = art(5000);
        assertEquals(240, art.getWidth());
        assertEquals(240, art.getHeight());
        assertEquals(Color.RED, art.getPixel(0, 0));
        assertNotNull(notification().getLargeIcon());

        // A slow load (a pipe that the test writes later) that ends after a newer cover, or a
        // track with no cover, came in.
        byte[] image = png(300, 300, 0);
        // The newer track either has a cover that cannot be read or has no cover at all; in both
        // cases the slow load must be dropped.
        String[] nextTracks = {",\"cover\":\"/missing.png\"}", "}"};
        for (int i = 0; i < nextTracks.length; i++) {
            File slow = new File(app.getCacheDir(), "slow" + i + ".png");
            // mkfifo makes a named pipe, and opening it for reading blocks until a writer opens
            // it, so the first cover load stays pending until after the second update. The host
            // must provide mkfifo.
            assertEquals(0, new ProcessBuilder("mkfifo", slow.getPath()).start().waitFor());
            update(activity, PLAYING + ",\"cover\":\"" + slow + "\"}");
            update(activity, PLAYING + nextTracks[i]);
            // Writing the image lets the stale load finish; join waits for it to be read fully.
            Thread writer = new Thread(() -> {
                try (FileOutputStream out = new FileOutputStream(slow)) {
                    out.write(image);
                } catch (IOException ignored) {
                }
            });
            writer.setDaemon(true);
            writer.start();
            writer.join(5000);
            assertFalse("the slow load read its cover", writer.isAlive());
            // After the stale load completes, no art may appear within a second and the
            // notification keeps no large icon.
            assertNull("stale cover shown", art(1000));
            assertNull(notification().getLargeIcon());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void youtubeCoverTriesMaxresFirstAndSkipsNarrowImages() throws Exception {
        String maxres = "https://i.ytimg.com/vi/abcdefghijk/maxresdefault.jpg";
        String hq = "https://i.ytimg.com/vi/abcdefghijk/hqdefault.jpg";
        // The maxres image is 120 × 90 and the hq one 480 × 360; the hq image squared gives 360,
        // the width asserted below.
        Map<String, byte[]> served = Map.of(maxres, png(120, 90, 0), hq, png(480, 360, 0));
        List<String> asked = new CopyOnWriteArrayList<>();
        // Stands in for the network: https requests are answered from `served`, and recorded.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    @Override public void connect() {}
                    @Override public void disconnect() {}
                    @Override public boolean usingProxy() { return false; }
                    // Requests are recorded when the response code is read; URLs not in served
                    // answer 404.
                    @Override public int getResponseCode() {
                        asked.add(url.toString());
                        return served.containsKey(url.toString()) ? 200 : 404;
                    }
                    @Override public InputStream getInputStream() {
                        return new ByteArrayInputStream(served.get(url.toString()));
                    }
                };
            }
        });
        MainActivity activity = Page.launch(null);
        update(activity, PLAYING + ",\"cover\":\"" + hq + "\"}");
        assertEquals(360, art(5000).getWidth());
        // Although the page gave the hq URL, the maxres URL was tried first, and its 120 × 90
        // image was passed over.
        assertEquals(List.of(maxres, hq), asked);
    }
}
