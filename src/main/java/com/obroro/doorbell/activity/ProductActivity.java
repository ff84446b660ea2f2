/*
 * Shows a single screen that sets its title and fills one text view with fixed product information
 * taken from string resources.
 */
package com.obroro.doorbell.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.obroro.doorbell.R;

public class ProductActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        initView();
    }

    private void initView() {
        setTitle(getString(R.string.product_parse));

        TextView textView = findViewById(R.id.info);
        textView.setText(getString(R.string.product_info));
    }
}
