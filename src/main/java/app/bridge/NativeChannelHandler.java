/*
 * Serves named method calls arriving on a channel, each answered through a ResultCallback, and
 * also unpacks key-event replies into a handled flag. handleCall treats its target as the
 * MainActivity and dispatches on the method name. The calls cover saved credentials, paired
 * Bluetooth devices, connecting, disconnecting and sending scanner commands, photos, permissions,
 * URLs, APK install, the cache directory and a device id. Connecting and command sending run on
 * TaskThread workers and answer later on the UI thread. Photo and permission calls park the
 * callback on the activity instead of answering at once.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import callback.ResultCallback;

import channel.CallHandler;
import channel.ReplyHandler;

import collections.EmptyListHolder;
import collections.MapBuilders;

import com.privimex.jaastaller_android.MainActivity;

import compat.NotificationApi;
import compat.NotificationHelper;
import compat.PermissionRequests;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import keyevent.KeyEventCallback;

import org.json.JSONException;
import org.json.JSONObject;

import strings.StringChecks;

import text.ChannelCall;

import threads.TaskThread;

import tuples.KeyValue;

/**
 * The same class plays two roles depending on target: a MainActivity for handleCall, or another
 * handler wrapping a KeyEventCallback for reply.
 */
public final class NativeChannelHandler implements ReplyHandler, CallHandler {
    public final Object target;

    public NativeChannelHandler(Object obj) {
        this.target = obj;
    }

    @Override
    public void reply(Object message) {
        NativeChannelHandler keyEventChannel = (NativeChannelHandler) this.target;
        boolean handled = false;
        // A null reply, or JSON without a usable boolean handled field, leaves handled false, so
        // the key event is reported as unhandled.
        if (message != null) {
            try {
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventCallback) keyEventChannel.target).onResponse(handled);
    }

    @Override
    public void handleCall(ChannelCall call, ResultCallback result) {
        MainActivity mainActivity = (MainActivity) this.target;
        String methodName = call.method;
        // Shared empty-string default: several branches overwrite it with an argument and keep ""
        // when that argument is null.
        String value = "";
        // Dispatch switches on the method name's hashCode and then confirms with equals, since
        // different names can share a hash. A name matching no case, or a hash without the equal
        // string, falls through to notImplemented.
        switch (methodName.hashCode()) {
            case -2124967572:
                if (methodName.equals("guardarCredenciales")) {
                    // The same private preferences file is read back by leerCredenciales.
                    SharedPreferences preferences = mainActivity.getSharedPreferences("jaastaller_prefs", Context.MODE_PRIVATE);
                    String email = (String) call.argument("email");
                    if (email == null) {
                        email = "";
                    }
                    String password = (String) call.argument("password");
                    if (password == null) {
                        password = "";
                    }
                    String url = (String) call.argument("url");
                    if (url == null) {
                        url = "";
                    }
                    Boolean rememberArg = (Boolean) call.argument("recordar");
                    // A missing recordar flag counts as false.
                    boolean remember = rememberArg != null ? rememberArg : false;

                    // When recordar is false the stored email and password are blanked to "" while
                    // the URL is always saved. apply() writes in the background, so success is
                    // sent before the write reaches disk.
                    preferences
                            .edit()
                            .putBoolean("recordar", remember)
                            .putString("email", remember ? email : value)
                            .putString("password", remember ? password : value)
                            .putString("url", url)
                            .apply();
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case -1352796458:
                if (methodName.equals("listarEmparejados")) {
                    try {
                        try {
                            // Outcomes: a missing adapter or Bluetooth turned off gives BT_OFF,
                            // and a SecurityException from the adapter calls falls through to
                            // PERM. Any other exception becomes ERR with its message.
                            Object systemService = mainActivity.getSystemService("bluetooth");
                            BluetoothAdapter adapter = ((BluetoothManager) systemService).getAdapter();
                            if (adapter == null || !adapter.isEnabled()) {
                                try {
                                    result.error("BT_OFF", "Enciende el Bluetooth del celular/tablet primero.", null);
                                    return;
                                } catch (SecurityException unused) {
                                }
                            } else {
                                Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
                                Object devices;
                                if (bondedDevices != null) {
                                    // Each paired device becomes a map with name and address keys.
                                    // A device with no name is labelled "Dispositivo", and a null
                                    // bonded set yields an empty list.
                                    ArrayList arrayList = new ArrayList(bondedDevices.size());
                                    for (BluetoothDevice bluetoothDevice : bondedDevices) {
                                        KeyValue[] pairs = new KeyValue[2];
                                        String name = bluetoothDevice.getName();
                                        pairs[0] = new KeyValue("name", name != null ? name : "Dispositivo");
                                        pairs[1] = new KeyValue("address", bluetoothDevice.getAddress());
                                        arrayList.add(MapBuilders.mapOf(pairs));
                                    }
                                    devices = arrayList;
                                } else {
                                    devices = EmptyListHolder.INSTANCE;
                                }
                                result.success(devices);
                                return;
                            }
                        } catch (SecurityException unused2) {
                        }
                    } catch (Exception e) {
                        result.error("ERR", e.getMessage(), null);
                        return;
                    }
                    result.error("PERM", "Faltan permisos de Bluetooth.", null);
                    return;
                }
                break;
            case -717567390:
                if (methodName.equals("obtenerCacheDir")) {
                    result.success(mainActivity.getCacheDir().getAbsolutePath());
                    return;
                }
                break;
            case -581229051:
                if (methodName.equals("conectar")) {
                    // A null or blank address is rejected at once. Otherwise the connect runs on a
                    // new TaskThread and result is answered later by ConnectTask.
                    String address = (String) call.argument("address");
                    if (!(address == null || StringChecks.isBlank(address))) {
                        new TaskThread(new ConnectTask(mainActivity, address, result)).start();
                        return;
                    } else {
                        result.error("ARG", "Dirección MAC requerida", null);
                        return;
                    }
                }
                break;
            case -337259882:
                if (methodName.equals("elegirFoto")) {
                    // Stored on the activity before the chooser opens, since this call returns
                    // without answering; it is cleared again if the launch throws.
                    mainActivity.resultCallback = result;
                    try {
                        Intent intent = new Intent("android.intent.action.GET_CONTENT");
                        intent.setType("image/*");
                        intent.addCategory("android.intent.category.OPENABLE");
                        mainActivity.startActivityForResult(Intent.createChooser(intent, "Seleccionar comprobante"), 903);
                        return;
                    } catch (Exception e) {
                        mainActivity.resultCallback = null;
                        result.error("PICK_ERR", e.getMessage(), null);
                        return;
                    }
                }
                break;
            case -223861828:
                if (methodName.equals("leerCredenciales")) {
                    SharedPreferences preferences = mainActivity.getSharedPreferences("jaastaller_prefs", Context.MODE_PRIVATE);
                    // Defaults when nothing was saved are recordar true, empty email and password,
                    // and a fixed default URL; the null checks below repeat those defaults in the
                    // reply map.
                    Boolean remember = preferences.getBoolean("recordar", true);
                    String email = preferences.getString("email", "");
                    String password = preferences.getString("password", "");
                    String url = preferences.getString("url", "https://workshop.example");
                    result.success(MapBuilders.mapOf(
                            new KeyValue("recordar", remember),
                            new KeyValue("email", email != null ? email : ""),
                            new KeyValue("password", password != null ? password : value),
                            new KeyValue("url", url != null ? url : "https://workshop.example")
                    ));
                    return;
                }
                break;
            case 40400919:
                if (methodName.equals("desconectar")) {
                    // Answers true once closeConnection returns, whether or not a connection was
                    // open.
                    mainActivity.closeConnection();
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case 662334948:
                if (methodName.equals("solicitarPermisos")) {
                    // Only API 31 and later have the runtime BLUETOOTH_CONNECT and BLUETOOTH_SCAN
                    // permissions, so older versions answer true without asking.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        String[] permissions = {"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};
                        ArrayList<String> missing = new ArrayList<>();
                        for (int index = 0; index < permissions.length; index++) {
                            String permission = permissions[index];
                            if (permission == null) {
                                throw new NullPointerException("permission must be non-null");
                            }
                            int state;
                            // below API 33 the notification permission is answered by the notification setting
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                                    && TextUtils.equals("android.permission.POST_NOTIFICATIONS", permission)) {
                                state = NotificationApi.areNotificationsEnabled(new NotificationHelper(mainActivity).manager) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                            } else {
                                state = mainActivity.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
                            }
                            // Each permission not granted is collected; when both are granted, the
                            // call answers true at once.
                            if (state != PackageManager.PERMISSION_GRANTED) {
                                missing.add(permission);
                            }
                        }
                        if (missing.isEmpty()) {
                            result.success(Boolean.TRUE);
                            return;
                        }
                        // Stored on the activity before the request because this call returns
                        // without replying.
                        mainActivity.permissionCallback = result;
                        String[] requested = missing.toArray(new String[0]);
                        HashSet<Integer> skipped = new HashSet<>();
                        for (int index = 0; index < requested.length; index++) {
                            // Null or empty entries are rejected with IllegalArgumentException
                            // before anything is requested.
                            if (TextUtils.isEmpty(requested[index])) {
                                throw new IllegalArgumentException("Permission request for permissions "
                                        + Arrays.toString(requested) + " must not contain null or empty values");
                            }
                            // Below API 33 the notification permission cannot be requested at
                            // runtime, so its index is marked to be left out.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                                    && TextUtils.equals(requested[index], "android.permission.POST_NOTIFICATIONS")) {
                                skipped.add(index);
                            }
                        }
                        int skippedCount = skipped.size();
                        String[] filtered = skippedCount > 0 ? new String[requested.length - skippedCount] : requested;
                        if (skippedCount > 0) {
                            // If every entry was marked, no request is made and the method
                            // returns.
                            if (skippedCount == requested.length) {
                                return;
                            }
                            // Copies the unmarked entries in order; with three entries and index 1
                            // marked, filtered holds entries 0 and 2.
                            int next = 0;
                            for (int index = 0; index < requested.length; index++) {
                                if (!skipped.contains(index)) {
                                    filtered[next] = requested[index];
                                    next++;
                                }
                            }
                        }
                        // Passes the permission list to PermissionRequests.request with request
                        // code 901.
                        PermissionRequests.request(mainActivity, requested, 901);
                        return;
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case 825138888:
                if (methodName.equals("obtenerDeviceId")) {
                    // The device id is the Settings.Secure ANDROID_ID with an AND- prefix; when it
                    // is missing or empty the reply is the empty string.
                    String string = Settings.Secure.getString(mainActivity.getContentResolver(), "android_id");
                    String androidId = string != null ? string : "";
                    if (androidId.length() > 0) {
                        value = "AND-" + androidId;
                    }
                    result.success(value);
                    return;
                }
                break;
            case 1201514348:
                if (methodName.equals("enviarComando")) {
                    String command = (String) call.argument("comando");
                    if (command != null) {
                        value = command;
                    }
                    // timeoutMs defaults to 2500 when absent. A missing comando is sent as an
                    // empty string, which CommandTask still terminates with a carriage return.
                    Integer timeout = (Integer) call.argument("timeoutMs");
                    int timeoutMs = timeout != null ? timeout.intValue() : 2500;
                    OutputStream outputStream = mainActivity.outputStream;
                    InputStream inputStream = mainActivity.inputStream;
                    BluetoothSocket bluetoothSocket = mainActivity.socket;
                    // A missing socket, a socket that is not connected or a missing stream gives
                    // NOT_CONN without starting a thread.
                    if (bluetoothSocket == null || !bluetoothSocket.isConnected() || outputStream == null || inputStream == null) {
                        result.error("NOT_CONN", "Escáner no conectado", null);
                        return;
                    } else {
                        new TaskThread(new CommandTask(inputStream, outputStream, value, timeoutMs, mainActivity, result)).start();
                        return;
                    }
                }
                break;
            case 1694099893:
                if (methodName.equals("abrirUrl")) {
                    String url = (String) call.argument("url");
                    if (url != null) {
                        value = url;
                    }
                    // A missing or empty url gives INVALID_URL; any non-empty string is parsed and
                    // handed to a VIEW intent as is.
                    if (value.length() > 0) {
                        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(value)));
                        result.success(Boolean.TRUE);
                        return;
                    } else {
                        result.error("INVALID_URL", "URL vacía", null);
                        return;
                    }
                }
                break;
            case 1805256871:
                if (methodName.equals("tomarFoto")) {
                    mainActivity.resultCallback = result;
                    try {
                        // The file name carries the current time in milliseconds, so time 1000
                        // gives capture_1000.jpg. The file is kept on the activity along with the
                        // callback.
                        mainActivity.photoFile = new File(mainActivity.getCacheDir(), "capture_" + System.currentTimeMillis() + ".jpg");
                        // The camera app gets a content URI from the authority
                        // <package>.fileprovider rather than a file path, with read and write
                        // grants so it can write the image.
                        Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", mainActivity.photoFile);
                        Intent intent2 = new Intent("android.media.action.IMAGE_CAPTURE");
                        intent2.putExtra("output", uri);
                        intent2.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        mainActivity.startActivityForResult(intent2, 902);
                        return;
                    } catch (Exception e) {
                        // On a failed launch both stored fields are reset, so no half-set state is
                        // left on the activity.
                        mainActivity.resultCallback = null;
                        mainActivity.photoFile = null;
                        result.error("CAM_ERR", e.getMessage(), null);
                        return;
                    }
                }
                break;
            case 2134225370:
                if (methodName.equals("instalarApk")) {
                    // A null path becomes ""; any failure to build the URI or start the installer
                    // is reported as INSTALL_ERR.
                    String path = (String) call.argument("path");
                    if (path != null) {
                        value = path;
                    }
                    try {
                        Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", new File(value));
                        Intent intent3 = new Intent("android.intent.action.VIEW");
                        // The package-archive MIME type and the read grant let the installer open
                        // the file through the FileProvider URI. NEW_TASK starts it in its own
                        // task.
                        intent3.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent3.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainActivity.startActivity(intent3);
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception e) {
                        result.error("INSTALL_ERR", e.getMessage(), null);
                        return;
                    }
                }
                break;
        }
        // Reached by any name not handled above, including hash matches whose equals check failed.
        result.notImplemented();
    }
}
