/*
 * Starts MainActivity under Robolectric, where the licence check refuses. Checks that the
 * instructions still show beneath the refusal dialog while Start and Demo stay disabled.
 */
package com.brasavex.beermeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsInstructionsBehindTheRefusedLicence() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String steps = ((TextView) activity.findViewById(R.id.textSteps)).getText().toString();
        // The steps text is passed as the failure message, so a mismatch shows what was displayed.
        assertTrue(steps, steps.startsWith("How to measure"));
        assertEquals("Application Not Licensed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(activity.findViewById(R.id.btnStart).isEnabled());
        assertFalse(activity.findViewById(R.id.btnDemo).isEnabled());
    }
}
