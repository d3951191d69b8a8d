/*
 * Keeps the latest licensing answer both in a field and, encoded through the given codec, in its
 * own private preferences file, so a restarted app starts from the stored answer. Only the
 * LICENSED code counts as accepted.
 */
package com.calveto.obfuscation;

import android.content.Context;

/**
 * Licence policy: keeps the last answer of the licensing service, encoded, in the app's
 * preferences, accepts only a licensed answer, and counts the answers that ask for a retry.
 */
public final class k implements Transmitter {

    static final int LICENSED = 256;
    static final int RETRY = 1539543351;
    private static final String LAST_RESULT = "lastResult";

    private final ObfuscatedPrefs prefs;
    private int lastResult;
    /** The number of RETRY answers so far. */
    public int a;

    public k(Context context, ValueCodec codec) {
        prefs = new ObfuscatedPrefs(context.getSharedPreferences("com.calveto.obfuscation.k", Context.MODE_PRIVATE), codec);
        // With nothing stored the default is RETRY, so isAccepted stays false until a LICENSED
        // answer arrives. A stored value that is not a number throws NumberFormatException.
        lastResult = Integer.parseInt(prefs.getDecrypted(LAST_RESULT, String.valueOf(RETRY)));
    }

    @Override
    public void update(int result, Record record) {
        if (result == RETRY)
            a++;
        lastResult = result;
        prefs.putEncrypted(LAST_RESULT, String.valueOf(result));
        // apply writes in the background, so right after update the field is the value to rely on.
        prefs.editor.apply();
    }

    @Override
    public boolean isAccepted() {
        return lastResult == LICENSED;
    }

}
