package com.brasavex;

/**
 * Digital signal processing utility class.
 * 
 */
public final class DspUtils {
	
	/**
	 * Calculate the  mean of an array of double.
	 * 
	 * @param buf array of double
	 * @param start beginning sample index in buffer
	 * @param end ending sample index
	 * @return the mean
	 */
	public static double mean(
			final double buf[],
			final int start,
			final int end) {
		
		double sum = 0;
		for (int i = start; i < end; i++) {
			sum += buf[i];
		}
		// An empty range (end == start) divides 0 by 0 and returns NaN; end is exclusive.
		return sum / (end - start);	
	}
	
	
	/**
	 * Return the start sample index of the largest peak above a supplied threshold.
	 * 
	 * Find the all the peaks and return one found to be the largest.
	 * 
	 * @param buf Array of double
	 * @param start The start sample index
	 * @param end The end sample index.
	 * @param threshold Amplitude peaks must exceed to be included.
	 * @param firstOnly If true return peak as soon as it is found.
	 * @return The index
	 */
	public static int findPeakIndex(final double[] buf,
			final int start,
			final int end,
			final double threshold,
			final boolean firstOnly) {
		
		boolean inPeak = false;
		double peak = 0;
		int peakIndex = 0;
		
		double maxPeak = 0;
		int maxPeakIndex = 0;
		
		for (int i = start; i < end; i++) {
			double amp = buf[i];
			if (amp > threshold) {	
				// We're either starting a new peak or continuing one.
				if (amp > peak) {
					// Taller than peak so far
					inPeak = true;
					peakIndex = i;
					peak = amp;
				}
				
			} else {
				
				if (inPeak) {
					// End of existing peak.
					// Save it if it's the tallest.
					if (peak > maxPeak) {
						maxPeak = peak;
						maxPeakIndex = peakIndex;
						inPeak = false;
						peakIndex = 0;
						peak = 0;
					}
					
					if (firstOnly) {
						return maxPeakIndex;
					}
				}
			}
		}
		// Returns 0 when no peak has ended above threshold, and a peak still running at end is
		// never compared against the tallest.
		return maxPeakIndex;
	}
	
	
	/**
	 * In-place radix-2 decimation-in-time FFT of a real input sequence.
	 * The input length must be a power of 2. The sin/cos coefficients
	 * are computed by rotation instead of being kept in a table.
	 * 
	 * @param x real input samples
	 * @return interleaved real and imaginary parts of the transform
	 */
	public static double[] fft(final double x[]) {
		// x.length must be a power of 2; the result holds 2N doubles, real parts at even and
		// imaginary parts at odd positions.
		int N = x.length;

		// Copy into an interleaved complex buffer with zero imaginary parts.
		double[] xr = new double[2 * N];
		for (int i = 0; i < N; i++) {
			xr[i * 2] = x[i];
			xr[i * 2 + 1] = 0;
		}
		int n;
		int n2 = N << 1;

		// Re-arrange to bit-reverse order.
		int mr = 1;   // target index
		for (int i = 1; i < n2; i += 2) {  // i = source index
			if (mr > i) {
				// Swap real components
				double tmp = xr[mr - 1];
				xr[mr - 1] = xr[i - 1];
				xr[i - 1] = tmp;

				// swap imaginary components
				tmp = xr[mr];
				xr[mr] = xr[i];
				xr[i] = tmp;
			}
			int j = N;
			while (j >= 2 && mr > j) {
				mr -= j;
				j >>= 1;
			}
			mr += j;
		}
		
		// Danielson-Lanczos
		for (int istep = 2; istep < n2; istep = n) {
			n = istep << 1;
			double dAngle = 1.0 * Math.PI * 2.0 / istep;  // negative takes
															// inverse
			double sinA = Math.sin(0.5 * dAngle);
			// a = cos(dAngle) - 1 and b = sin(dAngle), so the update below turns (c, d) by dAngle
			// as c + (c·a - d·b), which loses less precision over many steps than multiplying by
			// cos directly. For istep = 2, dAngle = π, a = -2 and b = 0.
			double a = -2.0 * sinA * sinA;
			double b = Math.sin(dAngle);
			double c = 1.0, d = 0.0;
			// Two nested loops
			for (int fftStep = 1; fftStep < istep; fftStep += 2) {
				for (int i = fftStep; i <= n2; i += n) {
					int j = i + istep;
					double tr2 = c * xr[j - 1] - d * xr[j];
					double ti2 = d * xr[j - 1] + c * xr[j];
					xr[j - 1] = xr[i - 1] - tr2;
					xr[j] = xr[i] - ti2;
					xr[i - 1] += tr2;
					xr[i] += ti2;
				}
				double tempc = c;  // Use tempc to do rotation on complex.
				// Rotate sine and cosine
				c = c * a - d * b + c;
				d = d * a + tempc * b + d;
			}
		}
		return xr;
	}

	
	/**
	 * Apply interpolated weights. We only interpolate one side of the
	 * buffer and then mirror from the other end.
	 * 
	 * Note that FFT_SIZE is hardcoded in here.
	 * 
	 * @param buf Buffer with the input data
	 * @param weights The buffer containing weight values to interpolate
	 * @param numerator Fraction of weights buffer to use
	 * @return the resulting weighted/interpolated data.
	 */
	public static double[] applyInterpolatedWeights(
			final double [] buf,
			final float [] weights, 
			final double numerator) {
		
		final int FFT_SIZE = 4096;
		double interpolatedWeights[] = new double[FFT_SIZE];
		
		// Copy the input data as doubles
		for (int i = 0; i < interpolatedWeights.length; i++) {
			interpolatedWeights[i] = buf[i];
		}
		
		// Number of points to weight, limited to the size of the
		// weights buffer.
		int sliceSize = (int)(numerator * FFT_SIZE + 0.5);
		if (sliceSize > weights.length){
			sliceSize = weights.length;
		}
		
		// Resize the weight buffer to match.
		double step = (double)(weights.length - 1) / sliceSize;
		
		for (int i = 0; i < sliceSize; i++) {
			// Grab the two nearest weights and interpolate between.
			int nWeight = (int)(step * i);
			float weightLow = weights[nWeight];
			float weightHigh = weights[nWeight + 1];
			double delta = (weightHigh - weightLow) * (step * i - nWeight);
			float interpolatedWeight = (float)(weightLow + delta);
			
			interpolatedWeights[i] *= interpolatedWeight;
			// Mirror from the end of the buffer.
			interpolatedWeights[FFT_SIZE - 1 - i] *= interpolatedWeight;		
		}
		
		return interpolatedWeights;
	}
}
