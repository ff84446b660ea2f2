/*
 * Each start command calls WebSocketUtils.getInstance with getWebSocketUri() on a new thread. It
 * returns START_STICKY, so the system restarts the service after killing it.
 */
package com.obroro.doorbell.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.obroro.doorbell.utils.WebSocketUtils;

/**
 * Keeps the long connection: opens the WebSocket with the current secret off the main thread.
 */
public class MainService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> WebSocketUtils.getInstance(WebSocketUtils.getWebSocketUri())).start();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
