/*
 * Drives the settings screen under Robolectric against the in-process server that Host.cloud()
 * returns. It checks what the screen shows, what the server stored and what the host's
 * remote-control manager recorded. Every test enters through Host.enter first, then opens
 * SettingsActivity and waits until the settings have loaded. Saving and reloading finish after the
 * call that starts them, so each step polls with Host.await instead of asserting at once. Dialogs
 * are read back through ShadowDialog and toasts through ShadowToast.
 */
package com.obroro.doorbell.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.huawei.smarthome.plugin.communicate.HostRemoteControlManager;
import com.obroro.doorbell.Host;
import com.obroro.doorbell.R;
import com.obroro.doorbell.activity.FirstActivity;
import com.obroro.doorbell.activity.SettingsActivity;
import com.obroro.doorbell.utils.DeviceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Sets up SettingsActivity and takes the fragment from the R.id.settings container. The name
     * preference becoming visible is taken as the sign that the server's settings arrived, so
     * callers can read values right away.
     */
    private static SettingsFragment open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        Host.await(() -> fragment.findPreference("equipment_name").isVisible());
        return fragment;
    }

    private static String value(SettingsFragment fragment, String key) {
        return ((ListPreference) fragment.findPreference(key)).getValue();
    }

    private static boolean checked(SettingsFragment fragment, String key) {
        return ((SwitchPreferenceCompat) fragment.findPreference(key)).isChecked();
    }

    /**
     * Changes a setting as the preference does, and waits until the server has it; the reload that
     * the last change asked for lands first, so that it can't show its older answer after this one.
     */
    private static void change(SettingsFragment fragment, String key, Object value, String field, Object stored) {
        Host.runFor(200);
        // callChangeListener runs the fragment's listener but does not store the value itself, so
        // whatever the screen shows afterwards comes from the fragment's own save and reload.
        fragment.findPreference(key).callChangeListener(value);
        // The test compares with equals against the raw stored object, so stored must have the
        // server's type. The server turns digit strings (other than name) into Integer, and
        // switches are stored as 0 or 1, not as Boolean.
        Host.await(() -> stored.equals(Host.cloud().settings().get(field)));
    }

    /**
     * Walks the recorded calls from the newest back, so the latest call of that name is returned.
     * If none was made, the test fails with the name as its message.
     */
    private static JSONObject lastHostCall(String functionName) throws Exception {
        List<JSONObject> calls = HostRemoteControlManager.getInstance().calls();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).getString("functionName").equals(functionName)) {
                return calls.get(i);
            }
        }
        throw new AssertionError(functionName);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void loadsChangesAndRestoresTheDeviceSettings() throws Exception {
        Host.enter(new Intent());
        SettingsFragment fragment = open();
        assertEquals("FrontDoor", ((EditTextPreference) fragment.findPreference("equipment_name")).getText());
        assertEquals("porch", value(fragment, "placement"));
        assertTrue(checked(fragment, "demolition_alert"));
        assertEquals("10", value(fragment, "low_power_warning_limit"));
        assertTrue(checked(fragment, "human_movement_detection"));
        assertEquals("2", value(fragment, "human_movement_sensitivity_setting"));
        assertTrue(checked(fragment, "long_stay_reminder"));
        assertEquals("15", value(fragment, "stay_time_setting"));

        // the name is edited in the app's own dialog, filtered to word characters, 8 at most
        fragment.findPreference("equipment_name").performClick();
        Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("Back door!123");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server keeps name as a string even when it is all digits, so a String comparison is
        // right here.
        Host.await(() -> "Backdoor".equals(Host.cloud().settings().get("name")));
        JSONObject name = lastHostCall("setDeviceName");
        assertEquals("Backdoor", name.getString("deviceName"));
        assertEquals("host-device-1", name.getString("deviceId"));

        // The app's list key "toilet" is stored under the server's location field as a different
        // string, and that same string goes to the host as the room name.
        change(fragment, "placement", "toilet", "location", "卫生间");
        assertEquals("卫生间", lastHostCall("setDeviceRoomName").getString("roomName"));
        Host.await(() -> "toilet".equals(value(fragment, "placement")));

        change(fragment, "demolition_alert", false, "isPolice", 0);
        Host.await(() -> !checked(fragment, "demolition_alert"));
        // Sensitivity and the detection switch share isDetect: level 3 is stored as 3, and
        // switching detection off further down stores 0 in the same field.
        change(fragment, "human_movement_sensitivity_setting", "3", "isDetect", 3);
        Host.await(() -> "3".equals(value(fragment, "human_movement_sensitivity_setting")));
        change(fragment, "long_stay_reminder", false, "isStay", 0);
        assertFalse(fragment.findPreference("stay_time_setting").isVisible());
        change(fragment, "human_movement_detection", false, "isDetect", 0);
        assertFalse(fragment.findPreference("human_movement_sensitivity_setting").isVisible());
        assertFalse(fragment.findPreference("long_stay_reminder").isVisible());

        // values between the list's steps come back as the step above them, out of range as 20
        change(fragment, "low_power_warning_limit", "12", "lowBattery", 12);
        // The server keeps the raw 12, yet the list shows 10; likewise 17 shows as 15 and 0 shows
        // as 20. The shown step is therefore not always what is stored.
        Host.await(() -> "10".equals(value(fragment, "low_power_warning_limit")));
        change(fragment, "stay_time_setting", "17", "duration", 17);
        Host.await(() -> "15".equals(value(fragment, "stay_time_setting")));
        change(fragment, "stay_time_setting", "0", "duration", 0);
        Host.await(() -> "20".equals(value(fragment, "stay_time_setting")));

        // restore factory settings
        fragment.findPreference("restore_factory_settings").performClick();
        // The server restores only when a request carries factoryFlag, copying every factory value
        // back; name, isDetect and duration are checked as samples of that.
        confirm();
        Host.await(() -> "FrontDoor".equals(Host.cloud().settings().get("name")));
        assertEquals(2, Host.cloud().settings().get("isDetect"));
        assertEquals(15, Host.cloud().settings().get("duration"));
    }

    /**
     * The name dialog is opened and shown, then the activity is recreated. The test passes only if
     * a dialog with the edit field is showing again afterwards, so the dialog has to outlive the
     * old activity.
     */
    @Test
    public void theNameDialogComesBackWhenTheScreenIsMadeAgain() {
        Host.enter(new Intent());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsFragment fragment = (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.settings);
        Host.await(() -> fragment.findPreference("equipment_name").isVisible());
        fragment.findPreference("equipment_name").performClick();
        // Runs the queued main-thread work so the dialog is really showing before the recreate.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(android.R.id.edit));
    }

    @Test
    public void firmwareUpdate() {
        Host.enter(new Intent());
        Host.await(() -> DeviceInfo.deviceModel != null);
        SettingsFragment fragment = open();
        // The server's check reports a newer version when latestVersion differs from
        // currentVersion; confirming the dialog makes the server set isUpgrading to 1.
        fragment.findPreference("check_update").performClick();
        Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        confirm();
        Host.await(() -> ShadowToast.showedToast(fragment.getString(R.string.push_upgrade_success)));
        assertEquals(1, Host.cloud().device().get("isUpgrading"));
        // On the server the upgrade only sets isUpgrading, and the check still compares the same
        // two version fields.
        fragment.findPreference("check_update").performClick();
        Host.await(() -> ShadowToast.showedToast(fragment.getString(R.string.no_new_version)));
    }

    @Test
    public void unbindAndDeleteTheDevice() throws Exception {
        FirstActivity home = Host.enter(new Intent()).get();
        SettingsFragment fragment = open();
        Preference unbind = fragment.findPreference("unbind_and_delete_the_device");

        // A serial that the server does not know gets a 404 "no such device" answer, and the
        // delete_error toast is expected from that. The real serial is put back before the second
        // attempt.
        DeviceInfo.deviceId = "NOT-MINE";
        unbind.performClick();
        confirm();
        Host.await(() -> ShadowToast.showedToast(fragment.getString(R.string.delete_error)));
        DeviceInfo.deviceId = Host.cloud().serial();

        unbind.performClick();
        confirm();
        // Success finishes both the home activity and the settings activity, and the host also
        // receives a deleteDevice call carrying its own device id.
        Host.await(() -> ShadowToast.showedToast(fragment.getString(R.string.delete_success)) && home.isFinishing());
        assertTrue(Host.cloud().deleted());
        assertTrue(fragment.requireActivity().isFinishing());
        assertEquals("host-device-1", lastHostCall("deleteDevice").getString("deviceId"));
    }

    @Test
    public void vMallAndOtherSettings() {
        Host.enter(new Intent());
        SettingsFragment fragment = open();
        fragment.findPreference("vMall").performClick();
        Intent browser = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.vmall.com/", browser.getDataString());

        // Each sub-screen is a new SettingsActivity built from the intent that the click recorded,
        // hosting a different fragment in the same container.
        Fragment other = clickToScreen(fragment.findPreference("other"));
        assertTrue(other instanceof OtherFragment);

        PreferenceFragmentCompat information = (PreferenceFragmentCompat) clickToScreen(((OtherFragment) other).findPreference("device_information"));
        assertTrue(information instanceof DeviceInformationFragment);
        // String.valueOf turns a summary that is still null into "null" instead of throwing, so
        // polling can start before the data has loaded.
        Host.await(() -> "DB2024000001".contentEquals(String.valueOf(information.findPreference("equipment_serial_number").getSummary())));
        assertEquals("Video doorbell", information.findPreference("product_name").getSummary().toString());
        assertEquals("M01", information.findPreference("manufacture_id").getSummary().toString());

        PreferenceFragmentCompat network = (PreferenceFragmentCompat) clickToScreen(((OtherFragment) other).findPreference("device_network_information"));
        assertTrue(network instanceof DeviceNetworkInformationFragment);
        Host.await(() -> "HomeWiFi".contentEquals(String.valueOf(network.findPreference("wlan_name").getSummary())));
        assertEquals("-48", network.findPreference("rssi").getSummary().toString());

        Fragment about = clickToScreen(((OtherFragment) other).findPreference("about"));
        assertTrue(about instanceof AboutFragment);
        assertEquals(about.getString(R.string.about), ((SettingsActivity) about.requireActivity()).getSupportActionBar().getTitle());
    }

    /**
     * Clicks the preference and opens the settings screen that it starts.
     */
    private static Fragment clickToScreen(Preference preference) {
        preference.performClick();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(Host.app()).getNextStartedActivity()).setup().get();
        // Gives null if the new activity's R.id.settings container holds no fragment.
        return screen.getSupportFragmentManager().findFragmentById(R.id.settings);
    }
}
