/*
 * A single settings screen hosts one of five fragments, chosen by an int extra. The static start
 * methods are the entry points, and each sets that extra; onCreate reads it and places the
 * matching fragment, with its title, in R.id.settings.
 */
package com.obroro.doorbell.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obroro.doorbell.R;
import com.obroro.doorbell.fragment.AboutFragment;
import com.obroro.doorbell.fragment.DeviceInformationFragment;
import com.obroro.doorbell.fragment.DeviceNetworkInformationFragment;
import com.obroro.doorbell.fragment.OtherFragment;
import com.obroro.doorbell.fragment.SettingsFragment;

public class SettingsActivity extends BaseActivity {

    /**
     * Intent extra key whose int value selects which fragment onCreate shows.
     */
    private static final String ARG_SHOW_SETTINGS="show_settings";

    /**
     * Values for that extra; 0, or any value not listed, shows SettingsFragment.
     */
    private static final int EXTRA_SHOW_SETTING_DEFAULT=0;
    private static final int EXTRA_SHOW_SETTING_OTHER=1;
    private static final int EXTRA_SHOW_SETTING_DEVICE_INFORMATION=2;
    private static final int EXTRA_SHOW_SETTING_DEVICE_NETWORK_INFORMATION=3;
    private static final int EXTRA_SHOW_SETTING_ABOUT=4;


    /**
     * 其他设置
     * @param context
     */
    public static void startOtherSettingsActivity(Context context) {
        final Intent intent = new Intent(context, SettingsActivity.class);
        // Each launcher differs only in the value it puts under the shared key, so adding a new
        // page means a new constant, a new launcher and a new case in onCreate.
        intent.putExtra(SettingsActivity.ARG_SHOW_SETTINGS, EXTRA_SHOW_SETTING_OTHER);
        context.startActivity(intent);
    }


    /**
     * 设备信息
     * @param context
     */
    public static void startDeviceInformationActivity(Context context) {
        final Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(SettingsActivity.ARG_SHOW_SETTINGS, EXTRA_SHOW_SETTING_DEVICE_INFORMATION);
        context.startActivity(intent);
    }

    /**
     * 设备网络信息
     * @param context
     */
    public static void startDeviceNetworkInformationActivity(Context context) {
        final Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(SettingsActivity.ARG_SHOW_SETTINGS, EXTRA_SHOW_SETTING_DEVICE_NETWORK_INFORMATION);
        context.startActivity(intent);
    }

    /**
     * 关于系统
     * @param context
     */
    public static void startAboutActivity(Context context) {
        final Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra(SettingsActivity.ARG_SHOW_SETTINGS, EXTRA_SHOW_SETTING_ABOUT);
        context.startActivity(intent);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The fragment is placed only on first creation; after recreation, the fragment manager
        // restores the one already there instead of replacing it with a new instance.
        if (savedInstanceState == null) {
            // A missing extra reads as 0, which selects the default page.
            final int show_settings = getIntent().getIntExtra(ARG_SHOW_SETTINGS, EXTRA_SHOW_SETTING_DEFAULT);

            switch (show_settings) {

                // This page shares the general settings title with the default page but shows
                // OtherFragment.
                case EXTRA_SHOW_SETTING_OTHER:
                    setTitle(R.string.title_activity_settings);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.settings, new OtherFragment())
                            .commit();
                    break;
                case EXTRA_SHOW_SETTING_DEVICE_INFORMATION:
                    setTitle(R.string.device_information);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.settings, new DeviceInformationFragment())
                            .commit();
                    break;


                case EXTRA_SHOW_SETTING_DEVICE_NETWORK_INFORMATION:
                    setTitle(R.string.device_network_information);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.settings, new DeviceNetworkInformationFragment())
                            .commit();
                    break;
                case EXTRA_SHOW_SETTING_ABOUT:
                    setTitle(R.string.about);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.settings, new AboutFragment())
                            .commit();
                    break;






                // The default value falls through to the default case, so explicit 0 and unknown
                // values are handled the same way.
                case EXTRA_SHOW_SETTING_DEFAULT:

                default:
                    setTitle(R.string.title_activity_settings);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.settings, new SettingsFragment())
                            .commit();
                    break;
            }
        }
    }



}
