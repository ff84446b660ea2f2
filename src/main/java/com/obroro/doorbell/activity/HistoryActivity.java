/*
 * Shows a device's recorded doorbell clips for one chosen day and event type, plays a tapped clip,
 * and lets the user download it or delete several clips. Changing either filter spinner calls
 * getHistoryVideo(true), which empties the list and asks for page 1; scrolling to the end asks for
 * the next page. Each page is fetched on a worker thread, its reply is parsed on the HTTP callback
 * thread, and the rows are appended on the main thread. historyList is shared by the adapter, the
 * click handlers, the download and the delete code, and playIndex points into it.
 */
package com.obroro.doorbell.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dou361.ijkplayer.bean.VideoijkBean;
import com.obroro.doorbell.R;
import com.obroro.doorbell.adapter.HistoryAdapter;
import com.obroro.doorbell.adapter.ReplayJsonData;
import com.obroro.doorbell.player.MyPlayerView;
import com.obroro.doorbell.service.DownloadService;
import com.obroro.doorbell.utils.DeviceInfo;
import com.obroro.doorbell.utils.HttpUtils;
import com.obroro.doorbell.utils.MyListView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class HistoryActivity extends BaseActivity {
    private final static String TAG = "HistoryActivity";
    /**
     * Ties the storage permission request to its answer in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE = 0x10;
    /**
     * Read once when the activity is built, so the device id must already be set in DeviceInfo by
     * then.
     */
    private final String deviceID = DeviceInfo.deviceId;
    private final HttpUtils httpUtils = HttpUtils.getInstance();
    /**
     * Next page to ask for; reset to 1 on every clear and advanced once per request.
     */
    private int videoPageIndex = 1;
    private MyPlayerView player;
    private View rootView;
    private ConstraintLayout spinner;
    private ConstraintLayout toolbar;
    /**
     * Seven dates, oldest first, so position 6 is today; the day spinner and the query body both
     * index this list.
     */
    List<String> dayItems = getDay(7);
    /**
     * Starts at -1 so the day spinner's first selection never equals it and always triggers the
     * first load.
     */
    private int dayIndex = -1;
    /**
     * Position in the type spinner; 0 means all types and matches the spinner's default, so that
     * spinner causes no load at startup.
     */
    private int typeIndex = 0;
    /**
     * Row now loaded in the player, or -1 if none; startDownload reads it, and it must be reset
     * whenever rows are removed or reordered.
     */
    private int playIndex = -1;
    private ImageView download;
    private AudioManager audioManager;
    private ImageView mute;

    private MyListView listView;
    private HistoryAdapter historyAdapter;
    private final List<ReplayJsonData> historyList = new ArrayList<>(); //存放回放数据的列表
    /**
     * Which value the select button writes next; it flips on each press, so presses alternate
     * between check all and uncheck all.
     */
    private boolean selectAll = true;
    // When the list was last cleared; a page asked for before then belongs to the old filter
    private long clearTime;

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_history, null);
        setContentView(rootView);
        setTitle(R.string.title_activity_history);
        initSpinner();
        initPlayer();
        initListView();
        initToolbar();
    }

    // 页面进入后台时暂停播放，并取消静音
    @Override
    protected void onPause() {
        // Forwards each lifecycle event to the player so playback follows the activity.
        super.onPause();
        if (player != null)
            player.onPause();
        // The music stream's mute is a system-wide audio setting, so it is undone when the page
        // leaves the foreground and the icon is reset to match.
        if (audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            mute.setBackground(getResources().getDrawable(R.drawable.unmute));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (player != null)
            player.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null)
            player.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            player.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onBackPressed() {
        // The player gets the back press first; only if it reports it did not handle it does the
        // page act.
        if (player != null && player.onBackPressed())
            return;
        // In selection mode, back leaves selection mode by hiding the toolbar and clearing every
        // row's flag, instead of closing the activity.
        if (historyAdapter.checkStatus) {
            toolbar.setVisibility(View.INVISIBLE);
            historyAdapter.checkStatus = false;
            for (int i = 0; i < historyAdapter.getCount(); i++) {
                historyList.get(i).checkBox = false;
            }
            historyAdapter.notifyDataSetChanged();
        } else
            super.onBackPressed();
    }

    private void initSpinner() {
        spinner = findViewById(R.id.spinner);
        Spinner spinDay = findViewById(R.id.spinDay);
        Spinner spinType = findViewById(R.id.spinType);

        String[] typeItems = {
                getString(R.string.total_msg),
                getString(R.string.door_stay),
                getString(R.string.push_bell),
                getString(R.string.remove_device),
                getString(R.string.realtime_video)
        };
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(this, R.layout.spinner_view, dayItems);
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, R.layout.spinner_view, typeItems);
        spinDay.setAdapter(dayAdapter);
        // Selects today; that selection event is what starts the first query.
        spinDay.setSelection(6);
        spinDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Acts only on a real change, so an event repeating the current choice does not
                // reset the list.
                if (dayIndex != i) {
                    dayIndex = i;
                    getHistoryVideo(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinType.setAdapter(typeAdapter);
        spinType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (typeIndex != i) {
                    typeIndex = i;
                    getHistoryVideo(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        download = findViewById(R.id.download);
        download.setOnClickListener(view -> {
            // Downloads at once when storage write is already granted; otherwise asks, and
            // onRequestPermissionsResult starts the download if the user allows it.
            if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            } else {
                ActivityCompat.requestPermissions(HistoryActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
            }
        });

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mute = findViewById(R.id.mute_history);
        mute.setVisibility(View.VISIBLE);
        mute.setOnClickListener(view -> {
            // Toggles the music stream's mute and swaps the icon to match the new state.
            if (audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                mute.setBackground(getResources().getDrawable(R.drawable.unmute));
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                mute.setBackground(getResources().getDrawable(R.drawable.mute));
            }
        });
    }

    /**
     * Hands the playing clip to DownloadService; it relies on playIndex being valid, which holds
     * because the download button is shown only after a clip starts.
     */
    private void startDownload() {
        Intent intent = new Intent(HistoryActivity.this, DownloadService.class);
        intent.putExtra("type", 0);
        intent.putExtra("url", historyList.get(playIndex).getFilePath());
        // The file name comes from the clip's creation time with spaces and colons turned into
        // hyphens.
        intent.putExtra("name", historyList.get(playIndex).getCreateTime().replace(" ", "-").replace(":", "-"));
        startService(intent);
        // Hidden after starting, so the same clip cannot be queued twice until another clip is
        // played.
        download.setVisibility(View.INVISIBLE);
        Toast.makeText(HistoryActivity.this, getString(R.string.download_video), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload();
            } else {
                Toast.makeText(HistoryActivity.this, getString(R.string.permission_check), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void initPlayer() {
        player = new MyPlayerView(this, rootView) {
            @SuppressLint("SourceLockedOrientationActivity")
            @Override
            public MyPlayerView toggleProcessDurationOrientation() {
                // Both visibilities are worked out from the orientation read before the switch,
                // then the opposite orientation is set.
                spinner.setVisibility(getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? View.VISIBLE : View.GONE);
                hideSteam(getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                TextView videoStream = HistoryActivity.this.findViewById(R.id.app_video_stream);
                videoStream.setVisibility(View.GONE);
                return setProcessDurationOrientation(getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            @Override
            public MyPlayerView setPlaySource(List<VideoijkBean> list) {
                return super.setPlaySource(list);
            }
        }.setTitle(deviceID)
                .setProcessDurationOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                .setScaleType(1)
                .forbidTouch(false)
                .hideSteam(true)
                .hideCenterPlayer(true)
                .setChargeTie(true, 60);
    }

    private void initListView() {
        listView = findViewById(R.id.listview);
        historyAdapter = new HistoryAdapter(this, historyList);
        listView.setAdapter(historyAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (historyAdapter.checkStatus) {
                // In selection mode a tap toggles the row's check box; the flag is also kept on
                // the data item so it survives row recycling and notifyDataSetChanged.
                View itemView = historyAdapter.getView(position, view, parent);
                CheckBox check = itemView.findViewById(R.id.check);
                historyList.get(position).checkBox = !check.isChecked();
                check.setChecked(!check.isChecked());
            } else {
                // Switching from one clip to another stops the old stream and restarts from 0; the
                // first play just loads and starts; tapping the playing row again does nothing.
                if (playIndex != position && playIndex != -1) {
                    player.stopPlay();
                    player.setPlaySource(historyList.get(position).getFilePath());
                    player.seekTo(0);
                    player.startPlay();
                    download.setVisibility(View.VISIBLE);
                } else if (playIndex == -1) {
                    player.setPlaySource(historyList.get(position).getFilePath());
                    player.startPlay();
                    download.setVisibility(View.VISIBLE);
                }
                playIndex = position;
            }
        });

        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // A long press turns on selection mode for every row and shows the delete/select
            // toolbar.
            historyAdapter.checkStatus = true;
            historyAdapter.notifyDataSetChanged();
            toolbar.setVisibility(View.VISIBLE);
            return false;
        });

        // Reaching the end of the list loads the next page under the same filters.
        listView.setOnLoadMoreListener(() -> getHistoryVideo(false));
    }

    private void refreshListView() {
        // Called from worker and callback threads, so the adapter update and the load-finished
        // signal are posted to the main thread; setLoadCompleted lets the list ask for more again.
        runOnUiThread(() -> {
            historyAdapter.notifyDataSetChanged();
            listView.setLoadCompleted();
        });
    }

    private void initToolbar() {
        toolbar = findViewById(R.id.select_menu);
        LinearLayout mDelete = findViewById(R.id.delete);
        mDelete.setOnClickListener(v -> deleteVideoFile());
        LinearLayout mSelect = findViewById(R.id.select);
        mSelect.setOnClickListener(v -> {
            for (int i = 0; i < historyAdapter.getCount(); i++) {
                historyList.get(i).checkBox = selectAll;
            }
            selectAll = !selectAll;
            historyAdapter.notifyDataSetChanged();
        });
    }

    private void deleteVideoFile() {
        List<Integer> deleteList = new ArrayList<>();
        // Checked rows are removed through the iterator so the list can be changed while walking
        // it, and their ids are collected for the server.
        for (Iterator<ReplayJsonData> it = historyList.iterator(); it.hasNext(); ) {
            ReplayJsonData replayJsonData = it.next();
            if (replayJsonData.checkBox) {
                deleteList.add(replayJsonData.getId());
                it.remove();
            }
        }
        // Removing rows shifts positions, so the playing index and the download button are reset.
        playIndex = -1;
        download.setVisibility(View.INVISIBLE);
        // The list is updated before the server answers; if the delete fails, only a toast is
        // shown and the rows stay gone from the screen.
        refreshListView();
        new Thread(() -> {
            String url = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/plugin/history/batch/delete?ids=";
            String id_list = deleteList.toString();
            // Strips the brackets from the list's text, so ids [3, 7] become "3, 7" in the query
            // string.
            id_list = id_list.substring(1, id_list.length() - 1);
            httpUtils.doDeleteWithAuth(url + id_list, deleteCallback);
        }).start();
    }

    private final Callback deleteCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            runOnUiThread(() -> Toast.makeText(HistoryActivity.this, getString(R.string.delete_error), Toast.LENGTH_SHORT).show());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The server's code field decides between success and error toasts; toasts are posted
            // because this runs on the HTTP callback thread.
            String res = Objects.requireNonNull(response.body()).string();
            Log.e(TAG, res);
            JSONObject jsonObject = JSON.parseObject(res);
            Integer code = (Integer) jsonObject.get("code");
            if (code == 0)
                runOnUiThread(() -> Toast.makeText(HistoryActivity.this, getString(R.string.delete_success), Toast.LENGTH_SHORT).show());
            else
                runOnUiThread(() -> Toast.makeText(HistoryActivity.this, getString(R.string.delete_error), Toast.LENGTH_SHORT).show());
        }
    };

    private void getHistoryVideo(boolean clear) {
        Log.e(TAG, "getHistoryVideo");
        // A clear empties the list, restarts at page 1, stamps clearTime and drops the current
        // clip, since old positions no longer exist.
        if (clear) {
            historyList.clear();
            historyAdapter.notifyDataSetChanged();
            videoPageIndex = 1;
            clearTime = System.currentTimeMillis();
            playIndex = -1;
            download.setVisibility(View.INVISIBLE);
        }
        // The page number is taken before the thread starts and the field moves on, so a second
        // load can ask for the following page before this one returns.
        int pageIndex = videoPageIndex++;
        new Thread(() -> {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("date", dayItems.get(dayIndex));
            jsonObject.put("deviceSerialId", deviceID);
            // The day is the text at dayIndex in dayItems, and a page holds ten records.
            jsonObject.put("pageIndex", pageIndex);//分頁所在頁 videoPageIndex
            jsonObject.put("pageSize", 10);//每頁訊息筆數片件PageSize
            // Type 0 sends no type field, so the server returns every kind; any other spinner
            // position is sent as the type value.
            if (typeIndex != 0)
                jsonObject.put("type", typeIndex);
            String url = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/plugin/history/page/query";
            httpUtils.doPostWithAuth(url, jsonObject, historyCallback);
        }).start();
    }

    //获取历史录像列表是否获取到值
    private final Callback historyCallback = new Callback() {
        @Override
        public void onFailure(final Call call, final IOException e) {
            // On a network error nothing is added, but the load is still marked complete so
            // scrolling can retry.
            Log.e(TAG, e.toString());
            runOnUiThread(() -> {
                historyAdapter.notifyDataSetChanged();
                listView.setLoadCompleted();
            });
        }

        @Override
        public void onResponse(final Call call, Response response) throws IOException {
            String res = Objects.requireNonNull(response.body()).string();
            Log.e(TAG, res);
            JSONObject jsonObject = JSON.parseObject(res);
            Integer code = (Integer) jsonObject.get("code");
            List<ReplayJsonData> records = new ArrayList<>();
            // Only a zero code is read; rows are built here, off the main thread, into a local
            // list so historyList is touched only on the main thread.
            if (code == 0) {
                jsonObject = JSON.parseObject(jsonObject.get("data").toString());
                JSONArray jsonArray = JSON.parseArray(jsonObject.get("records").toString());  //获取回放录像列表
                for (Object item : jsonArray) {
                    JSONObject tmpObject = (JSONObject) item;
                    records.add(new ReplayJsonData(
                            (Integer) tmpObject.get("id"),
                            (String) tmpObject.get("name"),
                            (String) tmpObject.get("type"),
                            (String) tmpObject.get("deviceSerialId"),
                            (Integer) tmpObject.get("fileId"),
                            (String) tmpObject.get("filePath"),
                            (String) tmpObject.get("imgUrl"),
                            (String) tmpObject.get("createTime")
                    ));
                }
            }
            // The rows are added on the main thread, where the adapter is told of them at once.
            runOnUiThread(() -> {
                // A request sent before the last clear belongs to the old filter and is dropped;
                // for example, a page 2 still in transit when the user changes the day never mixes
                // into the new day's list.
                if (response.sentRequestAtMillis() < clearTime)
                    return;
                historyList.addAll(records);
                // The empty notice appears only when a successful reply leaves the whole list
                // empty, so an empty later page after earlier rows stays silent.
                if (code == 0 && historyList.size() == 0)
                    Toast.makeText(HistoryActivity.this, getString(R.string.no_history_file), Toast.LENGTH_SHORT).show();
                refreshListView();
            });
        }
    };

    /**
     * Builds n dates from today back n-1 days and reverses them; for n = 7, index 0 is six days
     * ago and index 6 is today.
     */
    public static ArrayList<String> getDay(int n) {
        ArrayList<String> result = new ArrayList<>();  // N天的日期
        for (int i = 0; i < n; i++) {
            result.add(getPastDate(i));  // 过去N天内的日期
        }
        Collections.reverse(result);
        return result;
    }

    public static String getPastDate(int past) {
        Calendar calendar = Calendar.getInstance();  // 创建一个Calendar类的对象，并且调用类中的getInstance方法来创建一个Calendar对象
        // Calendar is lenient by default, so going below day 1 of the year rolls back into the
        // previous year's last days.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) - past);  // 求出past前的时间
        Date date = calendar.getTime();  // 使用Calendar类的getTime方法获取对应的Date对象
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");  // 创建一个SimpleDateFormat的格式时间一般格式
        return format.format(date);  // 格式化输出时间
    }
}
