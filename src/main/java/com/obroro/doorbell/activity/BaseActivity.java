/*
 * Every screen extends this class. onCreate adapts the density before the superclass sets anything
 * up and registers the activity in MyApplication's stack, and onDestroy removes it again. Both
 * setContentView overloads wire the layout's toolbar afterwards, because the toolbar can only be
 * found once the content is set. The toolbar's home item is routed to onBackPressed.
 */
package com.obroro.doorbell.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obroro.doorbell.R;
import com.obroro.doorbell.application.MyApplication;
import com.obroro.doorbell.utils.ToolbarDelegate;
import com.obroro.doorbell.utils.UiAdapter;

/**
 * Base of every screen: adapts the density, puts the layout's toolbar in as the action bar with
 * an up arrow that goes back, and keeps the activity stack that MyApplication reads.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the density is already set when this activity's views are
        // created.
        UiAdapter.setCustomDensity(this, getApplication());
        super.onCreate(savedInstanceState);
        MyApplication.pushActivityStack(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initToolbar();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Layouts without an R.id.toolbar view are left as they are.
        if (toolbar != null) {
            new ToolbarDelegate(this, toolbar);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        MyApplication.removeActivityStack(this);
        super.onDestroy();
    }
}
