/*
 * Keeps a media notification and a MediaSessionCompat in step with playback state that the app
 * pushes in ACTION_UPDATE intents, and turns notification buttons and session callbacks into
 * BackgroundAudioPlugin.emit events for the app. Each update overwrites the mirrored fields, then
 * updateLocks, updateSession and postNotification rebuild locks, session state and notification
 * from them. Notification buttons are PendingIntents aimed back at this service, so onStartCommand
 * handles both updates and button presses. Cover art loads on a worker thread and is applied on
 * the main thread only if it still matches loadingCover. ACTION_STOP, swiping the notification, or
 * removing the task runs shutdown.
 */
package com.miritec.hub.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Foreground service that puts Projectfy's playback on a media-style notification,
 * keeps CPU + WiFi awake while playing, and exposes the system MediaSession.
 *
 * It mirrors the playing state pushed to it via {@link #ACTION_UPDATE} intents and
 * forwards button presses back via {@link BackgroundAudioPlugin#emit(String, long)}.
 */
public class MediaPlaybackService extends Service {

    /**
     * These two are package-visible so other classes in the package can build intents for this
     * service; the private actions below are only sent by the notification's own PendingIntents.
     */
    static final String ACTION_UPDATE = "com.miritec.hub.mobile.UPDATE";
    static final String ACTION_STOP = "com.miritec.hub.mobile.STOP";

    private static final String ACTION_TOGGLE = "com.miritec.hub.mobile.TOGGLE";
    private static final String ACTION_NEXT = "com.miritec.hub.mobile.NEXT";
    private static final String ACTION_PREV = "com.miritec.hub.mobile.PREV";
    private static final String ACTION_LIKE = "com.miritec.hub.mobile.LIKE";
    private static final String ACTION_SHUFFLE = "com.miritec.hub.mobile.SHUFFLE";

    /**
     * onCustomAction matches on these strings, so they must stay equal to the ids given to
     * CustomAction.Builder in updateSession.
     */
    private static final String CUSTOM_LIKE = "pf_like";
    private static final String CUSTOM_SHUFFLE = "pf_shuffle";

    private static final String CHANNEL_ID = "projectfy_playback";
    /**
     * startForeground and every notify call use this same id, so each post replaces the foreground
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 4120;

    /**
     * Static and volatile so isRunning sees the current value from any thread; true from onCreate
     * until onDestroy, and also checked by the cover callback to drop results that arrive after
     * destruction.
     */
    private static volatile boolean running = false;

    static boolean isRunning() {
        return running;
    }

    private MediaSessionCompat session;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * The cover worker thread posts its result through this handler so fields, session and
     * notification are only touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    // Current playback state (mirrors what the app pushes).
    private String title = "Projectfy";
    private String artist = "";
    private String coverUrl = "";
    /**
     * URL of the most recent loadCover request; a finished download is applied only while its URL
     * still equals this value.
     */
    private String loadingCover = "";
    private boolean playing = false;
    private boolean live = false;
    private boolean canPrev = false;
    private boolean canNext = false;
    private boolean canLike = false;
    private boolean liked = false;
    private boolean canShuffle = false;
    private boolean shuffle = false;
    /**
     * Position is the last value pushed by the app or set by a seek; it is not advanced locally,
     * so every emit reports this stored value.
     */
    private long position = 0;
    private long duration = 0;

    /**
     * Square cover for the current coverUrl; null while a load is running or when none could be
     * loaded.
     */
    private Bitmap cover;

    /**
     * False after a failed startForeground or after shutdown, which makes the next onStartCommand
     * try to promote again.
     */
    private boolean inForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        // The channel is created before any notification is built, since on Android 8+ posting
        // needs an existing channel.
        createChannel();

        session = new MediaSessionCompat(this, "Projectfy");
        session.setCallback(new MediaSessionCompat.Callback() {
            // Session callbacks only report to the app; playing is not changed here and stays as
            // it was until the app sends its next ACTION_UPDATE.
            @Override public void onPlay() { BackgroundAudioPlugin.emit("play", position); }
            @Override public void onPause() { BackgroundAudioPlugin.emit("pause", position); }
            @Override public void onSkipToNext() { BackgroundAudioPlugin.emit("next", position); }
            @Override public void onSkipToPrevious() { BackgroundAudioPlugin.emit("prev", position); }
            // A stop from the session reaches the app as a plain pause event.
            @Override public void onStop() { BackgroundAudioPlugin.emit("pause", position); }
            @Override
            public void onCustomAction(String action, Bundle extras) {
                if (CUSTOM_LIKE.equals(action)) toggleLike();
                else if (CUSTOM_SHUFFLE.equals(action)) toggleShuffle();
            }
            @Override public void onSeekTo(long pos) {
                // The local position is set first so updateSession shows the new point before the
                // app confirms the seek.
                position = pos;
                BackgroundAudioPlugin.emit("seek", pos);
                updateSession();
            }
        });
        session.setActive(true);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Projectfy:playback");
            // Not reference-counted: a single release drops the lock however many times acquire
            // ran, which matches the isHeld checks in updateLocks.
            wakeLock.setReferenceCounted(false);
        }
        WifiManager wm = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            // High-performance mode keeps Wi-Fi at full throughput while the lock is held, not
            // just connected.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Projectfy:wifi");
            wifiLock.setReferenceCounted(false);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Immediately promote to foreground (required by Android when started
        // via startForegroundService) so the OS doesn't kill us before the
        // first state update arrives.
        if (!inForeground) goForeground();

        // The system restarts a sticky service with a null intent; the action is then null, so
        // only the foreground promotion above runs, using the current field values.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_STOP.equals(action)) {
            shutdown();
            return START_NOT_STICKY;
        }

        if (ACTION_TOGGLE.equals(action)) {
            // Forward the command to the app.
            BackgroundAudioPlugin.emit(playing ? "pause" : "play", position);
        } else if (ACTION_NEXT.equals(action)) {
            BackgroundAudioPlugin.emit("next", position);
        } else if (ACTION_PREV.equals(action)) {
            BackgroundAudioPlugin.emit("prev", position);
        } else if (ACTION_LIKE.equals(action)) {
            toggleLike();
        } else if (ACTION_SHUFFLE.equals(action)) {
            toggleShuffle();
        } else if (ACTION_UPDATE.equals(action) && intent != null) {
            // Each update replaces every field: a missing boolean extra becomes false and a
            // missing position or duration 0, so the app has to send the full state each time.
            title = nonEmpty(intent.getStringExtra("title"), "Projectfy");
            artist = nonEmpty(intent.getStringExtra("artist"), "");
            playing = intent.getBooleanExtra("playing", false);
            live = intent.getBooleanExtra("live", false);
            canPrev = intent.getBooleanExtra("canPrev", false);
            canNext = intent.getBooleanExtra("canNext", false);
            canLike = intent.getBooleanExtra("canLike", false);
            liked = intent.getBooleanExtra("liked", false);
            canShuffle = intent.getBooleanExtra("canShuffle", false);
            shuffle = intent.getBooleanExtra("shuffle", false);
            position = intent.getLongExtra("position", 0);
            duration = intent.getLongExtra("duration", 0);

            String newCover = nonEmpty(intent.getStringExtra("cover"), "");
            if (!newCover.equals(coverUrl)) {
                coverUrl = newCover;
                // The old bitmap is dropped so its art is not shown next to the new title; an
                // empty cover URL makes loadCover return without starting a thread, leaving no
                // art.
                cover = null;
                loadCover(newCover);
            }
            // All three read the fields just set; postNotification rebuilds the whole notification
            // rather than patching it.
            updateLocks();
            updateSession();
            postNotification();
        }
        // Sticky asks the system to recreate the service after a process kill, whereas the stop
        // path returns not-sticky so a stopped service stays down.
        return START_STICKY;
    }

    private void goForeground() {
        Notification n = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29+ the foreground service type is passed as media playback.
                startForeground(NOTIFICATION_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
            inForeground = true;
        } catch (Exception e) {
            // Any exception leaves the service running without foreground status; the next start
            // command tries again.
            inForeground = false;
        }
    }

    private void updateLocks() {
        try {
            // Both locks are held only while playing; any paused state releases them.
            if (playing) {
                if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire();
                if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
            } else {
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            }
        } catch (Exception ignored) {
            // Lock acquire/release failures are not fatal for playback.
        }
    }

    /**
     * Toggle the liked flag, notify the app so its state stays in sync,
     * then refresh the notification + MediaSession to reflect the new icon.
     */
    private void toggleLike() {
        // Does nothing unless the app enabled liking; the flag flips locally so the icon changes
        // at once, and the app's next update overwrites it with the app's own value.
        if (!canLike) return;
        liked = !liked;
        BackgroundAudioPlugin.emit("like", position);
        updateSession();
        postNotification();
    }

    /**
     * Same round-trip as toggleLike, for the shuffle flag.
     */
    private void toggleShuffle() {
        // Ignored unless the app enabled shuffle; otherwise flips locally just like liked.
        if (!canShuffle) return;
        shuffle = !shuffle;
        BackgroundAudioPlugin.emit("shuffle", position);
        updateSession();
        postNotification();
    }

    private void updateSession() {
        // Live items get a fixed subtitle, and the duration becomes -1 (unknown) when live or when
        // the pushed duration is zero or negative.
        MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST,
                        live ? "Rádio Global · ao vivo" : artist)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                        live || duration <= 0 ? -1 : duration);
        // Until the cover finishes loading the metadata has no art; the load callback calls
        // updateSession again once it has a bitmap.
        if (cover != null) meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, cover);
        session.setMetadata(meta.build());

        // The system only routes onSkipToNext/Previous when those action flags
        // are present, so they follow canNext/canPrev. PLAY/PAUSE/PLAY_PAUSE/STOP
        // are always on; SEEK_TO only for non-live playback.
        long actions = PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        // Example: live with canNext true gives PLAY, PAUSE, PLAY_PAUSE, STOP and SKIP_TO_NEXT,
        // with no seeking.
        if (!live) actions |= PlaybackStateCompat.ACTION_SEEK_TO;
        if (canNext) actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        if (canPrev) actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        // Custom shuffle and like actions; see the onCustomAction handler for the round-trip.
        PlaybackStateCompat.Builder psb = new PlaybackStateCompat.Builder();
        // Label and icon follow the current flag, e.g. shuffle on shows the off label with the
        // shuffle_on icon.
        if (canShuffle) {
            psb.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                    CUSTOM_SHUFFLE,
                    shuffle ? "Desligar ordem aleatória" : "Ordem aleatória",
                    shuffle ? R.drawable.ic_pf_shuffle_on : R.drawable.ic_pf_shuffle).build());
        }
        if (canLike) {
            psb.addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                    CUSTOM_LIKE,
                    liked ? "Descurtir" : "Curtir",
                    liked ? R.drawable.ic_pf_heart_filled : R.drawable.ic_pf_heart).build());
        }

        // Position is -1 (unknown) for live streams; speed is 1 while playing and 0 when paused,
        // so the reported position only advances during playback.
        session.setPlaybackState(psb.setActions(actions)
                .setState(playing ? PlaybackStateCompat.STATE_PLAYING
                        : PlaybackStateCompat.STATE_PAUSED, live ? -1 : position,
                        playing ? 1f : 0f)
                .build());
    }

    private PendingIntent serviceIntent(String action, int requestCode) {
        Intent intent = new Intent(this, MediaPlaybackService.class).setAction(action);
        // FLAG_IMMUTABLE exists only from API 23, hence the check; FLAG_UPDATE_CURRENT reuses a
        // matching PendingIntent and refreshes its extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Each button has its own action and request code, so their PendingIntents never replace
        // one another.
        return PendingIntent.getService(this, requestCode, intent, flags);
    }

    private Notification buildNotification() {
        // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a new
        // instance.
        PendingIntent openApp = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                ? PendingIntent.FLAG_IMMUTABLE : 0));

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(live ? "Rádio Global · ao vivo" : artist)
                .setContentIntent(openApp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // shows on lock screen
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(playing)
                // Swiping the (paused) media notification away fully stops the
                // session — service exits, foreground notification cleared,
                // wake locks released.
                .setDeleteIntent(serviceIntent(ACTION_STOP, 9));
        if (cover != null) b.setLargeIcon(cover);

        // The compact view shows prev, play and next (whichever are present).
        int idx = 0;
        int[] compactSlots = new int[3];
        int compactCount = 0;

        // Previous and next are left out for live streams even when canPrev or canNext is set.
        if (canPrev && !live) {
            b.addAction(android.R.drawable.ic_media_previous, "Anterior",
                    serviceIntent(ACTION_PREV, 1));
            compactSlots[compactCount++] = idx++;
        }
        b.addAction(
                playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "Pausar" : "Tocar",
                serviceIntent(ACTION_TOGGLE, 2));
        compactSlots[compactCount++] = idx++;
        if (canNext && !live) {
            b.addAction(android.R.drawable.ic_media_next, "Próxima",
                    serviceIntent(ACTION_NEXT, 3));
            compactSlots[compactCount++] = idx++;
        }
        // Shuffle and like buttons trail the transport controls. From Android 13
        // on they come from the session's custom actions instead.
        if (canShuffle && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Shuffle and like are added after the transport buttons and never recorded in
            // compactSlots, so they stay out of the compact view.
            b.addAction(shuffle ? R.drawable.ic_pf_shuffle_on : R.drawable.ic_pf_shuffle,
                    "Ordem aleatória",
                    serviceIntent(ACTION_SHUFFLE, 5));
        }
        if (canLike && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            b.addAction(liked ? R.drawable.ic_pf_heart_filled : R.drawable.ic_pf_heart,
                    liked ? "Descurtir" : "Curtir",
                    serviceIntent(ACTION_LIKE, 4));
        }
        // The copy trims the array so its length equals the number of filled slots.
        int[] compact = new int[compactCount];
        System.arraycopy(compactSlots, 0, compact, 0, compactCount);

        androidx.media.app.NotificationCompat.MediaStyle style =
                new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(session != null ? session.getSessionToken() : null)
                        .setShowActionsInCompactView(compact);
        b.setStyle(style);
        return b.build();
    }

    private void postNotification() {
        try {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification());
        } catch (SecurityException ignored) {
            // Notification permission denied.
        }
    }

    /**
     * Load the cover art from a local file or a remote https URL, then crop it
     * to a square. Safe to call from the main thread — does the fetch + crop on
     * a background thread, then updates the session + notification on the main
     * thread if the cover hasn't changed in the meantime.
     */
    private void loadCover(String url) {
        // Only absolute file paths and https URLs are loaded. Any other value returns with no
        // cover shown; loadingCover is set first, so a load still running for the old cover is
        // dropped.
        loadingCover = url;
        if (url == null) return;
        // A value starting with "/" is decoded as a local file; anything else must start with
        // https.
        final boolean local = url.startsWith("/");
        if (!local && !url.startsWith("https://")) return;
        new Thread(() -> {
            Bitmap raw = null;
            if (local) {
                try { raw = BitmapFactory.decodeFile(url); }
                catch (Throwable ignored) {}
            } else {
                List<String> candidates = new ArrayList<>();
                // For YouTube thumbnails, try the higher-resolution maxresdefault first.
                Matcher m = Pattern.compile("^https://i\\.ytimg\\.com/vi/([A-Za-z0-9_-]{11})/[a-z]*default\\.jpg").matcher(url);
                if (m.find()) candidates.add("https://i.ytimg.com/vi/" + m.group(1) + "/maxresdefault.jpg");
                candidates.add(url);
                for (String c : candidates) {
                    Bitmap b = fetchBitmap(c);
                    // A bitmap 120 px wide or narrower is skipped and the next candidate tried; if
                    // none passes, raw stays null and nothing is applied.
                    if (b != null && b.getWidth() > 120) { raw = b; break; }
                }
            }
            // CoverUtil.squareCover runs here with 720, on the worker thread rather than the main
            // thread.
            final Bitmap square = raw != null ? CoverUtil.squareCover(raw, 720) : null;
            main.post(() -> {
                // Example: cover A is requested, then B; if A finishes later, loadingCover already
                // holds B and A's bitmap is discarded.
                if (square != null && url.equals(loadingCover) && running) {
                    cover = square;
                    updateSession();
                    postNotification();
                }
            });
        }).start();
    }

    private static Bitmap fetchBitmap(String spec) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(spec).openConnection();
            // Connect and read each time out after 8000 ms, bounding how long the worker thread
            // waits per candidate.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            // Any status other than 200 returns null, so the caller moves to its next candidate.
            if (conn.getResponseCode() != 200) return null;
            try (InputStream in = conn.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Throwable ignored) {
            return null;
        } finally {
            // The connection is closed on every path, including the early non-200 return.
            if (conn != null) conn.disconnect();
        }
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Tocando agora", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Controles do Projectfy na notificação e na tela de bloqueio");
            channel.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    private void shutdown() {
        // Playing is cleared first so updateLocks takes its release branch.
        playing = false;
        updateLocks(); // releases the wake and Wi-Fi locks
        // The session is only deactivated here; onDestroy releases it.
        if (session != null) session.setActive(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Both calls remove the notification along with the foreground status.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        inForeground = false;
        stopSelf();
    }

    private static String nonEmpty(String s, String fallback) {
        // Example: nonEmpty("", "Projectfy") and nonEmpty(null, "Projectfy") both return
        // "Projectfy".
        return s == null || s.isEmpty() ? fallback : s;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The app was swiped away from Recents: stop the session and the service.
        shutdown();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Cleared first so cover callbacks still queued on the main thread skip their update.
        running = false;
        updateLocks();
        // These explicit releases drop both locks whatever playing holds at this point.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        if (session != null) session.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through start intents.
        return null;
    }
}
