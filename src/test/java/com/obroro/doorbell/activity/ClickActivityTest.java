/*
 * Robolectric tests of the doorbell call screen, driven through Host. One test checks that a bell
 * press starts ClickActivity with the live URL, and that a second press while it is open only
 * shows a toast. The other answers a call and plays the video, talks through Host's microphone and
 * switches the change icon. It then closes while talking, checking that the cloud receives both
 * audio uploads and the off message and that the player has ended.
 */
package com.obroro.doorbell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.obroro.doorbell.Host;
import com.obroro.doorbell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClickActivityTest {

    @Test
    public void bellPressOpensTheCallOrToastsOnACallScreen() {
        Host.enter(new Intent());
        Host.cloud().pressBell();
        // Robolectric only records the app's activity start, so the test waits for it and then
        // builds ClickActivity from that intent itself.
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Intent call = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(ClickActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8092/files/live.flv", call.getStringExtra("url"));

        ClickActivity click = Robolectric.buildActivity(ClickActivity.class, call).setup().get();
        // A second press while a ClickActivity exists is expected to show a toast rather than
        // start another activity.
        Host.cloud().pressBell();
        Host.await(() -> ShadowToast.showedToast(click.getString(R.string.doorbell_click)));
        click.findViewById(R.id.close).performClick();
        assertTrue(click.isFinishing());
    }

    @Test
    public void seeTalkAndHangUp() {
        // media() and microphone() are set before enter(), so every player and recorder made
        // afterwards is shadowed and recorded.
        List<MediaPlayer> players = Host.media();
        byte[] pcm = "hello at the door".getBytes();
        Host.microphone(pcm);
        Host.enter(new Intent());
        // The URL extra carries escaped slashes, and the assertion below expects the player's
        // source without the backslashes.
        Intent call = new Intent(Host.app(), ClickActivity.class).putExtra("url", "http:\\/\\/127.0.0.1:8092\\/files\\/live.flv");
        ActivityController<ClickActivity> controller = Robolectric.buildActivity(ClickActivity.class, call).setup();
        ClickActivity click = controller.get();
        // The player's box sits inside R.id.answer, so its surface is supplied before playback
        // starts.
        Host.surface(click.findViewById(R.id.answer));
        click.findViewById(R.id.see).performClick();
        assertEquals(View.VISIBLE, click.findViewById(R.id.answer).getVisibility());
        // Waits for the first player to be playing and for at least one type-5 message without
        // "switch" to reach the cloud.
        Host.await(() -> !players.isEmpty() && players.get(0).isPlaying() && heartbeats() > 0);
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8092/files/live.flv"), shadowOf(players.get(0)).getDataSource());

        shadowOf(Host.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Earlier uploads are counted so the waits below can detect each new one.
        int uploads = Host.cloud().audio().size();
        click.findViewById(R.id.talkIcon).performClick();
        assertEquals(View.VISIBLE, click.findViewById(R.id.hangIcon).getVisibility());
        // At 16000 bytes a second, 300 real ms is about 4800 bytes, well over the 17 pcm bytes.
        Host.runFor(300);
        click.findViewById(R.id.hangIcon).performClick();
        assertEquals(View.VISIBLE, click.findViewById(R.id.controlLayout).getVisibility());
        Host.await(() -> Host.cloud().audio().size() > uploads);
        // Only the first pcm.length bytes are compared, because the upload goes on with silence
        // after them.
        assertEquals("hello at the door", new String(Host.cloud().audio().get(uploads), 0, pcm.length));

        ImageView change = click.findViewById(R.id.changeIcon);
        change.performClick();
        assertEquals(R.drawable.change_voicing, shadowOf(change.getDrawable()).getCreatedFromResId());

        // closing the call while talking ends the upload, as hang-up does
        click.findViewById(R.id.talkIcon).performClick();
        Host.runFor(300);
        // The lifecycle is driven to destroy without a hang-up tap.
        controller.pause().stop().destroy();
        Host.await(() -> Host.cloud().audio().size() > uploads + 1);
        Host.await(() -> Host.cloud().socketMessages().stream()
                .anyMatch(message -> message.getIntValue("type") == 5 && "off".equals(message.getString("switch"))));
        // END is the state after release(), so the call screen has released its player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /**
     * Counts type-5 socket messages that carry no "switch" key, unlike the off message checked
     * above.
     */
    private static long heartbeats() {
        return Host.cloud().socketMessages().stream()
                .filter(message -> message.getIntValue("type") == 5 && !message.containsKey("switch")).count();
    }
}
