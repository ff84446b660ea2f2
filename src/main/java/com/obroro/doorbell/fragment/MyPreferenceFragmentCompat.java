/*
 * Preference screens that extend this class open EditTextPreference dialogs through
 * MyEditTextPreferenceDialogFragmentCompat, keyed by the preference's key and targeting this
 * fragment. Every other preference type gets the default handling.
 */
package com.obroro.doorbell.fragment;

import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Shows the dialogs of EditTextPreferences through MyEditTextPreferenceDialogFragmentCompat.
 */
public abstract class MyPreferenceFragmentCompat extends PreferenceFragmentCompat {
    private static final String DIALOG_FRAGMENT_TAG = "MyPreferenceFragmentCompat.DIALOG";

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (!(preference instanceof EditTextPreference)) {
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        // A dialog already shown under this tag blocks a second one, such as one opened by two
        // quick taps.
        if (getParentFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
            return;
        }
        DialogFragment fragment = MyEditTextPreferenceDialogFragmentCompat
                .newInstance(preference.getKey());
        fragment.setTargetFragment(this, 0);
        fragment.show(getParentFragmentManager(), DIALOG_FRAGMENT_TAG);
    }
}
