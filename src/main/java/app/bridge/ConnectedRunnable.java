package app.bridge;

import callback.ResultCallback;

/** Posted to the UI thread once ConnectTask has connected: replies true. */
public final class ConnectedRunnable implements Runnable {
    public final ResultCallback callback;

    public ConnectedRunnable(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.success(Boolean.TRUE);
    }
}
