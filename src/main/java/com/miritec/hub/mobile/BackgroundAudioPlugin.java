/*
 * Bridges a web page's playback state to a native media service and carries media actions back.
 * The update and stop plugin methods, called from JavaScript, turn their arguments into intents
 * for MediaPlaybackService through push, which static Java code can also call directly. In the
 * other direction, emit hands each action and position first to an optional in-process listener,
 * then to JavaScript as an "action" event through the instance saved by load. That saved instance
 * is the only path to JavaScript, so events emitted before load or after destruction reach only
 * the listener.
 */
package com.miritec.hub.mobile;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BackgroundAudio")
public class BackgroundAudioPlugin extends Plugin {

    /**
     * Optional in-process receiver of every emitted action; volatile so a value set on one thread
     * is seen by emit on another, and emit copies it into a local so a concurrent reset cannot
     * null it mid-call.
     */
    static volatile ActionListener extraListener;

    interface ActionListener {
        void onAction(String action, long position);
    }

    private static BackgroundAudioPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared only while it still points to this plugin, so a newer instance already stored by
        // load is kept.
        if (instance == this) instance = null;
    }

    static void emit(String action, long position) {
        ActionListener el = extraListener;
        if (el != null) {
            // A throwing listener is ignored so the JavaScript event is still sent.
            try { el.onAction(action, position); } catch (Throwable ignored) {}
        }
        BackgroundAudioPlugin i = instance;
        if (i == null) return;
        JSObject data = new JSObject();
        data.put("action", action);
        data.put("position", position);
        // The true flag asks Capacitor to hold the event until a JavaScript listener consumes it.
        i.notifyListeners("action", data, true);
    }

    @PluginMethod
    public void update(PluginCall call) {
        String title = call.getString("title", "Projectfy");
        String artist = call.getString("artist", "");
        String cover = call.getString("cover", "");
        // Boolean.TRUE.equals turns a null result into false.
        boolean isPlaying = Boolean.TRUE.equals(call.getBoolean("playing", false));
        boolean isLive = Boolean.TRUE.equals(call.getBoolean("live", false));
        boolean canPrev = Boolean.TRUE.equals(call.getBoolean("canPrev", false));
        boolean canNext = Boolean.TRUE.equals(call.getBoolean("canNext", false));
        Double pd = call.getDouble("position", 0.0);
        Double dd = call.getDouble("duration", 0.0);
        boolean canLike = Boolean.TRUE.equals(call.getBoolean("canLike", false));
        boolean liked = Boolean.TRUE.equals(call.getBoolean("liked", false));
        boolean canShuffle = Boolean.TRUE.equals(call.getBoolean("canShuffle", false));
        boolean shuffle = Boolean.TRUE.equals(call.getBoolean("shuffle", false));
        // Doubles are truncated toward zero, so 12345.9 becomes 12345.
        long position = pd == null ? 0L : pd.longValue();
        long duration = dd == null ? 0L : dd.longValue();
        try {
            push(getContext(), title, artist, cover, isPlaying, isLive, canPrev, canNext, position, duration, canLike, liked, canShuffle, shuffle);
            call.resolve();
        } catch (Exception e) {
            call.reject("Não foi possível iniciar o serviço de mídia: " + e.getMessage());
        }
    }

    static void push(Context ctx, String title, String artist, String cover, boolean isPlaying, boolean isLive, boolean canPrev, boolean canNext, long positionMs, long durationMs) {
        push(ctx, title, artist, cover, isPlaying, isLive, canPrev, canNext, positionMs, durationMs, false, false, false, false);
    }

    static void push(Context ctx, String title, String artist, String cover, boolean isPlaying, boolean isLive, boolean canPrev, boolean canNext, long positionMs, long durationMs, boolean canLike, boolean liked, boolean canShuffle, boolean shuffle) {
        Intent i = new Intent(ctx, MediaPlaybackService.class);
        i.setAction(MediaPlaybackService.ACTION_UPDATE);
        // Null strings are replaced here as well, since the static push can be called without
        // going through update's defaults.
        i.putExtra("title", title == null ? "Projectfy" : title);
        i.putExtra("artist", artist == null ? "" : artist);
        i.putExtra("cover", cover == null ? "" : cover);
        i.putExtra("playing", isPlaying);
        i.putExtra("live", isLive);
        i.putExtra("canPrev", canPrev);
        i.putExtra("canNext", canNext);
        i.putExtra("position", positionMs);
        i.putExtra("duration", durationMs);
        i.putExtra("canLike", canLike);
        i.putExtra("liked", liked);
        i.putExtra("canShuffle", canShuffle);
        i.putExtra("shuffle", shuffle);
        // A running service gets every update; with no service, only a playing update starts one
        // in the foreground, so a paused update is dropped.
        if (MediaPlaybackService.isRunning()) {
            ctx.startService(i);
        } else if (isPlaying) {
            ContextCompat.startForegroundService(ctx, i);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Sent only to a running service, so stopping never starts one; the call resolves either
        // way.
        if (MediaPlaybackService.isRunning()) {
            Intent i = new Intent(getContext(), MediaPlaybackService.class);
            i.setAction(MediaPlaybackService.ACTION_STOP);
            try { getContext().startService(i); } catch (Exception ignored) {}
        }
        call.resolve();
    }
}
