/*
 * Passes through NotificationManager's answer on whether this app's notifications are enabled.
 */
package compat;

import android.app.NotificationManager;

public final class NotificationApi {
    public static boolean areNotificationsEnabled(NotificationManager manager) {
        return manager.areNotificationsEnabled();
    }
}
