/*
 * Robolectric tests of the history screen's clip list: paging by scroll, the day and type
 * spinners, select-and-delete mode, the mute button, and tapping a row to play and download its
 * clip. The static helpers row, scrollToEnd and pickDayWhileAPageArrives are also used by
 * MessageActivityTest, whose screen uses the same MyListView list. Data comes from the Host fake
 * cloud after Host.enter, and each check waits through Host.await so pages answered asynchronously
 * have time to land.
 */
package com.obroro.doorbell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obroro.doorbell.Host;
import com.obroro.doorbell.R;
import com.obroro.doorbell.utils.MyListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    /**
     * Builds the adapter's view for the position with no recycled view and returns the text of the
     * given child TextView, so rows can be read without being laid out on screen.
     */
    static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Selects the last row, advances the main looper 100 ms so the selection settles, then calls
     * onScrollStateChanged with SCROLL_STATE_IDLE directly; the tests expect this to make the list
     * ask for its next page.
     */
    static void scrollToEnd(MyListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Picks another day once the page asked for before has come back, but before the main thread
     * has taken it; then picks today again.
     */
    static void pickDayWhileAPageArrives(Spinner day, int position, String none) {
        // Spins for up to ten seconds while the main looper has nothing queued; the first task to
        // appear is taken as the answer for the current day, and the extra 5 ms sleep gives it
        // time to be posted before the day changes.
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            SystemClock.sleep(5);
        }
        SystemClock.sleep(5);
        // Calling the listener directly changes the day synchronously, while the answer for the
        // old day still waits on the looper.
        day.getOnItemSelectedListener().onItemSelected(day, null, position, position);
        Host.await(() -> ShadowToast.showedToast(none));
        // The stale page must not fill the list for the new day, which has no files.
        assertEquals(0, day.getRootView().<ListView>findViewById(R.id.listview).getAdapter().getCount());
        ShadowToast.reset();
        // Position 6 is the spinner entry this helper treats as today.
        day.getOnItemSelectedListener().onItemSelected(day, null, 6, 6);
    }

    @Test
    public void dayAndTypeFiltersPagesAndSelectMode() {
        Host.enter(new Intent());
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        MyListView list = activity.findViewById(R.id.listview);
        // today's first page, asked for before the day changed, is not shown for the new day
        pickDayWhileAPageArrives(activity.findViewById(R.id.spinDay), 4, activity.getString(R.string.no_history_file));
        // Today's first page holds ten rows, and scrolling to its end loads the remaining two,
        // twelve in all.
        Host.await(() -> list.getAdapter().getCount() == 10);
        assertEquals(activity.getString(R.string.push_bell), row(list, 0, R.id.tvType));
        assertEquals(LocalDate.now() + " 18:20:05", row(list, 0, R.id.tvTime));
        scrollToEnd(list);
        Host.await(() -> list.getAdapter().getCount() == 12);

        Spinner type = activity.findViewById(R.id.spinType);
        // Type position 1 keeps only the four door-stay rows; position 0 then restores the
        // unfiltered first page of ten.
        type.setSelection(1);
        Host.await(() -> list.getAdapter().getCount() == 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(activity.getString(R.string.door_stay), row(list, i, R.id.tvType));
        }
        type.setSelection(0);
        Host.await(() -> list.getAdapter().getCount() == 10);
        Spinner day = activity.findViewById(R.id.spinDay);
        day.setSelection(4);
        Host.await(() -> ShadowToast.showedToast(activity.getString(R.string.no_history_file)));
        assertEquals(0, list.getAdapter().getCount());

        // select mode: long-press, "select" checks all, "delete" removes them here and on the server
        day.setSelection(3);
        // Day position 3 holds exactly one clip, which is what select mode then works on.
        Host.await(() -> list.getAdapter().getCount() == 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_menu).getVisibility());
        // Back while in select mode only hides the select menu and leaves the screen open.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.select_menu).getVisibility());
        assertFalse(activity.isFinishing());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        activity.findViewById(R.id.select).performClick();
        activity.findViewById(R.id.delete).performClick();
        Host.await(() -> ShadowToast.showedToast(activity.getString(R.string.delete_success)));
        assertEquals(0, list.getAdapter().getCount());
        // The deleted row's server id, 14, must also be gone from the fake cloud's history.
        assertFalse(Host.cloud().historyIds().contains(14));
    }

    @Test
    public void muteToggle() {
        // Each click flips STREAM_MUSIC mute in AudioManager and swaps the button background
        // between the mute and unmute drawables, checked through the resource each was created
        // from.
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        View mute = activity.findViewById(R.id.mute_history);
        mute.performClick();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.mute, shadowOf(mute.getBackground()).getCreatedFromResId());
        mute.performClick();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.unmute, shadowOf(mute.getBackground()).getCreatedFromResId());
    }

    @Test
    public void tapPlaysTheClipAndDownloadSavesIt() throws Exception {
        // The player list is taken before the screen opens, and the test reads the players from it
        // in creation order.
        List<MediaPlayer> players = Host.media();
        Host.enter(new Intent());
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        MyListView list = activity.findViewById(R.id.listview);
        Host.await(() -> list.getAdapter().getCount() == 10);
        // Row 1 plays clip2 and row 0 then plays clip1, each in a new player, so after the second
        // tap there are two players.
        list.performItemClick(null, 1, 1);
        Host.await(() -> !players.isEmpty() && players.get(0).isPlaying());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8092/files/clip2.mp4"), shadowOf(players.get(0)).getDataSource());
        list.performItemClick(null, 0, 0);
        Host.await(() -> players.size() == 2 && players.get(1).isPlaying());
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8092/files/clip1.mp4"), shadowOf(players.get(1)).getDataSource());

        // Storage permission is granted before the download; the saved name is the clip's date and
        // time joined by dashes, under Movies/Doorbell.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.download).performClick();
        File clip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "Doorbell/" + LocalDate.now() + "-18-20-05.mp4");
        // The fake server's clip body is expected to be 2500 bytes whose first lines repeat the
        // file name clip1.mp4, which shows the download came from the clip that played last.
        Host.await(() -> clip.length() == 2500);
        assertTrue(new String(Files.readAllBytes(clip.toPath())).startsWith("clip1.mp4\nclip1.mp4\n"));

        // another filter hides the download of the clip that played; a tap on its first row plays
        list.performItemClick(null, 1, 1);
        ((Spinner) activity.findViewById(R.id.spinType)).setSelection(1);
        Host.await(() -> list.getAdapter().getCount() == 4);
        // The filtered list no longer shows the clip that played, so download stays hidden until a
        // row of the new list is tapped.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.download).getVisibility());
        list.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download).getVisibility());
    }
}
