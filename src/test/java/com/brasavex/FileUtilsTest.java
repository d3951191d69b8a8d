/*
 * Exercises FileUtils through files in a temporary folder: WAV writing and reading, report writing
 * read back through FillRecord, pruning by name, and reading float or double arrays from streams
 * that may begin with a text header. The report test first sets the frequency range, calibration
 * table and thresholds held in MainActivity and ResultActivity statics, and its expected weight
 * and index follow from those values.
 */
package com.brasavex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brasavex.beermeter.FillRecord;
import com.brasavex.beermeter.MainActivity;
import com.brasavex.beermeter.ResultActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void wavRoundTripKeepsTheSamples() throws Exception {
        double[] samples = new double[16384];
        for (int i = 0; i < samples.length; i++)
            samples[i] = (i % 200) * 300 - 30000;
        File wav = folder.newFile("tap.wav");
        FileUtils.writeWav(samples, wav.getPath());

        // The expected length is a 44-byte header plus two bytes per sample: 44 + 32768.
        assertEquals(44 + 2 * samples.length, wav.length());
        assertArrayEquals(samples, FileUtils.readWavSamples(wav), 0);
    }

    @Test
    public void reportReadsBackThroughFillRecord() throws Exception {
        MainActivity.lowFrequency = 400;
        MainActivity.highFrequency = 1200;
        ResultActivity.calibrationTable = new float[][]{{400, 1}, {1200, 0}};
        ResultActivity.thresholds = new float[]{5, 10, 20};
        Date date = new Date(1700000000000L);
        File log = folder.newFile("231114-221320.log");
        FileUtils.writeReport(log.getPath(), date, new float[]{600, 0, 0}, -200, 68, 0, 0,
                "1.5.85", "Beer Meter", "lbs", false, 15, 75, true);
        String[] fields = FillRecord.readFields(log);

        assertEquals(date, FillRecord.parseDate(fields));
        assertEquals(600, FillRecord.parseFrequency(fields), 0);
        // an offset of -200 reads 600 Hz as 800 Hz, half full
        assertEquals(10, FillRecord.computeWeight(fields), 1e-6);
        // The expected index 2 goes with the weight of 10 against thresholds 5, 10 and 20.
        assertEquals(2, FillRecord.computeFillIndex(fields));
        // Writing to the same path replaces the report. 1300 Hz lies above the table's 1200 Hz
        // end, and the weight comes back as -1.
        FileUtils.writeReport(log.getPath(), date, new float[]{1300, 0, 0}, 0, 68, 0, 0,
                "1.5.85", "Beer Meter", "lbs", false, 15, 75, true);
        assertEquals(-1, FillRecord.computeWeight(FillRecord.readFields(log)), 0);
    }

    @Test
    public void pruneKeepsTheNewestFiles() throws Exception {
        for (String name : new String[]{"231114-1.log", "231116-1.log", "231115-1.log", "231113-1.wav"})
            folder.newFile(name);
        // Of the three logs, only the two with the greatest names stay. The WAV does not match the
        // suffix and is left alone.
        FileUtils.pruneFiles(folder.getRoot(), 2, ".log");

        assertArrayEquals(new String[]{"231113-1.wav", "231115-1.log", "231116-1.log"}, sorted(folder.getRoot().list()));
    }

    @Test
    public void dataArraysSkipTheirSignature() {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.write(new byte[]{0, 0, 0, 0, 0, 0, (byte) 0x80, 0x3F}, 0, 8);
        assertArrayEquals(new float[]{0, 1}, FileUtils.readFloats(plain), 0);

        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        byte[] text = "Nitz Associates, Inc.".getBytes();
        // The header is one byte holding the text length plus 2, then a zero byte, then the text.
        // readDoubles must skip it to reach the eight data bytes.
        signed.write(text.length + 2);
        signed.write(0);
        signed.write(text, 0, text.length);
        signed.write(new byte[]{0, 0, 0, 0, 0, 0, (byte) 0xF0, 0x3F}, 0, 8);
        assertArrayEquals(new double[]{1}, FileUtils.readDoubles(signed), 0);
    }

    private static String[] sorted(String[] names) {
        java.util.Arrays.sort(names);
        return names;
    }
}
