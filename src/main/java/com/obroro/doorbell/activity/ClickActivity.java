/*
 * Drives a doorbell call screen: the first panel offers close or view, and view swaps in a second
 * panel that plays the live stream from the launching intent's "url" extra and starts a websocket
 * heartbeat. While watching, the user can start two-way talk, which needs the microphone
 * permission, hang it up, or switch the voice between two audio sample rates. The talk and voice
 * flags carry that state between taps. onDestroy tears it all down: the player, any recording, a
 * switch-off message to the server and the heartbeat loop.
 */
package com.obroro.doorbell.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obroro.doorbell.R;
import com.obroro.doorbell.player.MyPlayerView;
import com.obroro.doorbell.utils.AudioUtils;
import com.obroro.doorbell.utils.DeviceInfo;
import com.obroro.doorbell.utils.WebSocketUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ClickActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ClickActivity";
    /**
     * Request code 16 is matched in onRequestPermissionsResult, so only the microphone request
     * made here leads to startIntercom.
     */
    private static final int REQUEST_CODE = 0x10;
    /**
     * Read once when the class is initialised, so a later change to DeviceInfo.deviceId is not
     * seen by messages sent from this screen.
     */
    private static final String deviceID = DeviceInfo.deviceId;

    private ConstraintLayout layoutFirst, layoutSecond;
    private ImageView hang;
    private boolean talkFlag = false;//是否通话
    private ImageView change;//变声
    private boolean voiceFlag = false;//false 正常模式；true 萝莉模式
    private ConstraintLayout controlLayout;//操控面板，接通之前存在
    private MyPlayerView player;//监控
    private String playUrl;
    /**
     * Volatile because the heartbeat loop reads it on its own thread while onDestroy clears it on
     * the main thread; without it the loop might never see the change.
     */
    private volatile boolean heartBeatFlag = true;//心跳
    private final WebSocketUtils webSocketUtils = WebSocketUtils.getInstance(WebSocketUtils.getWebSocketUri());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_click);
        // Strips every backslash, so an escaped value such as "a\/b" becomes "a/b" before it
        // reaches the player.
        playUrl = getIntent().getStringExtra("url").replace("\\","");
        // Each screen starts in normal voice mode, matching voiceFlag's initial false.
        AudioUtils.setAudioSampleRate(8000);//正常模式
        initView();
    }

    private void initView() {
        layoutFirst = findViewById(R.id.doorClickChoose);
        layoutSecond = findViewById(R.id.answer);
        ImageView close = findViewById(R.id.close), see = findViewById(R.id.see);
        close.setOnClickListener(this);
        see.setOnClickListener(this);

        // The player is bound to the second panel, which stays hidden until the view button is
        // tapped.
        player = new MyPlayerView(this, layoutSecond)
                .setProcessDurationOrientation(0).setScaleType(1)
                .forbidTouch(true)
                .hideSteam(true).hideCenterPlayer(true).setChargeTie(true, 60);

        hang = findViewById(R.id.hangIcon);
        change = findViewById(R.id.changeIcon);
        controlLayout = findViewById(R.id.controlLayout);
        ImageView talkIcon = findViewById(R.id.talkIcon);

        hang.setOnClickListener(this);
        talkIcon.setOnClickListener(this);
        change.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close) {
            finish();

        } else if (id == R.id.see) {
            // The panels are swapped before playback starts, so the player's container is on
            // screen when the stream begins.
            layoutFirst.setVisibility(View.INVISIBLE);
            layoutSecond.setVisibility(View.VISIBLE);
            startPlayer();

        } else if (id == R.id.talkIcon) {
            //如果是正在对讲
            if (talkFlag) return;
            //开启对讲前检查录音权限
            if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                //同意调用录音
                startIntercom();
            } else {
                //提示用户去获取录音权限
                ActivityCompat.requestPermissions(ClickActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE);
            }
        } else if (id == R.id.hangIcon) {
            //关闭实时对讲
            talkFlag = false;
            // Hang-up reverses startIntercom: the control panel returns and the hang-up button
            // hides. Clearing talkFlag lets the talk button start a new session.
            controlLayout.setVisibility(View.VISIBLE);
            hang.setVisibility(View.INVISIBLE);
            AudioUtils.recordStop();//关闭对讲

        } else if (id == R.id.changeIcon) {
            // Each tap flips the mode: 10000 is used for the alternate voice and 8000 for normal,
            // and the icon shows which one is active.
            voiceFlag = !voiceFlag;
            if (voiceFlag) {
                change.setImageResource(R.drawable.change_voicing);
                AudioUtils.setAudioSampleRate(10000);//萝莉模式
            } else {
                change.setImageResource(R.mipmap.change_voice_day);
                AudioUtils.setAudioSampleRate(8000);//正常模式
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // An empty result array counts as refusal and shows the toast.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //点击了同意
                startIntercom();
            } else {
                //点击了拒绝
                Toast.makeText(ClickActivity.this, "对讲需要录音权限", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reached straight from the talk button when the permission is already held, or after the user
     * grants it. The recorder is initialised before recording starts, and talkFlag is set last so
     * repeat taps on the talk button are ignored.
     */
    private void startIntercom() {
        controlLayout.setVisibility(View.INVISIBLE);
        hang.setVisibility(View.VISIBLE);
        AudioUtils.initAudioRecord();
        AudioUtils.realTimeRecordStart();
        talkFlag = true;//标记正在对讲
    }

    //开始播放视频
    private void startPlayer() {
        // The live flag and source are set before startPlay. The heartbeat starts with the stream,
        // so the server receives messages while video is watched.
        player.setLive(true);
        player.setPlaySource(playUrl);
        player.startPlay();
        wsHeartBeat();
    }

    //向服务器传送心跳
    private void wsHeartBeat() {
        new Thread(() -> {
            JSONObject object;
            // Each round sends one type 5 message with the device id, then sleeps 20 seconds (20 *
            // 1000 ms). The flag is checked only between rounds, so after onDestroy the thread
            // ends once its current sleep finishes. A caught interrupt just lets the loop go on.
            while (heartBeatFlag) {
                object = new JSONObject();
                try {
                    object.put("type", 5);
                    object.put("deviceSerialId", deviceID);
                    webSocketUtils.sendMsg(object.toString());
                    Log.i(TAG, "wsHeartBeat ");
                    Thread.sleep(20 * 1000);
                } catch (JSONException | InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Sends the heartbeat's message type and device id plus "switch": "off", on a new thread so
     * the main thread does not wait on the send.
     */
    private void closeRealTimePlayUrl() {
        new Thread(() -> {
            try {
                //使用“string”模式的JSON对象
                JSONObject object = new JSONObject();
                object.put("type", 5);
                object.put("deviceSerialId", deviceID);
                object.put("switch", "off");
                webSocketUtils.sendMsg(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers a destroy before initView has created the player.
        if (player != null) player.onDestroy();
        // An intercom still running ends with the screen, as hang-up ends it.
        if (talkFlag) AudioUtils.recordStop();
        // The switch-off message goes out before the heartbeat flag is cleared; the heartbeat
        // thread may still finish its current sleep afterwards.
        closeRealTimePlayUrl();
        heartBeatFlag = false;
    }
}
