/*
 * Opens an RFCOMM connection to the Bluetooth device at the given address on a worker thread and
 * stores the socket and its streams on the activity for later commands. Any earlier connection is
 * closed first. Success is posted to the UI thread as true, and any failure closes the connection
 * again and is posted as a CONN error.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;

import callback.ResultCallback;

import com.privimex.jaastaller_android.MainActivity;

import functions.Task;

import tuples.UnitValue;

public final class ConnectTask implements Task {
    public final MainActivity mainActivity;
    public final String address;
    public final ResultCallback callback;

    public ConnectTask(MainActivity mainActivity, String address, ResultCallback resultCallback) {
        this.mainActivity = mainActivity;
        this.address = address;
        this.callback = resultCallback;
    }

    @Override
    public final Object invoke() {
        try {
            mainActivity.closeConnection();
            Object systemService = mainActivity.getSystemService("bluetooth");
            BluetoothAdapter adapter = ((BluetoothManager) systemService).getAdapter();
            // Devices without Bluetooth have no adapter; the thrown message reaches the caller
            // through the CONN error.
            if (adapter == null) {
                throw new Exception("Sin adaptador Bluetooth");
            }
            BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(mainActivity.sppUuid);
            try {
                // Discovery is cancelled before connect(); a failure to cancel is ignored and does
                // not stop the connection attempt.
                adapter.cancelDiscovery();
            } catch (Exception unused) {
            }
            // Stored before connect() so the socket is already on the activity when the catch
            // below calls closeConnection.
            mainActivity.socket = socket;
            socket.connect();
            // Streams are set only after connect() returns, so a failed attempt never leaves new
            // streams on the activity.
            mainActivity.inputStream = socket.getInputStream();
            mainActivity.outputStream = socket.getOutputStream();
            mainActivity.runOnUiThread(new UiResultRunnable(callback, Boolean.TRUE, 2));
        } catch (Exception e) {
            mainActivity.closeConnection();
            mainActivity.runOnUiThread(new UiResultRunnable(callback, e, 0));
        }
        return UnitValue.INSTANCE;
    }
}
