package com.brasavex;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import java.util.Date;

/**
 * Thread to handle the listening/recording operation.
 * 
 */
public final class RecordingThread extends Thread {
	
	/** State to denote actively saving signal. */
	public static int stateRunning = 1;
	/** State to denote finished. */
	public static int stateFinished = 0;
	
	private static int bufferMillis; 
	
	/** Number of data points to use from a buffer start at the detection
	 * position.
	 */
	private final static int WINDOW_SIZE_IN_POINTS = 16384;
	
	private static int bufferSize = 8000;
	
	short[] readBuffer = new short[bufferSize];
	
	// History buffers
	short[] sampleHistory;
	float[] energyHistory;

	Handler handler;
	int windowSize;
	float ratioThreshold;
	float levelThreshold;
	Message message;
	boolean forceDetect;
	
	// AudioRecord is our recorder object.
	private static AudioRecord audioRecord;
	
	// Current state flags
	public volatile int state;
	boolean detected;
	boolean bufferFilled;
	int status;
	
	private static Date detectionTime;
	
	/** Calibration gain applied to each sample. */
	public static double calibrationGain;

	/** Filter coefficients to use with double format window. */
	public static double[][] filterCoefficients;

	/** 
	 * Keep a copy of the last window of data following
	 * a detection argmax.
	 */
	private static double[] lastWindow;

	
	/**
	 * Constructor in which we supply the handler to send messages 
	 * to our assigning Activity.
	 * 
	 * @param handler The message handler
	 * @param windowSize Size of evaluation window that must trip threshold
	 * @param thresholdPercent Average window output level compared to idle power level
	 * @param forceDetect Treat the first filled buffer as a detection
	 * regardless of the levels.
	 */
	public RecordingThread(
			final Handler handler,
			final int windowSize,
			final int thresholdPercent,
			final boolean forceDetect) {
		
		this.handler = handler;
		this.windowSize = windowSize;
		// thresholdPercent is taken as decibels for the ratio: 20 gives 10×, 6 gives about 2×.
		ratioThreshold = (float)Math.pow( 10, (double)thresholdPercent / 20);
		// Integer arithmetic: 10 gives 327680 / 100 = 3276 before conversion to float.
		levelThreshold = 32768 * thresholdPercent / 100;
		this.forceDetect = forceDetect;
		
       // Buffers used to capture event window.
       sampleHistory = new short[20480];
       // setBufferMillis must be called before construction; the history holds bufferMillis·8
       // values at 8 kHz, so 2000 ms gives 16000.
       energyHistory = new float[bufferMillis * 8000 / 1000];

	}
	
	public static AudioRecord createAudioRecord(boolean forceToMic) {
		
		// Buffer size in bytes: find the minimum required for some known-
		// to-be-supported rate such as 8Khz, 16-bit and mono
		// double it to allow a safety margin.
		bufferSize = AudioRecord.getMinBufferSize(8000,
	            AudioFormat.CHANNEL_IN_MONO,
	            AudioFormat.ENCODING_PCM_16BIT)*2;

		// If using special microphone mode then we best open the mic directly.
		int source = MediaRecorder.AudioSource.VOICE_RECOGNITION;
		if (forceToMic) {
			source = MediaRecorder.AudioSource.MIC;
		}

		audioRecord = new AudioRecord(source,
				8000,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
	    	    			bufferSize);

		return audioRecord;
	}
	
	public static Date getDetectionTime() {
		return detectionTime;
	}
	
	public static void setBufferMillis(final int millis) {
		bufferMillis = millis;
	}
	
	/**
	 * Extract a window and convert it for filtering.
	 * 
	 * @param argmax Center of the window.
	 * @param winSize Size of the window (in samples)
	 * @return A bounded window of samples
	 * */
	private static double[] extractWindow(short[] bufShort, int argmax, int winSize) {
		
		// Copy a window of signal data around the detection point.
		double[] window = new double[WINDOW_SIZE_IN_POINTS];

		int indx = argmax - winSize / 2;
		// Make room at left by shifting the start back.
		// This wraps around at the left boundary.
		if (indx < 0) {
			indx += bufShort.length;
		}
		
		for (int i = 0; i < window.length; i ++) {

			window[i] = bufShort[indx];
			indx++;
			if (indx >= bufShort.length) {
				indx = 0;
			}
		}
		
		return window;
	}
	
	
	/**
	 * Get the bounded window that was used in the last analysis.
	 * 
	 * @return The bounded data window
	 */
	public static double[] getLastWindow() {
		return lastWindow;
	}
	
	
	/**
	 *  Main method.
	 */
	public final void run() {
		this.state = stateRunning;
		detected = false;
		bufferFilled = false;
		int energyHistoryIdx = 0;
		
		float energyWindowAddition = 0;
		float energyHistorySum = 0;

		// Starting windowSize entries behind the write index, triggerIdx always points at the
		// value leaving the evaluation window; windowSize must not exceed the history length.
		int triggerIdx = energyHistory.length - windowSize;
		int detectionIndex = 0;
		int recordingPointsLeft = WINDOW_SIZE_IN_POINTS;
		
	    double energyIn = 0;

	    int sampleHistoryIdx = 0;
		int numRead;

		// Per-section state of the cascaded IIR filter.
		double[][] filters = new double[ filterCoefficients.length ] [ 2 ];
		
 	   /*
        * Loops until something outside of this thread stops it. Also stops
        * when enough data has been retrieved following a detection.
        */
       while (state == stateRunning)
       {
    	   	// Assume we have a normal read. We'll change the code if that's
    	   	// not the case.
			status = 0;
      
			numRead = audioRecord.read(readBuffer, 0, bufferSize);
			// continue sends no progress message for this read; other negative codes read no
			// samples but still send one.
			if (AudioRecord.ERROR_INVALID_OPERATION == numRead) {
				// Skip failed reads.
				continue;
			}
       
			for (int i = 0; i < numRead; i++) {

				// Stop once enough samples have been recorded after detection.
				if (recordingPointsLeft <= 0) {
					// Samples in this read after the last one needed are dropped.
					break;
				}
				// Save a copy of the original sample as short.
				short sample = readBuffer[i];
				sampleHistory[sampleHistoryIdx++] = sample;
				if (sampleHistoryIdx >= sampleHistory.length) {
					sampleHistoryIdx = 0;
				}
				
				if (!detected) {

					// Cascaded second-order IIR filter sections with
					// calibration gain.
	                double tmp = 0;
	                energyIn  = sample*calibrationGain;
	                for (int j = 0; j < filterCoefficients.length; j ++) {
	                	// Each section reads only columns 1, 4 and 5, with a weight of 1 on the
	                	// input and on the oldest state, so each row needs at least 6 entries.
	                	// filters[j][0] and [1] hold the last two intermediate values.
	                	double si = energyIn-filters[j][0] *
	                			filterCoefficients[j][4]-filters[j][1] *
	                			filterCoefficients[j][5];
	                    tmp = si+filters[j][0] *
	                    		filterCoefficients[j][1]+filters[j][1];
	                    
	                    filters[j][1] = filters[j][0];
	                    filters[j][0]= si;
	                    energyIn = tmp;
	                }
					
					float energyWindowValue = (float)tmp;

					/*
					 * Sliding sums over the circular energy history: one over
					 * the evaluation window (entries leaving it at triggerIdx)
					 * and one over the whole history.
					 */
					float triggerEnergy = energyHistory[triggerIdx] * energyHistory[triggerIdx];
					// Both old squares are read before energyHistory[energyHistoryIdx] is
					// overwritten, because when windowSize equals the history length the two
					// indices coincide. energyHistorySum thus covers the entries older than the
					// evaluation window.
					energyWindowAddition = energyWindowAddition +
							energyWindowValue * energyWindowValue - triggerEnergy;
					energyHistorySum = energyHistorySum + triggerEnergy -
													(energyHistory[ energyHistoryIdx ] *
													energyHistory[ energyHistoryIdx ]);
					energyHistory[ energyHistoryIdx ] = energyWindowValue;
						
					triggerIdx++;
					energyHistoryIdx++;
					if (triggerIdx >= energyHistory.length) {
						triggerIdx = 0;
					}
					if (energyHistoryIdx >= energyHistory.length) {
						bufferFilled = true;
						status = 1; // buffer complete
						energyHistoryIdx = 0;
					}

					// No decision is made until the history has wrapped once, so the reference
					// level comes from a full buffer; forceDetect detects on that first full
					// buffer.
					if (bufferFilled) {

						// Reference level from the history buffer.
						float rmsLevel = (float)Math.sqrt(energyHistorySum / energyHistory.length);

						float thresholdLevel = rmsLevel * ratioThreshold;

						/*
						 * Decide if evaluation window level has exceeded
						 * threshold
						 */
						float energyWindowLevel = (float)Math.sqrt(energyWindowAddition
								/ windowSize);

						if (energyWindowLevel > thresholdLevel && energyWindowLevel > levelThreshold) {
							detected = true;
							status = 2; // detected
							// The next write slot, one past the sample that tripped detection.
							detectionIndex = sampleHistoryIdx;
						}
						
						if (forceDetect) {
							detected = true;
							status = 2; // detected
							detectionIndex = sampleHistoryIdx;
						}
						
						if (detected) {
							RecordingThread.detectionTime = new Date();
						}
						
					}

				} else {
					// Has been detected.
					recordingPointsLeft--;
				} // ! detected
			} // for i

			if (detected && status != 2) {
				// Detection happened in an earlier read.
				status = 3;
			}

			if (0 == recordingPointsLeft) {
				state = stateFinished;
				status = 4; // finished
				lastWindow = extractWindow(sampleHistory, detectionIndex, windowSize);
			}
			
			// Send message with progress and status
			message = handler.obtainMessage();
			// Percent of the post-detection window recorded: 8192 points left gives 50.
			message.arg1 = 100 * (WINDOW_SIZE_IN_POINTS - recordingPointsLeft) /
					WINDOW_SIZE_IN_POINTS;
			// arg2 codes: 0 plain read, 1 history wrapped, 2 detected in this read, 3 detected
			// earlier, 4 finished, 6 canceled.
			message.arg2 = status;
			handler.sendMessage(message);
		} // while (state == stateRunning) 
       
		// Reached after finishing or when state is changed from outside; an early stop sends only
		// a canceled status.
		if (status != 4) {
			status = 6; // canceled
			Message cancelMessage = handler.obtainMessage();
			cancelMessage.arg2 = status;
			handler.sendMessage(cancelMessage);
		}
	}
}
