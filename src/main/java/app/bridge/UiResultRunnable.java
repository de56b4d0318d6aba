/*
 * Delivers a worker thread's outcome to a ResultCallback when run, and is posted with
 * runOnUiThread by the tasks. Kind 0 reports a CONN error with a connection-failure prefix, kind 1
 * a CMD error with the exception's message, and any other kind passes the payload to success.
 */
package app.bridge;

import callback.ResultCallback;

import java.io.Serializable;

public final class UiResultRunnable implements Runnable {
    public final int kind;
    public final ResultCallback callback;
    public final Serializable payload;

    public UiResultRunnable(ResultCallback callback, Serializable payload, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Kinds 0 and 1 require the payload to be an Exception, or the cast throws.
                final Exception ex = (Exception)payload;
                callback.error("CONN", "No se pudo conectar: " + ex.getMessage(), null);
                break;
            }
            case 1: {
                final Exception ex2 = (Exception)payload;
                callback.error("CMD", ex2.getMessage(), null);
                break;
            }
            default: {
                callback.success(payload);
                break;
            }
        }
    }
}
