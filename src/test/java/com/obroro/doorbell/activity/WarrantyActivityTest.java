/*
 * Robolectric tests of the warranty request form: field checks that each give their own toast, the
 * mainland mobile number rule in isChinaPhoneLegal, and a submission to the Host fake cloud that
 * is refused for a foreign device id and then accepted. The accepted request is read back from the
 * fake cloud's bills list so every posted field can be compared.
 */
package com.obroro.doorbell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.google.android.material.textfield.TextInputEditText;
import com.obroro.doorbell.Host;
import com.obroro.doorbell.R;
import com.obroro.doorbell.utils.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WarrantyActivityTest {

    @Test
    public void eachEmptyOrWrongFieldGivesItsToast() {
        WarrantyActivity activity = Robolectric.buildActivity(WarrantyActivity.class).setup().get();
        TextInputEditText name = activity.findViewById(R.id.name);
        // The name field is expected to stay empty after this text is set, so submit finds no
        // name.
        name.setText("Li Lei 3");
        assertEquals("", name.getText().toString());
        ((TextInputEditText) activity.findViewById(R.id.phone)).setText("12345678901");
        // The eleven-digit phone starting 12 fails the phone rule; with the empty name and no
        // description, one click gives exactly three toasts, one per field.
        activity.findViewById(R.id.submit).performClick();
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.check_name)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.check_phone_num)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.check_desc)));
    }

    @Test
    public void mainlandMobileRule() {
        // Worked cases: prefixes 139, 147, 181, 166 and 199 pass, 154 and 194 fail, and a
        // ten-digit number fails whatever its prefix.
        assertTrue(WarrantyActivity.isChinaPhoneLegal("13912345678"));
        assertTrue(WarrantyActivity.isChinaPhoneLegal("14712345678"));
        assertFalse(WarrantyActivity.isChinaPhoneLegal("15412345678"));
        assertTrue(WarrantyActivity.isChinaPhoneLegal("18112345678"));
        assertTrue(WarrantyActivity.isChinaPhoneLegal("16612345678"));
        assertTrue(WarrantyActivity.isChinaPhoneLegal("19912345678"));
        assertFalse(WarrantyActivity.isChinaPhoneLegal("19412345678"));
        assertFalse(WarrantyActivity.isChinaPhoneLegal("1391234567"));
    }

    @Test
    public void validRequestIsPosted() {
        Host.enter(new Intent());
        WarrantyActivity activity = Robolectric.buildActivity(WarrantyActivity.class).setup().get();
        ((TextInputEditText) activity.findViewById(R.id.name)).setText("李Lei");
        ((TextInputEditText) activity.findViewById(R.id.phone)).setText("13912345678");
        ((TextInputEditText) activity.findViewById(R.id.description)).setText("No sound");
        // a refusal from the server is told as such
        DeviceInfo.deviceId = "NOT-MINE";
        activity.findViewById(R.id.submit).performClick();
        Host.await(() -> ShadowToast.showedToast(activity.getString(R.string.submit_failure)));
        // The fake cloud's own serial is accepted, so the second submit succeeds and is stored
        // last in bills.
        DeviceInfo.deviceId = Host.cloud().serial();
        activity.findViewById(R.id.submit).performClick();
        Host.await(() -> ShadowToast.showedToast(activity.getString(R.string.submit_success)));
        JSONObject bill = Host.cloud().bills().get(Host.cloud().bills().size() - 1);
        assertEquals("李Lei", bill.getString("realName"));
        assertEquals("13912345678", bill.getString("phone"));
        assertEquals("No sound", bill.getString("description"));
        // deviceSerialId is expected to be the value just put in DeviceInfo.deviceId, the fake
        // cloud's serial.
        assertEquals("DB2024000001", bill.getString("deviceSerialId"));
    }
}
