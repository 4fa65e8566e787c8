/*
 * Capacitor plugin that reports the most specific connected audio output to JavaScript, pushes a
 * "change" event whenever output devices are added or removed, and opens an output picker.
 * current() scans all output devices, keeps the highest-ranked one and maps it to a type plus an
 * optional product name; getOutput and the device callback both return its result. The callback is
 * registered in load on API 23+ and removed in handleOnDestroy. openPicker tries the system output
 * switcher through reflection and otherwise opens Bluetooth settings.
 */
package com.miritec.hub.mobile;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Reports the currently-selected audio output route (speaker, wired, USB or
 * Bluetooth), notifies listeners when output devices change, and opens the
 * system output switcher, falling back to the Bluetooth settings.
 */
@CapacitorPlugin(name = "ProjectfyAudioOut")
public class ProjectfyAudioOutPlugin extends Plugin {

    /**
     * May stay null if the audio service is unavailable; every user checks it.
     */
    private AudioManager audio;
    private AudioDeviceCallback callback;

    @Override
    public void load() {
        audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Below API 23 no callback is registered and current always reports speaker with an empty
        // name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || audio == null) return;
        callback = new AudioDeviceCallback() {
            @Override
            public void onAudioDevicesAdded(AudioDeviceInfo[] devices) {
                notifyListeners("change", current());
            }

            @Override
            public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) {
                notifyListeners("change", current());
            }
        };
        try {
            // Callbacks run on the main looper; a registration failure clears callback so
            // handleOnDestroy skips unregistering.
            audio.registerAudioDeviceCallback(callback, new Handler(Looper.getMainLooper()));
        } catch (Exception ignored) {
            callback = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        if (callback != null && audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                audio.unregisterAudioDeviceCallback(callback);
            } catch (Exception ignored) {}
        }
    }

    private static String kind(int type) {
        // Maps rank back to a label: 5 bluetooth, 4 wired (hearing aids included), 3 usb (docks
        // included), and ranks 1 and 0 speaker.
        switch (rank(type)) {
            case 5:
                return "bluetooth";
            case 4:
                return "wired";
            case 3:
                return "usb";
            default:
                return "speaker";
        }
    }

    // higher = more specific, worth showing by name
    private static int rank(int type) {
        // Any unlisted type ranks 0, so current never picks it.
        switch (type) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
            case AudioDeviceInfo.TYPE_BLE_BROADCAST:
                return 5;
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_HEARING_AID:
                return 4;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
            case AudioDeviceInfo.TYPE_DOCK:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return 3;
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return 1;
            default:
                return 0;
        }
    }

    private JSObject current() {
        String bestKind = "speaker";
        String bestName = "";
        if (audio != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo best = null;
            // bestRank starts at 0 with a strict comparison, so rank-0 devices never win and ties
            // keep the first found; e.g. speaker (1) plus A2DP (5) picks A2DP, while only rank-0
            // devices leave best null and report speaker.
            int bestRank = 0;
            try {
                for (AudioDeviceInfo d : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    int r = rank(d.getType());
                    if (r > bestRank) {
                        best = d;
                        bestRank = r;
                    }
                }
            } catch (Exception ignored) {}
            if (best != null) {
                bestKind = kind(best.getType());
                CharSequence product = best.getProductName();
                // Names are kept only for ranks 3 to 5, so the built-in speaker is always reported
                // with an empty name.
                if (bestRank >= 3 && product != null) {
                    bestName = product.toString();
                }
            }
        }
        JSObject r = new JSObject();
        r.put("type", bestKind);
        r.put("name", bestName);
        return r;
    }

    @PluginMethod
    public void getOutput(PluginCall call) {
        call.resolve(current());
    }

    @PluginMethod
    public void openPicker(PluginCall call) {
        // The dialog has to be shown on the UI thread, so the call is resolved from inside this
        // runnable.
        getActivity().runOnUiThread(() -> {
            boolean shown = false;
            try {
                // Reflection keeps the mediarouter dependency optional.
                Class<?> cls = Class.forName(
                        "androidx.mediarouter.app.SystemOutputSwitcherDialogController");
                // Invokes the static showDialog(Context) with the activity; shown is true only
                // when it returns Boolean.TRUE, and any reflective error leaves it false.
                Object ok = cls.getMethod("showDialog", Context.class)
                        .invoke(null, getActivity());
                shown = Boolean.TRUE.equals(ok);
            } catch (Throwable ignored) {}
            // In the fallback, shown means only that the settings activity started without an
            // exception.
            if (!shown) shown = openBluetooth();
            JSObject r = new JSObject();
            r.put("shown", shown);
            call.resolve(r);
        });
    }

    @PluginMethod
    public void openBluetoothSettings(PluginCall call) {
        JSObject r = new JSObject();
        r.put("shown", openBluetooth());
        call.resolve(r);
    }

    private boolean openBluetooth() {
        try {
            Intent i = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            // NEW_TASK lets the activity start from the plugin's context, which need not be an
            // activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
