package com.obroro.doorbell.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.material.textfield.TextInputEditText;
import com.obroro.doorbell.R;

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
        name.setText("Li Lei 3");
        assertEquals("", name.getText().toString());
        ((TextInputEditText) activity.findViewById(R.id.phone)).setText("12345678901");
        activity.findViewById(R.id.submit).performClick();
        assertEquals(3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.check_name)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.check_phone_num)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.check_desc)));
    }

    @Test
    public void mainlandMobileRule() {
        assertTrue(WarrantyActivity.isChinaPhoneLegal("13912345678"));
        assertTrue(WarrantyActivity.isChinaPhoneLegal("14712345678"));
        assertFalse(WarrantyActivity.isChinaPhoneLegal("15412345678"));
        assertFalse(WarrantyActivity.isChinaPhoneLegal("18112345678"));
        assertFalse(WarrantyActivity.isChinaPhoneLegal("1391234567"));
    }
}
