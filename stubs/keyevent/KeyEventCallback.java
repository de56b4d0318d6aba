/*
 * Stand-in for the Flutter engine's key-event response callback, which is not rebuilt here.
 */
package keyevent;

public interface KeyEventCallback {
    void onResponse(boolean handled);
}
