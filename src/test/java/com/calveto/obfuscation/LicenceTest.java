/*
 * Runs the licence helpers against the Robolectric application context, sharing one a_2 instance
 * per test between a prefs wrapper and k.
 */
package com.calveto.obfuscation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final a_2 codec = new a_2(new byte[20], "com.brasavex.beermeter", "device");

    @Test
    public void storedValueReadsBackOnlyUnderItsKey() {
        SharedPreferences shared = context.getSharedPreferences("licence", Context.MODE_PRIVATE);
        ObfuscatedPrefs prefs = new ObfuscatedPrefs(shared, codec);
        prefs.putEncrypted("one", "42");
        // The test depends on putEncrypted leaving its write pending on prefs.editor, so it must
        // be applied before the raw string is copied.
        prefs.editor.apply();
        // The stored value of "one" is copied unchanged under "two", so the read below shows the
        // stored form decodes only under its own key.
        shared.edit().putString("two", shared.getString("one", null)).apply();

        assertEquals("42", prefs.getDecrypted("one", "none"));
        assertEquals("none", prefs.getDecrypted("two", "none"));
    }

    @Test
    public void policyCountsRetriesAndAcceptsNeitherRefusalNorRetry() {
        k policy = new k(context, codec);
        policy.update(k.RETRY, new Record());
        assertFalse(policy.isAccepted());
        // This number is the value LicenseService.NOT_LICENSED holds in the stub.
        policy.update(2034686489, new Record());
        assertFalse(policy.isAccepted());
        policy.update(k.RETRY, new Record());

        // Two RETRY updates went in with the other value between them, and the assertion expects
        // 2.
        assertEquals(2, policy.a);
    }
}
