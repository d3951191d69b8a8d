/*
 * Dialog that edits a SeekBarPreference's integer value with a seek bar. onBindDialogView copies
 * the preference's bounds, range and value into static fields and places the bar.
 * onProgressChanged maps the bar position back to a value and shows it, and onDialogClosed writes
 * that value when the dialog is confirmed. Because the fields are static, every instance shares
 * them.
 */
package com.brasavex.beermeter;

import android.os.Bundle;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public final class SeekBarPreferenceDialogFragment extends PreferenceDialogFragmentCompat implements SeekBar.OnSeekBarChangeListener {

    private static int minValue, maxValue, seekBarMax, currentValue;
    private TextView currentValueView;

    public static SeekBarPreferenceDialogFragment newInstance(Preference preference) {
        SeekBarPreferenceDialogFragment seekBarPreferenceDialogFragment = new SeekBarPreferenceDialogFragment();
        Bundle args = new Bundle();
        // PreferenceDialogFragmentCompat uses this key to find the preference through its target
        // fragment, which SettingsFragment sets before showing the dialog.
        args.putString("key", preference.getKey());
        seekBarPreferenceDialogFragment.setArguments(args);
        return seekBarPreferenceDialogFragment;
    }

    @Override
    public final void onBindDialogView(View view) {
        super.onBindDialogView(view);

        DialogPreference preference = getPreference();
        if (preference instanceof SeekBarPreference) {
            SeekBarPreference seekBarPreference = (SeekBarPreference) preference;
            minValue = seekBarPreference.minValue;
            maxValue = seekBarPreference.maxValue;
            seekBarMax = seekBarPreference.seekRange;
            currentValue = seekBarPreference.value;

            String temp = String.format(Locale.US, "%d", minValue);
            ((TextView) view.findViewById(R.id.min_value)).setText(temp);

            temp = String.format(Locale.US, "%d", maxValue);
            ((TextView) view.findViewById(R.id.max_value)).setText(temp);

            SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar);

            seekBar.setMax(seekBarMax);

            // Maps the value onto 0..seekBarMax with integer division. For example, min 0, max
            // 200, range 100 and value 51 give progress 25. maxValue must differ from minValue, or
            // this divides by zero.
            int scaledValue = (currentValue - minValue) * seekBarMax / (maxValue - minValue);

            seekBar.setProgress(scaledValue);
            // The listener is attached after setProgress, so placing the bar does not overwrite
            // currentValue.
            seekBar.setOnSeekBarChangeListener(this);
            currentValueView = (TextView) view.findViewById(R.id.current_value);

            temp = String.format(Locale.US, "%d", currentValue);
            currentValueView.setText(temp);
        }
    }

    @Override
    public final void onDialogClosed(boolean save) {
        if (save) {
            DialogPreference preference = getPreference();
            if (preference instanceof SeekBarPreference) {
                SeekBarPreference seekBarPreference = (SeekBarPreference) preference;
                // Only a confirmed dialog stores the value; a cancelled one leaves the preference
                // unchanged.
                seekBarPreference.setValue(currentValue);
            }
        }
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This is the inverse of the mapping in onBindDialogView and also truncates. Progress 25
        // gives 200 * 25 / 100 + 0 = 50, so once the bar moves, a starting value of 51 can only
        // come back as a multiple of 2.
        currentValue = (maxValue - minValue) * progress / seekBarMax + minValue;
        String temp = String.format(Locale.US, "%d", currentValue);
        currentValueView.setText(temp);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

}
