package androidx.lifecycle;

import callback.ResultCallback;

/** Posted to the UI thread once ConnectTask has connected (kind 1): replies true. */
public final class k_2 implements Runnable {
    public final ResultCallback callback;

    public k_2(int kind, ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.success(Boolean.TRUE);
    }
}
