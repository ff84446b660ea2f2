/*
 * Shows a doorbell device's messages for one of the last seven days, filtered by event type, in a
 * list that loads ten rows per page. The two spinners pick the day and the type. Changing either
 * one resets the shared message list and page counter and starts a fresh request, while scrolling
 * to the end asks for the next page. Each request runs on a background thread. The shared callback
 * parses the JSON reply and appends its rows on the main thread, dropping replies to requests sent
 * before the latest reset.
 */
package com.obroro.doorbell.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obroro.doorbell.R;
import com.obroro.doorbell.adapter.MessageAdapter;
import com.obroro.doorbell.data.Message;
import com.obroro.doorbell.utils.DeviceInfo;
import com.obroro.doorbell.utils.HttpUtils;
import com.obroro.doorbell.utils.MyListView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MessageActivity extends BaseActivity {
    private static final String TAG = "MessageActivity";
    private final HttpUtils httpUtils = HttpUtils.getInstance();
    private MyListView listView;
    private MessageAdapter messageAdapter;
    /**
     * Seven date strings, oldest first, so position 6 is today.
     */
    private List<String> dayItems = getDay(7);
    /**
     * Page to ask for next; it starts at 1 and goes back to 1 on each reset.
     */
    private int messagePageIndex = 1;
    /**
     * Starts at -1, outside the spinner's range, so the first reported selection of position 6
     * differs from it and triggers the first load.
     */
    private int dayIndex = -1;
    /**
     * Starts at 0 to match the type spinner's default position, so its initial selection starts no
     * second load.
     */
    private int typeIndex = 0;

    private final List<Message> messageList = new ArrayList<>();
    // When the list was last reset; a page asked for before then belongs to the old filter
    private long resetTime;

    /**
     * Shared by every page request. A reply whose code is not 0 yields no rows but still ends the
     * loading state.
     */
    private final Callback messageCallback = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {
            // The page counter has already moved on, so after a failed page 2 the next load-more
            // asks for page 3.
            Log.e(TAG, e.toString());
            runOnUiThread(() -> {
                messageAdapter.notifyDataSetChanged();
                listView.setLoadCompleted();
            });
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String result = Objects.requireNonNull(response.body()).string();
            Log.e(TAG, result);
            JSONObject response_json = JSON.parseObject(result);
            List<Message> records = new ArrayList<>();
            int code = (int) response_json.get("code");
            // Only code 0 replies are read; rows come from data.records, each field cast to the
            // type the Message constructor takes.
            if (0 == code) {
                for (Object item : (JSONArray) (((JSONObject) response_json.get("data")).get("records"))) {
                    JSONObject jsonObject = (JSONObject) item;
                    records.add(new Message((String) jsonObject.get("createTime"),
                            (String) jsonObject.get("deviceSerialId"), (int) jsonObject.get("id"),
                            (int) jsonObject.get("messageEventType"), (String) jsonObject.get("sendTime"),
                            (String) jsonObject.get("updateTime")));
                }
            }

            // The rows are added on the main thread, where the adapter is told of them at once.
            runOnUiThread(() -> {
                // For example, page 2 is sent at 1000 ms and a day change at 1500 ms sets
                // resetTime to 1500, so that reply is ignored instead of mixing into the new list.
                if (response.sentRequestAtMillis() < resetTime)
                    return;
                messageList.addAll(records);
                // Checks the whole list rather than this page, so the toast shows whenever the
                // list is still empty after a successful reply, but not when a later page alone
                // comes back empty.
                if (0 == code && 0 == messageList.size())
                    Toast.makeText(MessageActivity.this, getString(R.string.no_message), Toast.LENGTH_SHORT).show();
                refreshListView();
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        setTitle(R.string.title_activity_message);

        initSpinner();
        initListView();
    }

    private void initSpinner() {
        Spinner day = findViewById(R.id.spinDay);
        Spinner type = findViewById(R.id.spinType);
        String[] type_items = new String[]{getString(R.string.total_msg), getString(R.string.door_stay),
                getString(R.string.push_bell), getString(R.string.low_power), getString(R.string.remove_device)};
        ArrayAdapter<String> adapter_day = new ArrayAdapter<>(this, R.layout.spinner_view, dayItems);
        ArrayAdapter<String> adapter_type = new ArrayAdapter<>(this, R.layout.spinner_view, type_items);
        day.setAdapter(adapter_day);
        day.setSelection(6);
        day.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (dayIndex != position) {
                    dayIndex = position;
                    getMessageList(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        type.setAdapter(adapter_type);
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (typeIndex != position) {
                    typeIndex = position;
                    Log.e(TAG, "" + typeIndex);
                    getMessageList(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initListView() {
        listView = findViewById(R.id.listview);
        messageAdapter = new MessageAdapter(this, messageList);
        listView.setAdapter(messageAdapter);
        listView.setOnLoadMoreListener(() -> getMessageList(false));
    }

    /**
     * Called here from the main thread, where runOnUiThread runs the block at once;
     * setLoadCompleted ends the list's load-more state.
     */
    private void refreshListView() {
        runOnUiThread(() -> {
            messageAdapter.notifyDataSetChanged();
            listView.setLoadCompleted();
        });
    }

    /**
     * Collects dates from today back to day - 1 days ago, then reverses them, so getDay(7) gives
     * six days ago first and today last.
     */
    public static ArrayList<String> getDay(int day) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < day; i++) {
            list.add(getPastDate(i));
        }
        Collections.reverse(list);
        return list;
    }

    public static String getPastDate(int past) {
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so a day of year below 1 rolls into the previous year:
        // on day 3, past 5 gives -2, which lands in late December of the year before.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - past);
        Date date = calendar.getTime();
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * With isReset true it clears the rows and restarts at page 1 for a new filter; with false it
     * fetches the next page and appends it.
     */
    private void getMessageList(boolean isReset) {
        if (isReset) {
            messageList.clear();
            // The adapter is told at once so the old rows vanish before the new reply arrives.
            messageAdapter.notifyDataSetChanged();
            messagePageIndex = 1;
            resetTime = System.currentTimeMillis();
        }
        // Advances as the request is made, so the next load-more asks for the following page
        // whatever this one returns.
        int pageIndex = messagePageIndex++;
        new Thread(() -> {
            String url = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/plugin/message/page?";
            StringBuilder sb = new StringBuilder();
            sb.append(url);
            // Reads dayItems at dayIndex, so this must run only after a day has been selected.
            sb.append("date=").append(dayItems.get(dayIndex)).append("&");
            sb.append("deviceSerialId=").append(DeviceInfo.deviceId).append("&");
            sb.append("pageIndex=").append(pageIndex).append("&");
            sb.append("pageSize=").append("10").append("&");
            // Map the selected type position to the server's type code
            if (1 == typeIndex) {
                sb.append("type=").append("1");
            }
            if (2 == typeIndex) {
                sb.append("type=").append("2");
            }
            if (3 == typeIndex) {
                sb.append("type=").append("4");
            }
            if (4 == typeIndex) {
                sb.append("type=").append("8");
            }

            // The reply is handled in messageCallback, not here.
            httpUtils.doGet(sb.toString(), messageCallback);
        }).start();
    }
}
