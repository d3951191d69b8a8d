/*
 * Lets the user shift a stored calibration offset with a vertical seek bar and preview the result
 * before saving it. onResume loads the saved offset and the latest readings, positions the seek
 * bar and draws the first result text and tank image. onProgressChanged turns each bar position
 * into an offset, rescales the reading through ResultActivity and redraws both views. The OK
 * button stores the offset only if it moved from the value loaded in onResume, while Cancel closes
 * without saving.
 */
package com.brasavex.beermeter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity to set the calibration of the meter.
 * 
 */
public class CalibrateActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener  {
	
	@SuppressWarnings("unused")
	private static final String TAG = "CalibrateActivity";
	
    SharedPreferences preferences;
    
    float savedOffset;
    float currentOffset;
    float initialOffset;
    TextView offsetText;
    ImageView tankImage;
    float[] readings;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calibrate);
		
		getDelegate().getSupportActionBar().setTitle(R.string.calibrateTitle);
		
		findViewById(R.id.calibrateOK).
						setOnClickListener(buttonClickListener);
		findViewById(R.id.calibrateCancel).
						setOnClickListener(buttonClickListener);
		// Hardware volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_calibrate, menu);
        
        
        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.action_share);

        // Fetch and store ShareActionProvider
        ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        if (shareActionProvider != null) {
        	shareActionProvider.setShareHistoryFileName("share_history.xml");
            shareActionProvider.setShareIntent(MainActivity.createShareIntent(this));
        } else {
            // With no share provider the share item is hidden rather than left without an action.
            item.setVisible(false);
        }
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         
        switch (item.getItemId()) {

            case R.id.menu_settings:
                Intent i = new Intent(this, PreferenceActivity.class);
                    this.startActivity(i);
                return true;
 
                // Respond to the action bar's Up/Home button
            case android.R.id.home:
                    onBackPressed();
                    return true;
        }
           
        return super.onOptionsItemSelected(item);
    }
    
    private  View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			switch (v.getId()) {
			case R.id.calibrateOK:
				
				// Save and set new offset
				if (currentOffset != initialOffset) {
					SharedPreferences.Editor editor = preferences.edit();
			        editor.putInt("calOffsetInt", Math.round(currentOffset));
			        editor.apply();
			        savedOffset = currentOffset;
			        
					Toast.makeText(CalibrateActivity.this, 
							CalibrateActivity.this.getString(R.string.prefCalOffsetSetting, 
							savedOffset), Toast.LENGTH_SHORT).show();
				}
				finish();
				break;
			
			case R.id.calibrateCancel:
				finish();
				break;
			}
		}
    };


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		// Progress is in range 0-150 so we have to
		// scale this to our working range of plus or minus 150
		float newOffset = progress * 300 / 150 - 150;
		
		// Integer math maps progress 0..150 to offsets -150..150 in steps of 2, e.g. progress 76
		// gives 22800 / 150 - 150 = 2; an unchanged offset skips the redraw.
		if (currentOffset != newOffset) {
			currentOffset = newOffset;
			// Both views are refreshed from the same scaled level, with readings[0] passed as the
			// raw reading.
			double deviceLevel = ResultActivity.scaleLevel(this.readings, currentOffset);
			String offsetDesc = ResultActivity.buildResultText(this,
	    			false,
	    			readings[ 0 ],
	    			currentOffset,
	    			deviceLevel,
	    			this.getString( R.string.not_detected));
			
			offsetText.setText(offsetDesc);
			
		    // Draw tank with blend exactly as plain device level.
			BitmapDrawable bitmap = ResultActivity.renderTankForLevel(getApplicationContext(),
					readings[ 0 ],
					deviceLevel); 

			tankImage.setImageDrawable(bitmap);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key yields an offset of 0, i.e. no calibration.
		savedOffset = preferences.getInt("calOffsetInt", 0);
		// The readings array is kept for onProgressChanged, which rescales it on every bar move.
		readings = MainActivity.getLevels();

		currentOffset = savedOffset;
		// initialOffset stays fixed while currentOffset follows the bar, so OK can tell whether
		// anything changed.
		initialOffset = savedOffset;
		
        VerticalSeekBar seekBar = (VerticalSeekBar)findViewById(R.id.calibrateSeekBar);
        seekBar.setMaximum(150);
        // Inverse of the onProgressChanged mapping; the int cast applies before dividing by 300,
        // so offset 0 gives 22500 / 300 = 75 and offset 3 gives 22950 / 300 = 76, which maps back
        // to 2.
        seekBar.setProgressAndThumb((int)(150.0F * 
				(currentOffset + 150.0F)) / 300);
        // The listener is registered only after the thumb is placed.
        seekBar.setOnSeekBarChangeListener(this);
        
    	double deviceLevel = ResultActivity.scaleLevel(readings, savedOffset);
    	
		String offsetDesc = ResultActivity.buildResultText(this,
    			false,
    			readings[ 0 ],
    			currentOffset,
    			deviceLevel,
    			this.getString( R.string.not_detected));
		
		// offsetText and tankImage are looked up here, so onProgressChanged relies on onResume
		// having run first.
		offsetText = (TextView)findViewById(R.id.calibrateText);
		offsetText.setText( offsetDesc);

	    // Draw tank with blend exactly as plain device level.
		BitmapDrawable bitmap = ResultActivity.renderTankForLevel(getApplicationContext(),
				readings[ 0 ],
				deviceLevel); 

		tankImage = (ImageView)findViewById(R.id.calibrateTankImage);
		tankImage.setImageDrawable(bitmap);

	}

}
