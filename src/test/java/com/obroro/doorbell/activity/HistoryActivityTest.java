package com.obroro.doorbell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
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

import java.time.Duration;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    static void scrollToEnd(MyListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void dayAndTypeFiltersPagesAndSelectMode() {
        Host.enter(new Intent());
        HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        MyListView list = activity.findViewById(R.id.listview);
        Host.await(() -> list.getAdapter().getCount() == 10);
        assertEquals(activity.getString(R.string.push_bell), row(list, 0, R.id.tvType));
        assertEquals(LocalDate.now() + " 18:20:05", row(list, 0, R.id.tvTime));
        scrollToEnd(list);
        Host.await(() -> list.getAdapter().getCount() == 12);

        Spinner type = activity.findViewById(R.id.spinType);
        type.setSelection(1);
        Host.await(() -> list.getAdapter().getCount() == 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(activity.getString(R.string.door_stay), row(list, i, R.id.tvType));
        }
        type.setSelection(0);
        Spinner day = activity.findViewById(R.id.spinDay);
        day.setSelection(4);
        Host.await(() -> ShadowToast.showedToast(activity.getString(R.string.no_history_file)));
        assertEquals(0, list.getAdapter().getCount());

        // select mode: long-press, "select" checks all, "delete" removes them here and on the server
        day.setSelection(3);
        Host.await(() -> list.getAdapter().getCount() == 1);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.select_menu).getVisibility());
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.select_menu).getVisibility());
        assertFalse(activity.isFinishing());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        activity.findViewById(R.id.select).performClick();
        activity.findViewById(R.id.delete).performClick();
        Host.await(() -> ShadowToast.showedToast(activity.getString(R.string.delete_success)));
        assertEquals(0, list.getAdapter().getCount());
        assertFalse(Host.cloud().historyIds().contains(14));
    }

    @Test
    public void muteToggle() {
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
}
