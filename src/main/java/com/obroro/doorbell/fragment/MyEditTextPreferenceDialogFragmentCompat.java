/*
 * Edit-text preference dialog that builds its own bottom-anchored AlertDialog instead of the
 * library's default one. onCreateDialog creates the dialog from the preference's title and button
 * texts, inflates and binds the editor view through the base class hooks, and shows it. It then
 * restyles the buttons and the window, with the soft keyboard forced open. Both buttons use this
 * fragment as their listener, so the base class still handles which button was pressed and saves
 * the text.
 */
package com.obroro.doorbell.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.DialogPreference;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;

import com.obroro.doorbell.R;
import com.obroro.doorbell.utils.UiAdapter;

public class MyEditTextPreferenceDialogFragmentCompat extends EditTextPreferenceDialogFragmentCompat {

    private DialogPreference mPreference;

    public static MyEditTextPreferenceDialogFragmentCompat
    newInstance(String key) {
        MyEditTextPreferenceDialogFragmentCompat fragment = new MyEditTextPreferenceDialogFragmentCompat();
        Bundle b = new Bundle(1);
        // The base preference dialog fragment looks up its preference from the "key" argument, so
        // this name has to stay "key".
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    // Public and without arguments, so the system can create it again; the preference is found by
    // its key.
    public MyEditTextPreferenceDialogFragmentCompat() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity context = getActivity();
        // Kept in a field so the preference is fetched once and reused for all the builder's
        // texts.
        mPreference = getPreference();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(mPreference.getTitle())
                .setPositiveButton(mPreference.getPositiveButtonText(), this)
                .setNegativeButton(mPreference.getNegativeButtonText(), this);

        // With a layout, the editor view is bound (which loads the current text) and used; without
        // one, only the preference's dialog message is shown.
        View contentView = onCreateDialogView(context);
        if (contentView != null) {
            onBindDialogView(contentView);
            builder.setView(contentView);
        } else {
            builder.setMessage(mPreference.getDialogMessage());
        }
        onPrepareDialogBuilder(builder);
        final AlertDialog dialog = builder.create();
        // show is called here because AlertDialog creates its buttons only when shown; getButton
        // would return null before this.
        dialog.show();

        // Give both buttons equal weight so they share the row
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // One params object is shared by both buttons, so both get weight 10 and the two always
        // split the row equally.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
        params.weight = 10;
        positiveButton.setLayoutParams(params);
        negativeButton.setLayoutParams(params);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = UiAdapter.dip2px(330);
        // With BOTTOM gravity, y is the offset up from the bottom edge; both 330 and 50 pass
        // through UiAdapter.dip2px before use.
        layoutParams.y = UiAdapter.dip2px(50);
        window.setAttributes(layoutParams);
        // Forces the soft keyboard open as the dialog appears, so the text can be edited right
        // away.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        window.setBackgroundDrawableResource(R.drawable.dialog_background);
        return dialog;
    }
}
