/*
 * Each start command spawns a thread that downloads the intent's "url" through DownloadUtils into
 * its public disk directory, logging progress as it goes. When the download ends, the thread stops
 * only that start's id. START_NOT_STICKY means a killed process does not redeliver the download.
 */
package com.obroro.doorbell.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.obroro.doorbell.utils.DownloadUtils;

/**
 * Saves the file at the extra "url" as "name".mp4 in Movies/Doorbell (extra "type": DownloadUtils'
 * mode) off the main thread, then stops itself.
 */
public class DownloadService extends Service {
    private static final String TAG = "DownloadService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int type = intent.getIntExtra("type", 0);
        String url = intent.getStringExtra("url");
        // A missing "name" extra gives the file name "null.mp4".
        String name = intent.getStringExtra("name") + ".mp4";
        new Thread(() -> {
            DownloadUtils downloadUtils = new DownloadUtils(url, type);
            int result = downloadUtils.down2sd(downloadUtils.getPublicDiskFileDir(this), name,
                    (loadData, length) -> Log.d(TAG, name + ": " + loadData + "/" + length));
            Log.d(TAG, name + (result == 1 ? " saved" : " failed"));
            // stopSelf(startId) stops the service only if no later start has arrived, so parallel
            // downloads keep it alive.
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
