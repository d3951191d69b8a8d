/*
 * Each test builds real activities with Robolectric, drives them through clicks and preference
 * writes, and checks what lands in default shared preferences, toasts, started intents, WebView
 * content or files under MainActivity.appDir. The main looper is idled after clicks so that posted
 * fragment and dialog work has run before anything is read. The last test uses MeasureTest's
 * static helpers to produce a log before a setting changes.
 */
package com.brasavex.beermeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The lookup gives null if no fragment was added under this tag, and every caller dereferences
     * the result straight away.
     */
    static PreferenceFragmentCompat settings(PreferenceActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("my_preference_fragment");
    }

    @Test
    public void seekBarDialogStoresTheLevelAndToastsIt() {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        Preference level = settings(activity).findPreference("triggerAmplitude");
        // The title carries the current level, so reading it before and after the dialog shows the
        // change reached the summary UI.
        assertEquals("Trigger level (15%)", level.getTitle().toString());

        level.performClick();
        // Showing a DialogFragment commits a fragment transaction that runs later, so without
        // idling the tag lookup below finds nothing.
        shadowOf(Looper.getMainLooper()).idle();
        // This tag is the one the support PreferenceFragmentCompat uses for the dialogs it opens.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        ((SeekBar) dialog.getDialog().findViewById(R.id.seek_bar)).setProgress(25);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive-button handling posts its work, so the looper is idled again before
        // preferences, toast and title are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Progress 25 is expected to be stored as 30, so the dialog does not store the raw seek
        // bar progress.
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(activity).getInt("triggerAmplitude", 0));
        assertEquals("Trigger level set to 30%", ShadowToast.getTextOfLatestToast());
        assertEquals("Trigger level (30%)", level.getTitle().toString());
    }

    @Test
    public void mailZipsTheRecordingsAndLogs() throws Exception {
        // The two files written below share one name stem and differ only in extension, and the
        // mail is expected to split them into separate zips.
        Robolectric.buildActivity(MainActivity.class).setup();
        Files.write(new File(MainActivity.appDir, "231114-221320.wav").toPath(), new byte[]{1});
        Files.write(new File(MainActivity.appDir, "231114-221320.log").toPath(), new byte[]{2});
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        settings(activity).findPreference("sendMail").performClick();

        // The started activity wraps the send intent, which is carried in its EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The string form of the list also fixes the order: the log zip comes before the wav zip.
        assertEquals("[logfiles.zip, wavfiles.zip]", String.valueOf(attached.stream().map(Uri::getLastPathSegment).toList()));
        assertTrue(new File(MainActivity.appDir, "wavfiles.zip").length() > 0);
    }

    @Test
    public void legalScreenShowsTheChosenText() {
        ShowLegalAndPrivacyActivity activity = Robolectric.buildActivity(ShowLegalAndPrivacyActivity.class).setup().get();
        // Setup leaves a list dialog open, and position 1 is its second entry.
        ListView picker = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        picker.performItemClick(null, 1, 1);

        // The shadow records the data passed to loadDataWithBaseURL, so the page can be checked
        // without rendering it.
        String page = shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
        // The page is the failure message, so a failing run prints what was actually loaded.
        assertTrue(page, page.contains("<h2>Privacy policy</h2>"));
    }

    @Test
    public void changedSettingRewritesTheLastLog() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MeasureTest.feed(500);
        MeasureTest.measure(main, 1);
        // commit writes synchronously, so the new value is stored before the pause and resume
        // below.
        PreferenceManager.getDefaultSharedPreferences(main.get()).edit().putInt("triggerAmplitude", 30).commit();
        // The rewrite is expected at this pause and resume, not at the moment the preference is
        // written.
        main.pause().resume();

        // Index 0 throws if no log file was written.
        File log = MeasureTest.files(".log")[0];
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("\nLevel: 30%\n"));
    }
}
