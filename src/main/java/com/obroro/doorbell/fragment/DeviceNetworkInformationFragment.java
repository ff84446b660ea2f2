/*
 * Shows the doorbell's Wi-Fi details: network name, signal strength, RSSI, IP address and BSSID.
 * onCreatePreferences resolves the five preferences by key and then calls initSetting, which runs
 * the GET on a new thread. The callback parses the reply with org.json and updates the summaries
 * on the UI thread. The preference lookups must come before initSetting, since the callback writes
 * to these fields.
 */
package com.obroro.doorbell.fragment;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.obroro.doorbell.R;
import com.obroro.doorbell.utils.DeviceInfo;
import com.obroro.doorbell.utils.HttpUtils;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceNetworkInformationFragment extends PreferenceFragmentCompat {
    private final static String TAG = "NetworkInformation";
    private final HttpUtils httpUtils = HttpUtils.getInstance();
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.device_network_information_preferences, rootKey);
        wlan_name = findPreference("wlan_name");
        wlan_strength = findPreference("wlan_strength");
        rssi = findPreference("rssi");
        ip_address = findPreference("ip_address");
        bssid = findPreference("bssid");
        initSetting();
    }
    private void initSetting() {
        String url =  "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/plugin/device/network/get?deviceSerialId="+ DeviceInfo.deviceId;
        new Thread(() -> httpUtils.doGet(url, callback)).start();
    }

    private Preference wlan_name;
    private Preference wlan_strength;
    private Preference rssi;
    private Preference ip_address;
    private Preference bssid;

    private final okhttp3.Callback callback = new okhttp3.Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.e(TAG, "get settings failure");
        }
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String msg = Objects.requireNonNull(response.body()).string();
            Log.e(TAG, msg);

            try {
                JSONObject json = new JSONObject(msg);
                // code is cast to Integer, and any value other than 0 logs the reply and updates
                // nothing.
                if (!((Integer) json.get("code") == 0)) {
                    Log.e(TAG, "respond = " + json.toString());
                    return;
                }
                // Here data is a single object with the five fields, unlike the array used by the
                // device information screen.
                JSONObject data = (JSONObject) json.get("data");
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // getString throws JSONException on a missing key, and the catch ends the
                    // updates at that point. If "rssi" is absent, the name and strength summaries
                    // are already set while rssi, IP and BSSID keep their old text.
                    try {
                        wlan_name.setSummary(data.getString("wlanName"));
                        wlan_strength.setSummary(data.getString("signalIntensity"));
                        rssi.setSummary(data.getString("rssi"));
                        ip_address.setSummary(data.getString("ipAddress"));
                        bssid.setSummary(data.getString("bssid"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };
}
