/*
 * Drives full measurements without a device. feed installs a microphone source that plays silence
 * and then a decaying tone. measure returns MainActivity from ResultActivity with a result code
 * and polls the main looper until a result screen is started or a toast appears. The tests then
 * read the result screen, MainActivity.levels and the files left in MainActivity.appDir. Each test
 * builds its own MainActivity, and the fed source is removed after every test.
 */
package com.brasavex.beermeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioRecord;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Parcel;
import android.widget.TextView;

import com.brasavex.FileUtils;
import com.brasavex.PrefixSuffixFilter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/**
 * Measures as the app does after its licence check: through MainActivity's own onActivityResult
 * path, which ResultActivity's Start (1) and Demo (2) take, with the microphone fed by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

    /**
     * Tolerance in Hz for comparing a measured frequency with the fed tone.
     */
    static final double BIN = 1.953125;

    /** A decaying tone of f Hz, 8 kHz samples from t = 0. */
    static double[] tone(double f, int n) {
        double[] samples = new double[n];
        for (int t = 0; t < n; t++)
            samples[t] = 10000 * Math.exp(-t / 8000.0) * Math.sin(2 * Math.PI * f * t / 8000);
        return samples;
    }

    /** The microphone hears 3 s of quiet, then a tap ringing at f Hz (0 for no tap). */
    static void feed(double f) {
        final double[] ring = tone(f, 40000);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The position lives in the source, so it runs on across reads. The first 24000
            // samples, 3 s at 8 kHz, are silent, then come the 40000 ring samples, then silence
            // again.
            int t = -24000;

            @Override
            public int readInShortArray(short[] buffer, int offset, int n, boolean blocking) {
                for (int i = 0; i < n; i++, t++)
                    buffer[offset + i] = (short) (t < 0 || t >= ring.length ? 0 : ring[t]);
                // Every read is filled in full and reports n, so the recorder never sees a short
                // or failed read.
                return n;
            }
        });
    }

    /** Comes back from ResultActivity with resultCode and waits for the screen or the toast that follows. */
    static Intent measure(ActivityController<MainActivity> main, int resultCode) throws InterruptedException {
        // Pausing before onActivityResult and resuming after it mirrors the order in which an
        // activity comes back from another.
        MainActivity activity = main.pause().get();
        activity.onActivityResult(0, resultCode, null);
        main.resume();
        // Each pass runs the pending main-looper work and then sleeps 5 ms, so the wait lasts at
        // least 4000 × 5 ms = 20 s before the test fails.
        for (int i = 0; i < 4000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // A toast ends the wait with null. Once any toast has shown in a test, later calls
            // return at their first pass.
            if (next != null || ShadowToast.getLatestToast() != null)
                return next;
            Thread.sleep(5);
        }
        throw new AssertionError("no result");
    }

    static String resultText(Intent intent) {
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        return ((TextView) screen.findViewById(R.id.textShowResult)).getText().toString();
    }

    static File[] files(String suffix) {
        File[] files = MainActivity.appDir.listFiles(new PrefixSuffixFilter(suffix));
        // Sorted by path, so the last element has the greatest name.
        Arrays.sort(files);
        return files;
    }

    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void startReadsTheTapAndKeepsItsFiles() throws Exception {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Each row pairs a fed tone with the expected end of the result text. The 1500 Hz tap
        // yields no weight.
        String[][] tapAndLevel = {{"500", "17.5 lbs"}, {"900", "7.5 lbs"}, {"1500", "Not detected"}};
        for (String[] tap : tapAndLevel) {
            feed(Double.parseDouble(tap[0]));
            String text = resultText(measure(activity, 1));

            assertEquals(Double.parseDouble(tap[0]), MainActivity.levels[0], BIN);
            assertTrue(text, text.endsWith(tap[1]));
            File[] logs = files(".log");
            // The log with the greatest name must hold the frequency just measured, and every log
            // has a WAV beside it.
            assertEquals(MainActivity.levels[0], FillRecord.parseFrequency(FillRecord.readFields(logs[logs.length - 1])), 0.01);
            assertEquals(logs.length, files(".wav").length);
        }
    }

    @Test
    public void demoPlaysAGlassAndWritesNothing() throws Exception {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        feed(700);
        // Result code 2 is Demo, the path that plays a sound and keeps no files.
        Intent result = measure(activity, 2);
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();

        SoundPool pool = ReflectionHelpers.getField(activity.get(), "soundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.glass17));
        assertEquals("Demo Result", screen.getSupportActionBar().getTitle());
        assertEquals(0, files(".wav").length + files(".log").length);
    }

    @Test
    public void testFilesAreMeasuredInNameOrder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "test");
        dir.mkdirs();
        FileUtils.writeWav(tone(600, 16384), new File(dir, "a600.wav").getPath());
        FileUtils.writeWav(tone(1000, 16384), new File(dir, "b1000.wav").getPath());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The microphone stays silent, so any reading must come from the WAV files in the test
        // folder, taken one per measurement in name order.
        feed(0);

        // The result text carries the file's name on a line of its own.
        assertTrue(resultText(measure(activity, 1)).contains("\na600\n"));
        assertEquals(600, MainActivity.levels[0], BIN);
        assertTrue(resultText(measure(activity, 1)).contains("b1000\n1000."));
    }

    @Test
    public void noTapTimesOut() throws Exception {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        feed(0);
        measure(activity, 1);

        assertEquals("No tap heard: measurement timed out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTestPathThatIsNoFolderLeavesTheMicrophoneInUse() throws Exception {
        // A plain file named test, not a folder, makes the measurement fall back to the
        // microphone.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "test").createNewFile();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        feed(500);

        assertTrue(resultText(measure(activity, 1)).endsWith("17.5 lbs"));
    }

    /** A microphone that another app holds: the recorder does not initialize. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            // A positive minimum buffer size lets construction get as far as native setup, whose
            // ERROR leaves the recorder uninitialized.
            return 4000;
        }

        @Implementation
        protected int native_setup(Object recorder, Object attributes, int[] rate, int channelMask, int indexMask, int format,
                int bytes, int[] session, Parcel source, long nativeRecord, int historyMs, int halFlags) {
            return AudioRecord.ERROR;
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aBusyMicrophoneIsLetGo() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.pause().get();
        // free to turn, as when no licence dialog holds the screen
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        // Result code 1 starts a measurement that fails at once. The activity must leave the
        // requested orientation as it found it and drop its recorder.
        activity.onActivityResult(0, 1, null);
        main.resume();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertNull(ReflectionHelpers.getField(activity, "audioRecord"));
    }
}
