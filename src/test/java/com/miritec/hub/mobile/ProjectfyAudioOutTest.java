/*
 * Checks the ProjectfyAudioOut plugin through the page bridge: getOutput reports the preferred
 * output route as a type and a name, a change listener gets the new route when a device is added,
 * and openPicker and openBluetoothSettings open the system Bluetooth settings when an activity for
 * them exists. The AudioManager shadow supplies the output devices, and Page carries the calls and
 * reads the answers.
 */
package com.miritec.hub.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ProjectfyAudioOutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static AudioDeviceInfo device(int type, String name) {
        AudioDeviceInfo info = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The name is written by reflection into the mName field of the device's mPort object.
        ReflectionHelpers.setField(ReflectionHelpers.getField(info, "mPort"), "mName", name);
        return info;
    }

    private void outputs(AudioDeviceInfo... devices) {
        // Replaces the whole list of output devices.
        shadowOf(app.getSystemService(AudioManager.class)).setOutputDevices(List.of(devices));
    }

    @Test
    public void getOutputAndChangeEventsReportBestRouteWithName() throws Exception {
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Phone");
        outputs(speaker, device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "JBL Flip"));
        MainActivity activity = Page.launch(null);
        Page.call(activity, "4", "ProjectfyAudioOut", "getOutput", "{}");
        Page.assertAnswer(activity, "4", "\"data\":{\"type\":\"bluetooth\",\"name\":\"JBL Flip\"}");

        // Only the speaker remains before listening; adding a wired headset with notify set fires
        // the device callback, and idling delivers the change event.
        outputs(speaker);
        Page.call(activity, "5", "ProjectfyAudioOut", "addListener", "{\"eventName\":\"change\"}");
        shadowOf(app.getSystemService(AudioManager.class)).addOutputDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET, "Buds"), true);
        shadowOf(Looper.getMainLooper()).idle();
        Page.assertAnswer(activity, "5", "\"data\":{\"type\":\"wired\",\"name\":\"Buds\"}");
    }

    @Test
    public void rankRulePicksFirstOfHighestRankAndNamesOnlyExternalRoutes() throws Exception {
        MainActivity activity = Page.launch(null);
        // Each case is {type, name, devices}. The routes rank bluetooth over wired over usb over
        // speaker: a usb headset loses to wired headphones, and of two wired devices the first,
        // W1, wins. The speaker case answers an empty name because built-in routes are not named.
        Object[][] cases = {
            {"speaker", "", new AudioDeviceInfo[] {device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "Ear"),
                device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Phone")}},
            {"usb", "Dac", new AudioDeviceInfo[] {device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Phone"),
                device(AudioDeviceInfo.TYPE_USB_DEVICE, "Dac")}},
            {"wired", "W1", new AudioDeviceInfo[] {device(AudioDeviceInfo.TYPE_USB_HEADSET, "Usb"),
                device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "W1"), device(AudioDeviceInfo.TYPE_WIRED_HEADSET, "W2")}},
            {"bluetooth", "Car", new AudioDeviceInfo[] {device(AudioDeviceInfo.TYPE_WIRED_HEADSET, "W"),
                device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Car")}},
        };
        for (Object[] c : cases) {
            outputs((AudioDeviceInfo[]) c[2]);
            Page.call(activity, "6", "ProjectfyAudioOut", "getOutput", "{}");
            Page.assertAnswer(activity, "6", "\"data\":{\"type\":\"" + c[0] + "\",\"name\":\"" + c[1] + "\"}");
        }
    }

    @Test
    public void pickerFallsBackToBluetoothSettings() throws Exception {
        MainActivity activity = Page.launch(null);
        // Starting an activity no one handles now fails, so openPicker reports shown false.
        shadowOf(app).checkActivities(true);
        Page.call(activity, "7", "ProjectfyAudioOut", "openPicker", "{}");
        Page.assertAnswer(activity, "7", "\"data\":{\"shown\":false}");

        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "BluetoothSettings";
        // Once a settings activity resolves, both methods open it, and each launch must carry
        // FLAG_ACTIVITY_NEW_TASK.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS), settings);
        for (String method : new String[] {"openPicker", "openBluetoothSettings"}) {
            Page.call(activity, "8", "ProjectfyAudioOut", method, "{}");
            Page.assertAnswer(activity, "8", "\"data\":{\"shown\":true}");
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.getAction());
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }
}
