/*
 * Tests the review screens over three log files written before each test. ViewPagerActivity pages
 * through them newest first, and ReviewListActivity lists them. Both remove the files of deleted
 * logs only later: the pages when the activity stops, the list when its action mode ends. Result
 * codes 5 and 6 are checked as the way these screens hand control back.
 */
package com.brasavex.beermeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavex.FileUtils;
import com.brasavex.PrefixSuffixFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.IdentityHashMap;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ReviewTest {

    /** Three measurements, a day apart: 500 Hz (17.5 lbs), 900 Hz (7.5 lbs) and the newest, 1500 Hz. */
    @Before
    public void writeLogs() {
        // MainActivity is set up before any log is written, and writeLog places each log under
        // MainActivity.appDir.
        Robolectric.buildActivity(MainActivity.class).setup();
        float[] frequencies = {500, 900, 1500};
        for (int i = 0; i < 3; i++) {
            writeLog(i, frequencies[i]);
        }
    }

    private static void writeLog(int day, float frequency) {
        // Each step adds one to the day of the month at the same time of day, so the logs' dated
        // names sort in the order they were written.
        Date date = new GregorianCalendar(2023, Calendar.NOVEMBER, 14 + day, 22, 13, 20).getTime();
        // Every log gets offset 0 and the same fixed fields, so only the date and the frequency
        // differ.
        FileUtils.writeReport(FileUtils.resolveDatedPath(MainActivity.appDir, date) + ".log", date,
                new float[]{frequency, 0, 0}, 0, 68, 0, 0, "1.5.85", "Beer Meter", "lbs", false, 15, 75, true);
    }

    static int logCount() {
        return MainActivity.appDir.list(new PrefixSuffixFilter(".log")).length;
    }

    @Test
    public void pagesShowNewestFirstAndDeleteOnStop() {
        ActivityController<ViewPagerActivity> controller = Robolectric.buildActivity(ViewPagerActivity.class).setup();
        ViewPagerActivity pages = controller.get();
        ViewPager pager = pages.findViewById(R.id.pager);

        // Page 1 is the newest log, the 1500 Hz one, which has no weight.
        assertEquals("Measurement 1 of 3", pages.getSupportActionBar().getTitle());
        assertTrue(((TextView) pages.findViewById(R.id.showReviewText)).getText().toString().endsWith("\nNot detected"));
        assertFalse(pages.findViewById(R.id.pagerButtonStart).isEnabled());
        pages.findViewById(R.id.pagerButtonEnd).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Measurement 3 of 3", pages.getSupportActionBar().getTitle());
        assertFalse(pages.findViewById(R.id.pagerButtonEnd).isEnabled());

        // On the last page, the delete question names the oldest log.
        shadowOf(pages).clickMenuItem(R.id.menu_delete);
        AlertDialog query = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the measurement of Nov 14, 2023 - 10:13:20 PM?", shadowOf(query).getMessage().toString());
        query.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The page list shrinks once the dialog's work runs, but the file stays until the activity
        // stops.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ViewPagerActivity.logs.size());
        assertEquals(3, logCount());
        shadowOf(pages).clickMenuItem(android.R.id.home);
        assertEquals(5, shadowOf(pages).getResultCode());
        controller.pause().stop();
        assertEquals(2, logCount());
        // The saved logPosition is 1, the last page once two remain.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(pages).getInt("logPosition", 0));
    }

    @Test
    public void livePagesKeepTheirOwnTankPicture() {
        // A fourth log is added so that moving between pages creates and destroys page views.
        writeLog(3, 720);
        ViewPager pager = Robolectric.buildActivity(ViewPagerActivity.class).setup().get().findViewById(R.id.pager);
        for (int page : new int[]{1, 2, 1, 0, 1}) {
            pager.setCurrentItem(page, false);
            // An identity set counts distinct Bitmap objects, so two pages sharing one bitmap
            // would make the set smaller than the child count.
            Set<Bitmap> shown = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int i = 0; i < pager.getChildCount(); i++) {
                ImageView tank = pager.getChildAt(i).findViewById(R.id.tank_image);
                shown.add(((BitmapDrawable) tank.getDrawable()).getBitmap());
            }
            assertEquals(pager.getChildCount(), shown.size());
        }
    }

    @Test
    public void listRowsAreSelectedDeletedAndUndone() {
        // List mode is set with commit so the preference is written before the pages activity
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("logListMode", true).commit();
        // the pages give way to the list
        assertEquals(6, shadowOf(Robolectric.buildActivity(ViewPagerActivity.class).setup().get()).getResultCode());
        ReviewListActivity list = Robolectric.buildActivity(ReviewListActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.listView1);
        shadowOf(rows).populateItems();

        assertEquals("3 Measurements", list.getSupportActionBar().getTitle());
        // Rows run newest first, so row 2 is the oldest log, the 500 Hz one.
        assertEquals("17.5 lbs", ((TextView) rows.getChildAt(2).findViewById(R.id.tv_weight)).getText().toString());
        assertEquals("Nov '23 14 10:13 PM", text(rows, 2, R.id.tv_date_month) + " " + text(rows, 2, R.id.tv_date_day)
                + " " + text(rows, 2, R.id.tv_date_time) + " " + text(rows, 2, R.id.tv_date_ampm));
        shadowOf(rows).performItemClick(0);
        shadowOf(rows).performItemClick(1);
        assertEquals("2 items selected", list.actionMode.getTitle());

        MenuBuilder menu = (MenuBuilder) list.actionMode.getMenu();
        // The first action item removes the selected rows from the adapter only. Pressed again, it
        // restores them, and the files stay untouched throughout.
        menu.performItemAction(menu.getItem(0), 0);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("2 items deleted", list.actionMode.getTitle());
        menu.performItemAction(menu.getItem(0), 0);
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals(3, logCount());

        // The rows are rebuilt after the undo, before the next item click.
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(0);
        menu = (MenuBuilder) list.actionMode.getMenu();
        menu.performItemAction(menu.getItem(0), 0);
        // Ending the action mode is what removes the file of the row deleted in it.
        list.actionMode.finish();
        assertEquals(2, logCount());
        list.onBackPressed();
        // Back from the list returns code 5, as home does from the pages.
        assertEquals(5, shadowOf(list).getResultCode());
    }

    @Test
    public void deleteWithNoPagesLeftAsksNothing() {
        for (File log : MeasureTest.files(".log"))
            log.delete();
        ViewPagerActivity pages = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(pages).clickMenuItem(R.id.menu_delete);
        // The latest dialog is the same object as before, so no question was shown.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String text(ListView rows, int row, int id) {
        return ((TextView) rows.getChildAt(row).findViewById(id)).getText().toString();
    }
}
