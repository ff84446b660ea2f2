/*
 * Loads R.xml.other_preferences and makes three of its entries, found by key, open their own
 * activities through SettingsActivity's start methods. The same keys appear in both
 * onCreatePreferences and onPreferenceClick, so a new entry needs both.
 */
package com.obroro.doorbell.fragment;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.obroro.doorbell.R;
import com.obroro.doorbell.activity.SettingsActivity;

/**
 * Other settings: device information, device network information and about, each its own screen.
 */
public class OtherFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.other_preferences, rootKey);
        for (String key : new String[]{"device_information", "device_network_information", "about"}) {
            Preference preference = findPreference(key);
            // A key missing from the XML is skipped rather than causing a failure.
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Only keyed preferences get this listener, which matters because a switch on a null
        // String throws.
        switch (preference.getKey()) {
            case "device_information":
                SettingsActivity.startDeviceInformationActivity(requireContext());
                return true;
            case "device_network_information":
                SettingsActivity.startDeviceNetworkInformationActivity(requireContext());
                return true;
            case "about":
                SettingsActivity.startAboutActivity(requireContext());
                return true;
            // Returning false leaves any other preference to its default click handling.
            default:
                return false;
        }
    }
}
