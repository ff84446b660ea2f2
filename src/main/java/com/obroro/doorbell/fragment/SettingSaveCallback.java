/*
 * Handles the server's reply to one settings save made by SettingsFragment.setSetting. A failed
 * request or a reply with code 0 makes the fragment fetch its settings again through
 * initSettingData. Any other code is only logged, and a body that is not JSON is printed and
 * ignored.
 */
package com.obroro.doorbell.fragment;

import android.util.Log;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

class SettingSaveCallback implements Callback {

    final SettingsFragment fragment;

    SettingSaveCallback(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Shows the saved settings again in place of the change that was not saved.
        fragment.initSettingData();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // string() reads the whole body at once, so the reply is parsed from this single copy.
        String responseData = Objects.requireNonNull(response.body()).string();
        Log.e("SettingsFragment", responseData);
        try {
            JSONObject obj = new JSONObject(responseData);
            // If the reply has no code key, get throws JSONException, which the catch below prints
            // without reloading.
            if (((int) obj.get("code")) != 0) {
                Log.e("SettingsFragment", "respond = " + obj.toString());
            } else {
                fragment.initSettingData();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
