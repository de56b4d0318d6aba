/*
 * Drives MainActivity through its channel under Robolectric, one channel method per test, and
 * checks each Answer's kind, value or error code. Calls expected to be answered in the handler or
 * on the main looper go through DartSide.send. Calls that wait on a permission dialog, picker,
 * camera or scanner go through DartSide.call. The test then plays that party through shadows or
 * onActivityResult before reading or awaiting the Answer. Each test starts from a freshly created
 * activity.
 */
package com.privimex.jaastaller_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import scanner.EchoScanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SCANNER = "00:11:22:33:44:55";
    private static final String[] BLUETOOTH =
            {"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"};

    private MainActivity activity;
    private DartSide dart;

    @Before
    public void start() {
        // FileProvider keeps its roots for the whole process, but each test has a cache dir of its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup runs onCreate, where configureChannels registers the handler DartSide looks up by
        // channel name; without it getMethodCallHandler gives null.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity);
    }

    /**
     * Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException, and a
     * non-String key throws ClassCastException.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int index = 0; index < keysAndValues.length; index += 2) {
            map.put((String) keysAndValues[index], keysAndValues[index + 1]);
        }
        return map;
    }

    /**
     * Only kind and code are checked; the error message, kept in value, is free to change.
     */
    private static void assertError(String code, Answer answer) {
        assertEquals("error", answer.kind);
        assertEquals(code, answer.code);
    }

    /** The image inside a data:image/jpeg;base64, URI. */
    private static Bitmap decode(Object dataUri) {
        String prefix = "data:image/jpeg;base64,";
        // A missing prefix fails here rather than as a Base64 error; BitmapFactory gives null when
        // the bytes are not an image.
        assertTrue(((String) dataUri).startsWith(prefix));
        byte[] jpeg = Base64.decode(((String) dataUri).substring(prefix.length()), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static void write(Bitmap bitmap, File file) throws Exception {
        // try-with-resources closes the stream, so the whole JPEG is on disk before the activity
        // reads the file.
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
    }

    @Test
    public void obtenerCacheDirAnswersTheCacheDirOnTheRegisteredChannel() throws Exception {
        Answer answer = dart.send("obtenerCacheDir", null);
        assertEquals("success", answer.kind);
        assertEquals(activity.getCacheDir().getAbsolutePath(), answer.value);
    }

    @Test
    public void credentialsAreSavedAndReadBackOnlyWhenRemembered() throws Exception {
        // Before anything is saved, reading gives recordar true, blank email and password, and the
        // default url.
        assertEquals(Map.of("recordar", true, "email", "", "password", "", "url", "https://workshop.example"),
                dart.send("leerCredenciales", null).value);

        Answer saved = dart.send("guardarCredenciales",
                args("email", "a@b.mx", "password", "pw", "url", "https://t.mx", "recordar", true));
        assertEquals(Boolean.TRUE, saved.value);
        assertEquals(Map.of("recordar", true, "email", "a@b.mx", "password", "pw", "url", "https://t.mx"),
                dart.send("leerCredenciales", null).value);

        // Saving with recordar false keeps the new url but blanks email and password on the next
        // read.
        dart.send("guardarCredenciales", args("email", "a@b.mx", "password", "pw", "url", "https://u.mx", "recordar", false));
        assertEquals(Map.of("recordar", false, "email", "", "password", "", "url", "https://u.mx"),
                dart.send("leerCredenciales", null).value);
    }

    @Test
    public void listarEmparejadosListsPairedDevicesOrTellsWhyNot() throws Exception {
        BluetoothDevice scanner = dart.pair(SCANNER, "OBD");
        // A device with no name is listed as Dispositivo.
        dart.pair("66:77:88:99:AA:BB", null);
        List<?> devices = (List<?>) dart.send("listarEmparejados", null).value;
        assertEquals(2, devices.size());
        assertTrue(devices.contains(Map.of("name", "OBD", "address", SCANNER)));
        assertTrue(devices.contains(Map.of("name", "Dispositivo", "address", "66:77:88:99:AA:BB")));

        shadowOf(activity.getApplication()).denyPermissions(BLUETOOTH);
        // Denied permissions plus a device that throws SecurityException give PERM instead of a
        // list.
        shadowOf(scanner).setShouldThrowSecurityExceptions(true);
        assertError("PERM", dart.send("listarEmparejados", null));

        // Permissions are still denied here, yet turning the adapter off gives BT_OFF, so being
        // off is reported ahead of missing permissions.
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        assertError("BT_OFF", dart.send("listarEmparejados", null));
    }

    /** The system's permission dialog answers, as Android hands its result to the activity. */
    private void answerPermissionDialog(int... grantResults) {
        // The permission request appears as an activity started for result; receiveResult feeds
        // back the names and results, and an empty results array stands for a dismissed dialog.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, BLUETOOTH)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults));
    }

    @Test
    public void solicitarPermisosAsksForWhatIsMissingAndAnswersTheResult() throws Exception {
        // call, not send: the answer waits on the dialog, so count stays 0 until the dialog is
        // answered.
        Answer granted = dart.call("solicitarPermisos", null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(901, request.requestCode);
        assertArrayEquals(BLUETOOTH, request.requestedPermissions);
        assertEquals(0, granted.count);
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED; both granted gives true, while any
        // denial or no results gives false.
        answerPermissionDialog(0, 0);
        assertEquals(Boolean.TRUE, granted.value);

        Answer denied = dart.call("solicitarPermisos", null);
        answerPermissionDialog(0, -1);
        assertEquals(Boolean.FALSE, denied.value);
        // count 1 shows the denied request is answered exactly once.
        assertEquals(1, denied.count);

        Answer cancelled = dart.call("solicitarPermisos", null);
        answerPermissionDialog();
        assertEquals(Boolean.FALSE, cancelled.value);

        shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
        // When both permissions are already granted, true comes back within handleCall, with no
        // dialog and no looper run.
        assertEquals(Boolean.TRUE, dart.call("solicitarPermisos", null).value);
    }

    @Test
    public void aConnectedScannerAnswersCommandsUntilDisconnected() throws Exception {
        // EchoScanner is attached to the socket's streams before conectar, so the command written
        // comes back as the reply.
        ShadowBluetoothSocket socket = shadowOf(dart.pair(SCANNER, "OBD").createRfcommSocketToServiceRecord(activity.sppUuid));
        new EchoScanner(socket.getOutputStreamSink(), socket.getInputStreamFeeder()).start();

        assertEquals(Boolean.TRUE, dart.send("conectar", args("address", SCANNER)).value);
        // With the scanner replying, the command text ATZ comes back as the value.
        assertEquals("ATZ", dart.send("enviarComando", args("comando", "ATZ", "timeoutMs", 3000)).value);
        assertEquals(Boolean.TRUE, dart.send("desconectar", null).value);
        assertError("NOT_CONN", dart.send("enviarComando", args("comando", "ATZ")));
    }

    @Test
    public void enviarComandoGivesWhatCameWhenThePromptTimesOut() throws Exception {
        // No EchoScanner here: the test reads the command and writes the reply itself.
        ShadowBluetoothSocket socket = shadowOf(dart.pair(SCANNER, "OBD").createRfcommSocketToServiceRecord(activity.sppUuid));
        dart.send("conectar", args("address", SCANNER));

        Answer answer = dart.call("enviarComando", args("comando", "0100", "timeoutMs", 300));
        StringBuilder written = new StringBuilder();
        // Reads what the activity wrote up to the carriage return that ends the command 0100.
        for (int read; (read = socket.getOutputStreamSink().read()) != '\r'; ) {
            written.append((char) read);
        }
        assertEquals("0100", written.toString());
        // The reply carries no prompt, so the 300 ms timeout ends the wait; the answer is the
        // received text with its leading space and carriage return trimmed.
        socket.getInputStreamFeeder().write(" SEARCHING...\r".getBytes(StandardCharsets.US_ASCII));
        assertEquals("SEARCHING...", DartSide.await(answer).value);
    }

    @Test
    public void conectarRefusesABlankOrUnknownAddress() throws Exception {
        dart.pair(SCANNER, "OBD");
        // A blank address gives ARG and a malformed one gives CONN; neither leaves socket set.
        assertError("ARG", dart.send("conectar", args("address", "  ")));
        assertError("CONN", dart.send("conectar", args("address", "no-es-mac")));
        assertNull(activity.socket);
    }

    @Test
    public void elegirFotoAnswersThePickedImageScaledDownOrNothingOnCancel() throws Exception {
        Answer picked = dart.call("elegirFoto", null);
        // The picker is a chooser started for result with request code 903, answered here by
        // calling onActivityResult directly.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(903, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        File image = new File(activity.getCacheDir(), "picked.jpg");
        write(Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888), image);
        // 4000 by 3000 is scaled to width 1080 and height 3000 * 1080 / 4000 = 810, keeping the
        // aspect ratio.
        activity.onActivityResult(903, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Bitmap scaled = decode(picked.value);
        assertEquals(1080, scaled.getWidth());
        assertEquals(810, scaled.getHeight());

        Answer cancelled = dart.call("elegirFoto", null);
        // Cancelling answers an empty string and clears the pending callback.
        activity.onActivityResult(903, Activity.RESULT_CANCELED, null);
        assertEquals("", cancelled.value);
        assertNull(activity.resultCallback);
    }

    @Test
    public void encodeBitmapKeepsAThinImageAtLeastOnePixelHigh() {
        // Height 10 * 1080 / 20000 = 0.54 is less than one pixel, and the image is kept 1 pixel
        // high.
        Bitmap thin = decode(MainActivity.encodeBitmap(activity, Bitmap.createBitmap(20000, 10, Bitmap.Config.ARGB_8888)));
        assertEquals(1080, thin.getWidth());
        assertEquals(1, thin.getHeight());
    }

    @Test
    public void tomarFotoAnswersTheCaptureOrTheThumbnailOrNothingOnCancel() throws Exception {
        Answer captured = dart.call("tomarFoto", null);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The camera writes to photoFile through the app's FileProvider content URI under its
        // cache path.
        Uri output = camera.getParcelableExtra("output", Uri.class);
        assertEquals("content://com.privimex.jaastaller_android.fileprovider/cache/" + activity.photoFile.getName(),
                output.toString());
        File capture = activity.photoFile;
        write(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), capture);
        // With null data the image is read from photoFile; 640 wide is under 1080, so the width
        // stays, and the file is deleted afterwards.
        activity.onActivityResult(902, Activity.RESULT_OK, null);
        assertEquals(640, decode(captured.value).getWidth());
        assertFalse(capture.exists());

        Answer thumbnail = dart.call("tomarFoto", null);
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
        // Here the capture file is left unwritten and the data extra holds a 160 by 120 bitmap;
        // the answer has that bitmap's height, 120.
        activity.onActivityResult(902, Activity.RESULT_OK, data);
        assertEquals(120, decode(thumbnail.value).getHeight());

        Answer cancelled = dart.call("tomarFoto", null);
        activity.onActivityResult(902, Activity.RESULT_CANCELED, null);
        assertEquals("", cancelled.value);
        assertNull(activity.photoFile);
    }

    @Test
    public void obtenerDeviceIdPrefixesTheAndroidIdOrIsEmpty() throws Exception {
        Settings.Secure.putString(activity.getContentResolver(), "android_id", "9774d56d682e549c");
        // The set android_id comes back with AND- in front; with none set, the answer is an empty
        // string.
        assertEquals("AND-9774d56d682e549c", dart.send("obtenerDeviceId", null).value);
        Settings.Secure.putString(activity.getContentResolver(), "android_id", null);
        assertEquals("", dart.send("obtenerDeviceId", null).value);
    }

    @Test
    public void abrirUrlViewsTheUrlUnlessItIsEmpty() throws Exception {
        assertEquals(Boolean.TRUE, dart.send("abrirUrl", args("url", "https://workshop.example/ayuda")).value);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://workshop.example/ayuda", view.getDataString());

        assertError("INVALID_URL", dart.send("abrirUrl", args("url", "")));
    }

    @Test
    public void instalarApkViewsAnApkOfTheCacheDirThroughTheFileProvider() throws Exception {
        File apk = new File(activity.getCacheDir(), "update.apk");
        // The apk need not exist; its cache-dir path becomes a content URI with the
        // package-archive MIME type.
        assertEquals(Boolean.TRUE, dart.send("instalarApk", args("path", apk.getAbsolutePath())).value);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.privimex.jaastaller_android.fileprovider/cache/update.apk", view.getDataString());
        assertEquals("application/vnd.android.package-archive", view.getType());

        File outside = new File(activity.getFilesDir(), "update.apk");
        assertError("INSTALL_ERR", dart.send("instalarApk", args("path", outside.getAbsolutePath())));
    }

    @Test
    public void anUnknownMethodIsNotImplemented() throws Exception {
        // A method the handler doesn't know answers notImplemented, not an error.
        assertEquals("notImplemented", dart.send("borrarTodo", null).kind);
    }
}
