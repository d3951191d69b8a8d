/*
 * Preferences screen built from R.xml.preferences. It opens the seek-bar dialog for
 * SeekBarPreference entries and shows a toast describing each watched setting when it changes
 * while the screen is resumed. Tapping the version number ten times, each tap within a second of
 * the last, shows a build timestamp in its summary for ten seconds. That tap state lives in the
 * fields below and is cleared by resetRunnable, which is posted on the handler.
 */
package com.brasavex.beermeter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    // Sequence of clicks on the version number will turn on the timestamp display
    private boolean versionShown = false;
    /**
     * Runs resetRunnable on the Looper of the thread that created the fragment.
     */
    private Handler handler = new Handler();
    private boolean tapSequenceActive;
    int tapCount = 0;
    /**
     * The first tap is not counted, and a sequence unlocks once tapCount reaches tapsRequired - 1,
     * so exactly ten taps are needed.
     */
    int tapsRequired = 10;
    /**
     * Both delays are in milliseconds: unlockDelay is how long the timestamp stays shown, and
     * tapTimeout is the longest allowed gap between taps.
     */
    int unlockDelay = 10000;
    int tapTimeout = 1000;

    /**
     * Runs either when a tap sequence times out or when the unlock period ends; only in the second
     * case is there a summary to restore.
     */
    Runnable resetRunnable = new Runnable() {
        @Override
        public final void run() {
            // End the tap sequence and hide the timestamp again
            tapSequenceActive = false;
            if (versionShown) {
                Preference preference;
                // If the version preference is not found, the summary and flag are left as they
                // are.
                if ((preference = findPreference("versionNumber")) != null) {
                    preference.setSummary("1.5.85 (18a4201)");
                    versionShown = false;
                }
            }
        }
    };

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.settingsBackground));
    }

    /**
     * Takes a version string and replaces the hexadecimal minute count between
     * the parentheses with a readable timestamp.
     *
     * @param baseVersion version string of the form "name (hex minutes)"
     * @return version with the timestamp, or baseVersion unchanged if it can't be parsed
     */
    private static String formatTimestamp(String baseVersion) {
        String resultVersion;
        try {
            // get the hexadecimal minute count between the parentheses
            int openParenIndex = baseVersion.indexOf('(', 0);
            int closeParenIndex = baseVersion.indexOf(')', openParenIndex);
            String tempDate = baseVersion.substring(openParenIndex + 1, closeParenIndex);

            // Convert radix 16 minutes (from version string) to milliseconds (Date object) to string
            long oldTimestamp = Long.parseLong(tempDate, 16) * 60000;
            // Formatting uses the device's default time zone. The rebuilt string keeps the text up
            // to and including '(' and drops anything after ')'.
            String timestamp = dateFormat.format(new Date(oldTimestamp));

            // Rebuild the version string
            resultVersion = baseVersion.substring(0, openParenIndex + 1) + timestamp + ")";
        } catch (Exception e){
            // something went wrong
            resultVersion = baseVersion;
        }
        return resultVersion;
    }

    // Date format for human version
    private static SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyMMdd-HHmm", Locale.US);

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // While the timestamp is shown, taps are ignored until resetRunnable clears versionShown.
        if (!versionShown) {
            if (!tapSequenceActive) {
                // On the first tap, arm the timeout and start counting from zero.
                handler.postDelayed(resetRunnable, tapTimeout);
                tapCount = 0;
                tapSequenceActive = true;
            } else {
                // Pre-increment means taps two through ten raise tapCount to 1 through 9, so the
                // tenth tap reaches tapsRequired - 1.
                if (++tapCount >= tapsRequired - 1) {
                    // Fully unlocked
                    tapSequenceActive = false;
                    handler.removeCallbacks(resetRunnable);
                    // Swaps the short tap timeout for the longer unlock period, after which the
                    // timestamp is hidden again.
                    handler.postDelayed(resetRunnable, unlockDelay);
                    String version = formatTimestamp("1.5.85 (18a4201)");
                    preference.setSummary(version);
                    versionShown = true;
                } else {
                    // Need more taps, this is reset after each one
                    handler.removeCallbacks(resetRunnable);
                    // Each tap pushes the timeout back, so every gap between taps must stay under
                    // tapTimeout.
                    handler.postDelayed(resetRunnable, tapTimeout);
                }
            }
        }
        return true;
    }


    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String preferenceScreenName) {
        Preference preference;
        // The preference manager must already be set; calling this earlier fails at once.
        if (getPreferenceManager() == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            // Inflates the whole preferences XML each time; preferenceScreenName then selects a
            // nested screen from it.
            PreferenceScreen preferenceScreen = getPreferenceManager().inflateFromResource(getPreferenceManager().getContext(), R.xml.preferences, null);
            if (preferenceScreenName != null) {
                preference = preferenceScreen.findPreference(preferenceScreenName);
                if (!(preference instanceof PreferenceScreen)) {
                    throw new IllegalArgumentException("Preference object with key " + preferenceScreenName + " is not a PreferenceScreen");
                }
            } else {
                preference = preferenceScreen;
            }

            PreferenceScreen preferenceScreen2 = (PreferenceScreen)preference;
            // A different screen is swapped in only after the old one gets onDetached, and the
            // binding is posted once however often this runs; the same screen changes nothing.
            setPreferenceScreen(preferenceScreen2);

            // Add an extra tap listener to the version number if we've found it
            Preference versionPref = findPreference("versionNumber");
            if (versionPref != null){
                versionPref.setOnPreferenceClickListener(this);
                versionPref.setSummary("1.5.85 (18a4201)");
            }
        }
    }

    @Override
    public final void onDisplayPreferenceDialog(Preference preference) {
        // The base class handles only its own dialog preference types, so SeekBarPreference gets
        // this fragment's dialog. Making this fragment the target lets the dialog find the
        // preference using its key argument.
        if (preference instanceof SeekBarPreference) {
            DialogFragment dialog = SeekBarPreferenceDialogFragment.newInstance(preference);
            dialog.setTargetFragment(this, 0);
            // Shown under the same tag the support library uses for its own preference dialogs.
            dialog.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so toasts appear only while the screen is
        // resumed.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        // Drops any pending reset so it cannot run after the fragment is paused.
        handler.removeCallbacks(resetRunnable);
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);
        if (preference instanceof SeekBarPreference) {
            preference.setTitle(preference.getTitle());
        }
        // Keys not listed in the switch leave the message empty, so no toast is shown.
        String message = "";
        switch (key) {
            case "triggerAmplitude":
                message = getString(R.string.prefTriggerLevelSetting, sharedPreferences.getInt("triggerAmplitude", 0));
                break;
            case "triggerWindow":
                message = getString(R.string.prefTriggerWidthSetting, sharedPreferences.getInt("triggerWindow", 0));
                break;
            case "calOffsetInt":
                message = getString(R.string.prefCalOffsetSetting, sharedPreferences.getInt("calOffsetInt", 0));
                break;
            case "instructionsMode":
                // Missing booleans default to true for instructionsMode and agcMode, and to false
                // for the other switches.
                message = getString(sharedPreferences.getBoolean("instructionsMode", true)?R.string.prefInstructionsModeOn:R.string.prefInstructionsModeOff);
                break;
            case "logListMode":
                message = getString(sharedPreferences.getBoolean("logListMode", false)?R.string.prefLogListModeOn:R.string.prefLogListModeOff);
                break;
            case "splashScreenMode":
                message = getString(sharedPreferences.getBoolean("splashScreenMode", false)?R.string.prefSplashScreenOn:R.string.prefSplashScreenOff);
                break;
            case "agcMode":
                // Also copies the flag into MainActivity's static field, so code reading it sees
                // the change without rereading preferences.
                MainActivity.agcMode = sharedPreferences.getBoolean("agcMode", true);
                message = getString(sharedPreferences.getBoolean("agcMode", true)?R.string.prefAgcModeOn:R.string.prefAgcModeOff);
                break;
        }

        if (!message.isEmpty()) {
            // The toast uses the application context, which requires getActivity() to be non-null
            // here.
            Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

}
