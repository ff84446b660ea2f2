package com.obroro.doorbell;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obroro.doorbell.activity.FirstActivity;
import com.obroro.doorbell.service.DownloadService;
import com.obroro.doorbell.service.MainService;
import com.obroro.doorbell.utils.WebSocketUtils;
import com.qihoo360.replugin.RePlugin;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import cloud.DoorbellCloud;

/**
 * The host's part in the tests: the stand-in cloud, the smart-home app starting the plug-in, and
 * running the services that the app starts.
 */
public final class Host {
    public static final String PLUGIN = "com.obroro.doorbell";
    private static int mainServiceRuns;

    private Host() {
    }

    public static DoorbellCloud cloud() {
        try {
            return DoorbellCloud.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper and the services started meanwhile until done, for 10 s at most.
     */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (MainService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
                mainServiceRuns++;
            } else {
                Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /**
     * The smart-home host starts the plug-in's FirstActivity for the stand-in's doorbell, with
     * these extras besides; returns once the long connection is open.
     */
    public static ActivityController<FirstActivity> enter(Intent extras) {
        String serial = cloud().serial();
        RePlugin.install(PLUGIN, 2);
        Intent intent = new Intent(app(), FirstActivity.class).putExtras(extras)
                .putExtra("accessId", "access-1").putExtra("deviceId", "host-device-1").putExtra("uuid", serial);
        int runs = mainServiceRuns;
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class, intent).setup();
        await(() -> mainServiceRuns > runs && WebSocketUtils.getInstance(WebSocketUtils.GetWebSocketUri()).isOpen());
        return controller;
    }
}
