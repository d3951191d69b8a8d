/*
 * Lets the user page through saved fill logs one at a time, newest name first, with a ViewPager,
 * an underline indicator and four jump buttons. onCreate reads every .log file in
 * MainActivity.appDir into the static logs list, which the pager adapter and dialog code share.
 * Deleting a log only moves its record into deletedLogs. The files themselves are removed in
 * onStop, which also saves the current page under "logPosition" for the next onCreate to restore.
 * The title, button states and saved position are refreshed on each page change. If the
 * "logListMode" preference is on at resume, the screen finishes with result 6.
 */
package com.brasavex.beermeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import com.brasavex.ScreenOrientation;
import com.brasavex.PrefixSuffixFilter;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class ViewPagerActivity extends AppCompatActivity {

    /**
     * Fixed to Locale.US so month and AM/PM names don't change with the device language.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy - h:mm:ss a", Locale.US);
    /**
     * Static and recreated in every onCreate, so all code reading ViewPagerActivity.logs sees the
     * records of the newest instance.
     */
    public static ArrayList<FillRecord> logs;
    public static ArrayList<FillRecord> deletedLogs;
    /**
     * Grey used to tint disabled button icons, chosen per theme in onCreate.
     */
    private static int tintColor;
    private static File[] logFiles;
    AlertDialog deleteDialog;
    /**
     * Pages moved by the skip buttons, set in onCreate from the log count.
     */
    int skipSize;
    ReviewPagerAdapter pagerAdapter;
    ViewPager pager;
    PageIndicator indicator;
    ActionBar actionBar;
    private int startIcon;
    private int skipBackIcon;
    private int skipForwardIcon;
    private int endIcon;
    /**
     * Page to restore next time, updated on each page selection and written in onStop.
     */
    private int savedPosition;

    /**
     * mutate() gives this drawable its own state, so the color filter doesn't tint other drawables
     * loaded from the same resource.
     */
    private static Drawable tintDrawable(Drawable drawable)
    {
        if (drawable == null) {
            return null;
        }

        Drawable d = drawable.mutate();
        d.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        return d;
    }

    private void updateTitle(int pos)
    {
        // With 5 logs at pos 2, logTitle1 gets 3 and 5; with one log or none, the fixed logTitle2
        // is used.
        String title = (logs.size() > 1)
                ? String.format(Locale.US, getString(R.string.logTitle1), pos + 1, logs.size())
                : getString(R.string.logTitle2);

        actionBar.setTitle(title);
    }

    private static void setButtonState(Context ctx, boolean enabled, ImageButton button, int iconID)
    {
        button.setEnabled(enabled);
        Resources r = ctx.getResources();

        Drawable d = r.getDrawable(iconID);
        // Enabled buttons keep the plain icon; disabled ones get a tinted copy.
        d = (enabled) ? d : tintDrawable(d);
        button.setImageDrawable(d);
    }

    private void updateButtons()
    {
        // Example with 10 logs (last 9) at pos 8: start, skip back and end are enabled, while skip
        // forward is off because 8 is not below 8.
        int pos = pager.getCurrentItem();
        int last = logs.size() - 1;

        ImageButton b = (ImageButton) findViewById(R.id.pagerButtonStart);
        setButtonState(this, (pos > 0), b, startIcon);

        b = (ImageButton) findViewById(R.id.pagerButtonSkipBack);
        setButtonState(this, (pos > 1), b, skipBackIcon);

        b = (ImageButton) findViewById(R.id.pagerButtonSkipForward);
        setButtonState(this, (pos < (last - 1)), b, skipForwardIcon);

        b = (ImageButton) findViewById(R.id.pagerButtonEnd);
        setButtonState(this, (pos < last), b, endIcon);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        public void onClick(View v) {
            int pos;

            switch (v.getId()) {

            case R.id.pagerButtonStart:
                pager.setCurrentItem(0);
                break;

            case R.id.pagerButtonSkipBack:
                pos = pager.getCurrentItem();
                // Clamps at the first page, so with skipSize 3 at pos 2 the pager goes to 0.
                if ((pos - skipSize) <= 0)
                    pager.setCurrentItem(0);
                else
                    pager.setCurrentItem(pos - skipSize);
                break;

            case R.id.pagerButtonSkipForward:
                pos = pager.getCurrentItem();
                // With 10 logs and skipSize 3, pos 5 moves to 8; pos 7 gives 10, which is not
                // below 9, so control falls through to the end case and lands on 9.
                if ((pos + skipSize) < (logs.size() - 1)) {
                    pager.setCurrentItem(pos + skipSize);
                    break;
                }
                // not enough pages left: jump to the last one

            case R.id.pagerButtonEnd:
                pager.setCurrentItem(logs.size() - 1);
                break;

            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set before any finish(), which delivers the result it holds then.
        setResult(5);

        setContentView(R.layout.pager_view);

        int apiLevel = Build.VERSION.SDK_INT;
        boolean isGreaterThanHC = (apiLevel >= Build.VERSION_CODES.HONEYCOMB);
        // Light icons with a lighter grey only for the base AppCompat theme below Honeycomb; every
        // other case uses dark icons.
        if ((getApplicationContext().getApplicationInfo().theme == R.style.Theme_AppCompat) && !isGreaterThanHC) {
            tintColor = 0xFF888888;

            startIcon = R.drawable.av_start_holo_light;
            skipBackIcon = R.drawable.av_skip_back_holo_light;
            skipForwardIcon = R.drawable.av_skip_forward_holo_light;
            endIcon = R.drawable.av_end_holo_light;
        } else {
            tintColor = 0xFF525252;

            startIcon = R.drawable.av_start_holo_dark;
            skipBackIcon = R.drawable.av_skip_back_holo_dark;
            skipForwardIcon = R.drawable.av_skip_forward_holo_dark;
            endIcon = R.drawable.av_end_holo_dark;
        }

        actionBar = getSupportActionBar();

        // Both lists are recreated here, so deletions not yet flushed by onStop are not carried
        // into a new instance.
        deletedLogs = new ArrayList<>();
        logs = new ArrayList<>();
        this.pagerAdapter = new ReviewPagerAdapter(getSupportFragmentManager());
        this.pager = (ViewPager) findViewById(R.id.pager);
        this.pager.setAdapter(this.pagerAdapter);
        UnderlinePageIndicator indicator
                = (UnderlinePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(pager);
        this.indicator = indicator;

        // get list of existing log entries (filenames)
        // build the list of log entries(record)
        PrefixSuffixFilter filter = new PrefixSuffixFilter(".log");
        // listFiles returns null if the folder can't be listed; the check below then leaves logs
        // empty.
        logFiles = MainActivity.appDir.listFiles(filter);

        if (logFiles != null && logFiles.length != 0) {
            // Sorting in reverse file-name order puts the greatest name on page 0.
            Arrays.sort(logFiles, Collections.reverseOrder());
            for (int i = 0; i < logFiles.length; ++i) {
                FillRecord r = new FillRecord();
                // hook to physical log file
                r.fileName = logFiles[i].getName();
                // get date into Date object
                // get weight
                // get fillIndex
                String[] fields = FillRecord.readFields(logFiles[i]);
                r.date = FillRecord.parseDate(fields);
                r.weight = FillRecord.computeWeight(fields);
                r.fillIndex = FillRecord.computeFillIndex(fields);
                logs.add(r);
            }
        }

        pagerAdapter.notifyDataSetChanged();

        // Logs up to 3 keep the default 5; otherwise skipSize is sqrt(count) rounded: 10 logs give
        // 3.16 + 0.5, cast to 3, and 30 logs give 5.98, cast to 5.
        int last = logs.size();
        this.skipSize = 5;
        if (last > 3)
            this.skipSize = (int) (Math.sqrt(last) + 0.5);

        updateTitle(0);

        findViewById(R.id.pagerButtonStart).setOnClickListener(clickListener);
        findViewById(R.id.pagerButtonSkipBack).setOnClickListener(clickListener);
        findViewById(R.id.pagerButtonSkipForward).setOnClickListener(clickListener);
        findViewById(R.id.pagerButtonEnd).setOnClickListener(clickListener);

        updateButtons();

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The listener is registered on the indicator, which is bound to the pager, rather than on
        // the pager itself.
        this.indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int pos) {
                updateTitle(pos);

                ViewPagerActivity.this.savedPosition = pos;

                updateButtons();
            }
        });

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the page saved in onStop, defaulting to the first.
        this.savedPosition = prefs.getInt("logPosition", 0);
        this.indicator.setCurrentItem(savedPosition);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog.Builder builder;

        switch (id) {
            case 0:
                builder = new AlertDialog.Builder(this);
                this.deleteDialog = builder.create();

                // Reads the record at the current page, so this builder needs at least one log;
                // the menu handler checks for that before showing the dialog.
                String dateTime = String.format(Locale.US, "%s",
                        ViewPagerActivity.dateFormat
                                .format(ViewPagerActivity.logs.get(pager.getCurrentItem()).date));

                this.deleteDialog.setMessage(String.format(getString(R.string.dialog_delete_query), dateTime));
                this.deleteDialog.setCancelable(false);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The record moves to deletedLogs and its file stays on disk until onStop.
                        // The title is then redrawn for the same index, which now holds the next
                        // record.
                        int pos = pager.getCurrentItem();
                        deletedLogs.add(logs.get(pos));
                        logs.remove(pos);
                        updateTitle(pos);
                        pagerAdapter.notifyDataSetChanged();
                        setRequestedOrientation(ScreenOrientation.savedOrientation);
                        // Removing the dialog makes the next showDialog(0) rebuild it, so its
                        // message shows the date of the log current at that time.
                        removeDialog(0);
                        if (logs.size() == 0)
                            finish();
                    }
                };
                this.deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.menu_delete), listener);

                listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel also undoes the orientation lock taken before the dialog was
                        // shown.
                        removeDialog(0);
                        setRequestedOrientation(ScreenOrientation.savedOrientation);
                    }
                };
                this.deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.button_cancel), listener);
                break;
            default:
                return null;
        }
        return this.deleteDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_delete:
                // Nothing to delete, so no dialog is shown.
                if (logs.isEmpty())
                    return true;
                // Orientation is locked while the dialog is up and restored by either dialog
                // button.
                ScreenOrientation.lockOrientation(this);
                showDialog(0);
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, PreferenceActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ViewPagerActivity.this);
        // When the list mode preference is on, this screen ends with result 6 so the caller can
        // react.
        if (prefs.getBoolean("logListMode", false)) {
            setResult(6);
            finish();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Deletes the file behind each record removed in this session, then clears the list so no
        // delete runs twice.
        for (int i = 0; i < deletedLogs.size(); ++i) {
            FillRecord r = deletedLogs.get(i);
            File f = new File(MainActivity.appDir, r.fileName);
            f.delete();
        }
        deletedLogs.clear();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor ed = prefs.edit();
        // commit() writes synchronously, so the position is saved before the method returns.
        ed.putInt("logPosition", savedPosition);
        ed.commit();
    }
}
