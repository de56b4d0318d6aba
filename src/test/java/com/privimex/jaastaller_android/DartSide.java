package com.privimex.jaastaller_android;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import text.ChannelCall;

/** Plays the Dart side: sends calls on the app's channel, by its name, and waits for the answers. */
final class DartSide {
    static final String CHANNEL = "com.privimex.jaastaller/bt";

    final MainActivity activity;

    DartSide(MainActivity activity) {
        this.activity = activity;
    }

    /** Bluetooth on, its permissions granted, and one more paired device of that address and name. */
    BluetoothDevice pair(String address, String name) {
        shadowOf(activity.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** Sends the call; the answer may come later, as for the picker, camera and permission dialog. */
    Answer call(String method, Map<String, ?> arguments) {
        Answer answer = new Answer();
        activity.getMethodCallHandler(CHANNEL).handleCall(new ChannelCall(method, arguments), answer);
        return answer;
    }

    /** Sends the call and waits for its answer. */
    Answer send(String method, Map<String, ?> arguments) throws InterruptedException {
        return await(call(method, arguments));
    }

    /** Runs the main looper until the call is answered, or ten seconds have passed. */
    static Answer await(Answer answer) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (answer.count == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return answer;
    }
}
