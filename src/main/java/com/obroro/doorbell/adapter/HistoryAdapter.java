/*
 * Binds a list of ReplayJsonData records to rows showing a thumbnail, an event label, a time and a
 * checkbox. Rows are recycled through the ViewHolder kept in each view's tag, and every bind
 * rewrites all four widgets so a reused row never shows a previous item's state. The public
 * checkStatus flag switches the checkboxes between visible and gone for every row. Each row's tick
 * state lives on the record's own checkBox field.
 */
package com.obroro.doorbell.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obroro.doorbell.R;
import com.obroro.doorbell.application.MyApplication;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {
    private final List<ReplayJsonData> items;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * The labels are looked up once, when the adapter is constructed, from the application
     * context. Their order matters because getView indexes this array with the record's type minus
     * one.
     */
    String[] typeItems = {MyApplication.getContext().getString(R.string.door_stay),
            MyApplication.getContext().getString(R.string.push_bell),
            MyApplication.getContext().getString(R.string.remove_device),
            MyApplication.getContext().getString(R.string.realtime_video)};
    /**
     * Read on every bind, so a change shows only on rows that are drawn again.
     */
    public boolean checkStatus = false;

    public HistoryAdapter(Context context, List<ReplayJsonData> list) {
        this.context = context;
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
        // The position itself serves as the id, so ids are not stable if the list is reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.history_list, null);
            holder.imgPic = view.findViewById(R.id.imgPic);
            holder.tvType = view.findViewById(R.id.tvType);
            holder.tvTime = view.findViewById(R.id.tvTime);
            holder.checkBox = view.findViewById(R.id.check);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        ReplayJsonData data = items.get(i);
        Glide.with(context).load(data.getImgUrl()).into(holder.imgPic);
        // The type must be a numeric string from "1" to "4". For example, "1" gives door_stay and
        // "4" gives realtime_video.
        holder.tvType.setText(typeItems[Integer.parseInt(data.getType()) - 1]);
        holder.tvTime.setText(data.getCreateTime());
        // The checkbox is set from the record on every bind, so the tick follows the data rather
        // than the recycled view.
        holder.checkBox.setChecked(data.checkBox);
        if (checkStatus) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        return view;
    }

    static class ViewHolder {
        ImageView imgPic;
        TextView tvType;
        TextView tvTime;
        CheckBox checkBox;
    }
}
