/*
 * Shows the doorbell's settings screen and keeps it in step with the server at
 * DeviceInfo.serverIp. initSettingData fetches the settings on a new thread, and settingCallback
 * parses the reply into the shared setting object before filling and revealing the preferences on
 * the UI thread. Each user edit goes from onPreferenceChange to setSetting, which posts one field,
 * passes name and room changes to the smart home host, and hands the reply to SettingSaveCallback
 * so the screen is loaded again. Clicks open confirmation dialogs for factory reset and deletion,
 * or start a firmware check whose callback may offer an upgrade.
 */
package com.obroro.doorbell.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.huawei.smarthome.plugin.communicate.HostRemoteControlManager;
import com.huawei.smarthome.plugin.communicate.ICallback;
import com.obroro.doorbell.R;
import com.obroro.doorbell.activity.SettingsActivity;
import com.obroro.doorbell.application.MyApplication;
import com.obroro.doorbell.data.Setting;
import com.obroro.doorbell.utils.DeviceInfo;
import com.obroro.doorbell.utils.HttpUtils;
import com.obroro.doorbell.utils.SmartHomeInfo;
import com.obroro.doorbell.utils.UiAdapter;

import java.io.IOException;
import java.util.Objects;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for its own preferences: onCreatePreferences routes value changes to
 * onPreferenceChange and button-like entries to onPreferenceClick.
 */
public class SettingsFragment extends MyPreferenceFragmentCompat
        implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {
    private static final String TAG = "SettingsFragment";
    private EditTextPreference equipmentName;
    private ListPreference placement;
    private SwitchPreferenceCompat demolitionAlert;
    private ListPreference lowPower;
    private SwitchPreferenceCompat humanMovementDetection;
    private ListPreference humanMovementSensitivity;
    private SwitchPreferenceCompat longStayReminder;
    private ListPreference stayTimeSetting;
    private Preference restoreFactorySettings;
    private Preference other;
    private Preference unbindDevice;
    private Preference checkUpdate;
    private Preference vMall;
    /**
     * One shared HttpUtils instance serves every request here, and each request is started from a
     * new thread.
     */
    private final HttpUtils httpUtils = HttpUtils.getInstance();
    /**
     * settingCallback writes this on a network thread, and the runnable it posts reads it
     * afterwards. It holds the last values the server returned.
     */
    private Setting setting = new Setting();
    /**
     * Static and fetched once when the class loads, so every instance of the fragment sends host
     * calls through the same manager.
     */
    private static volatile HostRemoteControlManager pluginInstance = HostRemoteControlManager.getInstance();

    /**
     * Receives the answer to the fetch started by initSettingData. It runs off the main thread
     * because the request is made from its own thread.
     */
    Callback settingCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // After a failed request every preference is made visible with whatever value it
            // already holds, so the screen can still be used without server data.
            Log.e(TAG, "get settings failure");
            equipmentName.setVisible(true);
            placement.setVisible(true);
            demolitionAlert.setVisible(true);

            lowPower.setVisible(true);
            humanMovementDetection.setVisible(true);
            humanMovementSensitivity.setVisible(true);
            longStayReminder.setVisible(true);
            stayTimeSetting.setVisible(true);

            restoreFactorySettings.setVisible(true);
            other.setVisible(true);
            unbindDevice.setVisible(true);
            checkUpdate.setVisible(true);
            vMall.setVisible(true);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String responseData = Objects.requireNonNull(response.body()).string();
            Log.e(TAG, responseData);
            try {
                JSONObject obj = new JSONObject(responseData);
                // A non-zero code is handled like a failed request: nothing is parsed, and the
                // preferences are shown as they are.
                if (((int) obj.get("code")) != 0) {
                    Log.e(TAG, "respond = " + obj.toString());

                    equipmentName.setVisible(true);
                    placement.setVisible(true);
                    demolitionAlert.setVisible(true);

                    lowPower.setVisible(true);
                    humanMovementDetection.setVisible(true);
                    humanMovementSensitivity.setVisible(true);
                    longStayReminder.setVisible(true);
                    stayTimeSetting.setVisible(true);

                    restoreFactorySettings.setVisible(true);
                    other.setVisible(true);
                    unbindDevice.setVisible(true);
                    checkUpdate.setVisible(true);
                    vMall.setVisible(true);
                } else {
                    // If any of these keys is missing, getString or getInt throws JSONException,
                    // which skips the rest and leaves the preferences untouched.
                    JSONObject data = (JSONObject) obj.get("data");

                    setting.setName(data.getString("name"));
                    setting.setLocation(data.getString("location"));

                    setting.setIsPolice(data.getInt("isPolice"));

                    setting.setLowBattery(data.getInt("lowBattery"));

                    setting.setIsDetect(data.getInt("isDetect"));
                    setting.setIsStay(data.getInt("isStay"));

                    setting.setDuration(data.getInt("duration"));

                    // The screen may be gone by the time the answer comes.
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    // Preference views must be changed on the main thread, so all values are
                    // applied in one posted runnable after parsing is done.
                    activity.runOnUiThread(() -> {
                        equipmentName.setText(setting.getName());
                        equipmentName.setVisible(true);

                        // The stored room text is compared with the four constants to choose list
                        // index 0 to 3. Any other text falls back to index 0, the same as porch.
                        if (porch.equals(setting.getLocation())) {
                            placement.setValueIndex(0);
                        } else if (master_bedroom.equals(setting.getLocation())) {
                            placement.setValueIndex(1);
                        } else if (restaurant.equals(setting.getLocation())) {
                            placement.setValueIndex(2);
                        } else if (toilet.equals(setting.getLocation())) {
                            placement.setValueIndex(3);
                        } else {
                            placement.setValueIndex(0);
                        }
                        placement.setVisible(true);

                        demolitionAlert.setChecked(setting.getIsPolice() != 0);
                        demolitionAlert.setVisible(true);

                        // Worked values: lowBattery 1 to 5 skips the outer branch and gives index
                        // 0; 10 gives index 1 (5 < 10 < 15); 15 to 19 give index 2; 20 or more,
                        // and 0 or below, reach the last else and give index 3.
                        if (setting.getLowBattery() <= 0 || setting.getLowBattery() > 5) {
                            if (5 < setting.getLowBattery() && setting.getLowBattery() < 15) {
                                lowPower.setValueIndex(1);
                            } else if (15 <= setting.getLowBattery() && setting.getLowBattery() < 20) {
                                lowPower.setValueIndex(2);
                            } else {
                                lowPower.setValueIndex(3);
                            }
                        } else {
                            lowPower.setValueIndex(0);
                        }
                        lowPower.setVisible(true);

                        // isDetect 0 turns detection off: the switch is cleared and its three
                        // dependent preferences are hidden. The non-zero values 1, 2 and 3 also
                        // act as sensitivity levels and map to list indices 0, 1 and 2 below,
                        // while isStay decides whether the stay time list is shown.
                        if (setting.getIsDetect() == 0) {
                            humanMovementDetection.setChecked(false);
                            humanMovementSensitivity.setVisible(false);

                            longStayReminder.setVisible(false);

                            stayTimeSetting.setVisible(false);

                            humanMovementDetection.setVisible(true);
                        } else if (setting.getIsStay() == 0) {
                            longStayReminder.setChecked(false);
                            stayTimeSetting.setVisible(false);
                            longStayReminder.setVisible(true);

                            if (1 == setting.getIsDetect()) {
                                humanMovementDetection.setChecked(true);
                                humanMovementSensitivity.setValueIndex(0);
                                humanMovementDetection.setVisible(true);
                                humanMovementSensitivity.setVisible(true);
                            } else if (2 == setting.getIsDetect()) {
                                humanMovementDetection.setChecked(true);
                                humanMovementSensitivity.setValueIndex(1);
                                humanMovementDetection.setVisible(true);
                                humanMovementSensitivity.setVisible(true);
                            } else if (3 == setting.getIsDetect()) {
                                humanMovementDetection.setChecked(true);
                                humanMovementSensitivity.setValueIndex(2);
                                humanMovementDetection.setVisible(true);
                                humanMovementSensitivity.setVisible(true);
                            }
                        } else if (1 == setting.getIsStay()) {
                            longStayReminder.setChecked(true);
                            stayTimeSetting.setVisible(true);
                            longStayReminder.setVisible(true);

                            if (1 == setting.getIsDetect()) {
                                humanMovementDetection.setChecked(true);
                                humanMovementSensitivity.setValueIndex(0);
                                humanMovementDetection.setVisible(true);
                                humanMovementSensitivity.setVisible(true);
                            } else if (2 == setting.getIsDetect()) {
                                humanMovementDetection.setChecked(true);
                                humanMovementSensitivity.setValueIndex(1);
                                humanMovementDetection.setVisible(true);
                                humanMovementSensitivity.setVisible(true);
                            } else if (3 == setting.getIsDetect()) {
                                humanMovementDetection.setChecked(true);
                                humanMovementSensitivity.setValueIndex(2);
                                humanMovementDetection.setVisible(true);
                                humanMovementSensitivity.setVisible(true);
                            }
                        }

                        // Duration uses the same buckets as low battery: 5 gives index 0, 6 gives
                        // index 1, 15 gives index 2, and 20 or 0 falls to the final else and gives
                        // index 3. The value is set even while the list is hidden.
                        if (setting.getDuration() > 0 && setting.getDuration() <= 5) {
                            stayTimeSetting.setValueIndex(0);
                        } else if (5 < setting.getDuration() && setting.getDuration() < 15) {
                            stayTimeSetting.setValueIndex(1);
                        } else if (15 <= setting.getDuration() && setting.getDuration() < 20) {
                            stayTimeSetting.setValueIndex(2);
                        } else {
                            stayTimeSetting.setValueIndex(3);
                        }

                        restoreFactorySettings.setVisible(true);
                        other.setVisible(true);
                        unbindDevice.setVisible(true);
                        checkUpdate.setVisible(true);
                        vMall.setVisible(true);
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds the preference tree from XML, looks up each entry by key and registers this fragment
     * as its listener. Every lookup is null-checked, so a key missing from the XML is simply
     * skipped. The first load starts only at the end, after every field is assigned, because
     * settingCallback uses all of them.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.setting_preferences, rootKey);
        equipmentName = findPreference("equipment_name");
        if (equipmentName != null) {
            equipmentName.setOnPreferenceChangeListener(this);
            // Filters run in array order, so disallowed characters are removed before the
            // eight-character limit is applied.
            equipmentName.setOnBindEditTextListener(editText -> editText.setFilters(new InputFilter[]{inputFilter, inputFilterLength}));
        }
        placement = findPreference("placement");
        if (placement != null) {
            placement.setOnPreferenceChangeListener(this);
        }
        demolitionAlert = findPreference("demolition_alert");
        if (demolitionAlert != null) {
            demolitionAlert.setOnPreferenceChangeListener(this);
        }

        lowPower = findPreference("low_power_warning_limit");
        if (lowPower != null) {
            lowPower.setOnPreferenceChangeListener(this);
        }

        humanMovementDetection = findPreference("human_movement_detection");
        if (humanMovementDetection != null) {
            humanMovementDetection.setOnPreferenceChangeListener(this);
        }

        humanMovementSensitivity = findPreference("human_movement_sensitivity_setting");
        if (humanMovementSensitivity != null) {
            humanMovementSensitivity.setOnPreferenceChangeListener(this);
        }

        longStayReminder = findPreference("long_stay_reminder");
        if (longStayReminder != null) {
            longStayReminder.setOnPreferenceChangeListener(this);
        }
        stayTimeSetting = findPreference("stay_time_setting");
        if (stayTimeSetting != null) {
            stayTimeSetting.setOnPreferenceChangeListener(this);
        }
        restoreFactorySettings = findPreference("restore_factory_settings");
        if (restoreFactorySettings != null) {
            restoreFactorySettings.setOnPreferenceClickListener(this);
        }
        other = findPreference("other");
        if (other != null) {
            other.setOnPreferenceClickListener(this);
        }
        unbindDevice = findPreference("unbind_and_delete_the_device");
        if (unbindDevice != null) {
            unbindDevice.setOnPreferenceClickListener(this);
        }
        checkUpdate = findPreference("check_update");
        if (checkUpdate != null) {
            checkUpdate.setOnPreferenceClickListener(this);
        }
        vMall = findPreference("vMall");
        if (vMall != null) {
            vMall.setOnPreferenceClickListener(this);
        }

        initSettingData();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        super.onDisplayPreferenceDialog(preference);
    }

    /**
     * Turns each edited value into one server field through setSetting. Returning true lets the
     * preference keep the new value. A null or unknown key returns false, and the preference is
     * not updated.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference.getKey() == null) {
            return false;
        }
        switch (preference.getKey()) {
            case "equipment_name":
                setSetting("name", newValue);
                break;
            case "placement":
                // Either the stored text or the English key is accepted as the list value, and the
                // request always carries one of the four constant strings. Any other value is sent
                // as the porch string.
                if ("玄关".equals(newValue) || "porch".equals(newValue)) {
                    setSetting("location", "玄关");
                } else if ("主卧".equals(newValue) || "master_bedroom".equals(newValue)) {
                    setSetting("location", "主卧");
                } else if ("餐厅".equals(newValue) || "restaurant".equals(newValue)) {
                    setSetting("location", "餐厅");
                } else if ("卫生间".equals(newValue) || "toilet".equals(newValue)) {
                    setSetting("location", "卫生间");
                } else {
                    setSetting("location", "玄关");
                }
                break;
            case "demolition_alert":
                // The switch delivers a Boolean, which is sent as 1 or 0 in isPolice.
                if ((boolean) newValue) {
                    setSetting("isPolice", 1);
                } else {
                    setSetting("isPolice", 0);
                }
                break;
            case "low_power_warning_limit":
                // The list's entry value is sent as lowBattery without conversion. settingCallback
                // later sorts the stored number into an index.
                setSetting("lowBattery", newValue);
                break;
            case "human_movement_detection":
                // Turning detection on shows the sensitivity list and the reminder, and shows the
                // stay time list only if the reminder is already checked. Turning it off hides all
                // three. In both cases isDetect is sent as 1 or 0.
                if ((boolean) newValue) {
                    humanMovementSensitivity.setVisible(true);
                    longStayReminder.setVisible(true);
                    if (longStayReminder.isChecked()) {
                        stayTimeSetting.setVisible(true);
                    }
                    setSetting("isDetect", 1);
                } else {
                    humanMovementSensitivity.setVisible(false);
                    longStayReminder.setVisible(false);
                    stayTimeSetting.setVisible(false);
                    setSetting("isDetect", 0);
                }
                break;
            case "human_movement_sensitivity_setting":
                // The entry value goes out unchanged as isDetect. settingCallback reads isDetect
                // 1, 2 and 3 back as list indices 0, 1 and 2.
                setSetting("isDetect", newValue);
                break;
            case "long_stay_reminder":
                // Showing or hiding the stay time list here matches what settingCallback does for
                // isStay 1 and 0 on the next load.
                if ((boolean) newValue) {
                    stayTimeSetting.setVisible(true);
                    setSetting("isStay", 1);
                } else {
                    stayTimeSetting.setVisible(false);
                    setSetting("isStay", 0);
                }
                break;
            case "stay_time_setting":
                setSetting("duration", newValue);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Handles the entries that act like buttons. Returning true marks the click as used, and false
     * is returned for null or unknown keys.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey() == null) {
            return false;
        }
        switch (preference.getKey()) {
            case "restore_factory_settings":
                showDialog("restore_factory_settings");
                return true;
            case "other":
                SettingsActivity.startOtherSettingsActivity(preference.getContext());
                return true;
            case "unbind_and_delete_the_device":
                showDialog("unbind_and_delete_the_device");
                return true;
            case "check_update":
                // checkDialog holds only one dialog, so any dialog left from an earlier check is
                // closed before a new one is made.
                if (checkDialog != null) {
                    checkDialog.dismiss();
                }
                String url = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/AppDeviceVersion/check/";
                // The check body carries the current version, serial id and model from DeviceInfo.
                // The post runs on its own thread, and updateCallback decides from the reply
                // whether to offer an upgrade.
                com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
                obj.put("currentVersion", DeviceInfo.deviceVersion);
                obj.put("deviceSerialId", DeviceInfo.deviceId);
                obj.put("model", DeviceInfo.deviceModel);

                new Thread(() -> httpUtils.doPostWithAuth(url,obj, updateCallback)).start();

                // The window is then centred, given the dialog background and set to 330 dp wide,
                // converted to pixels by UiAdapter.dip2px.
                checkDialog = ProgressDialog.show(getContext(), getString(R.string.firmware_update_check),
                        getString(R.string.check_update));
                checkDialog.show();
                Window window = checkDialog.getWindow();
                window.setGravity(Gravity.CENTER);
                window.setBackgroundDrawableResource(R.drawable.dialog_background);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = UiAdapter.dip2px(330);
                window.setAttributes(params);

                // Close the progress dialog after two seconds at the latest
                new Thread(() -> {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (checkDialog != null) {
                        checkDialog.dismiss();
                    }
                }).start();
                return true;
            case "vMall":
                // Hands the fixed web address to whatever app handles ACTION_VIEW for it.
                Uri uri = Uri.parse("https://www.vmall.com/");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                return true;
            default:
                return false;
        }
    }

    /**
     * Shows the version from updateCallback next to the current one. Confirming posts an upgrade
     * request on a new thread with latestVersion added, and confirmUpgradeCallback reports the
     * result. Cancelling does nothing.
     */
    private void showUpgradeDialog(String newVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.new_firmware));
        String current = getString(R.string.firmware_now) + ":\n" + DeviceInfo.deviceVersion;
        String newVer = getString(R.string.firmware_new) + ":\n" + newVersion;
        builder.setMessage(current + "\n" + newVer);

        builder.setPositiveButton(R.string.ok,
                (dialogInterface, i) -> new Thread(() -> {
                    String url = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/AppDeviceVersion/upgrade";
                    com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
                    obj.put("currentVersion", DeviceInfo.deviceVersion);
                    obj.put("deviceSerialId", DeviceInfo.deviceId);
                    obj.put("model", DeviceInfo.deviceModel);
                    obj.put("latestVersion", newVersion);

                    httpUtils.doPostWithAuth(url,obj, confirmUpgradeCallback);
                }).start());
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        AlertDialog dialog = builder.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Both buttons share one LayoutParams object with weight 10, so they get equal shares of
        // the row.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        layoutParams.weight = 10;
        positiveButton.setLayoutParams(layoutParams);
        negativeButton.setLayoutParams(layoutParams);
        // The dialog sits at the bottom and is 330 dp wide. With Gravity.BOTTOM the y value raises
        // it 50 dp above the bottom edge.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(R.drawable.dialog_background);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = UiAdapter.dip2px(330);
        params.y = UiAdapter.dip2px(50);
        window.setAttributes(params);
    }

    /**
     * Package-private so that SettingSaveCallback can call it after a save. It fetches the
     * settings for DeviceInfo.deviceId on a new thread, and settingCallback applies the reply. It
     * is called from onCreatePreferences, from onResume and after saves.
     */
    final void initSettingData() {
        String url = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/plugin/device/get?deviceSerialId=" + DeviceInfo.deviceId;
        new Thread(() -> httpUtils.doGet(url, settingCallback)).start();
    }

    /**
     * Sends one field: arg becomes the JSON key and object its value, next to deviceSerialId. For
     * example, arg lowBattery with 15 gives a body holding deviceSerialId and lowBattery 15. All
     * of the work, including the host call, runs on one new thread.
     */
    private void setSetting(String arg, Object object) {
        String url = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/plugin/device/setting";
        new Thread(() -> {

            // Name and room changes are also reported to the smart home host
            if (arg.equals("name") || arg.equals("location")) {
                JSONObject obj = new JSONObject();
                try {
                    if (arg.equals("name")) {
                        obj.put("functionName", "setDeviceName");
                        obj.put("deviceName", object);
                    } else {
                        obj.put("functionName", "setDeviceRoomName");
                        obj.put("roomName", object);
                    }
                    obj.put("accessId", SmartHomeInfo.accessId);
                    obj.put("deviceId", SmartHomeInfo.deviceId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The host call is made before the server post on the same thread, and
                // remoteServiceCallback only logs its result. If put threw, the call still goes
                // out with the fields already set.
                pluginInstance.call(obj.toString(),remoteServiceCallback);
            }
            com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
            obj.put("deviceSerialId", DeviceInfo.deviceId);
            obj.put(arg, object);
            Log.e(TAG,obj.toString());
            // Each save gets a new SettingSaveCallback. It reloads the screen when the request
            // fails or the code is 0, so the server's value replaces whatever the preference
            // showed.
            httpUtils.doPostWithAuth(url,obj, new SettingSaveCallback(this));
        }).start();
    }

    /**
     * Shared by the update click, the two-second closing thread and updateCallback. Dismissing
     * twice does no harm, so whichever path runs first closes it.
     */
    private ProgressDialog checkDialog = null;

    /**
     * Receives the answer to the delete request from showDialog. With code 0 it shows a success
     * toast, asks the host to delete its device entry, then calls MyApplication.finishApp. Any
     * other code shows an error toast, and a failed request is ignored.
     */
    private final Callback deleteCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String responseData = Objects.requireNonNull(response.body()).string();
            Log.e(TAG, responseData);
            try {
                JSONObject obj = new JSONObject(responseData);
                // getActivity returns null once the fragment is detached. The toasts are skipped
                // in that case, but on success the host call and finishApp still run.
                FragmentActivity activity = getActivity();
                if (((int) obj.get("code")) == 0) {
                    if (activity != null)
                        activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.delete_success),Toast.LENGTH_SHORT).show());
                    JSONObject obj1 = new JSONObject();
                    try {
                        obj1.put("functionName", "deleteDevice");
                        obj1.put("accessId", SmartHomeInfo.accessId);
                        obj1.put("deviceId", SmartHomeInfo.deviceId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    pluginInstance.call(obj1.toString(),remoteServiceCallback);
                    MyApplication.finishApp();
                }else if (activity != null){
                    activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.delete_error),Toast.LENGTH_SHORT).show());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives the answer to the factory reset post. Only a non-zero code is logged and a failed
     * request is ignored, so the screen keeps its values until the next load.
     */
    private final Callback factoryCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String responseData = Objects.requireNonNull(response.body()).string();
            Log.e(TAG, responseData);
            try {
                JSONObject obj = new JSONObject(responseData);
                if (((int) obj.get("code")) != 0) {
                    Log.e(TAG, "respond = " + obj.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Limits the device name to eight characters and works together with inputFilter on the name
     * editor.
     */
    private final InputFilter inputFilterLength = new InputFilter.LengthFilter(8);
    // Keeps only CJK ideographs and word characters
    private final InputFilter inputFilter = (source, start, end, dest, dstart, dend) -> {
        if (TextUtils.isEmpty(source))
            return "";
        String text = source.toString();
        StringBuilder result = new StringBuilder();
        // Each typed character is tested on its own: typing "ab-c" gives "abc", because '-' is not
        // a word character. The returned text replaces what was typed.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String regex = "[一-龥\\w]";
            if (Pattern.compile(regex).matcher(c + "").matches()) {
                result.append(c);
            }
        }
        return result;
    };

    /**
     * The stored location strings. settingCallback maps them to placement indices 0 to 3 in the
     * order porch, master_bedroom, restaurant, toilet, and onPreferenceChange sends the same
     * strings as literals.
     */
    private static final String master_bedroom = "主卧";
    private static final String porch = "玄关";
    private static final String restaurant = "餐厅";
    private static final String toilet = "卫生间";

    /**
     * Receives the answer to the firmware check. With code 0 it closes the progress dialog, then
     * either offers an upgrade or shows a toast saying there is no new version. A failed request
     * leaves the dialog to the two-second closing thread.
     */
    private Callback updateCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String responseData = Objects.requireNonNull(response.body()).string();
            Log.e(TAG, responseData);
            try {
                JSONObject obj = new JSONObject(responseData);
                if (((int) obj.get("code")) != 0) {
                    Log.e(TAG, "respond = " + obj.toString());
                } else {
                    JSONObject data = (JSONObject) obj.get("data");
                    boolean hasLatestVersion = data.getBoolean("hasLatestVersion");
                    String latestVersion = data.getString("latestVersion");
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        if (checkDialog != null) {
                            checkDialog.dismiss();
                        }
                    });
                    // confirmUpgradeCallback sets DeviceInfo.isUpgrading to 1. After an upgrade
                    // has been pushed, later checks show the no-new-version toast even when the
                    // server reports a newer version.
                    if (hasLatestVersion && DeviceInfo.isUpgrading != 1) {
                        activity.runOnUiThread(() -> showUpgradeDialog(latestVersion));
                    } else {
                        activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.no_new_version),Toast.LENGTH_SHORT).show());
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Receives the answer to the upgrade request. A non-zero code shows a failure toast. Code 0
     * shows a success toast and sets DeviceInfo.isUpgrading, which updateCallback checks.
     */
    private final Callback confirmUpgradeCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            String responseData = Objects.requireNonNull(response.body()).string();
            Log.e(TAG, responseData);
            try {
                JSONObject obj = new JSONObject(responseData);
                FragmentActivity activity = getActivity();
                if (((int) obj.get("code")) != 0) {
                    Log.e(TAG, "respond = " + obj.toString());
                    if (activity != null)
                        activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.push_upgrade_fail),Toast.LENGTH_SHORT).show());
                } else {
                    if (((int) obj.get("code")) == 0) {
                        if (activity != null)
                            activity.runOnUiThread(() -> Toast.makeText(activity, activity.getString(R.string.push_upgrade_success),Toast.LENGTH_SHORT).show());
                        DeviceInfo.isUpgrading = 1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onResume() {
        // Loads on every resume, so the first display fetches twice: once from onCreatePreferences
        // and once here.
        super.onResume();
        initSettingData();
    }

    /**
     * Builds a confirmation dialog for the given key. Confirming a deletion sends a DELETE request
     * with the serial id, confirming a factory reset posts factoryFlag 1 to the settings endpoint,
     * and cancel does nothing in both cases.
     */
    private void showDialog(String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if ("unbind_and_delete_the_device".equals(name)) {
            builder.setMessage(R.string.unbind_and_delete_the_device);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new Thread(() -> {
                        String url = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/plugin/device/delete?deviceSerialId=" + DeviceInfo.deviceId;
                        // The reply goes to deleteCallback, which calls MyApplication.finishApp on
                        // success.
                        httpUtils.doDeleteWithAuth(url,deleteCallback);
                    }).start();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        } else if ("restore_factory_settings".equals(name)) {
            builder.setMessage(R.string.restore_factory_settings);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = "http://" + DeviceInfo.serverIp + ":8093/doorbell/app/plugin/device/setting";
                    new Thread(() -> {
                        com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
                        obj.put("deviceSerialId", DeviceInfo.deviceId);
                        // The serial id and factoryFlag 1 make up the whole request, and
                        // factoryCallback only logs the reply.
                        obj.put("factoryFlag", 1);
                        Log.e(TAG,obj.toString());
                        httpUtils.doPostWithAuth(url, obj, factoryCallback);
                    }).start();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        // Styled like showUpgradeDialog: equal button weights, bottom gravity, 330 dp width and a
        // 50 dp lift.
        AlertDialog dialog = builder.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        layoutParams.weight = 10;
        positiveButton.setLayoutParams(layoutParams);
        negativeButton.setLayoutParams(layoutParams);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(R.drawable.dialog_background);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = UiAdapter.dip2px(330);
        params.y = UiAdapter.dip2px(50);
        window.setAttributes(params);
    }

    /**
     * Receives host replies for the name, room and delete calls. Both outcomes are only logged, so
     * a host failure does not stop the server update that follows.
     */
    ICallback remoteServiceCallback = new ICallback() {
        @Override
        public void onSuccess(int code, String msg, String response) {
            Log.d(TAG, "onSuccess: code = " + code + "msg = " + msg + "response = " + response);
        }

        @Override
        public void onFailure(int code, String msg, String response) {
            Log.d(TAG, "remoteServiceCallback onFailure: code = " + code + "msg = " + msg + "response = " + response);
        }
    };
}
