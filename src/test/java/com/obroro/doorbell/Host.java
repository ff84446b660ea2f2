/*
 * Static helpers that play the host's side in Robolectric tests: the doorbell cloud server, the
 * smart-home app that starts the plug-in, and the decoder, screen surface and microphone as
 * Robolectric shadows provide them. await() is the pump every test relies on. It advances the main
 * looper in 10 ms steps, runs any services the app has started, and polls a condition against a 10
 * s real-time limit. enter() resets EventBus, installs the plug-in, launches FirstActivity and
 * waits for the long connection.
 */
package com.obroro.doorbell;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.obroro.doorbell.activity.FirstActivity;
import com.obroro.doorbell.service.DownloadService;
import com.obroro.doorbell.service.MainService;
import com.obroro.doorbell.utils.WebSocketUtils;
import com.qihoo360.replugin.RePlugin;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cloud.DoorbellCloud;

/**
 * The host's part in the tests: the stand-in cloud, the smart-home app starting the plug-in, and
 * running the services that the app starts.
 */
public final class Host {
    public static final String PLUGIN = "com.obroro.doorbell";
    /**
     * Counts MainService start commands across the whole JVM; enter() compares it with the value
     * from before its launch, so only a new run counts.
     */
    private static int mainServiceRuns;

    private Host() {
    }

    public static DoorbellCloud cloud() {
        try {
            // DoorbellCloud.start() is called on every use, and an IOException becomes a test
            // failure.
            return DoorbellCloud.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper, its clock going on with the real one, and the services started
     * meanwhile until done, for 10 s at most.
     */
    public static void await(BooleanSupplier done) {
        // fail() throws, so the loop ends at the deadline, and the condition is checked before the
        // deadline so a last-moment success still counts.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Advances the paused main looper's clock by 10 ms, running the messages that fall due
            // in that time, such as delayed Runnables.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Services started by the looper's work run in the same pass, before the condition is
            // read.
            runStartedServices();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The real sleep gives background threads, such as the service threads, time to
                // work.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper and the services started meanwhile for that many real milliseconds.
     */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // For example, runFor(300) polls until 300 real ms have passed; a value above 10000 fails
        // instead, because await's limit comes first.
        await(() -> System.currentTimeMillis() > end);
    }

    private static void runStartedServices() {
        // Drains every queued start, including any queued by a service run earlier in this same
        // loop.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            // Any start that is not MainService is taken to be a DownloadService start.
            if (MainService.class.getName().equals(intent.getComponent().getClassName())) {
                // startCommand(0, 1) passes flags 0 and startId 1, and the thread that
                // onStartCommand spawns then runs for real.
                Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
                mainServiceRuns++;
            } else {
                Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Robolectric drops the main looper's messages between tests, and EventBus's main-thread
     * poster then waits for its dropped message for ever; so each entry starts with a new default
     * EventBus, as a new process would.
     */
    private static void newEventBus() {
        try {
            // Clearing the static field by reflection makes the next EventBus.getDefault() build a
            // new bus.
            Field instance = EventBus.class.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The smart-home host starts the plug-in's FirstActivity for the stand-in's doorbell, with
     * these extras besides; returns once the long connection is open.
     */
    public static ActivityController<FirstActivity> enter(Intent extras) {
        newEventBus();
        // The device serial comes from the cloud and is passed as the intent's "uuid".
        String serial = cloud().serial();
        RePlugin.install(PLUGIN, 2);
        Intent intent = new Intent(app(), FirstActivity.class).putExtras(extras)
                .putExtra("accessId", "access-1").putExtra("deviceId", "host-device-1").putExtra("uuid", serial);
        // The run count is read before setup(), so a MainService start caused by the activity
        // counts as new.
        int runs = mainServiceRuns;
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class, intent).setup();
        // A fresh MainService run and an open socket are both required, so a socket left open by
        // an earlier test does not end the wait on its own.
        await(() -> mainServiceRuns > runs && WebSocketUtils.getInstance(WebSocketUtils.getWebSocketUri()).isOpen());
        return controller;
    }

    /**
     * The decoder's part: every url of the stand-in plays for 5 s after 100 ms of preparing.
     * Returns the players that the app creates from now on.
     */
    public static List<MediaPlayer> media() {
        List<MediaPlayer> players = new ArrayList<>();
        // The same media info is returned for any data source, so every URL the app plays is
        // accepted.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        // The create listener fills the list as the app makes players, so the returned reference
        // stays live.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    /**
     * The screen's part: the player's TextureView gets its SurfaceTexture, as drawing would give it.
     */
    public static void surface(View root) {
        TextureView view = (TextureView) ((ViewGroup) root.findViewById(R.id.app_video_box)).getChildAt(0);
        // The listener is called by hand because Robolectric draws nothing, so MyPlayerView gets
        // its Surface as it would on a device.
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
    }

    /**
     * The microphone's part: it gives these bytes, then silence, in real time (16000 bytes a
     * second). Returns the sample rates of the recorders opened from now on.
     */
    public static List<Integer> microphone(byte[] pcm) {
        List<Integer> rates = new ArrayList<>();
        // A one-element array lets the anonymous class advance the read position; all recorders
        // share it, so the bytes are handed out only once across them.
        int[] at = {0};
        ShadowAudioRecord.setSourceProvider(recorder -> {
            rates.add(recorder.getSampleRate());
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                    // Sleeping size/16 ms matches 16000 bytes a second; for example, a 3200-byte
                    // read sleeps 200 ms.
                    SystemClock.sleep(size / 16);
                    synchronized (at) {
                        // n is what is left of pcm, clamped to 0..size. With 17 bytes left and a
                        // 3200-byte read, 17 bytes are copied and 3183 are zero-filled.
                        int n = Math.max(0, Math.min(size, pcm.length - at[0]));
                        System.arraycopy(pcm, at[0], buffer, offset, n);
                        Arrays.fill(buffer, offset + n, offset + size, (byte) 0);
                        at[0] += n;
                    }
                    // Always reports a full read, so the recorder never sees an end of input.
                    return size;
                }
            };
        });
        return rates;
    }
}
