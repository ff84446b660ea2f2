/*
 * Makes the given toolbar the activity's support action bar as soon as the delegate is built, and
 * shows the up arrow when an action bar results; getToolbar hands back that same toolbar.
 */
package com.obroro.doorbell.utils;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class ToolbarDelegate {

    private final AppCompatActivity mAppCompatActivity;
    private final Toolbar toolbar;

    public ToolbarDelegate(AppCompatActivity mAppCompatActivity, Toolbar toolbar) {
        this.mAppCompatActivity = mAppCompatActivity;
        this.toolbar = toolbar;
        setUpToolbar();
    }

    private void setUpToolbar() {
        mAppCompatActivity.setSupportActionBar(toolbar);
        ActionBar actionBar = mAppCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    public Toolbar getToolbar() {
        return toolbar;
    }
}
