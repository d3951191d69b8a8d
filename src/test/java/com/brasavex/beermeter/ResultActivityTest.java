/*
 * Checks the result screen and the calibration screen end to end. Each test measures a fed 500 Hz
 * tap through MeasureTest.measure and builds ResultActivity from the intent that MainActivity
 * started. It then reads the screen's text, the pixels of its images, its menu and the result
 * codes its buttons set. NATIVE graphics mode is used so that pixel reads return what was really
 * drawn.
 */
package com.brasavex.beermeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavex.RecordingThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultActivityTest {

    @After
    public void quiet() {
        ShadowAudioRecord.clearSource();
    }

    static int pixel(View view, int x, int y) {
        // Works only for an ImageView whose drawable is a BitmapDrawable; any other view or
        // drawable throws ClassCastException.
        return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap().getPixel(x, y);
    }

    @Test
    public void resultScreenShowsTheLevelAndLeadsOn() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        int firstBanner = pixel(main.get().findViewById(R.id.banner), 0, 0);
        // Ten seconds of looper time let the banner change its picture, so the pixel read before
        // and the one read after differ.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0xFFC62828, pixel(main.get().findViewById(R.id.banner), 0, 0));
        assertEquals(0xFF2E7D32, firstBanner);
        MeasureTest.feed(500);
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, MeasureTest.measure(main, 1)).setup().get();

        // The text is the detection time, formatted as FillRecord formats dates, then the weight
        // on a new line.
        assertEquals(FillRecord.dateFormat.format(RecordingThread.getDetectionTime()) + "\n17.5 lbs",
                ((TextView) screen.findViewById(R.id.textShowResult)).getText().toString());
        // 17.5 lbs is in the top band: the fill bar covers the tank's fill area to its top
        assertEquals(0xFFFFA000, pixel(screen.findViewById(R.id.showResultTankImage), 128, 40));
        assertEquals(0xFF9E9E9E, pixel(screen.findViewById(R.id.showResultTankImage), 80, 40));
        assertTrue(screen.findViewById(R.id.showResultCalibrate).isEnabled());
        assertTrue(screen.findViewById(R.id.showResultReview).isEnabled());
        // The menu is inflated into a bare MenuBuilder so that its share item can be inspected
        // without an action bar.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertTrue(MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share)) instanceof ShareActionProvider);
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        assertEquals(PreferenceActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Start sets result code 1, the same code MeasureTest passes for a new measurement. The
        // banner sets 4 and opens a store page, and MainActivity finishes when given 4.
        screen.findViewById(R.id.showResultStart).performClick();
        assertEquals(1, shadowOf(screen).getResultCode());
        screen.findViewById(R.id.showResultBanner).performClick();
        assertEquals(4, shadowOf(screen).getResultCode());
        assertEquals("market://details?id=com.brasavex.bbqmeter", shadowOf(screen).getNextStartedActivity().getDataString());
        main.get().onActivityResult(0, 4, null);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void calibrationOffsetIsSavedAndUsedByTheNextResult() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MeasureTest.feed(500);
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, MeasureTest.measure(main, 1)).setup().get();
        screen.findViewById(R.id.showResultCalibrate).performClick();
        // One calibrate intent is reused to open the screen three times.
        Intent calibrate = shadowOf(screen).getNextStartedActivity();

        // Cancel keeps the offset
        CalibrateActivity calibration = Robolectric.buildActivity(CalibrateActivity.class, calibrate).setup().get();
        View seekBar = calibration.findViewById(R.id.calibrateSeekBar);
        // A touch at y equal to the seek bar's height maps to progress 0 in VerticalSeekBar, which
        // is the bottom of the bar.
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, seekBar.getHeight(), 0));
        calibration.findViewById(R.id.calibrateCancel).performClick();
        // Cancel leaves calOffsetInt unwritten in the default preferences, not merely unchanged.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(calibration).contains("calOffsetInt"));

        // the bottom of the bar is an offset of -150 Hz: 500 Hz reads as 650 Hz
        calibration = Robolectric.buildActivity(CalibrateActivity.class, calibrate).setup().get();
        seekBar = calibration.findViewById(R.id.calibrateSeekBar);
        seekBar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, seekBar.getHeight(), 0));
        assertEquals("13.8 lbs", ((TextView) calibration.findViewById(R.id.calibrateText)).getText().toString());
        calibration.findViewById(R.id.calibrateOK).performClick();
        // opened again, the screen starts from the saved offset
        calibration = Robolectric.buildActivity(CalibrateActivity.class, calibrate).setup().get();
        assertEquals("13.8 lbs", ((TextView) calibration.findViewById(R.id.calibrateText)).getText().toString());

        // A new measurement of the same 500 Hz tap now reads the saved -150 from preferences and
        // shows the calibrated weight.
        MeasureTest.feed(500);
        screen = Robolectric.buildActivity(ResultActivity.class, MeasureTest.measure(main, 1)).setup().get();
        assertEquals(-150, PreferenceManager.getDefaultSharedPreferences(screen).getInt("calOffsetInt", 0));
        assertTrue(((TextView) screen.findViewById(R.id.textShowResult)).getText().toString().endsWith("\n13.8 lbs"));
    }
}
