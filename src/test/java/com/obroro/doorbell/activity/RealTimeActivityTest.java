/*
 * Robolectric tests of the live-view screen: the stream player, resolution and fullscreen
 * controls, mute, the intercom upload, recording and screenshots, failed record requests, and two
 * static helpers. The Host fakes supply the cloud, the media players and the microphone; received
 * scans the socket messages the fake cloud took in. live first opens a created-only instance to
 * check that record and screenshot refuse before the stream runs, then builds a full one whose
 * newest player must be playing. Tests end with pause, stop and destroy so the messages and
 * uploads sent at teardown can be checked.
 */
package com.obroro.doorbell.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obroro.doorbell.Host;
import com.obroro.doorbell.R;
import com.obroro.doorbell.utils.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RealTimeActivityTest {

    /**
     * True when any socket message has the given type; with a null key only the type is compared,
     * otherwise the key's parsed value must be equal to value by equals.
     */
    private static boolean received(String type, String key, Object value) {
        for (JSONObject message : Host.cloud().socketMessages()) {
            if (type.equals(message.getString("type")) && (key == null || value.equals(message.get(key)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Live view with its stream playing; before that, record and screenshot ask to wait.
     */
    private static ActivityController<RealTimeActivity> live(List<MediaPlayer> players) {
        Host.enter(new Intent());
        // This instance is only created, not started, so no stream plays and both buttons must
        // give the wait toast.
        RealTimeActivity waiting = Robolectric.buildActivity(RealTimeActivity.class).create().get();
        waiting.findViewById(R.id.record).performClick();
        waiting.findViewById(R.id.screen_shot).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(waiting.getString(R.string.wait_realtime)));
        ActivityController<RealTimeActivity> controller = Robolectric.buildActivity(RealTimeActivity.class).setup();
        Host.surface(controller.get().getWindow().getDecorView());
        Host.await(() -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());
        return controller;
    }

    @Test
    public void liveViewPlaysTheStreamAndItsControlsWork() {
        List<MediaPlayer> players = Host.media();
        ActivityController<RealTimeActivity> controller = live(players);
        RealTimeActivity activity = controller.get();
        MediaPlayer player = players.get(players.size() - 1);
        // The stream url is the fake server's live.flv, and opening must have sent a type 1
        // message with switch on and a type 6 message.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8092/files/live.flv"), shadowOf(player).getDataSource());
        assertTrue(received("1", "switch", "on") && received("6", null, null));

        ((Spinner) activity.findViewById(R.id.resolution)).setSelection(2);
        // Resolution position 2 must be sent as a type 7 message with quality 2.
        Host.await(() -> received("7", "quality", 2));

        activity.findViewById(R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // Setting the land qualifier and calling configurationChange applies the landscape
        // configuration the click requested; only then are the hidden bottom bar, exit icon and
        // action bar checked.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, activity.findViewById(R.id.realtime_bottom).getVisibility());
        assertEquals(R.drawable.exitfull, shadowOf(activity.findViewById(R.id.fullscreen).getBackground()).getCreatedFromResId());
        assertFalse(activity.getSupportActionBar().isShowing());
        // Back in fullscreen returns to portrait instead of finishing.
        activity.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.realtime_bottom).getVisibility());

        View mute = activity.findViewById(R.id.mute);
        mute.performClick();
        assertEquals(R.drawable.mute, shadowOf(mute.getBackground()).getCreatedFromResId());

        // play stops after the player's 60 s limit
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // After 61 s of main-looper time the player is expected to be in END, its released state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        controller.pause().stop().destroy();
        // Teardown must send switch off over the socket.
        Host.await(() -> received("1", "switch", "off"));
    }

    @Test
    public void intercomStreamsTheMicrophoneUntilHangUp() {
        // Sample values run from 1 to 251 and are never 0 (index 250 gives 251, index 251 gives
        // 1), so zero padding after the upload's first 6000 bytes cannot be mistaken for captured
        // audio.
        byte[] pcm = new byte[6000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i % 251 + 1);
        }
        List<Integer> rates = Host.microphone(pcm);
        ActivityController<RealTimeActivity> controller = Robolectric.buildActivity(RealTimeActivity.class).setup();
        RealTimeActivity activity = controller.get();
        activity.findViewById(R.id.intercom).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
        // Denying RECORD_AUDIO must show the permission toast instead of opening the intercom.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.permission_check)));

        // Entering the host and granting the permission lets the next intercom attempt go through.
        Host.enter(new Intent());
        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ImageView voice = activity.findViewById(R.id.voice);
        voice.performClick();
        assertEquals(R.drawable.change_voicing, shadowOf(voice.getDrawable()).getCreatedFromResId());
        // Uploads already in the fake cloud are counted first, so only the new one is compared.
        int uploads = Host.cloud().audio().size();
        activity.findViewById(R.id.intercom).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.realtime_intercom).getVisibility());
        // Talking lasts Host.runFor(600) before hang-up; the upload reaches the fake cloud
        // asynchronously afterwards.
        Host.runFor(600);
        activity.findViewById(R.id.ring_off).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.realtime_bottom).getVisibility());
        Host.await(() -> Host.cloud().audio().size() > uploads);
        byte[] got = Host.cloud().audio().get(uploads);
        assertArrayEquals(pcm, Arrays.copyOf(got, pcm.length));
        for (int i = pcm.length; i < got.length; i++) {
            assertEquals(0, got[i]);
        }
        // With the voice changer on, the last value in the list from Host.microphone is expected
        // to be 10000.
        assertEquals(Integer.valueOf(10000), rates.get(rates.size() - 1));
        voice.performClick();
        assertEquals(R.mipmap.change_voice_day, shadowOf(voice.getDrawable()).getCreatedFromResId());

        // leaving the screen while talking ends the upload, as hang-up does
        activity.findViewById(R.id.intercom).performClick();
        Host.runFor(300);
        controller.pause().stop().destroy();
        // Destroying the screen mid-talk must still produce one more upload.
        Host.await(() -> Host.cloud().audio().size() > uploads + 1);
    }

    @Test
    public void recordAndScreenshotAreSaved() throws Exception {
        List<MediaPlayer> players = Host.media();
        ActivityController<RealTimeActivity> controller = live(players);
        RealTimeActivity activity = controller.get();
        activity.findViewById(R.id.record).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The record request is denied once, then storage is granted directly, so later clicks run
        // without another prompt.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        activity.findViewById(R.id.screen_shot).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.shot_success)));
        File[] shots = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Doorbell").listFiles();
        // Screenshot names are a four-digit year followed by five dash-separated two-digit fields,
        // ending in .png.
        assertTrue(shots[0].getName().matches("\\d{4}(-\\d\\d){5}\\.png") && shots[0].length() > 0);

        activity.findViewById(R.id.record).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.start_recording)));
        TextView time = activity.findViewById(R.id.time);
        // The first idle shows 00:00 and 3.5 s more of looper time shows 00:03, so the timer
        // counts whole seconds.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00", time.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("00:03", time.getText().toString());
        // recordUrl is set once the server accepts the start request; only then does the second
        // click stop and save.
        Host.await(() -> activity.recordUrl != null);
        activity.findViewById(R.id.record).performClick();
        assertEquals(View.INVISIBLE, time.getVisibility());
        File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Doorbell");
        Host.await(() -> movies.listFiles() != null && movies.listFiles().length == 1 && movies.listFiles()[0].length() >= 1024);
        assertTrue(movies.listFiles()[0].getName().matches("\\d{4}(-\\d\\d){5}\\.mp4"));
        // The saved file must reach 1024 bytes, and its first line, live.flv, shows it holds the
        // recorded stream from the fake server.
        assertEquals("live.flv", new String(Files.readAllBytes(movies.listFiles()[0].toPath())).split("\n")[0]);
        controller.pause().stop().destroy();
    }

    @Test
    public void failedRecordRequestsAreToldAndTheTimerEndsWithTheScreen() {
        ActivityController<RealTimeActivity> controller = live(Host.media());
        RealTimeActivity activity = controller.get();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageView record = activity.findViewById(R.id.record);
        TextView time = activity.findViewById(R.id.time);
        String error = activity.getString(R.string.net_connect_error);
        String server = DeviceInfo.serverIp;
        try {
            DeviceInfo.serverIp = "127.0.0.2"; // nothing answers there
            record.performClick();
            Host.await(() -> ShadowToast.showedToast(error));
            // A failed start leaves the timer hidden and the record icon at its idle drawable.
            assertEquals(View.INVISIBLE, time.getVisibility());
            assertEquals(R.mipmap.video_record_day, shadowOf(record.getDrawable()).getCreatedFromResId());

            DeviceInfo.serverIp = server;
            record.performClick();
            Host.await(() -> activity.recordUrl != null);
            ShadowToast.reset();
            // Pointing at the dead address after a successful start makes the stop request fail,
            // which gives the same error toast.
            DeviceInfo.serverIp = "127.0.0.2";
            record.performClick();
            Host.await(() -> ShadowToast.showedToast(error));
        } finally {
            DeviceInfo.serverIp = server;
        }

        // Recording starts again and the screen is destroyed after 2.5 s; the timer text taken
        // then must stay the same over 3 more seconds, so the tick stops with the screen.
        record.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        controller.pause().stop().destroy();
        CharSequence shown = time.getText();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(shown, time.getText());
    }

    @Test
    public void timerTextAndTheUrlOfTheTypeOneEvent() {
        // 65 s gives 01:05; 3601 s gains an hours field, 01:00:01; 360000 s, 100 hours, is capped
        // at 99:59:59.
        assertEquals("00:00", RealTimeActivity.secToTime(0));
        assertEquals("01:05", RealTimeActivity.secToTime(65));
        assertEquals("01:00:01", RealTimeActivity.secToTime(3601));
        assertEquals("99:59:59", RealTimeActivity.secToTime(100 * 3600));
        // the url is the text between the first and the second quote, escaped or not
        String data = "[\\\"http://127.0.0.1:8092/files/live.flv\\\"]".replace("\\", "");
        // With the backslashes removed the text is square brackets around a quoted url, so the
        // first quote sits at index 1 and the second just before the closing bracket, at length
        // minus 2.
        assertEquals(1, RealTimeActivity.getIndexOf(data, "\"", 1));
        assertEquals(data.length() - 2, RealTimeActivity.getIndexOf(data, "\"", 2));
    }
}
