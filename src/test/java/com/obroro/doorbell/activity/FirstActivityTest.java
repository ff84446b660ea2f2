/*
 * Robolectric tests of the doorbell home screen: entry through the host plugin with a forwarded
 * second screen, the device-state readout fed by the Host fake cloud, the privacy guide dialog,
 * and navigation from tiles, menu and up arrow. Each test builds its own activity, either through
 * Host.enter with the given extras or through Robolectric.buildActivity directly. Results are then
 * read back from shared singletons and statics such as the host control stub's recorded calls,
 * HttpUtils' authorization and the DeviceInfo fields.
 */
package com.obroro.doorbell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.huawei.smarthome.plugin.communicate.HostRemoteControlManager;
import com.obroro.doorbell.Host;
import com.obroro.doorbell.R;
import com.obroro.doorbell.utils.DeviceInfo;
import com.obroro.doorbell.utils.HttpUtils;
import com.obroro.doorbell.utils.WebSocketUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstActivityTest {

    @Test
    public void pluginEntryGetsTheHostTokenAndOpensTheSecondActivity() throws Exception {
        // Source 1 and secondActivity ask the entry to forward straight to ClickActivity; url is a
        // JSON array text, and the forwarded intent is expected to carry only its single element,
        // without brackets or quotes.
        Intent extras = new Intent().putExtra("source", 1).putExtra("secondActivity", ClickActivity.class.getName())
                .putExtra("url", "[\"http://127.0.0.1:8092/files/live.flv\"]");
        FirstActivity activity = Host.enter(extras).get();
        boolean notification = false;
        // Every call recorded by the host control stub is scanned in any order: each
        // getThirdPartyAt call must carry access-1, and at least one setNotification call with
        // enable 1 must appear among them.
        for (JSONObject call : HostRemoteControlManager.getInstance().calls()) {
            if (call.getString("functionName").equals("getThirdPartyAt")) {
                assertEquals("access-1", call.getString("accessId"));
            }
            notification |= call.getString("functionName").equals("setNotification") && call.getInt("enable") == 1;
        }
        assertTrue(notification);
        // The token obtained from the host ends up as a bearer authorization in the HttpUtils
        // singleton.
        assertTrue(HttpUtils.getInstance().authorization.startsWith("bearer "));
        Intent second = shadowOf(activity).getNextStartedActivity();
        assertEquals(ClickActivity.class.getName(), second.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8092/files/live.flv", second.getStringExtra("url"));
    }

    @Test
    public void homePageShowsTheDeviceState() {
        FirstActivity activity = Host.enter(new Intent()).get();
        // Device info arrives asynchronously, so the test waits until the audio path, phone, model
        // and battery text are all filled before asserting any of them.
        Host.await(() -> DeviceInfo.pushAudioPath.length() > 0 && DeviceInfo.phoneNum != null && DeviceInfo.deviceModel != null
                && ((TextView) activity.findViewById(R.id.battery)).length() > 0);
        assertEquals(activity.getString(R.string.device_online), ((TextView) activity.findViewById(R.id.device_status)).getText());
        assertEquals("86%", ((TextView) activity.findViewById(R.id.battery)).getText().toString());
        assertEquals(activity.getString(R.string.on), ((TextView) activity.findViewById(R.id.people_detect)).getText());
        assertEquals("DB-100", DeviceInfo.deviceModel);
        assertEquals("1.0.3", DeviceInfo.deviceVersion);
        assertEquals("13800138000", DeviceInfo.phoneNum);
        assertEquals("/audio/DB2024000001", DeviceInfo.pushAudioPath);

        // the privacy guide: accepting stores the version and shows the home page
        assertEquals(View.GONE, activity.findViewById(R.id.mainPage).getVisibility());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.await(() -> true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainPage).getVisibility());
        // The default of 1 passed to getInt means the assertion fails unless accepting the guide
        // really wrote 2.
        assertEquals(2, activity.getSharedPreferences("versionCode", 0).getInt("versionCode", 1));

        // The fake cloud switches the device offline at 40% battery; the wait keys on the battery
        // text, and only then is the status text checked.
        Host.cloud().setDeviceState(0, 40);
        Host.await(() -> "40%".contentEquals(((TextView) activity.findViewById(R.id.battery)).getText()));
        assertEquals(activity.getString(R.string.device_offline), ((TextView) activity.findViewById(R.id.device_status)).getText());
        // Puts the fake cloud back to online at 86%, the values this test's earlier assertions
        // expect.
        Host.cloud().setDeviceState(1, 86);
    }

    @Test
    public void tilesMenuAndUpArrow() {
        FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();
        // Tiles and the screens they must open are paired by index, so both arrays must keep the
        // same length and order.
        int[] tiles = {R.id.history_whole, R.id.realtime_whole, R.id.msg_whole, R.id.info_whole, R.id.fix_whole};
        Class<?>[] screens = {HistoryActivity.class, RealTimeActivity.class, MessageActivity.class, ProductActivity.class, WarrantyActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            activity.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(activity).clickMenuItem(R.id.menu_setting);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The up arrow is expected to finish the screen rather than start another.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusingThePrivacyGuideCloses() {
        WebSocketUtils.destroyWebSocket(); // standalone: no long connection is open
        WebSocketUtils.bReconnect = true;
        ActivityController<FirstActivity> controller = Robolectric.buildActivity(FirstActivity.class).setup();
        FirstActivity activity = controller.get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Finishing may follow queued work, so the test waits for it instead of asserting at once,
        // then destroys the controller.
        Host.await(activity::isFinishing);
        controller.destroy();
    }
}
