package com.calveto.obfuscation;

import android.content.SharedPreferences;
import android.util.Log;

/**
 * Stores string values in {@link SharedPreferences} after encoding them with a {@link ValueCodec}.
 */
public final class ObfuscatedPrefs {

    private final SharedPreferences prefs;
    private final ValueCodec obfuscator;
    SharedPreferences.Editor editor;

    /**
     * Creates an instance of this class that encodes string preferences.
     * @param prefs the shared preferences to read/write.
     * @param obfuscator the utility used to encode/decode preference values.
     */
    public ObfuscatedPrefs(SharedPreferences prefs, ValueCodec obfuscator) {
        this.prefs = prefs;
        this.obfuscator = obfuscator;
		this.editor = null;
    }

    /**
     * Encodes and puts a string value into the mapping of this {@link SharedPreferences} object.
     * @param key the name of the preference to modify.
     * @param value the new string value for the preference, will be encoded.
     */
    public final void putEncrypted(String key, String value) {
        // The editor is created on the first put and reused, so later puts add to the same pending
        // edit. As with any SharedPreferences editor, nothing reaches prefs until it is committed
        // or applied.
        if (editor == null)
            editor = prefs.edit();
    	// The key is passed to the codec, so a value only decodes when it is read back under the
    	// same key.
    	String encrypted = obfuscator.encode(value, key);
        editor.putString(key, encrypted);
    }

    /**
     * Gets a decoded string value for a given key.
     * @param key the key as it appears in the shared preferences file
     * @param defaultValue the value to return if it does not have a corresponding value in the
     *     preferences map or the stored value fails validation.
     * @return the decoded string value or {@code defaultValue}.
     */
    public final String getDecrypted(String key, String defaultValue) {
        // A null default tells a missing key apart from a stored value.
        String encryptedValue = prefs.getString(key, null);
        String decryptedValue;
        // A missing key and a value that fails validation both give defaultValue. Only
        // ValidationException is caught.
        if (encryptedValue != null) {
	        try {
	            decryptedValue = obfuscator.decode(encryptedValue, key);
	        } catch (ValidationException e) {
                // Validation failed, return the default value
	            Log.w("PreferenceObfuscator", "Validation error while reading preference: " + key);
	            decryptedValue = defaultValue;
	        }
        } else
	        decryptedValue = defaultValue;
        return decryptedValue;
    }

}
