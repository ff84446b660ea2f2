/*
 * Downloads a clip from the server's file port through DownloadUtils in each of three modes. In
 * mode 0 the file is written whole (2500 bytes) and progress ends at loaded = length = 2500. Mode
 * 1 with stopRecord set and mode 2 leave the target without bytes, yet still return 1; a file that
 * the server lacks returns 0.
 */
package com.obroro.doorbell.utils;

import static org.junit.Assert.assertEquals;

import com.obroro.doorbell.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {
    private static final String CLIP = "http://127.0.0.1:8092/files/clip3.mp4";

    @Test
    public void historyModeReportsProgressRealtimeModeStops() {
        // The result is unused; the call is there so the server is running before downloading
        // starts.
        Host.cloud();
        DownloadUtils history = new DownloadUtils(CLIP, 0);
        String dir = history.getPublicDiskFileDir(Host.app());
        assertEquals("Doorbell", new File(dir).getName());
        List<long[]> progress = new ArrayList<>();
        assertEquals(1, history.down2sd(dir, "a.mp4", (loaded, length) -> progress.add(new long[]{loaded, length})));
        assertEquals(2500, new File(dir, "a.mp4").length());
        long[] last = progress.get(progress.size() - 1);
        assertEquals(2500, last[0]);
        assertEquals(2500, last[1]);

        DownloadUtils realtime = new DownloadUtils(CLIP, 1);
        realtime.stopRecord = true;
        assertEquals(1, realtime.down2sd(dir, "b.mp4", null));
        assertEquals(0, new File(dir, "b.mp4").length());

        assertEquals(1, new DownloadUtils(CLIP, 2).down2sd(dir, "c.mp4", null));
        assertEquals(0, new File(dir, "c.mp4").length());
        assertEquals(0, new DownloadUtils("http://127.0.0.1:8092/files/none.mp4", 0).down2sd(dir, "d.mp4", null));
    }
}
