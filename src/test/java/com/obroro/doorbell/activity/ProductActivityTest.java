/*
 * Checks that the product screen shows the product_parse string as its action-bar title and the
 * product_info string as its info text, with no server involved.
 */
package com.obroro.doorbell.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.obroro.doorbell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    @Test
    public void showsTheProductInfo() {
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class).setup().get();
        assertEquals(activity.getString(R.string.product_parse), activity.getSupportActionBar().getTitle());
        assertEquals(activity.getString(R.string.product_info), ((TextView) activity.findViewById(R.id.info)).getText().toString());
    }
}
