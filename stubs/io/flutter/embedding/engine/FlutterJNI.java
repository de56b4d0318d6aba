/*
 * Stand-in for the Flutter engine's native interface, which is not rebuilt here: log(message) is
 * the engine's log, which this writes to the Android log.
 */
package io.flutter.embedding.engine;

import android.util.Log;

public final class FlutterJNI {
    public static void log(String message) {
        Log.i("flutter", message);
    }
}
