/*
 * Stand-in for the Flutter embedding's host activity, which is not rebuilt here. It keeps the
 * method channels that the app registers, by name; when the activity is created it lets the
 * subclass register its handlers, as the engine does before the Dart side calls.
 */
package activity;

import android.app.Activity;
import android.os.Bundle;

import channel.CallHandler;

import java.util.HashMap;
import java.util.Map;

public abstract class PermissionActivity extends Activity {
    private final Map<String, CallHandler> channels = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureChannels();
    }

    /** Where the app registers its handlers. */
    protected void configureChannels() {
    }

    public final void setMethodCallHandler(String channel, CallHandler handler) {
        channels.put(channel, handler);
    }

    /** What the Dart side's calls on that channel reach; null when nothing is registered. */
    public final CallHandler getMethodCallHandler(String channel) {
        return channels.get(channel);
    }
}
