/*
 * Runs the doorbell home screen. It reads the launch extras, gets a token from the host
 * remote-control manager, then fires HTTP requests whose callbacks fill static holders
 * (DeviceInfo, WebSocketUtils, HttpUtils) and the status text views. The token path runs in order:
 * bind, then getThirdAt, then getThirdAtCallback stores a bearer token and calls initData and
 * getWebSocketAt, then webSocketCallback stores uniqueFlag, starts MainService and may open a
 * detail activity. A privacy dialog hides the main page until the current version number is saved
 * in preferences. While the activity is started, EventBus events refresh the status and battery,
 * and onDestroy tears down the service and the web socket.
 */
package com.obroro.doorbell.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.huawei.smarthome.plugin.communicate.HostRemoteControlManager;
import com.huawei.smarthome.plugin.communicate.ICallback;
import com.qihoo360.replugin.RePlugin;
import com.obroro.doorbell.R;
import com.obroro.doorbell.service.MainService;
import com.obroro.doorbell.utils.DeviceInfo;
import com.obroro.doorbell.utils.HttpUtils;
import com.obroro.doorbell.utils.MessageEvent;
import com.obroro.doorbell.utils.SmartHomeInfo;
import com.obroro.doorbell.utils.UiAdapter;
import com.obroro.doorbell.utils.WebSocketUtils;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "FirstActivity";
    /**
     * Gates backendLogin; while this is false, backendLogin sends no request.
     */
    private static final Boolean autoLoginOpen = false;  //打开本地后台自动登录

    /**
     * 免拆换代码
     */
    private static volatile HostRemoteControlManager pluginInstance = HostRemoteControlManager.getInstance();
    /**
     * 1 means the host launched this screen with secondActivity and url extras. onCreate resets it
     * to 0 when url is shorter than 5 characters, and webSocketCallback navigates only while it is
     * still 1.
     */
    private int source = 0;
    // 详细页面的包路径+类名
    private String secondActivity;
    /**
     * Raw url extra; webSocketCallback drops two characters from each end before forwarding it.
     */
    private String url;
    /**
     * Static flag set in onCreate from whether an accessId extra arrived. initView reads it to
     * choose where the version number comes from, so onCreate must set it before calling initView.
     */
    private static Boolean pluginOpen = true;  //插件开关
    /**
     * Current version number, compared with the stored one in initView and saved when the privacy
     * dialog is accepted.
     */
    private int version;
    private ConstraintLayout CL_guidePage;
    private ConstraintLayout CL_mainPage;
    private SharedPreferences SP_version;
    private TextView TV_device_status;
    private TextView TV_device_battery;
    private TextView TV_people_detect;
    /**
     * Shared singleton. Its authorization field is written by getThirdAtCallback and loginCallback
     * and checked in onResume.
     */
    private final HttpUtils httpUtils = HttpUtils.getInstance();

    /**
     * audio api
     */
    Callback audioPathCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // requireNonNull throws if the response has no body. The casts below expect "code" to
            // be a JSON integer and "data" an object.
            String rspData = Objects.requireNonNull(response.body()).string();
            Log.d(TAG, rspData);
            try {
                JSONObject jsonObject = new JSONObject(rspData);
                int code = (int) jsonObject.get("code");
                // A non-zero code is only logged, so DeviceInfo.pushAudioPath keeps its previous
                // value.
                if (code != 0) {
                    Log.d(TAG, "respond = " + jsonObject.toString());
                } else {
                    JSONObject data = (JSONObject) jsonObject.get("data");
                    // 路径
                    DeviceInfo.pushAudioPath = (String) data.get("realApi");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Web socket
     */
    Callback webSocketCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String rspData = Objects.requireNonNull(response.body()).string();
            Log.d(TAG, rspData);
            // webSocket连接的uniqueFlag
            WebSocketUtils.uniqueFlag = (String) JSON.parseObject(rspData).get("data");
            Log.d(TAG, "WebSocketUtils.uniqueFlag = " + WebSocketUtils.uniqueFlag);

            //start 长连接
            Intent intent = new Intent(FirstActivity.this, MainService.class);
            // Runs on every successful response; onDestroy stops the same service.
            startService(intent);
            // 从免拆换进入
            if (source == 1) {
                try {
                    Intent jumpToSecondActivityIntent = new Intent(FirstActivity.this,
                            Class.forName(secondActivity));
                    // 从url中剥离出所需要的参数传入second页面
                    jumpToSecondActivityIntent.putExtra("url", url.substring(2, url.length() - 2));
                    startActivity(jumpToSecondActivityIntent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * login
     */
    Callback loginCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, e.toString());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String rspData = Objects.requireNonNull(response.body()).string();
            com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(rspData);
            // authorization
            com.alibaba.fastjson.JSONObject dataObject = (com.alibaba.fastjson.JSONObject) jsonObject.get("data");
            // Both fields must be present in "data", or requireNonNull throws. The token is stored
            // without a "bearer " prefix, so onResume's refresh check does not pass on it.
            httpUtils.authorization = Objects.requireNonNull(dataObject.get("authorization")).toString();
            WebSocketUtils.uniqueFlag = Objects.requireNonNull(dataObject.get("uniqueFlag")).toString();
            Log.d(TAG, "httpUtils.authorization updated");
            Log.d(TAG, "WebSocketUtils.uniqueFlag = " + WebSocketUtils.uniqueFlag);
            // Re-requests the device data now that the authorization and flag are updated.
            initData();
        }
    };

    /**
     * home page status
     */
    Callback callback = new Callback() {
        // Network failures are ignored, so the three text views keep their old text.
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String rspData = Objects.requireNonNull(response.body()).string();
            Log.d(TAG, rspData);

            try {
                JSONObject jsonObject = new JSONObject(rspData);
                int code = (int) jsonObject.get("code");
                if (code != 0) {
                    Log.d(TAG, "respond = " + jsonObject.toString());
                } else {
                    JSONObject data = (JSONObject) jsonObject.get("data");
                    // isDetect 0 shows "off" and any other value shows "on". state 0 shows offline
                    // and any other value shows online.
                    String people = (int) data.get("isDetect") == 0 ? getString(R.string.off) : getString(R.string.on);
                    String status = (int) data.get("state") == 0 ? getString(R.string.device_offline) : getString(R.string.device_online);
                    // electric is shown with a percent sign, e.g. 80 becomes "80%".
                    int battery = (int) data.get("electric");

                    // The views are touched through runOnUiThread because this callback may run
                    // off the main thread.
                    runOnUiThread(() -> {
                        TV_people_detect.setText(people);
                        TV_device_status.setText(status);
                        TV_device_battery.setText(battery + "%");
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles the url_device request from initData. It stores appUserPhone into
     * DeviceInfo.phoneNum, which backendLogin sends as "phone".
     */
    Callback phoneCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String rspData = Objects.requireNonNull(response.body()).string();
            Log.d(TAG, rspData);

            try {
                JSONObject jsonObject = new JSONObject(rspData);
                int code = (int) jsonObject.get("code");
                if (code != 0) {
                    Log.d(TAG, "respond = " + jsonObject.toString());
                } else {
                    JSONObject data = (JSONObject) jsonObject.get("data");
                    DeviceInfo.phoneNum = (String) data.get("appUserPhone");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles the url_version request from initData and fills the model, version and upgrade flag
     * in DeviceInfo.
     */
    Callback deviceCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String rspData = Objects.requireNonNull(response.body()).string();
            Log.d(TAG, rspData);

            try {
                JSONObject jsonObject = new JSONObject(rspData);
                int code = (int) jsonObject.get("code");
                if (code != 0) {
                    Log.d(TAG, "respond = " + jsonObject.toString());
                } else {
                    JSONObject data = (JSONObject) jsonObject.get("data");
                    // Fields are assigned in order. If "currentVersion" is missing, getString
                    // throws after model is already updated, and the exception is only printed.
                    DeviceInfo.deviceModel = data.getString("model");
                    DeviceInfo.deviceVersion = data.getString("currentVersion");
                    DeviceInfo.isUpgrading = data.getInt("isUpgrading");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * 免拆换代码
     */
    ICallback remoteServiceCallback = new ICallback() {
        // After a fresh bind succeeds, does the same as the already-bound branch in onCreate:
        // requests the token and enables notifications.
        @Override
        public void onSuccess(int respCode, String callId, String data) {
            Log.d(TAG, "remoteServiceCallback onSuccess: code = " + respCode + "msg = " + callId +
                    "response = " + data);
            getThirdAt();
            setNotification(1);
        }

        @Override
        public void onFailure(int respCode, String callId, String data) {
            Log.d(TAG, "remoteServiceCallback onFailure: code = " + respCode + "msg = " + callId +
                    "response = " + data);
        }
    };

    /**
     * Receives the third-party token from the host manager.
     */
    ICallback getThirdAtCallback = new ICallback() {

        @Override
        public void onSuccess(int respCode, String callId, String data) {
            Log.d(TAG, " getThirdAtCallback onSuccess: code = " + respCode + " msg = " + callId);
            // The "bearer " prefix is what onResume tests for before refreshing.
            httpUtils.authorization = "bearer " +data;
            // initData and getWebSocketAt each start their own thread, so their requests have no
            // set order between them.
            initData();
            getWebSocketAt();
        }

        @Override
        public void onFailure(int respCode, String callId, String data) {
            Log.d(TAG, "getThirdAtCallback onFailure: code = " + respCode + " msg = " + callId +
                    " response = " + data);
        }
    };

    /**
     * Only logs the outcome of setNotification; a failure changes no state.
     */
    ICallback setNotificationCallback = new ICallback() {
        @Override
        public void onSuccess(int respCode, String msg, String data) {
            Log.d(TAG, " setNotificationCallback onSuccess: code = " + respCode + " msg = " + msg + " response = " + data);
        }

        @Override
        public void onFailure(int respCode, String msg, String data) {
            Log.d(TAG, "setNotificationCallback onFailure: code = " + respCode + " msg = " + msg + " response = " + data);
        }
    };

    /**
     * Builds the host-manager request from SmartHomeInfo ids set in onCreate. forceFlag is sent as
     * the string "false". A JSONException is only printed, and the possibly partial request is
     * still sent.
     */
    private void getThirdAt() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("functionName", "getThirdPartyAt");
            jsonObject.put("accessId", SmartHomeInfo.accessId);
            jsonObject.put("subAppId", SmartHomeInfo.subAppId);
            jsonObject.put("forceFlag", "false");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, jsonObject.toString());

        pluginInstance.call(jsonObject.toString(), getThirdAtCallback);
    }

    /**
     * status is passed through as "enable"; onCreate and remoteServiceCallback both pass 1.
     */
    private void setNotification(int status) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("functionName", "setNotification");
            jsonObject.put("accessId", SmartHomeInfo.accessId);
            jsonObject.put("deviceId", SmartHomeInfo.deviceId);
            jsonObject.put("enable", status); // 1: 打开 0：关闭
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, jsonObject.toString());

        pluginInstance.call(jsonObject.toString(), setNotificationCallback);
    }

    /**
     * Fetches the web-socket flag with a GET on a new thread; the result is handled in
     * webSocketCallback.
     */
    private void getWebSocketAt(){
        final String url = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/plugin/user/secret";
        new Thread(() -> httpUtils.doGet(url, webSocketCallback)).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);

        /**
         * 免拆换代码
         */
        // 获取免拆换跳转传入的内容
        Intent intent = getIntent();
        source = intent.getIntExtra("source", 0);
        if (source == 1) {
            secondActivity = intent.getStringExtra("secondActivity");
            url = intent.getStringExtra("url");
            // Too short a url cancels the later navigation by falling back to an ordinary launch.
            if (url.length() < 5) {
                source = 0;
            }
        }
        // 获取accessId和deviceId
        SmartHomeInfo.accessId = intent.getStringExtra("accessId");
        SmartHomeInfo.deviceId = intent.getStringExtra("deviceId");
        DeviceInfo.deviceId = intent.getStringExtra("uuid");

        /**
         * 免拆换代码
         */
        // 免拆换绑定插件
        if (SmartHomeInfo.accessId != null) {
            // When the manager is already bound, the token is requested right away. Otherwise the
            // same two calls follow from remoteServiceCallback.onSuccess once the bind succeeds.
            if(pluginInstance.isBind()) {
                getThirdAt();
                setNotification(1); // 打开消息推送
            }else{
                pluginInstance.bindRemoteService(this, remoteServiceCallback);
            }
            // 开启插件开关
            pluginOpen = true;
            DeviceInfo.isPlugin = true;
        } else{
            // 若非插件那么关闭插件开关
            pluginOpen = false;
            DeviceInfo.isPlugin = false;
        }


        // A missing package info is only printed, which leaves the version and guide setup
        // unfinished.
        try {
            initView();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(httpUtils.authorization.contains("bearer")) {
            initData();
        }
    }

    /**
     * Wires the five entry tiles to onClick, grabs the status views, then decides between the
     * guide page and the main page.
     */
    private void initView() throws PackageManager.NameNotFoundException {
        setTitle(R.string.title_activity_first);
        CL_guidePage = findViewById(R.id.guidePage);
        CL_mainPage = findViewById(R.id.mainPage);
        ConstraintLayout CL_history = findViewById(R.id.history_whole);
        ConstraintLayout CL_realtime = findViewById(R.id.realtime_whole);
        ConstraintLayout CL_msg = findViewById(R.id.msg_whole);
        ConstraintLayout CL_info = findViewById(R.id.info_whole);
        ConstraintLayout CL_fix = findViewById(R.id.fix_whole);

        CL_history.setOnClickListener(this);
        CL_realtime.setOnClickListener(this);
        CL_msg.setOnClickListener(this);
        CL_info.setOnClickListener(this);
        CL_fix.setOnClickListener(this);

        TV_device_status = findViewById(R.id.device_status);
        TV_device_battery = findViewById(R.id.battery);
        TV_people_detect = findViewById(R.id.people_detect);
        if (pluginOpen) {
            // In plugin mode the version comes from RePlugin's record for this package; otherwise
            // it comes from the installed package's versionCode.
            version = RePlugin.getPluginInfo("com.obroro.doorbell").getVersion();
        } else {
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        }

        SP_version = getSharedPreferences("versionCode", MODE_PRIVATE);
        // Defaults to 1 when nothing is stored. So if the current version is 1 on first run, the
        // guide is skipped; if it is 3, the guide shows until accepted.
        int ver = SP_version.getInt("versionCode", 1);
        if (version == ver) {
            CL_guidePage.setVisibility(View.GONE);
            CL_mainPage.setVisibility(View.VISIBLE);
        } else {
            CL_guidePage.setVisibility(View.VISIBLE);
            CL_mainPage.setVisibility(View.GONE);
            initGuidePage();
        }
    }

    /**
     * ver is copied to a local so the accept handler saves the version that was checked.
     */
    private void initGuidePage() {
        int ver = this.version;
        String msg = getString(R.string.guide_text);
        String statement = getString(R.string.service);
        String agreement = getString(R.string.privacy);
        // Both link texts must occur in guide_text. If one is missing, indexOf returns -1 and
        // setSpan throws.
        int indexStatement = msg.indexOf(statement);
        int indexStatement_end = msg.indexOf(statement) + statement.length();
        // The agreement span uses the last occurrence, while the statement span uses the first.
        int indexAgreement = msg.lastIndexOf(agreement);
        int indexAgreement_end = msg.lastIndexOf(agreement) + agreement.length();
        SpannableString spanString = new SpannableString(msg);
        ForegroundColorSpan colorBlue = new ForegroundColorSpan(Color.BLUE);
        spanString.setSpan(colorBlue, indexStatement, indexStatement_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(colorBlue, indexAgreement, indexAgreement_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        URLSpan urlStatement = new URLSpan("http://docs.doorbell.example:8082/tmp/vendor/file/docs/user_statement.html");
        URLSpan urlAgreement = new URLSpan("http://docs.doorbell.example:8082/tmp/vendor/file/docs/user_agreement.html");
        spanString.setSpan(urlStatement, indexStatement, indexStatement_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(urlAgreement, indexAgreement, indexAgreement_end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        View view = LayoutInflater.from(this).inflate(R.layout.privacy_dialog, null);
        TextView dialogText = view.findViewById(R.id.dialog_text);
        dialogText.setText(spanString);
        // Without LinkMovementMethod, the URLSpans would be drawn but taps would not open them.
        dialogText.setMovementMethod(LinkMovementMethod.getInstance()); //设置点击可触发
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.device_name) + getString(R.string.privacy));
        builder.setView(view);
        // Back and outside taps can't dismiss the dialog, so the user must accept or leave.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.accept, (dialog, which) -> {
            CL_guidePage.setVisibility(View.GONE);
            CL_mainPage.setVisibility(View.VISIBLE);
            // 更新版本记录
            SP_version.edit().putInt("versionCode", ver).apply();
        });
        // Refusing closes this activity and leaves the stored version unchanged, so the dialog
        // appears again next time.
        builder.setNegativeButton(R.string.refuse_and_exit, (dialog, which) -> finish());
        AlertDialog dialog = builder.create();
        dialog.show();
        // AlertDialog returns its buttons only after show(), so these lookups come after
        // dialog.show().
        Button button_positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button button_negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button_positive.getLayoutParams();
        layoutParams.weight = 10;  // 设置弹窗按钮宽度weight = 10:10
        button_positive.setTextColor(getResources().getColor(R.color.button));
        button_positive.setLayoutParams(layoutParams);
        // One params object with weight 10 is given to both buttons, so they share the row
        // equally.
        button_negative.setLayoutParams(layoutParams);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);    //弹窗底部
        dialogWindow.setBackgroundDrawableResource(R.drawable.dialog_background);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Width of 330 dp and an offset of 50 dp above the bottom, converted to pixels by
        // UiAdapter.dip2px.
        lp.width = UiAdapter.dip2px(330); //弹窗宽度
        lp.y = UiAdapter.dip2px(50);  // 弹窗距底部高度
        dialogWindow.setAttributes(lp);
    }

    /**
     * Sends four GETs from one background thread, each keyed by DeviceInfo.deviceId from the
     * "uuid" extra. The responses land in callback, deviceCallback, phoneCallback and
     * audioPathCallback respectively.
     */
    private void initData() {
        final String url = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/AppUserDevice/getStatus?deviceSerialId=" + DeviceInfo.deviceId;
        final String url_version = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/AppDeviceVersion/current/?deviceSerialId=" + DeviceInfo.deviceId;
        final String url_device = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/plugin/device/get/?deviceSerialId=" + DeviceInfo.deviceId;
        final String url_audio = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/system/audioApi";
        new Thread(() -> {
            httpUtils.doGet(url, callback);
            httpUtils.doGet(url_version, deviceCallback);
            httpUtils.doGet(url_device, phoneCallback);
            httpUtils.doGet(url_audio, audioPathCallback);
        }).start();
    }

    /**
     * Posts a login whose result arrives in loginCallback. That callback stores the token and
     * flag, then calls initData.
     */
    private void backendLogin() {
        if (autoLoginOpen) {
            com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
            jsonObject.put("captcha", "123456");
            jsonObject.put("password", "PASSWORD_PLACEHOLDER");
            jsonObject.put("phone", DeviceInfo.phoneNum);
            jsonObject.put("type", "password");
            final String url_login = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/plugin/user/login";
            httpUtils.doPost(url_login, jsonObject, loginCallback);
        }
    }
    /**
     * Click
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {
        // Each tile id opens its own activity; clicks on other ids do nothing.
        final int id = v.getId();
        if (id == R.id.history_whole) {
            startActivity(new Intent(FirstActivity.this, HistoryActivity.class));
        } else if (id == R.id.realtime_whole) {
            startActivity(new Intent(FirstActivity.this, RealTimeActivity.class));
        } else if (id == R.id.msg_whole) {
            startActivity(new Intent(FirstActivity.this, MessageActivity.class));
        } else if (id == R.id.info_whole) {
            startActivity(new Intent(FirstActivity.this, ProductActivity.class));
        } else if (id == R.id.fix_whole) {
            startActivity(new Intent(FirstActivity.this, WarrantyActivity.class));
        }
    }

    /**
     * 创建菜单文件
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 通过R.menu.menu_base资源文件给当前活动创建菜单
        getMenuInflater().inflate(R.menu.menu_base, menu);
        return true;
    }

    /**
     * Menu的响应事件
     *
     * @param item MenuItem
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here; other items go to the superclass.
        if (item.getItemId() == R.id.menu_setting) {
            startActivity(new Intent(FirstActivity.this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 注册EventBus以接收事件
     */
    @Override
    protected void onStart() {
        // Registering here and unregistering in onStop keeps the two calls paired, so events
        // arrive only while the screen is started.
        super.onStart();
        // 把当前实例（this）注册到EventBus中
        EventBus.getDefault().register(this);
    }

    /**
     * 在onStop()方法中取消订阅
     */
    @Override
    protected void onStop() {
        super.onStop();
        // 把当前实例（this）注册取消
        EventBus.getDefault().unregister(this);
    }

    /**
     * 接收MessageEvent类型的事件方法，这种方法可自定义名称
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        // Only type 8 is handled. status 1 shows online and any other value offline; battery 55
        // shows "55%". ThreadMode.MAIN lets this method set the views directly.
        if(event.type == 8) {
            try {
                JSONObject jsonObject = new JSONObject(event.message);
                int status = jsonObject.getInt("status");
                int battery = jsonObject.getInt("battery");
                TV_device_status.setText(status == 1?R.string.device_online:R.string.device_offline);
                TV_device_battery.setText(battery+"%");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the MainService started in webSocketCallback and closes the web socket before the
     * superclass finishes destruction.
     */
    @Override
    protected void onDestroy() {
        // stop 长连接
        Intent intent = new Intent(FirstActivity.this, MainService.class);
        stopService(intent);
        WebSocketUtils.destroyWebSocket();
        super.onDestroy();
    }
}
