/*
 * Logs a user in with a phone number and an SMS code, then opens FirstActivity. One button asks
 * the server to text a code to the number; the other posts the phone and code to the login
 * endpoint. On success the returned authorization and uniqueFlag are stored in shared static
 * places, HttpUtils' authorization and WebSocketUtils.uniqueFlag, which later authenticated
 * requests and the socket read. The check passes before any network call: only text length is
 * tested.
 */
package com.obroro.doorbell.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obroro.doorbell.R;
import com.obroro.doorbell.utils.DeviceInfo;
import com.obroro.doorbell.utils.HttpUtils;
import com.obroro.doorbell.utils.WebSocketUtils;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MainActivity extends BaseActivity {

    private EditText ET_phoneNum;
    private EditText ET_sms;
    private final HttpUtils httpUtils = HttpUtils.getInstance();
    final private static String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ET_phoneNum = findViewById(R.id.phone_num);
        ET_sms  = findViewById(R.id.sms);
        Button sendSMS = findViewById(R.id.send_sms);
        sendSMS.setOnClickListener(view -> {
            String phone = ET_phoneNum.getText().toString();
            // Only the length is checked: 11 characters pass, with no check that they are digits.
            if(phone.length() != 11)
                Toast.makeText(this,"invalid phone num !",Toast.LENGTH_SHORT).show();
            else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("phone", phone);
                String url = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/AppUser/sendMessage";
                httpUtils.doPost(url, jsonObject,callback);
                // Shown as soon as the request is queued, before any reply; callback only logs the
                // answer.
                Toast.makeText(this,"sms already send !",Toast.LENGTH_SHORT).show();
            }
        });
        Button login = findViewById(R.id.login);
        login.setOnClickListener(view -> {
            String phone = ET_phoneNum.getText().toString();
            String captcha = ET_sms.getText().toString();
            // Login needs an 11-character phone and a 6-character code; anything else gives a
            // toast and no request.
            if(phone.length() == 11 && captcha.length() ==6) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("captcha", captcha);
                jsonObject.put("password", "123456");
                jsonObject.put("phone", phone);
                jsonObject.put("type", "password");
                String url = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/plugin/user/login";
                httpUtils.doPost(url, jsonObject,loginCallback);
            } else {
                Toast.makeText(this,"invalid phone num !",Toast.LENGTH_SHORT).show();
            }
        });
    }

    Callback callback = new Callback() {
        @Override
        public void onFailure(final Call call, final IOException e) {
            Log.e(TAG, e.toString());
        }

        @Override
        public void onResponse(final Call call, Response response) throws IOException {
            String res = Objects.requireNonNull(response.body()).string();
            Log.e(TAG, res);
        }
    };

    Callback loginCallback = new Callback() {
        @Override
        public void onFailure(final Call call, final IOException e) {
            Log.e(TAG, e.toString());
        }

        @Override
        public void onResponse(final Call call, Response response) throws IOException {
            String res  = Objects.requireNonNull(response.body()).string();
            JSONObject jsonObjectCall = JSON.parseObject(res);
            //获取data数据
            JSONObject userInfo = (JSONObject) jsonObjectCall.get("data");
            // A reply without data or without either field counts as a failed login, and nothing
            // is stored.
            if (userInfo == null || userInfo.get("authorization") == null || userInfo.get("uniqueFlag") == null) {
                runOnUiThread(() -> Toast.makeText(MainActivity.this, "login failed !", Toast.LENGTH_SHORT).show());
                return;
            }
            // Stored on the shared HttpUtils instance so later doPostWithAuth and doDeleteWithAuth
            // calls, such as those in HistoryActivity, carry this authorization.
            httpUtils.authorization = Objects.requireNonNull(userInfo.get("authorization")).toString();
            WebSocketUtils.uniqueFlag = Objects.requireNonNull(userInfo.get("uniqueFlag")).toString();
            // Runs on the HTTP callback thread, so starting the next screen is posted to the main
            // thread.
            runOnUiThread(() -> {
                Intent firstIntent = new Intent(MainActivity.this, FirstActivity.class);
                startActivity(firstIntent);
            });
        }
    };
}
