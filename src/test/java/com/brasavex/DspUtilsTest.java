/*
 * Checks DspUtils on inputs small enough to work out by hand: an FFT whose output holds each bin
 * as a real and imaginary pair, peak picking over a range, a ranged mean, and mirrored weighting.
 */
package com.brasavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DspUtilsTest {

    @Test
    public void fftOfAToneHasItsMagnitudeInItsBin() {
        double[] x = new double[64];
        for (int i = 0; i < x.length; i++)
            x[i] = 3 * Math.cos(2 * Math.PI * 5 * i / 64) + 1;
        double[] spectrum = DspUtils.fft(x);

        // A constant 1 over 64 samples sums to 64 in bin 0. The tone of amplitude 3 in bin 5 gives
        // 3 × 64 / 2 = 96 at indices 10 and 11, and again in its mirror bin 59 at 118 and 119,
        // while bin 6 stays empty.
        assertEquals(64, spectrum[0], 1e-9);
        assertEquals(96, Math.hypot(spectrum[10], spectrum[11]), 1e-9);
        assertEquals(96, Math.hypot(spectrum[118], spectrum[119]), 1e-9);
        assertEquals(0, Math.hypot(spectrum[12], spectrum[13]), 1e-9);
    }

    @Test
    public void findPeakIndexTakesTheTallestEndedPeakOrTheFirst() {
        double[] buf = {0, 5, 2, 0, 9, 1, 0, 7, 8};

        assertEquals(4, DspUtils.findPeakIndex(buf, 0, buf.length, 1.5, false));
        assertEquals(1, DspUtils.findPeakIndex(buf, 0, buf.length, 1.5, true));
        // the peak still rising at the end is never compared
        assertEquals(0, DspUtils.findPeakIndex(buf, 6, buf.length, 1.5, false));
        // The end index is exclusive, so the mean is (5 + 2) / 2 = 3.5. An empty range divides 0
        // by 0.
        assertEquals(3.5, DspUtils.mean(buf, 1, 3), 0);
        assertTrue(Double.isNaN(DspUtils.mean(buf, 3, 3)));
    }

    @Test
    public void weightsAreInterpolatedAndMirrored() {
        double[] ones = new double[4096];
        java.util.Arrays.fill(ones, 1);
        double[] weighted = DspUtils.applyInterpolatedWeights(ones, new float[]{0, 1, 1}, 0.25);

        // three weights cover three points at each end
        assertEquals(0, weighted[0], 0);
        assertEquals(2 / 3.0, weighted[1], 1e-6);
        assertEquals(2 / 3.0, weighted[4094], 1e-6);
        assertEquals(1, weighted[3], 0);
    }
}
