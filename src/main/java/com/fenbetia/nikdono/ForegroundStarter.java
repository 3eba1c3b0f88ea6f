/*
 * Calls startForeground on the audio or party service, passing its id, notification and foreground
 * service type through unchanged.
 */
package com.fenbetia.nikdono;

import android.app.Notification;

final class ForegroundStarter {
    static void startForeground(AudioPlaybackService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    static void startForeground(PartyMonitor service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }
}
