package com.brasavex.beermeter;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

/**
 * Preference form class.
 * 
 * This class exists to provide a single top level fragment.
 * 
 */
public final class PreferenceActivity extends AppCompatActivity implements
                             PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

	private Fragment preferenceFragment;


/**
 * Open a nested preference screen in its own fragment.
 */
@Override
public final boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen preferenceScreen) {

    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

    SettingsFragment f = new SettingsFragment();


    // The nested screen's key is passed as the new fragment's root argument and to both calls
    // below.
    Bundle args = new Bundle();
    args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
    f.setArguments(args);

    ft.replace(android.R.id.content, f, preferenceScreen.getKey());


    ft.addToBackStack(preferenceScreen.getKey());


    ft.commit();


    return true;
}
	
	/**
	 * Set up the empty container activity.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getDelegate().getSupportActionBar().setTitle(this.getString(R.string.preferencesTitle));
		
        // Use FragmentManager to manage fragments
		preferenceFragment = getSupportFragmentManager().findFragmentByTag("my_preference_fragment");
        // A new SettingsFragment is created only when the lookup by "my_preference_fragment"
        // returns null; it is added under that same tag.
        if (this.preferenceFragment == null) {
        	preferenceFragment = new SettingsFragment();
	        getSupportFragmentManager().beginTransaction().add(android.R.id.content, preferenceFragment,
	        		"my_preference_fragment").commit();
        }
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
	     
		// Use the overall home arrow to trigger a back.
	   
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	        	// Up acts the same as Back.
	        	onBackPressed();
	        	return true;
	    }
	   
	    return super.onOptionsItemSelected(item);
	}


}
