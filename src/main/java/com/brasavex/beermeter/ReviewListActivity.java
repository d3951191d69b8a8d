/*
 * Lists the saved .log measurements and lets the user select and delete them with an undo step.
 * loadLogs turns each file into a FillRecord in reverse name order, and the adapter shows that
 * same entries list. Delete only moves selected records to deletedEntries. Files are removed from
 * disk when the action mode ends or when another item is tapped while undo is offered, and undo
 * reloads the list from disk. Result 5 means a normal exit; result 6 means list mode was turned
 * off and the caller should open the other review screen. The scroll position is saved in
 * preferences on destroy.
 */
package com.brasavex.beermeter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.brasavex.PrefixSuffixFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ReviewListActivity extends AppCompatActivity {
	ArrayList<FillRecord> entries;
	/**
	 * Records removed from the list whose files still exist until deleteEntries runs.
	 */
	ArrayList<FillRecord> deletedEntries;
	private ReviewListAdapter entryAdapter;
    ListView listView;
    private int savedPosition;
    ActionMode actionMode;
    /**
     * Number of entries whose selected flag is true; the click listener keeps it in step.
     */
    int selectedCount = 0;
    private int deletedCount = 0;
    ActionBar actionBar;
    /**
     * True after Delete, while the action mode offers Undo instead.
     */
    boolean undoAvailable = false;
    boolean inSelectionMode = false;

	/**
	 * A count above 1 fills the count format; 0 or 1 uses the fixed title.
	 */
	private void setTitleCount(int itemCount){
		String format;
		String title;

		if (itemCount > 1){
			format = getString(R.string.logTitle);
			title = String.format(format, itemCount);
		} else {
			title = getString(R.string.logTitle2);
		}
		actionBar.setTitle(title);
	}

	/**
	 * Appends to entries without clearing it, so callers clear it first when reloading.
	 */
	private static void loadLogs(ArrayList<FillRecord> entries){
		PrefixSuffixFilter filter = new PrefixSuffixFilter(".log");
		File [] files = MainActivity.appDir.listFiles(filter);

		if (files != null && files.length > 0){
			// Reverse of File's natural path order, so names that sort later come first.
			Arrays.sort(files, Collections.reverseOrder()); 
			for (int i = 0; i < files.length; ++i){
				File file = files[i];
			    FillRecord item = new FillRecord();
			    item.fileName = file.getName();
			    String [] fields = FillRecord.readFields(file);
			    item.date = FillRecord.parseDate(fields);
			    item.weight = FillRecord.computeWeight(fields);
			    item.fillIndex = FillRecord.computeFillIndex(fields);
			    item.selected = false;
			    entries.add(item);
			}
		}		
	}

	/**
	 * The result of File.delete is not checked, and the pending list and count are emptied either
	 * way.
	 */
	final void deleteEntries(ArrayList<FillRecord> deletedEntries){
		for (int i = 0; i < deletedEntries.size(); ++i){
			FillRecord item = deletedEntries.get(i);
			File log = new File(MainActivity.appDir, item.fileName);
			log.delete();
		}
		deletedEntries.clear();
		deletedCount = 0;
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any finish(), which delivers the result it holds then.
		setResult(5);
		setContentView(R.layout.review_list);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		actionBar = getDelegate().getSupportActionBar();
		deletedEntries = new ArrayList<FillRecord>();
		listView = (ListView)findViewById(R.id.listView1);
		entries = new ArrayList<FillRecord>();
        entryAdapter = new ReviewListAdapter(this, entries);
        // The adapter wraps this same list, so each change to it must be followed by
        // notifyDataSetChanged.
        listView.setAdapter(entryAdapter);  

        loadLogs(entries);
        setTitleCount(entries.size());
        entryAdapter.notifyDataSetChanged();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				final ReviewListActivity activity = ReviewListActivity.this;
				final ListView listView = (ListView)parent;
				
				// Tapping an item while Undo is shown commits the pending deletions and ends that
				// action mode.
				if (undoAvailable){
					activity.deleteEntries(activity.deletedEntries);
					actionMode.finish();
				}

				// The first tap opens the contextual action mode; later taps only toggle the item.
				if (actionMode == null) {
				    ActionModeCallback amc = new ActionModeCallback();
				    actionMode = getDelegate().startSupportActionMode(amc);
				    inSelectionMode = true;
				}

				FillRecord item = (FillRecord)listView.getItemAtPosition(position);

				CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox1);
				checkBox.setChecked(!checkBox.isChecked());

				// The count changes only when the stored flag really differs from the box, so a
				// stale flag is not counted twice.
				if (item.selected != checkBox.isChecked()){
					item.selected = checkBox.isChecked();
					activity.selectedCount += checkBox.isChecked()? +1 : -1;
				}

				if (selectedCount > 0){
					String fmt;
					// The plural adds an "s" to the item word, so three items give "3 <item>s
					// <select>".
					if (selectedCount > 1)
						fmt = "%d %ss %s";
					else
						fmt = "%d %s %s";
					String selectText = String.format(fmt, selectedCount, getString(R.string.item_item), getString(R.string.item_select));
					actionMode.setTitle(selectText);
				}else {
					actionMode.finish();
				}
			}
		});
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		savedPosition = pref.getInt("logPosition", 0);
		// Restores the first visible row saved in onDestroy.
		listView.setSelection(savedPosition);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_review, menu);
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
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

	/**
	 * Drives selection mode: its one menu item is Delete while selecting, then Undo after a
	 * delete.
	 */
	final class ActionModeCallback implements ActionMode.Callback {

	    @SuppressWarnings("deprecation")
		@SuppressLint("InlinedApi")
		@Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        MenuItem item = menu.add(getString(R.string.menu_delete));	        
	       	item.setIcon(R.drawable.ic_content_discard);
	        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
	        inSelectionMode = true;
	        return true;
	    }

	    // Called each time the action mode is shown. Always called after onCreateActionMode, but
	    // may be called multiple times if the mode is invalidated.
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        return false; // Return false if nothing is done
	    }

	    // Called when the user selects a contextual menu item
	    @SuppressWarnings("deprecation")
		@SuppressLint("InlinedApi")
		@Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	    	// Delete branch. The index advances only when nothing is removed, because remove(i)
	    	// shifts the next entry into slot i.
	    	if (inSelectionMode){
	            int i = 0;
	            while (i < entries.size()){
	                FillRecord entry = entries.get(i);
	                if (entry.selected){
	                    deletedEntries.add(entry);
	                	entries.remove(i);
	            		deletedCount++;
	                }else {
	                	i++;
	                }
	            }
	            
	        	entryAdapter.notifyDataSetChanged();
	            selectedCount = 0;
	            inSelectionMode = false;

	        	// The Delete item is replaced by Undo, and the title shows how many items are
	        	// pending deletion.
	        	Menu popupMenu = mode.getMenu();
	        	popupMenu.clear();
		        String text = getString(R.string.menu_undo);
		        MenuItem undoItem = popupMenu.add(text);
		        MenuItemCompat.setShowAsAction(undoItem, MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	            undoAvailable = true;
	            
				String fmt;
				if (deletedCount > 1)
					fmt = "%d %ss %s";
				else
					fmt = "%d %s %s";
	            String undoText = String.format(fmt, deletedCount, getString(R.string.item_item), getString(R.string.item_delete));
				mode.setTitle(undoText);
				
	    	}else {
	    		// Undo: the files are still on disk, so reloading restores them. Clearing
	    		// deletedEntries before finish stops onDestroyActionMode from deleting them.
	    		if (undoAvailable){
		    		entries.clear();
	    			loadLogs(entries);
	    			entryAdapter.notifyDataSetChanged();
	    			deletedEntries.clear();
	    			mode.finish();
	    		}
	    	}
	    	return true;
	    }

	    // Called when the user exits the action mode
	    @Override
	    public void onDestroyActionMode(ActionMode actionMode) {
	    	// Ending the mode commits whatever is still pending and clears every selection, so the
	    	// next mode starts clean.
	    	deleteEntries(deletedEntries);
	    	for (int i = 0; i < entries.size(); ++i){
	    		entries.get(i).selected = false;
	    	}
	    	entryAdapter.notifyDataSetChanged();
	    	setTitleCount(entries.size());
	    	deletedCount = 0;
	    	selectedCount = 0;
	        undoAvailable = false;
	        inSelectionMode = false;
	        // A null actionMode tells the click listener to start a new mode on the next tap.
	        ReviewListActivity.this.actionMode = null;
	    }
	};

	@Override
	public void onResume(){
		super.onResume();
		boolean listMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("logListMode", false);
		// Result 6 asks ResultActivity to reopen the review in the other mode.
		if (!listMode){
			setResult(6);
			finish();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Saved so onCreate can scroll back to this row next time.
		savedPosition = listView.getFirstVisiblePosition();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putInt("logPosition", savedPosition);
		editor.apply();
	}
}
