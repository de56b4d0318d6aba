package com.privimex.jaastaller_android;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import scanner.EchoScanner;

/**
 * Plays the Dart side: starts MainActivity with a paired scanner stand-in behind Bluetooth, then
 * sends each line of the file named by -Dcalls (a method name, then an optional JSON object of
 * arguments) on the channel and prints its answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity);
        BluetoothDevice scanner = dart.pair("00:11:22:33:44:55", "Escáner");
        ShadowBluetoothSocket socket = shadowOf(scanner.createRfcommSocketToServiceRecord(activity.sppUuid));
        new EchoScanner(socket.getOutputStreamSink(), socket.getInputStreamFeeder()).start();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int space = line.indexOf(' ');
            String method = space < 0 ? line : line.substring(0, space);
            Map<String, Object> arguments = null;
            if (space >= 0) {
                JSONObject json = new JSONObject(line.substring(space + 1));
                arguments = new HashMap<>();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    arguments.put(key, json.get(key));
                }
            }
            System.out.println(line + "\n  -> " + dart.send(method, arguments));
        }
    }
}
