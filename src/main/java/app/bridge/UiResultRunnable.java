package app.bridge;

import callback.ResultCallback;

import java.io.Serializable;

public final class UiResultRunnable implements Runnable {
    public final int kind;
    public final ResultCallback callback;
    public final Serializable payload;

    public UiResultRunnable(ResultCallback resultCallback, Serializable serializable, int n) {
        this.kind = n;
        this.callback = resultCallback;
        this.payload = serializable;
    }

    @Override
    public final void run() {
        final int kind = this.kind;
        final Serializable payload = this.payload;
        final ResultCallback callback = this.callback;
        switch (kind) {
            case 0: {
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
                final String s = (String)payload;
                callback.success(s);
                break;
            }
        }
    }
}
