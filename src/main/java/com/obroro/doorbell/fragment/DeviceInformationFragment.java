/*
 * Preference screen that fills in device information fetched from the server. onCreatePreferences
 * first inflates the XML and resolves every Preference by key, then calls initSetting, which
 * issues a GET on a background thread. The callback parses the reply and, on the UI thread, writes
 * each value into the matching preference's summary. The lookups must come before initSetting,
 * because the callback uses these fields.
 */
package com.obroro.doorbell.fragment;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obroro.doorbell.R;
import com.obroro.doorbell.utils.DeviceInfo;
import com.obroro.doorbell.utils.HttpUtils;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Response;

public class DeviceInformationFragment extends PreferenceFragmentCompat {
    private final static String TAG = "InformationFragment";
    private final HttpUtils httpUtils = HttpUtils.getInstance();
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.device_information_preferences, rootKey);
        // Each key here must match a key in device_information_preferences, or the field stays
        // null.
        equipment_serial_number = findPreference("equipment_serial_number");
        product_name = findPreference("product_name");
        product_type = findPreference("product_type");
        brand_name = findPreference("brand_name");
        product_model = findPreference("product_model");
        product_id = findPreference("product_id");
        hardware_version_number = findPreference("hardware_version_number");
        access_mode = findPreference("access_mode");
        communication_type = findPreference("communication_type");
        device_type_id = findPreference("device_type_id");
        manufacture_id = findPreference("manufacture_id");
        get_os_name = findPreference("get_os_name");
        get_software_model = findPreference("get_software_model");
        get_sdk_api_level = findPreference("get_sdk_api_level");
        get_incremental_version = findPreference("get_incremental_version");
        display_version = findPreference("display_version");
        get_security_patch_tag = findPreference("get_security_patch_tag");
        initSetting();
    }

    private void initSetting() {
        // The device serial is taken from DeviceInfo at call time and appended as the
        // deviceSerialId query parameter.
        String url =  "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/AppUserDevice/getDeviceInfo?deviceSerialId=" + DeviceInfo.deviceId;
        new Thread(() -> httpUtils.doGet(url, callback)).start();
    }

    private Preference equipment_serial_number;
    private Preference product_name;
    private Preference product_type;
    private Preference brand_name;
    private Preference product_model;
    private Preference product_id;
    private Preference hardware_version_number;
    private Preference access_mode;
    private Preference communication_type;
    private Preference device_type_id;
    private Preference manufacture_id;
    private Preference get_os_name;
    private Preference get_software_model;
    private Preference get_sdk_api_level;
    private Preference get_incremental_version;
    private Preference display_version;
    private Preference get_security_patch_tag;

    private final okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "get settings failure");
        }
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read once into msg and used for both the log and the parse.
            String msg = Objects.requireNonNull(response.body()).string();
            Log.e(TAG, msg);
            JSONObject json = JSON.parseObject(msg);
            // Any reply whose code is not 0 is logged and leaves every summary untouched.
            if (json.getInteger("code") != 0) {
                Log.e(TAG, "respond = " + json.toString());
                return;
            }
            // Here data is expected to be an array of objects, each with an "enName" and a
            // "value".
            JSONArray data = (JSONArray) json.get("data");
            FragmentActivity activity = getActivity();
            // getActivity returns null once the fragment is detached, and the reply is then
            // dropped.
            if (activity == null) {
                return;
            }
            if (data != null) {
                // Summaries are changed inside runOnUiThread so the preference views are updated
                // on the UI thread.
                activity.runOnUiThread(() -> {
                    for (Object item : data) {
                        JSONObject object = (JSONObject) item;
                        // Each entry is matched on enName; names not listed are ignored and a
                        // later duplicate overwrites an earlier one. For example,
                        // {"enName":"productName","value":"X"} sets the product_name summary to X.
                        if ("deviceSerialId".equals(object.getString("enName"))) {
                            equipment_serial_number.setSummary(object.getString("value"));
                        } else if ("productName".equals(object.getString("enName"))) {
                            product_name.setSummary(object.getString("value"));
                        } else if ("productType".equals(object.getString("enName"))) {
                            product_type.setSummary(object.getString("value"));
                        } else if ("brandName".equals(object.getString("enName"))) {
                            brand_name.setSummary(object.getString("value"));
                        } else if ("productModel".equals(object.getString("enName"))) {
                            product_model.setSummary(object.getString("value"));
                        } else if ("productId".equals(object.getString("enName"))) {
                            product_id.setSummary(object.getString("value"));
                        } else if ("hardwareVersion".equals(object.getString("enName"))) {
                            hardware_version_number.setSummary(object.getString("value"));
                        } else if ("linkType".equals(object.getString("enName"))) {
                            access_mode.setSummary(object.getString("value"));
                        } else if ("protocolType".equals(object.getString("enName"))) {
                            communication_type.setSummary(object.getString("value"));
                        } else if ("deviceTypeId".equals(object.getString("enName"))) {
                            device_type_id.setSummary(object.getString("value"));
                        } else if ("manufactureId".equals(object.getString("enName"))) {
                            manufacture_id.setSummary(object.getString("value"));
                        }
                    }
                });
            } else {
                Log.e(TAG, "respond = " + json.toString());
            }
        }
    };
}
