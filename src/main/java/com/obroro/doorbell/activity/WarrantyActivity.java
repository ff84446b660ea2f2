/*
 * Collects a warranty claim (name, phone, description) and posts it as JSON to the doorbell
 * server, then reports the outcome with a toast. The submit button's listener validates the fields
 * on the UI thread with checkInputInfo, and only if every check passes starts a new thread that
 * builds the request body and calls doPostWithAuth with the shared callback. That callback reads
 * and parses the reply and posts its toast back with runOnUiThread. The name field is restricted
 * as the user types by typeFilter, and the phone must pass isChinaPhoneLegal.
 */
package com.obroro.doorbell.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.textfield.TextInputEditText;
import com.obroro.doorbell.R;
import com.obroro.doorbell.utils.DeviceInfo;
import com.obroro.doorbell.utils.HttpUtils;

import java.io.IOException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class WarrantyActivity extends BaseActivity {
    private final static String TAG = "WarrantyActivity";
    private final HttpUtils httpUtils = HttpUtils.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warranty);
        initView();
    }

    private void initView() {
        setTitle(R.string.title_activity_warranty);
        final TextInputEditText name = findViewById(R.id.name);
        // The filter is attached here, so characters are screened as they are typed or pasted,
        // before checkInputInfo ever sees them.
        name.setFilters(new InputFilter[]{typeFilter});
        final TextInputEditText phone = findViewById(R.id.phone);
        final TextInputEditText description = findViewById(R.id.description);
        Button submit = findViewById(R.id.submit);
        submit.setOnClickListener(view -> {
            if (!checkInputInfo(name, phone, description)) return;
            // Building the JSON and starting the request happen off the UI thread; the field
            // values are read inside this thread after validation has already passed.
            new Thread(() -> {
                JSONObject json = new JSONObject();
                // The address is always sent as an empty string; the device serial comes from
                // DeviceInfo.deviceId.
                json.put("address", "");
                json.put("description", description.getText());
                json.put("deviceSerialId", DeviceInfo.deviceId);
                json.put("phone", phone.getText());
                json.put("realName", name.getText());
                String url =  "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/guarantee/bill/add";
                httpUtils.doPostWithAuth(url, json, callback);
            }).start();
        });
    }

    // Only Latin letters and CJK characters are accepted in the name field
    InputFilter typeFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String reg = "[a-zA-Z\u4e00-\u9fa5]+";
            Pattern namePattern = Pattern.compile(reg);
            // The whole inserted chunk must match, so a paste is kept or dropped as a unit. Typing
            // "a" is kept, but pasting "Li 3" is rejected entirely because of the space and the
            // digit. For a deletion the source is empty and fails the "+", but returning empty
            // text leaves the deletion as it was.
            Matcher nameMatcher = namePattern.matcher(source.toString());
            if (!nameMatcher.matches()) {
                return "";
            }
            // Returning null tells the framework to keep the input unchanged.
            return null;
        }
    };

    public static boolean isChinaPhoneLegal(String str) {
        // Accepts exactly 11 digits: one of the listed three-digit prefixes followed by eight more
        // digits. For example, "13812345678" matches through "13[0-9]", while "15412345678" fails
        // because "15[^4]" excludes 4 as the third digit.
        String regExp = "^((13[0-9])|(15[^4])|(16[2567])|(18[0-9])|(17[0-8])|(14[5-9])|(19[0-35-9]))\\d{8}$";
        Pattern p = Pattern.compile(regExp);
        Matcher m = p.matcher(str);
        return m.matches();
    }

    /**
     * Runs all three checks without returning early, so each bad field shows its own toast. An
     * empty name plus the phone "12345" gives two toasts and a false result. It returns true only
     * when the name and description are non-empty and the phone matches.
     */
    private boolean checkInputInfo(TextInputEditText name, TextInputEditText phone, TextInputEditText description) {
        boolean checkResult = true;
        int name_length = name.getText().length();
        int description_length = description.getText().length();
        if (name_length == 0) {
            Toast.makeText(this, getString(R.string.check_name), Toast.LENGTH_SHORT).show();
            checkResult = false;
        }
        if (!isChinaPhoneLegal(phone.getText().toString())){
            Toast.makeText(this, getString(R.string.check_phone_num), Toast.LENGTH_SHORT).show();
            checkResult = false;
        }
        if (description_length == 0) {
            Toast.makeText(this, getString(R.string.check_desc), Toast.LENGTH_SHORT).show();
            checkResult = false;
        }
        return checkResult;
    }

    private final Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, e.toString());
            runOnUiThread(() -> Toast.makeText(WarrantyActivity.this, getString(R.string.submit_failure), Toast.LENGTH_SHORT).show());
        }
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body can be read only once, so it is kept in msg for logging and parsing.
            String msg = Objects.requireNonNull(response.body()).string();
            Log.e(TAG, msg);
            JSONObject jsonObject = null;
            try {
                jsonObject = JSON.parseObject(msg);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            // A reply that fails to parse leaves jsonObject null, so code is null and the failure
            // toast is shown.
            Object code = jsonObject == null ? null : jsonObject.get("code");
            // Success needs a numeric 0. fastjson parses small integer literals as Integer, so
            // {"code":0} succeeds, while {"code":"0"} or a missing code shows the failure toast.
            if (Integer.valueOf(0).equals(code)) {
                runOnUiThread(() -> Toast.makeText(WarrantyActivity.this, getString(R.string.submit_success), Toast.LENGTH_SHORT).show());
            } else {
                runOnUiThread(() -> Toast.makeText(WarrantyActivity.this, getString(R.string.submit_failure), Toast.LENGTH_SHORT).show());
            }
        }
    };
}
