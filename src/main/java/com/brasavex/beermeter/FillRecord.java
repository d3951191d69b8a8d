/*
 * Holds one logged fill measurement, along with static helpers that turn the first line of a log
 * file into record values. readFields reads the start of a file and splits its first line on
 * commas. parseDate, parseFrequency, computeWeight and computeFillIndex then read fixed slots of
 * that array: 0 and 1 for the date, 8 for the offset and 9 for the frequency. The array therefore
 * needs at least ten entries. computeWeight returns -1 when the frequency falls outside the
 * MainActivity range, and the list and pager show that as not detected.
 */
package com.brasavex.beermeter;

import com.brasavex.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

public final class FillRecord {
    Date date;
    /**
     * A value of -1 marks a fill where no frequency was detected.
     */
    Double weight;
    /**
     * Indexes ReviewListAdapter's tank image table, so it must lie between 0 and 8.
     */
    int fillIndex;
    String fileName;
    boolean selected;

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, ''yy - h:mm a", Locale.US);

    public static Date parseDate(String[] fields) {
        String month = fields[0];
        String dayAndTime = fields[1];
        Date temp = null;

        try {
            temp = FileUtils.displayFormat.parse(month + ", " + dayAndTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return temp;
    }

    /** Reads the start of the file and splits its first line into comma-separated fields */
    public static String[] readFields(File logFile) {
        // Set up
        byte[] data = new byte[128];
        int dataLength = 0;
        FileInputStream fis;
        String[] fields = null;

        try {
            fis = new FileInputStream(logFile);
            // A single read of at most 128 bytes. An empty file returns -1, and a missing file or
            // IOException leaves dataLength at 0, so in both cases the method returns null.
            dataLength = fis.read(data);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // If anything was read, pull out the first line
        if (dataLength > 0) {
            String line, logString = new String(data);
            Scanner scanner = new Scanner(logString);
            // Only the text before the first line break is kept.
            line = scanner.nextLine();

            fields = line.split(",");

            scanner.close();
        }
        return fields;
    }

    public static double parseFrequency(String[] fields) {
        // Get frequency
        String frequencyText = fields[9];
        return Double.valueOf(frequencyText);
    }

    public static double computeWeight(String[] fields) {
        // Get offset
        String offsetText = fields[8];
        float offset = Float.valueOf(offsetText);

        // Adjust and compute
        float[] peaks = new float[3];
        String frequencyText = fields[9];
        peaks[0] = Float.valueOf(frequencyText);

        // Outside the frequency range means nothing was detected
        boolean belowRange = peaks[0] < MainActivity.lowFrequency;
        boolean aboveRange = peaks[0] > MainActivity.highFrequency;
        // Frequencies equal to either bound still count as detected.
        if (belowRange | aboveRange) {
            return -1;
        }
        double weight = ResultActivity.scaleLevel(peaks, offset);
        return weight < 0 ? 0 : weight;
    }

    public static int computeFillIndex(String[] fields) {
        // Get offset
        String offsetText = fields[8];
        float offset = Float.valueOf(offsetText);

        // Adjust and compute
        float[] peaks = new float[3];
        String frequencyText = fields[9];
        peaks[0] = Float.valueOf(frequencyText);

        // Now scale
        double weight = ResultActivity.scaleLevel(peaks, offset);
        // Set weight to 0 for display of no ounces, not -1
        if (weight < 0) {
            weight = 0;
        }

        return ResultActivity.findBandIndex(peaks[0], weight);
    }
}
