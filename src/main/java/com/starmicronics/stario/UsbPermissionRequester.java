/*
 * Asks Android for permission to use a USB device and blocks the calling thread until the
 * permission is granted, the timeout passes, the wait is cancelled or the thread is interrupted.
 * requestPermission sends the system request through a broadcast PendingIntent, then polls
 * UsbManager.hasPermission every 100 ms. A static timestamp shared by all instances throttles
 * requests: within 3000 ms of the previous one, no request is sent and no waiting is done.
 * cancelPermissionWait sets a volatile flag that the polling loop reads, so it can be called from
 * another thread.
 */
package com.starmicronics.stario;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

final class UsbPermissionRequester {
    private Context context = null;
    private long timeoutMillis = defaultTimeoutMillis;
    private volatile boolean cancelled = false;

    private static final String permissionAction =
        "com.StarMicronics.StarIO.USB_PERMISSION";
    private static final int permissionRequestIntervalMillis = 3000;

    private static final int defaultTimeoutMillis = 5000;
    /**
     * Shared by every instance; set to 0 when a wait sees the grant, so the next request is sent
     * at once.
     */
    private static long lastRequestTimeMillis = 0;

    UsbPermissionRequester(Context context) {
        this(context, defaultTimeoutMillis);
    }

    UsbPermissionRequester(Context context, int timeoutMillis) {
        this.context = context;
        this.timeoutMillis = timeoutMillis;

        // A negative timeout becomes 0, so the loop ends after its first 100 ms poll.
        if (this.timeoutMillis < 0) {
            this.timeoutMillis = 0;
        }
    }

    boolean requestPermission(UsbDevice target) {
        // Reset on each call, so a cancel from before this call does not end the new wait.
        cancelled = false;

        UsbManager usbManager =
            (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return false;
        }

        if (target != null) {
            if (!usbManager.hasPermission(target)) {
                boolean successful = false;

                PendingIntent pendingIntent = PendingIntent
                    .getBroadcast(context, 0, new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE);

                // Requests closer together than the interval are not sent and not waited for.
                if ((System.currentTimeMillis() - lastRequestTimeMillis) >
                    permissionRequestIntervalMillis) {
                    lastRequestTimeMillis = System.currentTimeMillis();
                    usbManager.requestPermission(target, pendingIntent);
                } else {
                    successful = true;
                }

                long startTime = System.currentTimeMillis();
                while (!usbManager.hasPermission(target) && !successful) {
                    try {
                        // An interrupt ends the wait, like the cancel flag, a granted permission or
                        // the timeout, and stays set for the caller.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    if (cancelled || usbManager.hasPermission(target) ||
                        timeoutMillis < System.currentTimeMillis() -
                            startTime) {
                        if (usbManager.hasPermission(target)) {
                            lastRequestTimeMillis = 0;
                        }
                        break;
                    }
                }
            }
        }

        // Reports the permission as it stands now, so a skipped or timed-out request gives false
        // unless permission was already held.
        return usbManager.hasPermission(target);
    }

    /**
     * Meant to be called from another thread to end a wait in progress.
     */
    void cancelPermissionWait() {
        cancelled = true;
    }
}
