/*
 * Stand-in for the Flutter engine's method-call result, which is not rebuilt here: each call gets
 * exactly one of these answers.
 */
package callback;

public interface ResultCallback {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
