/*
 * Binds a list of Message objects to rows of R.layout.message_list, showing each message's
 * event-type text and creation time. The list is held, not copied, so the caller's changes appear
 * after notifyDataSetChanged.
 */
package com.obroro.doorbell.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obroro.doorbell.R;
import com.obroro.doorbell.data.Message;

import java.util.List;

public class MessageAdapter extends BaseAdapter {
    private final List<Message> items;
    private final LayoutInflater inflater;

    public MessageAdapter(Context context, List<Message> list) {
        items = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not stay with an item when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row passed in by the ListView is reused; only when it is null is a new row
        // inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.message_list, viewGroup, false);
        }
        Message message = items.get(i);
        ((TextView) view.findViewById(R.id.tvType)).setText(message.getMessageEventTypeStr());
        ((TextView) view.findViewById(R.id.tvTime)).setText(message.getCreateTime());
        return view;
    }
}
