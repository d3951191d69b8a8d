/*
 * Records audio, finds the dominant frequency inside a calibrated band and shows it as a level.
 * The screen uses either an instructions layout or a result layout, chosen by a preference. A
 * button click sets demoMode and the countdowns, then checkPermissionsAndStart and startRecording
 * open the microphone and start a RecordingThread. That thread reports back through recordHandler,
 * where msg.arg2 selects listening, detection, progress, completion or abort. On completion the
 * handler transforms 4096 samples, stores the peak frequency in levels[0], writes .wav and .log
 * files unless in demo mode, and shows the result here or in ResultActivity. Tables from
 * loadDataFiles and SharedPreferences settings feed the analysis, and the buttons stay disabled
 * until the license callback reports success.
 */
package com.brasavex.beermeter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calveto.obfuscation.Listener;
import com.calveto.obfuscation.a_2;
import com.calveto.obfuscation.c;
import com.calveto.obfuscation.k;
import com.brasavex.DspUtils;
import com.brasavex.FileUtils;
import com.brasavex.PrefixSuffixFilter;
import com.brasavex.RecordingThread;
import com.brasavex.ScreenOrientation;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = "MainActivity";
    /**
     * Read from the "instructionsMode" preference in onResume, default true. It selects the main
     * layout (btnStart, btnDemo, btnReview) or the show_result layout (showResult* views), and so
     * which view ids updateButtons and bannerRotator address.
     */
    public static boolean instructionsMode;
    /**
     * From the "logListMode" preference; openReviewList opens ReviewListActivity when true and
     * ViewPagerActivity otherwise.
     */
    public static boolean logListMode;
    /**
     * Loaded from the "temperature" preference with defaultTemperature as fallback, and written
     * back in onDestroy.
     */
    public static float temperature;
    /**
     * Set by the start and demo buttons; in demo mode no files are written, the calibration offset
     * is ignored when showing a result, and a beep plays during listening.
     */
    public static boolean demoMode;
    /**
     * Time of the last detection, taken from RecordingThread or parsed from the newest log in
     * onResume; its formatted text heads the result.
     */
    public static Date measureDate;
    public static boolean externalStorageReadable;
    public static boolean showBanner;
    /**
     * Time of the last banner change; onResume uses it so the rotation keeps its 10 s period
     * across pauses.
     */
    public static long bannerTimestamp;
    public static int bannerIndex;
    /**
     * Path of the current recording without extension; ".wav" and ".log" are appended to it, and
     * onResume reuses it to rewrite the log after a settings change.
     */
    private static String recordingBaseName;
    /**
     * Neighbour search range in FFT bins, converted from Hz in loadDataFiles.
     */
    private static int searchWindowMin;
    private static int searchWindowMax;
    /**
     * Lower and upper fractions of the band peak that clamp the detection threshold in the
     * reading-done branch.
     */
    private static double minRatio;
    private static double maxRatio;
    private static double thresholdScale;
    private static double noiseScale;
    /**
     * loadDataFiles may replace these from the calibration table before loadSettings reads the
     * preferences, so the table values act as defaults only where no preference is stored.
     */
    private static int defaultTriggerAmplitude = 15;
    private static int defaultTriggerWindow = 75;
    private static float defaultTemperature = 68.0f;
    private static String appVersion;
    private static String mainTitle;
    private static String displayUnits;
    /**
     * Demo flag of the result currently on screen; onResume skips loading the latest log while it
     * is true, and an abort restores demoMode from it.
     */
    private static boolean previousDemoMode;
    /**
     * Set in onActivityResult before a restart so the following onResume leaves the buttons as
     * startRecording set them instead of calling updateButtons.
     */
    private static boolean pendingReturn = false;
    /**
     * True once the shown result has a log file at recordingBaseName; onResume rewrites that log
     * when settings or calibration change.
     */
    private static boolean resultLogged;
    /**
     * Threshold passed with hannWindow to DspUtils.applyInterpolatedWeights; loaded from the
     * calibration table.
     */
    private static double filterThreshold;
    private static float[] hannWindow;
    /**
     * Set when any spectrum bin of the last analysis is NaN; stored in the log report.
     */
    private static boolean hasNaN;
    /**
     * Stream volume saved in onDestroy under "soundLevel" and applied on the next onCreate.
     */
    private static int soundLevel;
    /**
     * Passed to updateButtons as the demo-enable flag and gates the listening beep; nothing in
     * this class changes it.
     */
    private static boolean measureEnabled = true;
    /**
     * Directory for .wav and .log files and the "test" subfolder: the external files directory
     * when storage is readable, else internal storage.
     */
    public static File appDir;
    /**
     * Analysis band in Hz; the peak search is limited to bins between these, and calibration is
     * only offered for results inside the band.
     */
    public static double lowFrequency;
    public static double highFrequency;
    /**
     * True when the last result came from a test .wav rather than the microphone; passed to
     * ResultActivity.buildResultText.
     */
    public static boolean testFileMode;
    /**
     * True when onCreate found .wav files in the test folder; each analysis then uses the next one
     * in sorted order instead of the recorded samples.
     */
    public static boolean hasTestFiles;
    public static String testFileName = "";
    /**
     * Whole-number offset from "calOffsetInt" applied when scaling a level for display, except in
     * demo mode.
     */
    public static float calibrationOffset;
    public static float humidity;
    public static float pressure;
    public static boolean agcMode;
    public static int triggerAmplitude;
    public static int triggerWindow;
    /**
     * Only element 0 is written here: the detected frequency in Hz, or 0 when nothing has been
     * measured yet.
     */
    public static float[] levels = new float[3];
    /**
     * Drawables cycled by bannerRotator; bannerIndex indexes this array.
     */
    public static int[] bannerImages = new int[]{R.drawable.banner2, R.drawable.banner4, R.drawable.banner1};
    // Salt for the license obfuscator
    private static final byte[] obfuscationSalt = new byte[]{
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19
    };
    /**
     * Runtime permissions to request; onCreate trims it to RECORD_AUDIO alone from API level 19
     * on.
     */
    static String[] permissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public boolean externalStorageWritable;
    /**
     * Poll counter and limit, both reset by updateButtons; pollRunnable stops once retryCount
     * reaches maxRetries.
     */
    int retryCount;
    int maxRetries;
    /**
     * maxVolume is the music stream maximum and is also passed as the SoundPool play volume;
     * originalVolume is restored in onDestroy.
     */
    private int maxVolume;
    private int originalVolume;
    /**
     * View id of whichever review button the current layout has, so pollRunnable can update it
     * without knowing the layout.
     */
    private int reviewButtonId;
    /**
     * Last license state given to updateButtons; the review button needs it as well as an existing
     * log.
     */
    private boolean startEnabled;
    private Listener licenseCallback;
    private k licenseChecker;
    private c licenseManager;
    private String errorMessage;
    private Handler uiHandler;
    private ActionBar actionBar;
    private View mainLayout;
    /**
     * Listening messages left before the attempt times out: 20 for a measurement, 6 for a demo.
     */
    private int countdown;
    private SoundPool soundPool;
    /**
     * Maps positions in soundResIds to the ids SoundPool.load returned.
     */
    private SparseArray<Integer> soundIds;
    /**
     * Listening messages left before the demo beep; zero means no beep.
     */
    private int beepCountdown;
    /**
     * Position in soundResIds of the next beep; kept across configuration changes by
     * onSaveInstanceState.
     */
    private int soundIndex;
    private AudioManager audioManager;
    ProgressDialog measureDialog;
    ProgressDialog readDialog;
    AlertDialog alertDialog;

    private AudioRecord audioRecord = null;
    private RecordingThread recordingThread = null;
    /**
     * 0 when idle, 1 while recording. startRecording does nothing unless it is 0, and the
     * completion and abort branches reset it.
     */
    private int recordingState = 0;
    /**
     * Next entry of testFiles to analyse; wraps to 0 after the last.
     */
    private int testFileIndex = 0;

    private File[] testFiles = null;
    private String soundIndexKey = "soundIndex";
    Random random = new Random();

    /**
     * Beep sounds; the SoundPool is sized to this array and soundIndex wraps at its length.
     */
    private int[] soundResIds = {
            R.raw.glass17, R.raw.glass14, R.raw.glass12, R.raw.glass10, R.raw.glass08, R.raw.glass07,
            R.raw.glass06, R.raw.glass03
    };

    /**
     * Runs bannerRotator; its callbacks are removed in onPause.
     */
    Handler bannerHandler = new Handler();

    /**
     * findViewById returns null for an id not in the current layout, so callers must pick ids that
     * match instructionsMode.
     */
    private void setButtonEnabled(int id, boolean isEnabled) {
        View button = findViewById(id);
        button.setEnabled(isEnabled);
    }

    /**
     * Runs pollRunnable; cleared in onPause.
     */
    private Handler pollHandler = new Handler();
    /**
     * Becomes true only through the license callback or saved instance state; every start, demo,
     * calibrate and review button is gated by it.
     */
    private boolean licenseOk = false;
    private String licenseStateKey = "licenseState";

    /**
     * Sets the button states for whichever layout is showing, then starts polling the review
     * button. Example: in result mode with lowFrequency 300 and levels[0] 250, calibrate stays
     * disabled even when licensed, because 250 lies outside the band.
     */
    private void updateButtons(boolean demoEnabled, boolean licenseOk) {
        if (instructionsMode) {
            setButtonEnabled(R.id.btnStart, licenseOk);
            setButtonEnabled(R.id.btnDemo, demoEnabled & licenseOk);
            reviewButtonId = R.id.btnReview;
        } else {
            setButtonEnabled(R.id.showResultStart, licenseOk);
            setButtonEnabled(R.id.showResultDemo, demoEnabled & licenseOk);
            reviewButtonId = R.id.showResultReview;

            // The non-short-circuit | evaluates all three tests; calibration needs a real
            // measurement inside the band.
            if (demoMode | levels[0] < lowFrequency | levels[0] > highFrequency) {
                setButtonEnabled(R.id.showResultCalibrate, false);
            } else {
                setButtonEnabled(R.id.showResultCalibrate, licenseOk);
            }
        }

        startEnabled = licenseOk;

        // Review needs a license and at least one .log in appDir.
        setButtonEnabled(reviewButtonId, startEnabled & (countFiles(appDir, ".log") > 0));

        // Resets the poll so it runs ten times, at 0 ms and then every 250 ms (about 2.25 s in
        // all), catching log files that appear after this call.
        retryCount = 0;
        maxRetries = 10;

        if (licenseOk)
            pollHandler.postDelayed(pollRunnable, 0);
    }

    /**
     * Rotates the banner every 10 s. It reschedules itself first, so the rotation continues even
     * when loading a drawable throws.
     */
    Runnable bannerRotator = new Runnable() {
        @Override
        public void run() {
            bannerHandler.postDelayed(this, 10000);
            bannerTimestamp = System.currentTimeMillis();

            ImageView bannerView;

            if (instructionsMode)
                bannerView = (ImageView) findViewById(R.id.banner);
            else
                bannerView = (ImageView) findViewById(R.id.showResultBanner);

            try {
                // Advance with wrap-around: with three images, index 2 becomes 0.
                bannerIndex = ++bannerIndex >= bannerImages.length ? 0 : bannerIndex;

                bannerView.setImageDrawable(getResources().getDrawable(bannerImages[bannerIndex]));
            } catch (Resources.NotFoundException exception) {
            }
        }
    };

    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Same rule as in updateButtons, re-evaluated because log files can be written while
            // the screen is shown.
            setButtonEnabled(reviewButtonId, startEnabled & (countFiles(appDir, ".log") > 0));

            // retryCount starts at 0 from updateButtons, so reposting happens for counts 1 through
            // 9 and stops after the tenth run.
            if (++retryCount < maxRetries)
                pollHandler.postDelayed(this, 250);
        }
    };

    /**
     * Builds a plain-text ACTION_SEND intent for the share menu. The body is the app info string,
     * a blank line, then the store link built from the package name.
     */
    public static Intent createShareIntent(Context context) {
        String subject = context.getString(R.string.prefShareSubject);
        String info = context.getString(R.string.app_info);
        String download = context.getString(R.string.market_download) + " " +
                context.getString(R.string.googlePlayRoot) + context.getPackageName();

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // Opens the chosen target as a separate document task.
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, info + "\n" + "\n" + download + "\n");

        return sharingIntent;
    }

    /**
     * Copies four settings from preferences into the static fields and reports whether any
     * changed, so onResume can decide whether to rewrite the current log. Missing keys fall back
     * to true for AGC and to defaultTriggerAmplitude, defaultTriggerWindow and defaultTemperature.
     */
    private static boolean loadSettings(SharedPreferences preferences) {
        boolean isChanged = false;

        boolean agc = true;
        agc = preferences.getBoolean("agcMode", agc);

        if (agcMode != agc) {
            agcMode = agc;
            isChanged = true;
        }

        int amplitude = defaultTriggerAmplitude;
        amplitude = preferences.getInt("triggerAmplitude", amplitude);

        if (triggerAmplitude != amplitude) {
            triggerAmplitude = amplitude;
            isChanged = true;
        }

        int window = preferences.getInt("triggerWindow", defaultTriggerWindow);

        if (triggerWindow != window) {
            triggerWindow = window;
            isChanged = true;
        }

        float temperatureValue = defaultTemperature;

        temperatureValue = preferences.getFloat("temperature", temperatureValue);

        // Exact float comparison, so any stored change, however small, counts.
        if (temperature != temperatureValue) {
            temperature = temperatureValue;
            isChanged = true;
        }

        return isChanged;
    }

    /**
     * Returns 0 when listFiles returns null, which it does when the directory does not exist or
     * cannot be read.
     */
    private static int countFiles(File directory, String extension) {
        File[] collection = directory.listFiles(new PrefixSuffixFilter(extension));
        int count = 0;

        if (collection != null)
            count = collection.length;

        return count;
    }

    /**
     * Moves a float "calOffset" to the int key "calOffsetInt", then loads the offset into
     * calibrationOffset and reports whether it changed. Example: a stored 2.6 becomes 3 through
     * Math.round and the float key is removed, so the migration runs only once.
     */
    private static boolean loadCalibration(SharedPreferences preferences) {
        /** See if it exists as the upgrade path. */
        if (preferences.contains("calOffset")) {
            float calOffset = 0;

            try {
                calOffset = preferences.getFloat("calOffset", calOffset);
            } finally {
                // Save as an int and remove the old float value, even when reading it failed.
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("calOffset");
                editor.putInt("calOffsetInt", Math.round(calOffset));
                editor.apply();
            }
        }

        float offset = 0;
        boolean isChanged = false;

        // The stored int is widened back to float; the default 0 applies when no offset was ever
        // saved.
        offset = preferences.getInt("calOffsetInt", (int)offset);

        if (offset != calibrationOffset) {
            calibrationOffset = offset;
            isChanged = true;
        }

        return isChanged;
    }

    /**
     * Uses getPackageInfo only as a probe: NameNotFoundException means the package is absent, and
     * the returned info is discarded.
     */
    private boolean isPackageInstalled(String packageName) {
        boolean isInstalled = true;
        PackageManager packageManager = getPackageManager();

        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException exception) {
            isInstalled = false;
        }

        return isInstalled;
    }

    /**
     * @param source String containing HTML to be converted to text for display
     * @return Formatted text
     */
    private static Spanned fromHtml(String source) {
        Spanned result;

        // Api level 24 introduces FROM_HTML_MODE_LEGACY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            result = Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        else
            result = Html.fromHtml(source);

        return result;
    }

    /**
     * Renders levels[0] as text and a tank image in the result layout, and needs that layout and
     * actionBar in place. The scaled level is clamped to the range from 0 to the last entry of
     * ResultActivity.thresholds: -5 shows as 0, and anything above the last threshold shows as
     * that threshold.
     */
    private void showResult(boolean setTitle) {
        float offset = calibrationOffset;

        if (demoMode)
            offset = 0.0f;

        // Demo results are scaled without the calibration offset.
        double adjustedWeight = ResultActivity.scaleLevel(levels, offset);

        if (adjustedWeight < 0)
            adjustedWeight = 0;

        if (adjustedWeight > ResultActivity.thresholds[ResultActivity.thresholds.length - 1])
            adjustedWeight = ResultActivity.thresholds[ResultActivity.thresholds.length - 1];

        // Remembers which kind of result is now on screen, for onResume and the abort path.
        previousDemoMode = demoMode;

        // keep the title when nothing has been measured yet
        if (!(setTitle & levels[0] == 0.0f)) {
            if (demoMode)
                actionBar.setTitle(R.string.demoTitle);
            else
                actionBar.setTitle(R.string.resultTitle);
        }

        // measureDate must be non-null here; onResume and the reading-done branch set it before
        // this method runs.
        String result = FillRecord.dateFormat.format(measureDate) + "\n";

        result += ResultActivity.buildResultText(this, testFileMode, levels[0], offset,
                adjustedWeight, getString(R.string.not_detected));

        TextView content = (TextView) findViewById(R.id.textShowResult);
        content.setText(result);

        BitmapDrawable drawable = ResultActivity.renderTankForLevel(getApplicationContext(), levels[0], adjustedWeight);

        ImageView imageView = (ImageView) findViewById(R.id.showResultTankImage);
        imageView.setImageDrawable(drawable);
    }

    /**
     * Static accessors expose the shared measurement state without needing an instance.
     */
    public static float[] getLevels() {
        return levels;
    }

    /**
     * Returns a new two-element array {low, high} in Hz on each call.
     */
    public static double[] getFrequencyRange() {
        return new double[]{lowFrequency, highFrequency};
    }

    public static boolean isInstructionsMode() {
        return instructionsMode;
    }

    public static boolean isDemoMode() {
        return demoMode;
    }

    public static boolean isTestFileMode() {
        return testFileMode;
    }

    /**
     * Binds only the instructions-layout buttons; onResume binds the result-layout buttons itself.
     */
    private void bindButtons() {
        findViewById(R.id.btnStart).setOnClickListener(clickListener);
        findViewById(R.id.btnDemo).setOnClickListener(clickListener);
        findViewById(R.id.btnReview).setOnClickListener(clickListener);
    }

    /**
     * One listener serves both layouts; each case covers the matching ids from both.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.banner:
                case R.id.showResultBanner:
                    // Opens the store page of the advertised package, then finishes this activity.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.googleMarketRoot) + getString(R.string.bbqPackage))));
                    finish();
                    break;

                case R.id.showResultStart:
                case R.id.btnStart:
                    demoMode = false;
                    // A measurement allows 20 listening messages before timing out, and plays no
                    // beep.
                    countdown = 20;
                    checkPermissionsAndStart();
                    break;

                case R.id.showResultCalibrate:
                    // Disabled at once so a second tap cannot start two activities; updateButtons
                    // re-enables it on resume.
                    findViewById(R.id.showResultCalibrate).setEnabled(false);
                    startActivity(new Intent(MainActivity.this, CalibrateActivity.class));
                    break;

                case R.id.showResultReview:
                case R.id.btnReview:
                    View showResultReviewButton = findViewById(v.getId());
                    // Same guard against double taps before the review activity starts.
                    showResultReviewButton.setEnabled(false);
                    openReviewList();
                    break;

                case R.id.showResultDemo:
                case R.id.btnDemo:
                    demoMode = true;
                    // A demo beeps on the third listening message and times out after six.
                    beepCountdown = 3;
                    countdown = 6;
                    checkPermissionsAndStart();
                    break;
            }
        }
    };

    /**
     * Both review screens use request code 1, so onActivityResult can reopen the list when the
     * result code is 6.
     */
    private void openReviewList() {
        if (logListMode) {
            startActivityForResult(new Intent(this, ReviewListActivity.class), 1);
        } else
            startActivityForResult(new Intent(this, ViewPagerActivity.class), 1);
    }

    /**
     * Opens the microphone, shows the listening dialog, disables the buttons and starts a new
     * RecordingThread that reports to recordHandler. The recordingState check keeps a second tap
     * from opening a second AudioRecord. When the recorder did not initialise, it is released, the
     * orientation is restored and the state stays 0.
     */
    private void startRecording() {
        if (recordingState == 0) {
            audioRecord = RecordingThread.createAudioRecord(agcMode);

            try {
                // A failure here is only logged; the getState check below decides whether to go
                // on.
                audioRecord.startRecording();
            } catch (IllegalStateException exception) {
                exception.printStackTrace();
            }

            // Locking the orientation keeps a rotation from recreating the activity mid-recording;
            // every exit path restores savedOrientation.
            ScreenOrientation.lockOrientation(this);

            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                // showDialog creates the dialog through onCreateDialog, which assigns
                // measureDialog, so it must run before measureDialog is used.
                showDialog(Listening_Dialog_Id);
                measureDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                measureDialog.setMessage(getString(R.string.progressInitializing));
                measureDialog.setCancelable(true);

                recordingState = 1;
                Log.i("BeerMeter", String.format(Locale.US, "Start Recording - %d", soundIndex));
                // Passing false disables every button while recording.
                updateButtons(measureEnabled, false);

                // An older thread that is still running is told to finish, so only the new one
                // drives the handler.
                if (recordingThread != null)
                    recordingThread.state = RecordingThread.stateFinished;

                // trigger window in milliseconds converted to samples at 8 kHz
                recordingThread = new RecordingThread(recordHandler, triggerWindow * 8000 / 1000,
                        triggerAmplitude, hasTestFiles);
                // The window argument is in samples: the default 75 ms gives 75 * 8000 / 1000 =
                // 600.
                recordingThread.start();
            } else {
                audioRecord.release();
                audioRecord = null;
                setRequestedOrientation(ScreenOrientation.savedOrientation);
            }

            // In the result layout the old value and tank image are cleared at once, even when the
            // recorder failed.
            if (!instructionsMode) {
                TextView valueView = (TextView) findViewById(R.id.textShowResult);
                valueView.setText("");

                Drawable tankImage = getResources().getDrawable(R.drawable.nottank);

                ImageView tankView = (ImageView) findViewById(R.id.showResultTankImage);
                tankView.setImageDrawable(tankImage);
            }
        }
    }

    /**
     * In instructions mode the result goes to ResultActivity with request code 0; otherwise it is
     * drawn here and the buttons are re-enabled.
     */
    private void showMeasurement() {
        if (instructionsMode) {
            startActivityForResult(new Intent(this, ResultActivity.class), 0);
            return;
        }

        showResult(false);
        updateButtons(measureEnabled, licenseOk);
    }

    /**
     * Managed dialog ids shared by showDialog, removeDialog and onCreateDialog.
     */
    private static final int Listening_Dialog_Id = 0;
    private static final int Reading_Dialog_Id = 1;
    private static final int Unlicensed_Dialog_Id = 2;
    private static final int Server_Dialog_Id = 3;
    private static final int Error_Dialog_Id = 4;

    @SuppressLint("HandlerLeak")
    private Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg2) {
                case 1: // listening
                    if (demoMode)
                        measureDialog.setMessage(getString(R.string.progressListeningDemo));
                    else
                        measureDialog.setMessage(getString(R.string.progressListening));

                    // Each listening message uses one tick; the message after countdown reaches 0
                    // closes the dialog and stops the thread, which counts as a timeout. Example:
                    // a measurement starts at 20, so the 21st message ends it.
                    if (countdown > 0)
                        --countdown;
                    else if (countdown == 0) {
                        removeDialog(Listening_Dialog_Id);
                        recordingThread.state = RecordingThread.stateFinished;
                    }

                    // Only a demo sets beepCountdown, so the sound plays on the third message and
                    // soundIndex moves on, wrapping after the eighth sound.
                    if (measureEnabled && beepCountdown != 0) {
                        if (--beepCountdown == 0) {
                            soundPool.play(soundIds.get(soundIndex), maxVolume, maxVolume, 1, 0, 1f);

                            soundIndex++;
                            soundIndex = soundIndex < soundResIds.length ? soundIndex : 0;
                        }
                    }
                    break;

                case 2: // signal detected
                    // Detection swaps the spinner for the horizontal reading dialog.
                    removeDialog(Listening_Dialog_Id);
                    showDialog(Reading_Dialog_Id);
                    break;

                case 3: // reading progress
                    readDialog.setProgress(msg.arg1);
                    break;

                case 4: // reading done
                    readDialog.setProgress(100);
                    removeDialog(Reading_Dialog_Id);
                    // The spinner is reopened, and is not cancellable, while the analysis below
                    // runs.
                    showDialog(Listening_Dialog_Id);
                    measureDialog.setCancelable(false);
                    measureDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    measureDialog.setMessage(getString(R.string.progressCalculating));

                    // The recorded window; it is replaced below by a test file when hasTestFiles
                    // is set.
                    double[] inData = RecordingThread.getLastWindow();
                    measureDate = RecordingThread.getDetectionTime();
                    testFileMode = false;
                    testFileName = "";

                    if (hasTestFiles) {
                        // Test files are used in sorted order and cycle: with three files, the
                        // fourth measurement reads the first again.
                        File nextFile = testFiles[testFileIndex++];

                        if (testFileIndex >= testFiles.length)
                            testFileIndex = 0;

                        inData = FileUtils.readWavSamples(nextFile);

                        testFileName = nextFile.getName();
                        int length = testFileName.length();
                        // Drops the four-character ".wav" extension: "tone.wav" gives "tone".
                        testFileName = testFileName.substring(0, length - 4);
                        recordingBaseName = FileUtils.resolvePath(appDir, testFileName);
                        testFileMode = true;
                    } else
                        recordingBaseName = FileUtils.resolveDatedPath(appDir, measureDate);

                    resultLogged = false;

                    if (!demoMode) {
                        // Recordings are kept only for real measurements; the 15 passed to
                        // pruneFiles is the .wav limit.
                        FileUtils.writeWav(inData, recordingBaseName + ".wav");

                        FileUtils.pruneFiles(appDir, 15, ".wav");
                    }

                    // Only the first 4096 samples are analysed, so the window must hold at least
                    // that many.
                    double[] fftInput = new double[4096];

                    for (int fi = 0; fi < 4096; fi++)
                        fftInput[fi] = inData[fi];

                    // The samples are weighted with the Hann table before the FFT; the result
                    // holds real and imaginary parts in alternating slots.
                    double[] complexOut = DspUtils.fft(DspUtils.applyInterpolatedWeights(fftInput, hannWindow, filterThreshold));
                    double[] magnitude = new double[2048];

                    double re;
                    double im;

                    // Magnitude of each of the 2048 bins up to half the sample rate, divided by
                    // the 4096-point length.
                    for (int k = 0; k < 2048; k++) {
                        re = complexOut[2 * k];
                        im = complexOut[2 * k + 1];
                        magnitude[k] = Math.sqrt(re * re + im * im) / 4096.0;
                    }

                    hasNaN = false;

                    // The non-short-circuit | keeps scanning every bin; any NaN sets the flag for
                    // the report.
                    for (int h = 0; h < 2048; h++)
                        hasNaN = hasNaN | Double.isNaN(magnitude[h]);

                    // strongest bin over the whole spectrum
                    int pos = DspUtils.findPeakIndex(magnitude, 1, 2048, DspUtils.mean(magnitude, 1, 2048), false);
                    // pos stays at this global peak when the band test below fails.
                    double max = magnitude[pos];

                    // bins are 1.953125 Hz wide
                    int fbeg = (int) (lowFrequency / 1.953125);
                    int fend = (int) (highFrequency / 1.953125);
                    double avg = DspUtils.mean(magnitude, fbeg, fend); // each recording requires a fresh average
                    // Strongest bin inside the band, found with the band average as its floor.
                    double peak = magnitude[DspUtils.findPeakIndex(magnitude, fbeg, fend, avg, false)];

                    // The band is analysed further only when its peak exceeds one hundredth of the
                    // global peak: with a global peak of 0.5, the band peak must pass 0.005.
                    if (peak > max / 100) {
                        double threshold = thresholdScale * avg;
                        // Clamps the scaled average into the range from minRatio*peak to
                        // maxRatio*peak: with peak 1.0, minRatio 0.2 and maxRatio 0.6, a threshold
                        // of 0.1 becomes 0.2 and 0.9 becomes 0.6.
                        threshold = threshold < minRatio * peak ? minRatio * peak
                                : threshold > maxRatio * peak ? maxRatio * peak : threshold;
                        // pos is chosen again inside the band, now against the clamped threshold
                        // instead of the band average.
                        pos = DspUtils.findPeakIndex(magnitude, fbeg, fend, threshold, true);
                        double noise = noiseScale * avg;
                        // Strongest bin from searchWindowMin to searchWindowMax bins below pos,
                        // and likewise above, each against the noise floor.
                        int pos1 = DspUtils.findPeakIndex(magnitude, pos - searchWindowMax, pos - searchWindowMin, noise, false);
                        int pos2 = DspUtils.findPeakIndex(magnitude, pos + searchWindowMin, pos + searchWindowMax, noise, false);
                        // On a tie the lower candidate pos1 wins.
                        int np = magnitude[pos2] > magnitude[pos1] ? pos2 : pos1;

                        // Only a lower neighbour closer than searchWindowMax replaces pos: with
                        // pos 200, a window of 5 to 20 bins and np 188, pos becomes 188, while an
                        // np of 212 is ignored.
                        if (Math.abs(np - pos) < searchWindowMax & np < pos)
                            pos = np;
                    }

                    // Converts the bin index to Hz: bin 200 gives 390.625 Hz.
                    levels[0] = pos * 1.953125F;

                    if (!demoMode) {
                        // The report holds the level with the current calibration, environment and
                        // trigger settings; onResume rewrites it with the same arguments when
                        // those change.
                        FileUtils.writeReport(recordingBaseName + ".log", measureDate, levels,
                                calibrationOffset, temperature, pressure, humidity,
                                appVersion, mainTitle, displayUnits, hasNaN,
                                triggerAmplitude, triggerWindow, agcMode);
                        // The 100 passed to pruneFiles is the .log limit.
                        FileUtils.pruneFiles(appDir, 100, ".log");
                        resultLogged = true;
                    }

                    removeDialog(Listening_Dialog_Id);

                    // Null-checked because audioRecord may already have been released; it is freed
                    // before the result is shown.
                    if (null != audioRecord) {
                        audioRecord.stop();
                        audioRecord.release();
                        audioRecord = null;
                    }

                    recordingState = 0;
                    setRequestedOrientation(ScreenOrientation.savedOrientation);

                    // Runs last, so the result is drawn with recordingState back at 0 and the
                    // orientation restored.
                    showMeasurement();
                    break;

                case 6: // aborted or timed out
                    removeDialog(Listening_Dialog_Id);

                    String message;

                    // countdown is 0 only after the timeout path in the listening branch ran, so a
                    // non-zero value means the attempt ended earlier, as an abort.
                    if (demoMode) {
                        if (countdown != 0)
                            message = getString(R.string.demo_abort);
                        else
                            message = getString(R.string.demo_timeout);
                    } else {
                        if (countdown != 0)
                            message = getString(R.string.measure_abort);
                        else
                            message = getString(R.string.measure_timeout);
                    }

                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                    if (null != audioRecord) {
                        audioRecord.stop();
                        audioRecord.release();
                        audioRecord = null;
                    }

                    if (recordingThread.isAlive())
                        recordingThread.state = RecordingThread.stateFinished;

                    recordingState = 0;
                    setRequestedOrientation(ScreenOrientation.savedOrientation);
                    // Clears any pending demo beep.
                    beepCountdown = 0;

                    if (!instructionsMode) {
                        // Restores the kind of result shown before the attempt and redraws it,
                        // keeping the title when nothing has been measured.
                        demoMode = previousDemoMode;
                        showResult(true);
                    }

                    updateButtons(measureEnabled, licenseOk);
                    break;
            }
        }
    };

    /**
     * Starts recording. On API level 23 and later the run-time permissions are checked first and
     * requested when missing, in which case recording is not started.
     */
    public final void checkPermissionsAndStart() {
        // Below API level 23 permissions are granted at install time, so recording starts
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.i(TAG, "Checking run-time permissions.");

            int writeStatus = PackageManager.PERMISSION_GRANTED;
            int audioStatus = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                writeStatus = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so OR-ing the two statuses
            // gives a non-zero value when either is denied.
            if ((audioStatus | writeStatus) != PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "Analyze permissions have NOT been granted. Requesting permissions.");

                // When the system asks for a rationale, the request is made only after the user
                // taps Allow; Deny just closes the dialog and nothing starts.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) |
                        (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                & Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                        ) {
                    Log.i(TAG, "Displaying contacts permission rationale to provide additional context.");

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setTitle(getString(R.string.permissions_request_dialog_title));
                    builder.setMessage(getString(R.string.permissions_rationale));
                    builder.setCancelable(false);

                    builder.setPositiveButton(getString(R.string.button_allow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    permissions, 0);
                        }
                    });

                    builder.setNegativeButton(getString(R.string.button_deny), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    // Display the dialog.
                    builder.show();
                } else
                    ActivityCompat.requestPermissions(this, permissions, 0);
            } else {
                Log.i(TAG, "Permissions have already been granted. Starting recording.");
                // Only this path starts recording. After a request is granted the user has to tap
                // the button again, because onRequestPermissionsResult only shows a toast.
                startRecording();
            }
        } else
            startRecording();
    }

    /**
     * Sets up the storage directory, the license check, the data files, the settings and the sounds.
     *
     * @param savedInstanceState saved data in case the app was interrupted.
     */
    @Override
    @SuppressLint("UseSparseArrays")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String state = Environment.getExternalStorageState();

        // MEDIA_MOUNTED allows reading and writing; MEDIA_MOUNTED_READ_ONLY allows only reading.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalStorageWritable = externalStorageReadable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            externalStorageWritable = false;
            externalStorageReadable = true;
        } else
            externalStorageWritable = externalStorageReadable = false;

        // appDir is chosen by readability alone.
        if (externalStorageReadable)
            appDir = getExternalFilesDir(null);
        else
            appDir = getFilesDir();

        // Set up for the license server check
        uiHandler = new Handler();

        String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Results arrive in LicenseCallback, which sets licenseOk and reaches the UI through
        // uiHandler or showDialog.
        licenseCallback = new LicenseCallback();

        licenseChecker = new k(MainActivity.this,
                new a_2(obfuscationSalt, getPackageName(), deviceId));

        licenseManager = new c(MainActivity.this, licenseChecker,
                "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // appVersion starts empty so that either the version name or "Unknown" is appended; it
        // goes into every log report.
        try {
            appVersion = "";

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion += pInfo.versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            appVersion += "Unknown";
        }

        mainTitle = getString(R.string.mainTitle);
        displayUnits = getString(R.string.display_units);

        // Any .wav in the "test" subfolder replaces microphone data during analysis; mkdirs
        // creates the folder so that files can be added.
        File testDirectory = new File(appDir, "/test");

        testDirectory.mkdirs();

        testFiles = testDirectory.listFiles(new PrefixSuffixFilter(".wav"));
        hasTestFiles = false;

        // countFiles lists the folder again; testFiles is non-null whenever that count is
        // positive.
        if (countFiles(testDirectory, ".wav") > 0) {
            Arrays.sort(testFiles);
            hasTestFiles = true;
        }

        // From API level 19 on, only RECORD_AUDIO is requested; copyOf keeps just the first entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            permissions = Arrays.copyOf(permissions, 1);

        // A fresh start runs the license check; after a configuration change the saved state is
        // reused instead.
        if (savedInstanceState == null) {
            licenseOk = false;
            licenseManager.a(licenseCallback);
        } else
            licenseOk = savedInstanceState.getBoolean(licenseStateKey);

        // Must run before loadSettings, so the defaults from the calibration table apply where no
        // preference exists.
        loadDataFiles();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        loadSettings(preferences);
        loadCalibration(preferences);

        // One stream per sound so each can play; the returned ids are kept by position.
        soundPool = new SoundPool(soundResIds.length, AudioManager.STREAM_MUSIC, 0);
        soundIds = new SparseArray<>();

        for (int idx = 0; idx < soundResIds.length; idx++)
            soundIds.put(idx, soundPool.load(this, soundResIds[idx], 1));

        // A fresh start begins at the first sound; otherwise the saved position is restored.
        if (savedInstanceState == null) {
            soundIndex = random.nextInt(soundResIds.length);
            soundIndex = 0;
        } else
            soundIndex = savedInstanceState.getInt(soundIndexKey);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The music stream is set to the saved level, or to its maximum on the first run, and
        // restored in onDestroy; the volume keys then adjust this stream.
        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        soundLevel = preferences.getInt("soundLevel", maxVolume);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, soundLevel, 0);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ResultActivity.initBitmaps(this);

        // The banner starts at the first image with a full 10 s before its first change.
        bannerTimestamp = System.currentTimeMillis();
        bannerIndex = 0;

        // Shows the instructions layout first; onResume replaces it when instructions mode is off.
        loadInstructions();
        bindButtons();
    }

    /**
     * Builds the managed dialogs on demand. removeDialog discards them, so each showDialog after a
     * removal creates a new instance and reassigns measureDialog, readDialog or alertDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case Listening_Dialog_Id:
                measureDialog = new ProgressDialog(this);
                measureDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Cancelling marks the recording thread finished.
                measureDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (recordingThread != null)
                            recordingThread.state = RecordingThread.stateFinished;
                    }
                });

                return measureDialog;

            case Reading_Dialog_Id:
                readDialog = new ProgressDialog(this);
                readDialog.setProgress(0);
                // The horizontal bar is driven from the reading-progress message, from 0 to 100.
                readDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                readDialog.setMessage(getString(R.string.progressReading));
                readDialog.setCancelable(true);
                readDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (recordingThread != null)
                            recordingThread.state = RecordingThread.stateFinished;
                    }
                });

                return readDialog;

            case Unlicensed_Dialog_Id:
                alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Application Not Licensed");
                alertDialog.setMessage("Please download the latest release.");
                alertDialog.setCancelable(false);

                // Download opens the store page for this package and finishes; both buttons
                // restore the orientation that the license callback locked.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.download), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.googlePlayRoot) + getPackageName()));
                        setRequestedOrientation(ScreenOrientation.savedOrientation);
                        startActivity(marketIntent);
                        finish();
                    }
                });

                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_quit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setRequestedOrientation(ScreenOrientation.savedOrientation);
                        finish();
                    }
                });

                return alertDialog;

            case Server_Dialog_Id:
                alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("License Server Not Found");
                alertDialog.setMessage(String.format(Locale.US, "Retries: %d", licenseChecker.a));
                alertDialog.setCancelable(false);

                // The server and error dialogs only re-enable the UI; posting through uiHandler
                // runs updateButtons after the click handler returns.
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setRequestedOrientation(ScreenOrientation.savedOrientation);
                                updateButtons(measureEnabled, licenseOk);
                            }
                        });
                    }
                });

                return alertDialog;

            case Error_Dialog_Id:
                alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Application Error");
                alertDialog.setMessage(errorMessage);
                alertDialog.setCancelable(false);

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setRequestedOrientation(ScreenOrientation.savedOrientation);
                                updateButtons(measureEnabled, licenseOk);
                            }
                        });
                    }
                });

                return alertDialog;
        }

        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        MenuItem shareItem = menu.findItem(R.id.action_share);

        ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);

        // The share item is hidden when no ShareActionProvider is attached to it.
        if (shareActionProvider != null) {
            shareActionProvider.setShareHistoryFileName("share_history.xml");
            shareActionProvider.setShareIntent(createShareIntent(this));
        } else
            shareItem.setVisible(false);

        return true;
    }

    /**
     * Manage the final events in the application close out.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Null-checked because this method also runs when onCreate did not get as far as creating
        // licenseManager.
        if (licenseManager != null)
            licenseManager.a();

        soundPool.release();
        soundPool = null;

        // Saves the volume the user ended with as soundLevel before restoring the volume found at
        // start; the temperature is saved alongside it.
        soundLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("temperature", temperature);
        editor.putInt("soundLevel", soundLevel);
        editor.apply();
    }

    /**
     * Manage the most common option events.
     *
     * @param item Button item the user selected
     * @return always true
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, including ones other than settings.
        if (item.getItemId() == R.id.menu_settings) {
            Intent intent = new Intent(MainActivity.this, PreferenceActivity.class);
            startActivity(intent);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops any recording and all scheduled runnables while paused; onResume schedules the
        // banner and the polling again.
        if (recordingThread != null)
            recordingThread.state = RecordingThread.stateFinished;

        pollHandler.removeCallbacks(pollRunnable);
        bannerHandler.removeCallbacks(bannerRotator);
        recordHandler.removeCallbacks(recordingThread);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Request code 0 is the one checkPermissionsAndStart uses.
        if (requestCode == 0) {
            Log.i(TAG, "Received response for contact permissions request.");

            // All of the requested permissions need to be granted.
            if (checkAllPermissions(grantResults))
                Toast.makeText(this, R.string.permissions_available_analyze, Toast.LENGTH_SHORT).show();
            else {
                Log.i(TAG, "Contacts permissions were NOT granted.");
                Toast.makeText(this, R.string.permissions_not_granted, Toast.LENGTH_SHORT).show();
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Were all of the grantResults == PERMISSION_GRANTED
     *
     * @param grantResults results from the permissions request
     * @return true if there are results and all are granted
     */
    private boolean checkAllPermissions(int[] grantResults) {
        // An empty result array, as delivered when the request is interrupted, counts as not
        // granted.
        boolean hasPermissions = false;

        if (grantResults.length > 0)
            hasPermissions = true;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                hasPermissions = false;
                break;
            }
        }

        return hasPermissions;
    }


    /**
     * Update the display for new units or new results.
     */
    @Override
    public void onResume() {
        super.onResume();
        ImageView bannerView;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Both loaders always run, because the compound |= does not short-circuit.
        boolean dataChanged = loadCalibration(preferences);
        dataChanged |= loadSettings(preferences);
        instructionsMode = preferences.getBoolean("instructionsMode", true);
        logListMode = preferences.getBoolean("logListMode", false);

        // A logged result is rewritten when calibration or settings changed, so the log matches
        // what is now displayed.
        if (dataChanged && resultLogged) {
            FileUtils.writeReport(recordingBaseName + ".log", measureDate, levels,
                    calibrationOffset, temperature, pressure, humidity,
                    appVersion, mainTitle, displayUnits, hasNaN,
                    triggerAmplitude, triggerWindow, agcMode);
            FileUtils.pruneFiles(appDir, 100, ".log");
        }

        if (instructionsMode) {
            loadInstructions();
            bindButtons();
            bannerView = (ImageView) findViewById(R.id.banner);
            // The instructions layout shows no result, so there is no log to rewrite later.
            resultLogged = false;
        } else {
            if (!previousDemoMode) { // load the most recent log
                File[] logFiles = appDir.listFiles(new PrefixSuffixFilter(".log"));

                if (logFiles != null) {
                    if (logFiles.length > 0) {
                        // sort in descending order
                        Arrays.sort(logFiles, Collections.reverseOrder());

                        // Reverse name order puts the greatest file name first; its frequency and
                        // date become the shown result.
                        String[] fields = FillRecord.readFields(logFiles[0]);
                        levels[0] = (float) FillRecord.parseFrequency(fields);
                        measureDate = FillRecord.parseDate(fields);

                        String fileName = logFiles[0].getName();
                        int fp = fileName.length();
                        // Strips ".log" so the base name matches the one used for the .wav and
                        // .log writes.
                        recordingBaseName = FileUtils.resolvePath(appDir, fileName.substring(0, fp - 4));
                        resultLogged = true;
                    } else {
                        // With no logs, 0 marks that nothing has been measured, which keeps the
                        // title and disables calibration.
                        levels[0] = 0.0f;
                        measureDate = new Date();
                    }
                }
            }

            // The layout is rebuilt on every resume, so the listeners are attached again here.
            setContentView(R.layout.show_result);
            mainLayout = findViewById(R.id.main_layout);
            actionBar = getSupportActionBar();

            findViewById(R.id.showResultStart).setOnClickListener(clickListener);
            findViewById(R.id.showResultDemo).setOnClickListener(clickListener);
            findViewById(R.id.showResultCalibrate).setOnClickListener(clickListener);
            findViewById(R.id.showResultReview).setOnClickListener(clickListener);

            showResult(true);
            bannerView = (ImageView) findViewById(R.id.showResultBanner);
        }

        // The banner is shown only while the advertised package is not installed.
        showBanner = !isPackageInstalled(getString(R.string.bbqPackage));

        if (showBanner) {
            bannerView.setOnClickListener(clickListener);
            bannerView.setImageDrawable(getResources().getDrawable(bannerImages[bannerIndex]));

            // Keeps the 10 s rhythm across pauses: 4 s since the last change gives a 6 s delay,
            // and anything past 10 s gives 0.
            long newDelay = 10000 - (System.currentTimeMillis() - bannerTimestamp);
            newDelay = newDelay < 0 ? 0 : newDelay;
            bannerHandler.postDelayed(bannerRotator, newDelay);
        }

        // After a restart from onActivityResult, recording has already disabled the buttons;
        // updating them here would re-enable them mid-recording.
        if (!pendingReturn)
            updateButtons(measureEnabled, licenseOk);
        else
            pendingReturn = false;
    }

    /**
     * Keeps the license state and the sound index over a config change.
     *
     * @param outState Bundle of data to hang over a config change
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(licenseStateKey, licenseOk);
        outState.putInt(soundIndexKey, soundIndex);
    }

    /**
     * Inflates the instructions layout, sets a centred square tank background and shows the
     * instruction HTML. The image takes 90 % of the width in portrait and 50 % of the height in
     * landscape: 972 px on 1080 x 1920, and 540 px on 1920 x 1080.
     */
    private void loadInstructions() {
        setContentView(R.layout.main);
        actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.app_name);
        mainLayout = findViewById(R.id.main_layout);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        int imageSize;

        if (width < height)
            imageSize = (int) (0.9 * width);
        else
            imageSize = (int) (0.5 * height);

        Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.tankback);
        original = Bitmap.createScaledBitmap(original, imageSize, imageSize, false);
        BitmapDrawable background = new BitmapDrawable(getResources(), original);
        background.setGravity(Gravity.CENTER);
        mainLayout.setBackgroundDrawable(background);

        InputStream inputStream = getResources().openRawResource(R.raw.instructions);
        TextView textView = (TextView) findViewById(R.id.textSteps);
        textView.setText(fromHtml(ShowLegalAndPrivacyActivity.readStream(inputStream)));
    }

    /**
     * Reads each entry of the zipped raw resource fully into memory and fills the tables by entry
     * name, ignoring case; unknown names are skipped. An IOException stops reading at that entry,
     * leaving later tables unset, and the stream is closed either way.
     */
    private void loadDataFiles() {

        InputStream inputStream = getResources().openRawResource(R.raw.data);
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
        try {
            ZipEntry zipEntry;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];
                int count;

                while ((count = zipInputStream.read(buffer)) != -1)
                    byteStream.write(buffer, 0, count);

                String fileName = zipEntry.getName();

                Log.i("BeerMeter", String.format(Locale.US, "Filename - %s; Size: %d bytes ",
                        fileName, byteStream.size()));

                if (fileName.equalsIgnoreCase("bar_f.bin")) {
                    float[] floatArray = FileUtils.readFloats(byteStream);

                    ResultActivity.thresholds = new float[floatArray.length];

                    for (int i = 0; i < floatArray.length; i++)
                        ResultActivity.thresholds[i] = floatArray[i];
                } else if (fileName.equalsIgnoreCase("filter_d.bin")) {
                    double[] doubleArray = FileUtils.readDoubles(byteStream);

                    // The first double is the gain, followed by rows of six coefficients; the row
                    // count is length / 6, so 13 values give the gain plus two rows read from
                    // indexes 1 to 12.
                    RecordingThread.filterCoefficients = new double[(doubleArray.length / 6)][6];
                    RecordingThread.calibrationGain = doubleArray[0];
                    int index = 1;

                    for (int i = 0; i < (doubleArray.length / 6); i++)
                        for (int j = 0; j < 6; j++)
                            RecordingThread.filterCoefficients[i][j] = doubleArray[index++];
                } else if (fileName.equalsIgnoreCase("hann_f.bin")) {
                    hannWindow = FileUtils.readFloats(byteStream);
                } else if (fileName.equalsIgnoreCase("tank_f.bin")) {
                    float[] floatArray = FileUtils.readFloats(byteStream);

                    // Pairs of floats become rows of two; an odd trailing value is ignored.
                    ResultActivity.calibrationTable = new float[(floatArray.length / 2)][2];
                    int index = 0;

                    for (int i = 0; i < (floatArray.length / 2); i++) {
                        ResultActivity.calibrationTable[i][0] = floatArray[index++];
                        ResultActivity.calibrationTable[i][1] = floatArray[index++];
                    }
                } else if (fileName.equalsIgnoreCase("cal_d.bin")) {
                    // The array must hold at least 25 values, since index 24 is read.
                    double[] cal = FileUtils.readDoubles(byteStream);

                    lowFrequency = cal[0];
                    highFrequency = cal[1];
                    filterThreshold = cal[4];
                    RecordingThread.setBufferMillis((int) cal[8]);
                    defaultTriggerWindow = (int) cal[9];
                    defaultTriggerAmplitude = (int) cal[10];
                    thresholdScale = cal[16];
                    minRatio = cal[18];
                    maxRatio = cal[19];
                    noiseScale = cal[24];
                    // Hz to bins, with the lower bound truncated and the upper bound rounded: 10
                    // Hz gives 5 bins, and 40 Hz gives 20 (20.48 rounded).
                    searchWindowMin = (int) (cal[20] / 1.953125);
                    searchWindowMax = (int) (cal[21] / 1.953125 + 0.5);
                }
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }

        // Closing the zip stream also closes the wrapped raw resource stream.
        try {
           zipInputStream.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }

    }

    /**
     * Request code 0 comes from showMeasurement and 1 from openReviewList.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) { // ResultActivity
            // Result code 4 closes this activity as well.
            if (resultCode == 4) {
                finish();
                return;
            }

            // pendingReturn keeps the coming onResume from re-enabling the buttons that
            // startRecording disables.
            if (resultCode == 1) { // measure again
                pendingReturn = true;
                demoMode = false;
                countdown = 20;
            } else if (resultCode == 2) { // demo again
                pendingReturn = true;
                demoMode = true;
                beepCountdown = 3;
                countdown = 6;
            } else
                return;

            // Starts directly, without going through checkPermissionsAndStart.
            startRecording();
        } else if (requestCode == 1) { // review list
            // Result code 6 reloads logListMode, so a change of review style takes effect, and
            // reopens the list.
            if (resultCode == 6) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                logListMode = prefs.getBoolean("logListMode", false);
                openReviewList();
            }
        }
    }

    /**
     * Receives the license results. Each method does nothing once the activity is finishing, and
     * UI changes go through uiHandler or showDialog.
     */
    final class LicenseCallback implements Listener {
        @Override
        public void onComplete() {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            // Enable the buttons.
            licenseOk = true;

            // Posting through uiHandler runs updateButtons on the thread that created it in
            // onCreate.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateButtons(measureEnabled, licenseOk);
                }
            });
        }

        @Override
        public void onError(int result) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            // Only these two codes are acted on, and any other code changes nothing. The first
            // leaves licenseOk true, so the server dialog's OK enables the buttons. The second
            // shows a dialog whose buttons both finish the activity.
            if (result == 1539543351) {
                licenseOk = true;
                ScreenOrientation.lockOrientation(MainActivity.this);
                showDialog(Server_Dialog_Id);
            } else if (result == 2034686489) {
                licenseOk = false;
                ScreenOrientation.lockOrientation(MainActivity.this);
                showDialog(Unlicensed_Dialog_Id);
            }
        }

        @Override
        public void onProgress(int errorCode) {
            if (isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }

            // Code 3 still enables the buttons on OK; codes 1, 2 and any other code leave
            // licenseOk as it was. Every code shows the error dialog.
            if (errorCode == 1)
                errorMessage = "Invalid package name";
            else if (errorCode == 2)
                errorMessage = "Non-matching UID";
            else if (errorCode == 3) {
                errorMessage = "Not market managed";
                licenseOk = true;
            } else
                errorMessage = "Unknown error";

            // The orientation stays locked until the dialog's button restores it.
            ScreenOrientation.lockOrientation(MainActivity.this);
            showDialog(Error_Dialog_Id);
        }
    }
}
