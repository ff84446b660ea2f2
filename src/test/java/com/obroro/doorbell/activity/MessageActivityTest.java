/*
 * Robolectric test of the message screen's day and type filters, reusing the history tests' row,
 * scrollToEnd and pickDayWhileAPageArrives helpers since both screens use a MyListView list. Rows
 * come from the Host fake cloud after Host.enter, and each check waits through Host.await for the
 * asynchronous page to arrive.
 */
package com.obroro.doorbell.activity;

import static org.junit.Assert.assertEquals;
import static com.obroro.doorbell.activity.HistoryActivityTest.row;

import android.content.Intent;
import android.widget.Spinner;

import com.obroro.doorbell.Host;
import com.obroro.doorbell.R;
import com.obroro.doorbell.utils.MyListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    @Test
    public void dayAndTypeFilters() {
        Host.enter(new Intent());
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        MyListView list = activity.findViewById(R.id.listview);
        // today's first page, asked for before the day changed, is not shown for the new day
        HistoryActivityTest.pickDayWhileAPageArrives(activity.findViewById(R.id.spinDay), 3, activity.getString(R.string.no_message));
        // Today has four messages, the newest a doorbell click at 18:20:05.
        Host.await(() -> list.getAdapter().getCount() == 4);
        assertEquals(activity.getString(R.string.doorbell_click), row(list, 0, R.id.tvType));
        assertEquals(LocalDate.now() + " 18:20:05", row(list, 0, R.id.tvTime));

        // the type spinner's positions 3 and 4 ask for the server's types 4 and 8
        Spinner type = activity.findViewById(R.id.spinType);
        type.setSelection(3);
        // Each of these filters leaves one row, and its type label shows which server type came
        // back.
        Host.await(() -> list.getAdapter().getCount() == 1 && row(list, 0, R.id.tvType).equals(activity.getString(R.string.low_power)));
        type.setSelection(4);
        Host.await(() -> list.getAdapter().getCount() == 1 && row(list, 0, R.id.tvType).equals(activity.getString(R.string.demolition_alert)));

        type.setSelection(0);
        Host.await(() -> list.getAdapter().getCount() == 4);
        ((Spinner) activity.findViewById(R.id.spinDay)).setSelection(5);
        // Day position 5 has a single message; scrolling to the end must load nothing more, and
        // day position 3 then has none and toasts.
        Host.await(() -> list.getAdapter().getCount() == 1);
        HistoryActivityTest.scrollToEnd(list);
        ((Spinner) activity.findViewById(R.id.spinDay)).setSelection(3);
        Host.await(() -> ShadowToast.showedToast(activity.getString(R.string.no_message)));
        assertEquals(0, list.getAdapter().getCount());
    }
}
