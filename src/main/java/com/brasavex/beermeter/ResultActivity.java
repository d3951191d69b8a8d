/*
 * Shows the result of one measurement. On resume it reads the levels and mode flags from
 * MainActivity and maps the first value, a frequency, through the calibration table and thresholds
 * to a level. It shows that level as text and as a tank picture with a fill bar. The conversion
 * and drawing helpers are static and keep their bitmaps, buffers and tables in static fields, so
 * initBitmaps must run before any render call. Buttons end the activity with a result code or open
 * calibration or log review. While resumed, two Handlers poll for log files and rotate the banner,
 * and onPause stops both.
 */
package com.brasavex.beermeter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brasavex.PrefixSuffixFilter;
import com.brasavex.RecordingThread;

import java.io.File;
import java.util.Locale;

public class ResultActivity extends AppCompatActivity {
	
	/**
	 * Size of the ring of off-screen bitmaps in renderTank, so this many drawables returned in a
	 * row keep their own pixels.
	 */
	private static final int NUM_DRAWABLE_BUFFERS = 4;
	
	/**
	 * Indexed by band from findBandIndex, so a band index must stay below 9 and thresholds may
	 * hold at most 9 entries.
	 */
	private static int [] fillBarIds = {
		R.drawable.fillbar0,
		R.drawable.fillbar1,
		R.drawable.fillbar2,
		R.drawable.fillbar3,
		R.drawable.fillbar4,
		R.drawable.fillbar5,
		R.drawable.fillbar6,
		R.drawable.fillbar7,
		R.drawable.fillbar8
	};

	/**
	 * Ascending band upper limits; the last entry is also the full-scale level that scaleLevel
	 * multiplies by and onResume clamps to.
	 */
	public static float [] thresholds;
	/**
	 * Rows of {frequency, fraction} in ascending frequency order; it must hold at least one row
	 * before interpolateLevel runs.
	 */
	public static float [][] calibrationTable;
	
	private static Bitmap tankBitmap;
	private static Bitmap [] bitmaps = new Bitmap [NUM_DRAWABLE_BUFFERS];
	private static Canvas [] canvases = new Canvas [NUM_DRAWABLE_BUFFERS];
	/**
	 * Next slot of bitmaps/canvases that renderTank draws into, cycling 0..NUM_DRAWABLE_BUFFERS-1.
	 */
	private static int bufferIndex;
	private static Bitmap fillBitmap;
	/**
	 * Position of the fill bar on the tank bitmap; renderTank uses only its left and top.
	 */
	private static RectF fillRect;
	
	Handler bannerHandler = new Handler();
	Handler reviewHandler = new Handler();
	
	float [] measurement;
	float calOffset;
	boolean valid;
	boolean demo;
	boolean clamp;
	int tickCount;
	int maxTicks;
    private ActionBar actionBar;
	
	/**
	 * Re-checks every 250 ms whether any .log file exists and enables the review button to match,
	 * stopping after maxTicks runs (10 from onResume, about 2.5 s).
	 */
	Runnable reviewTicker = new Runnable(){
		public void run(){
			boolean haveFiles = countLogFiles(MainActivity.appDir, ".log") > 0;
			setViewEnabled(R.id.showResultReview, haveFiles);
            tickCount++;
            if (tickCount < maxTicks)
            	reviewHandler.postDelayed(this, 250);
		}
	};

	// Linear interpolation in the calibration table, clamped at both ends
	private static float interpolateLevel(float freq){
		float [][] table = calibrationTable;
		int N = table.length;
		
		// Frequencies outside the table take the end values, so the result is never extrapolated.
		if (freq < table[0][0])
			return table[0][1];
		else if (freq >= table[N-1][0])
			return table[N-1][1];
		
		// Finds the segment with f0 <= freq < f1. Example with rows {100,0} and {200,1}: freq 150
		// gives 0 - 1*(100-150)/100 = 0.5.
		for (int i = 0; i < N-1; ++i){
			float f0 = table[i][0];
			float f1 = table[i+1][0];
			if (freq >= f0 && freq < f1){
				float l0 = table[i][1];
				float l1 = table[i+1][1];
				return l0 - (l1 - l0) * (f0 - freq) / (f1 - f0);
			}
		}
		
		// Reached only when no segment brackets freq, as with NaN or rows out of frequency order.
		return 0.0f;
	}
	
	/**
	 * Maps levels[0], shifted by the calibration offset, to a fraction and scales it to the
	 * threshold range. Example: fraction 0.5 with a last threshold of 8 gives 4.0.
	 */
	public static float scaleLevel(float [] levels, float calOffset) {
		float fraction = interpolateLevel(levels[0] - calOffset);
		return fraction * thresholds[thresholds.length - 1];
	}	
	
	/**
	 * Returns 0, the empty-tank band, for a frequency outside MainActivity's range. Otherwise it
	 * returns the first index whose threshold is above level, capped at the last index. With
	 * thresholds {1,2,3}: level 0.5 gives 0, level 2.5 gives 2, and level 5 also gives 2.
	 */
	public static int findBandIndex(float freq, double level){
		double [] extrema = MainActivity.getFrequencyRange();
		if (freq < extrema[0] | freq > extrema[1]){
			return 0;
		}else {
			int bandIndex = 0;
			while (bandIndex < thresholds.length-1 && !(level < thresholds[bandIndex]))
				bandIndex++;
			return bandIndex;
		}
	}
	
	public static BitmapDrawable renderTankForLevel(Context context, float freq, double level){
		int bandIndex = findBandIndex(freq, level);
		return renderTank(context, bandIndex);
	}
	
	/**
	 * Each call paints into the next ring buffer, so the drawable from the fifth call before this
	 * one shares its bitmap with this one and changes too.
	 */
	public static BitmapDrawable renderTank(Context context, int bandIndex){
		Resources resources = context.getResources();
		canvases[bufferIndex].drawBitmap(tankBitmap, 0, 0, null);
		// Band 0 leaves only the tank outline; other bands decode their bar and draw it unscaled
		// at fillRect's corner.
		if (bandIndex > 0){
			fillBitmap = BitmapFactory.decodeResource(resources, fillBarIds [bandIndex]);
			canvases[bufferIndex].drawBitmap(fillBitmap, fillRect.left, fillRect.top, null);
		}
		BitmapDrawable result = new BitmapDrawable(resources, bitmaps[bufferIndex]);
		bufferIndex = (bufferIndex + 1 >= NUM_DRAWABLE_BUFFERS)? 0 : bufferIndex + 1;
		return result;
	}
	
	/**
	 * With haveLevel, it starts with the test file name and a line such as "432.10 (5)" for freq
	 * 432.1 and offset 5. It then adds defaultText for a frequency out of range, or else the level
	 * to one decimal with the units, e.g. "3.3 <units>" for 3.26.
	 */
	public static String buildResultText(Context context, boolean haveLevel, float freq, double calOffset, double level, String defaultText){
		String result = "";
		if (haveLevel){
			String fmt = MainActivity.testFileName + "\n";
			fmt += String.format(Locale.US, "%.2f (%.0f)\n", freq, calOffset);
			result = fmt;
		}
		double [] extrema = MainActivity.getFrequencyRange();
		if (freq < extrema[0] | freq > extrema[1])
			result += defaultText;
		else {
			String fmt = "%.1f %s";
			result += String.format(Locale.US, fmt, level, context.getString(R.string.display_units));
		}
		
		return result;
	}

	private void setViewEnabled(int viewId, boolean enable){
		findViewById(viewId).setEnabled(enable);
	}
	
	/**
	 * Loads the tank image and makes every ring buffer the same size as it. The fill rectangle is
	 * defined on a 512x512 layout and scaled to the real image: a 256-pixel-wide tank gives sx
	 * 0.5, so left is 112 and right is 144.
	 */
	public static void initBitmaps(Context context){
		Resources resources = context.getResources();
		tankBitmap = BitmapFactory.decodeResource(resources, R.drawable.nottank);
		for (int i = 0; i < NUM_DRAWABLE_BUFFERS; ++i){
			bitmaps[i] = Bitmap.createBitmap(tankBitmap.getWidth(), tankBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			canvases[i] = new Canvas(bitmaps[i]);
		}
		bufferIndex = 0;

		fillBitmap = BitmapFactory.decodeResource(resources, fillBarIds[0]);
		RectF frect = new RectF();
		frect.left = 0f;
		frect.top = 0f;
		frect.right = fillBitmap.getWidth();
		frect.bottom = fillBitmap.getHeight();
		
		float sx = tankBitmap.getWidth() / 512.0f;
		float sy = tankBitmap.getHeight() / 512.0f;
		
		fillRect = new RectF();
		fillRect.left = sx * 224.0f;
		fillRect.top = sy * 68.0f;
		fillRect.right = sx * 288.0f;
		fillRect.bottom = sy * 446.0f;
		
	    new Matrix().setRectToRect(frect, fillRect, Matrix.ScaleToFit.FILL);
	}
	
	/**
	 * File.listFiles returns null when the folder is missing or unreadable, and that counts as
	 * zero files.
	 */
	private static int countLogFiles(File location, String extension){
		File [] files = location.listFiles(new PrefixSuffixFilter(extension));
		if (files != null)
			return files.length;
		else
			return 0;
	}
	
	/**
	 * Static, so the choice between list and paged review carries over to later instances;
	 * onResume and onActivityResult reload it from preferences.
	 */
	private static boolean listMode;
	
	private void openReview(){
		Intent reviewIntent = listMode ?
				new Intent(this, ReviewListActivity.class) :
				new Intent(this, ViewPagerActivity.class);
		startActivityForResult(reviewIntent, 1);			
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Result 6 means the review screen does not match the current logListMode, so the
		// preference is read again and the other review screen is opened.
		if (requestCode == 1){
			if (resultCode == 6) {
				listMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("logListMode", false);
				openReview();
			}
		}
	}
	
	/**
	 * Reposts itself first, so the 10 s cycle goes on while resumed. It stores the time in
	 * MainActivity so that onResume can continue the countdown, and it wraps the index: with 3
	 * images, index 2 becomes 0.
	 */
	Runnable bannerRotator = new Runnable(){
		public void run(){
			int delayMs = 10000;
            bannerHandler.postDelayed(this, delayMs);
            MainActivity.bannerTimestamp = System.currentTimeMillis();
            MainActivity.bannerIndex = (++MainActivity.bannerIndex >= MainActivity.bannerImages.length)? 0 : MainActivity.bannerIndex;
		    ImageView bannerView = (ImageView)findViewById(R.id.showResultBanner);
		    Resources r = getResources();
		    bannerView.setImageDrawable(r.getDrawable(MainActivity.bannerImages[MainActivity.bannerIndex]));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_result);
        actionBar = getDelegate().getSupportActionBar();
		// The banner is clickable only when it is enabled in MainActivity.
		if (MainActivity.showBanner){
		    ImageView bannerView = (ImageView)findViewById(R.id.showResultBanner);
			bannerView.setOnClickListener(clickListener);
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		findViewById(R.id.showResultStart).setOnClickListener(clickListener);
		findViewById(R.id.showResultDemo).setOnClickListener(clickListener);
		findViewById(R.id.showResultCalibrate).setOnClickListener(clickListener);
		findViewById(R.id.showResultReview).setOnClickListener(clickListener);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_result, menu);
        
        MenuItem menuItem = menu.findItem(R.id.action_share);
        ShareActionProvider shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);
        // Without a provider the share item is hidden rather than left inert.
        if (shareProvider != null){
            shareProvider.setShareHistoryFileName("share_history.xml");
        	shareProvider.setShareIntent(MainActivity.createShareIntent(this));
        }else {
            menuItem.setVisible(false);
        }

        return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            return true;
        case R.id.menu_settings:
            Intent intent = new Intent(this, PreferenceActivity.class);
            startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
	    public void onClick(View v) {
	        switch (v.getId()) {
	            case R.id.showResultBanner:
	    			Intent intent = new Intent(Intent.ACTION_VIEW,
	    					Uri.parse(getString(R.string.googleMarketRoot) + getString(R.string.bbqPackage)));
	    			startActivity(intent);
	    			// Result codes sent back to the caller: 4 banner, 1 start, 2 demo; onResume
	    			// uses 3 for an invalid measurement.
	    			setResult(4);
	    			finish();
	                break;				
	            case R.id.showResultStart:
	    			setResult(1);
	    			finish();
	                break;
	            case R.id.showResultDemo:
	    			setResult(2);
	    			finish();
	    			break;
	            case R.id.showResultCalibrate:
		    		// Stays disabled until the next onResume recomputes it, which blocks a second
		    		// launch meanwhile.
		    		setViewEnabled(R.id.showResultCalibrate, false);
	                startActivity(new Intent(ResultActivity.this, CalibrateActivity.class));
	                break;
	            case R.id.showResultReview:
	            	// Disabled to block repeat taps; reviewTicker or the next onResume enables it
	            	// again.
	            	setViewEnabled(R.id.showResultReview, false);
	        		openReview();
	            	break;
	        }
	    }
	};

	@Override
	public void onResume(){
		super.onResume();
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
    	// The offset is stored as an int and used as a float frequency shift.
    	int calOffsetInt = pref.getInt("calOffsetInt", 0);
    	calOffset = calOffsetInt;

		listMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("logListMode", false);

		measurement = MainActivity.getLevels();
		valid = MainActivity.isInstructionsMode();
		demo = MainActivity.isDemoMode();
		clamp = MainActivity.isTestFileMode();

		// finish() only schedules closing, so the rest of onResume still runs on this data.
		if (!valid){
			setResult(3);
			finish();
		}
		
		float delta = 0.0f;
		
		// delta only changes the offset printed in the text; the level below is scaled with
		// calOffset in both modes.
		if (demo){
			delta = 0.0f;
			actionBar.setTitle(R.string.demoTitle);
		}else {
			delta = calOffset;
			actionBar.setTitle(R.string.resultTitle);
		}

		double level = scaleLevel(measurement, calOffset);
		
		// In test-file mode the level is held to 0..full scale, and the same flag makes
		// buildResultText print the file name and frequency line.
		if (clamp){
			if (level < 0.0)
				level = 0.0;
			if (level > thresholds[thresholds.length-1])
				level = thresholds[thresholds.length-1];
		}
		
		String fmt = "Measurement result: %.2f Hz, %.2f %s";
		Log.i("BeerMeter", String.format(Locale.US, fmt, measurement[0], level, getString(R.string.display_units)));
		
	    String resultText = FillRecord.dateFormat.format(RecordingThread.getDetectionTime()) + "\n";

	    resultText += buildResultText(this, clamp, measurement[0], delta, level, getString(R.string.not_detected));
	    
		TextView v = (TextView)findViewById(R.id.textShowResult);
		v.setText(resultText);
		
		BitmapDrawable drawable = renderTankForLevel(this, measurement[0], level);
		ImageView v2 = (ImageView)findViewById(R.id.showResultTankImage);
		v2.setImageDrawable(drawable);
		
    	tickCount = 0;
    	maxTicks = 10;
        // Set once at once, then re-checked by the ticker for about 2.5 s after resume.
        setViewEnabled(R.id.showResultReview, countLogFiles(MainActivity.appDir, ".log") > 0);
        reviewHandler.postDelayed(reviewTicker, 0);
		
		double [] extrema = MainActivity.getFrequencyRange();
		// Calibration is offered only for a real measurement whose frequency is inside
		// MainActivity's range; the plain | evaluates every term.
		boolean calibrate = demo |
				measurement[0] < extrema[0] |
				measurement[0] > extrema[1];
		setViewEnabled(R.id.showResultCalibrate, !calibrate);

		if (MainActivity.showBanner){
			ImageView bannerView = (ImageView)findViewById(R.id.showResultBanner);
			Resources r = getResources();
			bannerView.setImageDrawable(r.getDrawable(MainActivity.bannerImages[MainActivity.bannerIndex]));
			long now = System.currentTimeMillis();
			// Continues the shared 10 s cycle. If the last rotation was 7 s ago the next comes in
			// 3000 ms; after more than 10 s it comes at once.
			long countdown = 10000L - (now - MainActivity.bannerTimestamp);
			if (countdown < 0)
				countdown = 0;
			bannerHandler.postDelayed(bannerRotator, countdown);
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Both runnables repost themselves, so they must be removed here or they keep running
		// while paused; onResume posts them again.
		reviewHandler.removeCallbacks(reviewTicker);
		bannerHandler.removeCallbacks(bannerRotator);
	}		
}
