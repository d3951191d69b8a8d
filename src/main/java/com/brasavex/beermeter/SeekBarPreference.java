/*
 * A dialog preference that stores one int and edits it through a slider layout. Its minimum,
 * maximum and seek range come from the app's own XML namespace, and its default comes from
 * android:defaultValue. The title and summary are format strings that get the persisted value on
 * every read.
 */
package com.brasavex.beermeter;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import java.util.Locale;

public final class SeekBarPreference extends DialogPreference {
	private String baseTitle;
    int maxValue;
    int minValue;
    int seekRange;

	private int defaultValue;

    int value;

    public SeekBarPreference(Context context) {
    	this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
    	this(context, attrs, R.attr.dialogPreferenceStyle);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
    	this(context, attrs, defStyle, defStyle);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    	super(context, attrs, defStyle, defStyleRes);

    	// Missing attributes fall back to 0, 100 and 50.
    	minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.brasavex.beermeter", "minValue", 0);
    	maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.brasavex.beermeter", "maxValue", 100);
    	seekRange = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.brasavex.beermeter", "seekRange", 50);
    	
    	defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 50);
    	
    	// The unformatted title is kept so that each later format starts from the pattern, not
    	// from a title already filled in.
    	baseTitle = super.getTitle().toString();
    }
    
    public void setValue(int val){
    	value = val;
    	persistInt(val);
    }

    @Override
    public int getDialogLayoutResource() {
    	return R.layout.dialog_slider;
    }
    
    @Override
    public CharSequence getSummary(){
    	String baseSummary = super.getSummary().toString();
    	int viewVal = getPersistedInt(defaultValue);
		return String.format(baseSummary, viewVal);    	
    }
    
    @Override
    public CharSequence getTitle(){
    	// Example: a title "Offset %d" with 7 persisted shows as "Offset 7".
    	int viewVal = getPersistedInt(defaultValue);
    	return String.format(Locale.US, baseTitle, viewVal);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
    	return a.getInt(index, 0);
    }

	@Override
    public void onSetInitialValue(boolean restore, Object defaultValue) {
		// Restoring reads the stored int, falling back to the current field; otherwise it uses the
		// XML default read in the constructor, not the parameter.
		setValue(restore ? getPersistedInt(value) : this.defaultValue);
    }
	
	@Override
    public void setTitle(CharSequence unused){
		// The argument is ignored; the formatted title is applied again.
		super.setTitle(getTitle());
	}
}
