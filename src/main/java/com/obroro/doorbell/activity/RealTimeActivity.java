/*
 * Shows a doorbell device's live video and lets the user talk back, record, take snapshots, mute
 * and pick a quality. At creation it sends a type 1 "on" message over the shared WebSocket, then
 * waits for an EventBus MessageEvent of type 1. The first such event supplies the play address,
 * starts the player, clears waitingForStream and begins a 20-second heartbeat loop. Recording is a
 * two-step HTTP exchange: the start reply body is kept in recordUrl, and the stop reply hands a
 * download address to DownloadService. Network sends run on new threads, while view changes go
 * through runOnUiThread or the main-thread handler.
 */
package com.obroro.doorbell.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dou361.ijkplayer.bean.VideoijkBean;
import com.obroro.doorbell.R;
import com.obroro.doorbell.player.MyPlayerView;
import com.obroro.doorbell.service.DownloadService;
import com.obroro.doorbell.utils.AudioUtils;
import com.obroro.doorbell.utils.DeviceInfo;
import com.obroro.doorbell.utils.HttpUtils;
import com.obroro.doorbell.utils.MessageEvent;
import com.obroro.doorbell.utils.WebSocketUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeActivity extends BaseActivity {
    /**
     * These request codes let onRequestPermissionsResult resume the action that asked: 16 for
     * intercom, 18 for recording and 17 for snapshots.
     */
    private static final int REQUEST_CODE = 16;
    private static final int REQUEST_CODE_RECORD = 18;
    private static final int REQUEST_CODE_SHOT = 17;
    private static final String TAG = "RealTimeActivity";

    private static final int MSG_UPDATE_TIME = 1;

    private AudioManager audioManager;
    private ImageView fullScreen;
    private ImageView mute;
    String playUrl;
    private MyPlayerView player;
    ConstraintLayout realTimeBottom;
    ConstraintLayout realTimeIntercom;
    private ImageView recordImage;
    private String recordFileName;
    private Intent recordIntent;
    String recordUrl;
    private View rootView;
    private TextView time;
    private final HttpUtils httpUtils = HttpUtils.getInstance();
    /**
     * Both helpers are shared singletons, so stream requests, quality switches and heartbeats all
     * travel over the same WebSocket connection.
     */
    private final WebSocketUtils webSocketUtils = WebSocketUtils.getInstance(WebSocketUtils.getWebSocketUri());
    /**
     * The device id is read once, when the activity is constructed, and is reused in every
     * WebSocket message and as the player title.
     */
    private final String deviceID = DeviceInfo.deviceId;
    /**
     * Volatile because the heartbeat thread reads it in its loop while onDestroy clears it on the
     * main thread.
     */
    private volatile boolean heartBeatFlag = true;
    /**
     * True from startRecord until the stop tap or a failed start reply; it decides whether the
     * record button starts or stops.
     */
    private boolean recordFlag = false;
    private boolean voiceFlag = false;
    /**
     * True while the intercom panel is open; rotation uses it to choose which bottom panel to
     * show, and onDestroy uses it to stop audio capture.
     */
    private boolean talkFlag = false;
    /**
     * Last spinner position, starting at 0, so the spinner's first selection callback for position
     * 0 sends no quality switch.
     */
    private int positionIndex = 0;
    /**
     * Seconds shown on the recording timer; refreshTime resets it to 0.
     */
    private int timeIndex = 0;

    // Updates the recording timer once per second
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_TIME) {
                time.setText(secToTime(timeIndex));
                timeIndex++;
                // Each tick shows the count, then increments it and reschedules itself, so the
                // display reads 00:00, 00:01 and so on. The chain stops only when
                // refreshTime(false) or onDestroy removes the pending message.
                handler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000L);
            }
            return false;
        }
    });

    // True until the live stream address has been received
    Boolean waitingForStream = true;

    okhttp3.Callback startCallback = new okhttp3.Callback() {
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The reply body is kept as the recording handle; the stop request sends it as res,
            // and the download path ends with it.
            recordUrl = Objects.requireNonNull(response.body()).string();
            Log.e(TAG, recordUrl);
        }

        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, e.toString());
            // A failed start undoes what startRecord already did: it resets the icon, hides and
            // stops the timer and clears recordFlag. The work is posted to the main thread because
            // it touches views.
            runOnUiThread(() -> {
                recordImage.setImageResource(R.mipmap.video_record_day);
                refreshTime(false);
                recordFlag = false;
                Toast.makeText(RealTimeActivity.this, getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show();
            });
        }
    };

    okhttp3.Callback stopCallback = new okhttp3.Callback() {
        @Override
        public void onResponse(Call call, Response response) {
            Log.e(TAG, "stopCallback onResponse");
            // The stop reply body is not read. The download address is built from the server
            // address, uniqueFlag and the handle from the start reply, and the file is named with
            // the timestamp set in startRecord.
            response.close();
            String url = "http://" + DeviceInfo.serverIp + ":8092/webapi/query/" + WebSocketUtils.uniqueFlag + "/"
                    + recordUrl;
            recordIntent = new Intent(RealTimeActivity.this, DownloadService.class);
            recordIntent.putExtra("type", 0);
            recordIntent.putExtra("url", url);
            recordIntent.putExtra("name", recordFileName);
            startService(recordIntent);
        }

        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, e.toString());
            runOnUiThread(() -> Toast.makeText(RealTimeActivity.this, getString(R.string.net_connect_error), Toast.LENGTH_SHORT).show());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_real_time, null);
        setContentView(rootView);
        // 8000 is the normal voice rate; the voice button switches between this and 10000.
        AudioUtils.setAudioSampleRate(8000);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        initView();
        initPlayerView();
        // The stream request goes out before the player exists. The reply can only reach onEvent
        // after onStart registers with EventBus, which happens after onCreate, so player is set by
        // then.
        openRealTimePlayUrl();
        initPlayer();
    }

    private void initPlayerView() {
        Spinner spinner = findViewById(R.id.resolution);
        spinner.setVisibility(View.VISIBLE);
        // The spinner index doubles as the quality value sent by switchVideo: 0 SD, 1 HD, 2 FHD.
        String[] qualities = {getString(R.string.sd_video), getString(R.string.hd_video), getString(R.string.fhd_video)};
        spinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_video_view, qualities));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A switch is sent only when the position actually changes, so selecting the
                // current quality again sends nothing.
                if (position != positionIndex) {
                    switchVideo(position);
                }
                positionIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        fullScreen = findViewById(R.id.fullscreen);
        fullScreen.setVisibility(View.VISIBLE);
        fullScreen.setOnClickListener(v -> player.toggleFullScreen());
    }

    private void switchVideo(int quality) {
        new Thread(() -> {
            try {
                JSONObject object = new JSONObject();
                // The message uses type 7 and carries the spinner index unchanged as quality.
                object.put("type", 7);
                object.put("deviceSerialId", deviceID);
                object.put("quality", quality);
                webSocketUtils.sendMsg(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void startIntercom() {
        // Starts audio capture and swaps the control bar for the intercom panel; talkFlag keeps
        // that choice across rotations.
        AudioUtils.initAudioRecord();
        AudioUtils.realTimeRecordStart();
        talkFlag = true;
        realTimeBottom.setVisibility(View.GONE);
        realTimeIntercom.setVisibility(View.VISIBLE);
    }

    private void initView() {
        setTitle(R.string.title_activity_realtime);
        time = findViewById(R.id.time);
        time.setVisibility(View.INVISIBLE);
        findViewById(R.id.app_video_play).setVisibility(View.GONE);
        realTimeBottom = findViewById(R.id.realtime_bottom);
        realTimeIntercom = findViewById(R.id.realtime_intercom);

        findViewById(R.id.intercom).setOnClickListener(v -> {
            // Without microphone permission, a request is made, and onRequestPermissionsResult
            // calls startIntercom once it is granted.
            if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                startIntercom();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
            }
        });

        findViewById(R.id.ring_off).setOnClickListener(v -> {
            // Hanging up stops capture and restores the normal control bar.
            AudioUtils.recordStop();
            talkFlag = false;
            realTimeBottom.setVisibility(View.VISIBLE);
            realTimeIntercom.setVisibility(View.GONE);
        });

        recordImage = findViewById(R.id.record);
        recordImage.setOnClickListener(v -> {
            // Recording needs a live stream, so taps are refused until onEvent has received the
            // play address.
            if (waitingForStream) {
                Toast.makeText(this, getString(R.string.wait_realtime), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!recordFlag) {
                if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    startRecord();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_RECORD);
                }
            } else {
                // Stopping updates the icon and timer at once, without waiting for the server; the
                // flag=0 request sends the handle from the start reply as res, and stopCallback
                // starts the download.
                recordImage.setImageResource(R.mipmap.video_record_day);
                Toast.makeText(this, getString(R.string.stop_recording), Toast.LENGTH_SHORT).show();
                new Thread(() -> {
                    String url = "http://" + DeviceInfo.serverIp + ":8092/webapi/record?deviceCode=" + DeviceInfo.deviceId
                            + "&userToken=" + WebSocketUtils.uniqueFlag + "&flag=0&type=4&res=" + recordUrl;
                    httpUtils.doPost(url, null, stopCallback);
                }).start();
                refreshTime(false);
                recordFlag = false;
            }
        });

        ImageView voiceImage = findViewById(R.id.voice);
        voiceImage.setOnClickListener(v -> {
            // Each tap flips between the 10000 and 8000 sample rates and swaps the icon to match.
            voiceFlag = !voiceFlag;
            if (voiceFlag) {
                voiceImage.setImageResource(R.drawable.change_voicing);
                AudioUtils.setAudioSampleRate(10000);
            } else {
                voiceImage.setImageResource(R.mipmap.change_voice_day);
                AudioUtils.setAudioSampleRate(8000);
            }
        });

        findViewById(R.id.screen_shot).setOnClickListener(v -> {
            if (waitingForStream) {
                Toast.makeText(this, getString(R.string.wait_realtime), Toast.LENGTH_SHORT).show();
                return;
            }
            if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                screenShotWholeScreen();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_SHOT);
            }
        });

        mute = findViewById(R.id.mute);
        mute.setVisibility(View.VISIBLE);
        mute.setOnClickListener(v -> {
            // Muting acts on the device-wide music stream, not only on this player; onPause undoes
            // it.
            if (audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                mute.setBackground(getResources().getDrawable(R.drawable.unmute));
            } else {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                mute.setBackground(getResources().getDrawable(R.drawable.mute));
            }
        });
    }

    private void startRecord() {
        // The flag, icon and timer change at once. The flag=1 request and the file-name timestamp
        // are handled on a worker thread, and the reply later fills recordUrl.
        recordFlag = true;
        recordImage.setImageResource(R.drawable.recording);
        new Thread(() -> {
            String url = "http://" + DeviceInfo.serverIp + ":8092/webapi/record?deviceCode=" + DeviceInfo.deviceId
                    + "&userToken=" + WebSocketUtils.uniqueFlag + "&flag=1&type=4";
            httpUtils.doPost(url, null, startCallback);
            recordFileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        }).start();
        Toast.makeText(this, getString(R.string.start_recording), Toast.LENGTH_SHORT).show();
        refreshTime(true);
    }

    private void refreshTime(boolean start) {
        // Both starting and stopping reset the count. Starting sends an immediate tick, so 00:00
        // appears at once; stopping hides the text and cancels the pending tick.
        timeIndex = 0;
        if (start) {
            time.setVisibility(View.VISIBLE);
            Message message = new Message();
            message.what = MSG_UPDATE_TIME;
            handler.sendMessage(message);
        } else {
            time.setVisibility(View.INVISIBLE);
            handler.removeMessages(MSG_UPDATE_TIME);
        }
    }

    /**
     * Worked values: 75 gives minutes 1, so "01:15". 3725 gives minutes 62, hours 1 and minute 2,
     * with 3725-3600-120 = 5 seconds left, so "01:02:05". Zero or negative input gives "00:00".
     * 360000 seconds (100 hours) or more is capped at "99:59:59".
     */
    public static String secToTime(int seconds) {
        if (seconds <= 0) {
            return "00:00";
        }
        int minutes = seconds / 60;
        String result;
        if (minutes < 60) {
            int second = seconds % 60;
            result = unitFormat(minutes) + ":" + unitFormat(second);
        } else {
            int hours = minutes / 60;
            if (hours > 99) {
                return "99:59:59";
            }
            int minute = minutes % 60;
            result = unitFormat(hours) + ":" + unitFormat(minute) + ":" + unitFormat(seconds - hours * 3600 - minute * 60);
        }
        return result;
    }

    public static String unitFormat(int value) {
        // Pads 0 to 9 with a leading zero, so 5 becomes "05"; negative values and values of 10 or
        // more are returned as plain digits.
        return value >= 0 && value < 10 ? "0" + value : "" + value;
    }

    private void openRealTimePlayUrl() {
        new Thread(() -> {
            try {
                JSONObject object = new JSONObject();
                // A type 1 message with switch "on" asks for the stream; the answer arrives later
                // as a MessageEvent handled in onEvent.
                object.put("type", 1);
                object.put("deviceSerialId", deviceID);
                object.put("switch", "on");
                Log.d(TAG, webSocketUtils.getURI().toString());
                webSocketUtils.sendMsg(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void closeRealTimePlayUrl() {
        new Thread(() -> {
            try {
                JSONObject object = new JSONObject();
                object.put("type", 1);
                object.put("deviceSerialId", deviceID);
                object.put("switch", "off");
                webSocketUtils.sendMsg(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void initPlayer() {
        player = new MyPlayerView(this, rootView) {
            @Override
            public MyPlayerView toggleProcessDurationOrientation() {
                // In portrait, either the control bar or the intercom panel is shown, depending on
                // talkFlag; in landscape both are hidden. The full-screen icon and the player's
                // layout orientation (0 portrait, 1 landscape) follow the same test.
                boolean portrait = getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                hideSteam(portrait);
                if (portrait) {
                    if (talkFlag) {
                        realTimeBottom.setVisibility(View.GONE);
                        realTimeIntercom.setVisibility(View.VISIBLE);
                    } else {
                        realTimeBottom.setVisibility(View.VISIBLE);
                        realTimeIntercom.setVisibility(View.GONE);
                    }
                } else {
                    realTimeBottom.setVisibility(View.GONE);
                    realTimeIntercom.setVisibility(View.GONE);
                }
                fullScreen.setBackground(getResources()
                        .getDrawable(portrait ? R.drawable.fullscreen : R.drawable.exitfull));
                findViewById(R.id.app_video_stream).setVisibility(View.GONE);
                return setProcessDurationOrientation(portrait ? 0 : 1);
            }

            @Override
            public MyPlayerView setPlaySource(List<VideoijkBean> list) {
                return super.setPlaySource(list);
            }
        }.setTitle(deviceID).setProcessDurationOrientation(0).setScaleType(1).forbidTouch(true).hideSteam(true)
                .hideCenterPlayer(true).setChargeTie(true, 60);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The mute button changes the global music stream, so leaving the screen unmutes it and
        // resets the icon.
        if (audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            mute.setBackground(getResources().getDrawable(R.drawable.unmute));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown tells the device to stop streaming and ends the heartbeat loop; the loop sees
        // the cleared flag only after its current 20-second sleep. Removing the timer message
        // stops further ticks from touching views.
        closeRealTimePlayUrl();
        heartBeatFlag = false;
        handler.removeMessages(MSG_UPDATE_TIME);
        if (talkFlag) {
            AudioUtils.recordStop();
        }
        if (player != null) {
            player.onDestroy();
        }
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
        // The player gets the back press first; if it returns true, the activity stays open.
        if (player != null && player.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events are received only between onStart and onStop, so a stream reply that arrives
        // while the activity is stopped is not seen here.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // Only the first type 1 event is used; clearing waitingForStream below makes later ones
        // ignored, so playback and the heartbeat start once.
        if (event.type == 1 && waitingForStream) {
            // Backslashes are removed first, so escaped quotes become plain quotes before the
            // search.
            String data = event.message.replace("\\", "");
            Log.e(TAG, "eventData = " + data);
            // The play address is the text between the first and second quote
            playUrl = data.substring(getIndexOf(data, "\"", 1) + 1, getIndexOf(data, "\"", 2));
            Log.e(TAG, "playUrl = " + playUrl);
            player.setPlaySource(playUrl);
            player.setLive(true);
            player.startPlay();
            waitingForStream = false;
            wsHeartBeat();
        }
    }

    /**
     * The second argument is a regex, and the method returns the start of its occurrence-th match
     * (1-based). If there are fewer matches, the final find fails and matcher.start() throws
     * IllegalStateException.
     */
    public static int getIndexOf(String data, String regex, int occurrence) {
        Matcher matcher = Pattern.compile(regex).matcher(data);
        int count = 0;
        while (matcher.find() && ++count != occurrence) {
        }
        return matcher.start();
    }

    private void wsHeartBeat() {
        new Thread(() -> {
            // A type 6 message is sent every 20 seconds until onDestroy clears heartBeatFlag.
            while (heartBeatFlag) {
                JSONObject object = new JSONObject();
                try {
                    object.put("type", 6);
                    object.put("deviceSerialId", deviceID);
                    webSocketUtils.sendMsg(object.toString());
                    Log.i(TAG, "wsHeartBeat ");
                    Thread.sleep(20000L);
                } catch (JSONException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each code resumes the action that asked for permission once it is granted; an empty or
        // denied result only shows a toast.
        if (requestCode == REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startIntercom();
            } else {
                Toast.makeText(this, getString(R.string.permission_check), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_CODE_SHOT) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                screenShotWholeScreen();
            } else {
                Toast.makeText(this, getString(R.string.permission_check), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == REQUEST_CODE_RECORD) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecord();
            } else {
                Toast.makeText(this, getString(R.string.permission_check), Toast.LENGTH_LONG).show();
            }
        }
    }

    public Bitmap screenShotWholeScreen() {
        // The frame from the player is written as a PNG to Pictures/Doorbell, named by timestamp;
        // PNG is lossless, so the quality of 100 has no effect. The success toast appears only if
        // the write completes, and an IOException is just printed.
        Bitmap shortcut = player.getShortcut();
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/Doorbell";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        File file = new File(dirPath + "/" + format.format(new Date()) + ".png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            shortcut.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Toast.makeText(this, getString(R.string.shot_success), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The bitmap is returned, but the callers in this class ignore it.
        return shortcut;
    }
}
