/*
 * Static helpers for the app's files: building absolute paths, trimming old files, zipping files,
 * writing a plain-text report and a mono 16-bit WAV, and reading WAV samples or little-endian
 * float and double arrays back from a byte buffer. The writers share two private little-endian
 * packers and writeChunkHeader. readFloats and readDoubles both call readStringLength first to
 * skip an optional signature block. Each method that opens a stream catches its own exceptions and
 * prints the stack trace instead of throwing.
 */
package com.brasavex;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FileUtils {
    /**
     * Formats the date at the start of the report's first line; Locale.US keeps the layout and
     * digits fixed whatever the device locale.
     */
    public static SimpleDateFormat displayFormat = new SimpleDateFormat("MM/dd/yyyy, HH:mm:ss", Locale.US);
    /**
     * Zero-padded two-digit year, month, day, then hour, minute and second, so names made from it
     * sort alphabetically in time order.
     */
    private static SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyMMdd-HHmmss",Locale.US);

    public static String resolvePath(File folder, String fileName) {
        return new File(folder, fileName).getAbsolutePath();
    }

    public static String resolveDatedPath(File folder, Date date) {
        return new File(folder, fileNameFormat.format(date)).getAbsolutePath();
    }

    /**
     * Deletes the oldest files with the given suffix so that at most {@code totalFiles} remain.
     */
    public static void pruneFiles(File folder, int totalFiles, String suffix) {
        // Only names ending in suffix are listed; listFiles gives null when folder cannot be
        // listed, which the check below turns into a no-op.
        File[] files = folder.listFiles(new PrefixSuffixFilter(suffix));
        if (files != null) {
            // Example: 7 matching files with totalFiles 5 gives n = 2, so the first two after
            // sorting are deleted; with 5 or fewer, n is not positive and nothing is removed.
            int n = files.length - totalFiles;
            if (n > 0) {
                // Files sort by path name, so the first ones are the oldest only when names sort
                // in time order, as names from fileNameFormat do.
                Arrays.sort(files);
                for (int x = 0; x < n; x++)
                    files[x].delete();
            }
        }
    }

    public static void zipFiles(File folder, String zipName, File[] logFiles) {
        File file = new File(folder, zipName);
        // Any earlier archive of that name is removed first, even when there is nothing to add, so
        // a null or empty list leaves no zip behind.
        file.delete();
        if (logFiles != null && logFiles.length > 0) {
            try {
                BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), 8192);
                ZipOutputStream zOut = new ZipOutputStream(out);
                String fileName;
                try {
                    int n = logFiles.length, count, bufferSize = 8192;
                    byte[] data;
                    BufferedInputStream in;
                    ZipEntry entry;
                    for (int x = 0; x < n; x++) {
                        fileName = logFiles[x].getName();
                        // Each input is reopened by its bare name inside folder, not through the
                        // File passed in, so the files must live in folder.
                        File inFile = new File(folder, fileName);
                        // A file that cannot be opened is reported and left out, and the loop goes
                        // on with the next one.
                        try {
                            in = new BufferedInputStream(new FileInputStream(inFile), bufferSize);
                            data = new byte[bufferSize];
                            entry = new ZipEntry(fileName);
                            zOut.putNextEntry(entry);
                            // Copies in blocks of up to 8192 bytes until read returns -1 at end of
                            // file; entries get the bare name, so the archive is flat.
                            while ((count = in.read(data)) > 0)
                                zOut.write(data, 0, count);
                            zOut.closeEntry();
                            in.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    // Closing in finally writes the zip's central directory and also closes the
                    // buffered file stream beneath it.
                    zOut.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes an 8-byte chunk header, the 4 ID characters then the length as a little-endian int;
     * writeWav counts these 8 bytes in its sizes.
     */
    private static void writeChunkHeader(OutputStream out, String chunkID, int chunkLen) throws IOException {
        byte[] arr = new byte[4];
        out.write(chunkID.getBytes());
        writeIntLittleEndian(arr, chunkLen, 0);
        out.write(arr);
    }

    public static void writeReport(String path, Date date, float[] data, float offset, float temperature, float maxWeight, float tankWeight, String appVersion, String mainTitle, String unit, boolean hasNaN, int levelPercent, int windowPercent, boolean agc) {
        // Comma-separated first line: date, Android release, maker and model, app version,
        // temperature, both weights and offset to one decimal, data[0] to data[2] to two decimals,
        // then hasNaN; data needs at least three entries.
        String headerInfo = String.format(Locale.US, "%s, %s, %s %s, %s, %.1f, %.1f, %.1f, %.1f, %.2f, %.2f, %.2f, %b\n", displayFormat.format(date), Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL, appVersion, temperature, maxWeight, tankWeight, offset, data[0], data[1],data[2], hasNaN);
        String androidVersion = "\nAndroid " + Build.VERSION.RELEASE + "\n";
        String manufacturer = Build.MANUFACTURER + " " + Build.MODEL + "\n";
        String carrier = "Carrier: " + Build.BRAND + "\n";
        String device = "Device: " + Build.DEVICE + "\n";
        String serial = "Serial: " + Build.SERIAL + "\n";
        String baseBandVersion = "Baseband version: " + Build.getRadioVersion() + "\n";
        String kernelVersion = "Kernel version: " + System.getProperty("os.version") + "\n";
        String buildNumber = "Build Number: " + Build.ID + "." + Build.VERSION.INCREMENTAL + "\n";
        String tankId = "\n" + mainTitle + " " + appVersion + "\n";
        String scaleInfo = String.format(Locale.US, "Temperature: %.1f\u00B0F" + "\n" + "Tare Weight: %.1f %s" + "\n" + "Scale Weight: %.1f %s" + "\n", temperature, maxWeight, unit, tankWeight, unit);
        String calibrationInfo = String.format(Locale.US, "Calibration Offset: %.1f %s" + "\n", offset, unit);
        String tankInfo = String.format(Locale.US, "\nThreshold settings:\nLevel: %d%%\nWindow: %d%%\nAGC: %b\n", levelPercent, windowPercent, agc);
        try {
            // Opening by path truncates any existing file, so each call writes a fresh report;
            // getBytes uses the platform default charset.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(path), 8192);
            out.write(headerInfo.getBytes());
            out.write(androidVersion.getBytes());
            out.write(manufacturer.getBytes());
            out.write(carrier.getBytes());
            out.write(device.getBytes());
            out.write(serial.getBytes());
            out.write(baseBandVersion.getBytes());
            out.write(kernelVersion.getBytes());
            out.write(buildNumber.getBytes());
            out.write(tankId.getBytes());
            out.write("Tank Information\nDOT Specification: 4BA240\n".getBytes());
            out.write(scaleInfo.getBytes());
            out.write(calibrationInfo.getBytes());
            out.write(tankInfo.getBytes());
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Packs x into arr[startIndex] to arr[startIndex + 3], lowest byte first; for example 16000
     * becomes 0x80, 0x3E, 0x00, 0x00.
     */
    private static void writeIntLittleEndian(byte[] arr, int x, int startIndex) {
        byte[] intArr = new byte[4];
        ByteBuffer buff = ByteBuffer.wrap(intArr).order(ByteOrder.LITTLE_ENDIAN);
        buff.putInt(x);
        arr[startIndex] = intArr[0];
        arr[startIndex + 1] = intArr[1];
        arr[startIndex + 2] = intArr[2];
        arr[startIndex + 3] = intArr[3];
    }

    private static void writeShortLittleEndian(byte[] arr, short x, int startIndex) {
        byte[] intArr = new byte[2];
        ByteBuffer buff = ByteBuffer.wrap(intArr).order(ByteOrder.LITTLE_ENDIAN);
        buff.putShort(x);
        arr[startIndex] = intArr[0];
        arr[startIndex + 1] = intArr[1];
    }

    /**
     * Writes the samples as a mono 16-bit 8 kHz PCM WAV file.
     */
    public static void writeWav(double[] data, String path) {
        // RIFF size covers "WAVE", the fmt chunk with its header and the data chunk header and samples
        int chunkID = 4, formatLen = 16, chunkLen = data.length * 2, chunkSize = chunkID + 8 + formatLen + 8 + chunkLen;
        short audioFormat = 1, numChannels = 1, bitsPerSample = 16, blockAlign = (short) (numChannels * bitsPerSample / 8);
        // Gives 8000 * 1 * 16 / 8 = 16000 bytes per second, with blockAlign 2 bytes per frame.
        int sampleRate = 8000, byteRate = sampleRate * numChannels * bitsPerSample / 8;
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(path), 8192);
            // For 1000 samples chunkLen is 2000 and the RIFF size 2036, eight less than the
            // 2044-byte file because it excludes this header.
            writeChunkHeader(out, "RIFF", chunkSize);
            out.write("WAVE".getBytes());
            writeChunkHeader(out, "fmt ", formatLen);
            // Sixteen-byte fmt body: format at 0, channels at 2, sample rate at 4, byte rate at 8,
            // block align at 12, bits per sample at 14.
            byte[] arr = new byte[formatLen];
            writeShortLittleEndian(arr, audioFormat, 0);
            writeShortLittleEndian(arr, numChannels, 2);
            writeIntLittleEndian(arr, sampleRate, 4);
            writeIntLittleEndian(arr, byteRate, 8);
            writeShortLittleEndian(arr, blockAlign, 12);
            writeShortLittleEndian(arr, bitsPerSample, 14);
            out.write(arr);
            writeChunkHeader(out, "data", chunkLen);
            // With one channel this covers every sample; the cast to short drops any fraction
            // toward zero, so -3.7 is written as -3.
            for (int n = 0, bytesPerSample = bitsPerSample / 8; n < data.length / numChannels; n++) {
                arr = new byte[bytesPerSample];
                ByteBuffer buff = ByteBuffer.wrap(arr).order(ByteOrder.LITTLE_ENDIAN);
                buff.putShort((short) data[n]);
                out.write(arr);
            }
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads each group of eight bytes after the signature offset as a little-endian IEEE 754
     * double; those bytes must come in whole groups of eight. Example: a 46-byte buffer whose
     * signature ends at 30 gives two values.
     */
    public static double[] readDoubles(ByteArrayOutputStream out) {
        int index = readStringLength(out);
        ArrayList<Double> list = new ArrayList<Double>();
        byte[] data = out.toByteArray();
        int n = data.length, bytesPerDouble = 8;
        byte[] intBytes = new byte[bytesPerDouble];
        for (int x = index; x < n; x += bytesPerDouble) {
            for (int y = 0; y < bytesPerDouble; y++)
                intBytes[y] = data[x + y];
            ByteBuffer buff = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
            double val = Double.longBitsToDouble(buff.getLong());
            list.add(val);
        }
        double[] list2 = new double[list.size()];
        n = list2.length;
        for (int x = 0; x < n; x++)
            list2[x] = list.get(x);
        return list2;
    }

    /**
     * Reads 16384 samples following the 44-byte WAV header.
     */
    public static double[] readWavSamples(File f) {
        // A plain header is 12 bytes of RIFF and WAVE, 24 of fmt and 8 of data header, as writeWav
        // writes; its contents are not checked.
        int metaSize = 44;
        byte[] meta = new byte[metaSize];
        int n = 16 * 1024;
        // Always 16384 entries. If the file cannot be opened, all of them stay 0, and so do those
        // past the end of a shorter file.
        double[] data = new double[n];
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(f), 8192);
            in.read(meta, 0, metaSize);
            byte[] sampleArr = new byte[Short.SIZE / Byte.SIZE];
            for (int x = 0; x < n; x++) {
                // Stops when a full 2-byte sample cannot be read; each kept sample holds its
                // signed value, -32768 to 32767, as a double.
                if (in.read(sampleArr) < sampleArr.length)
                    break;
                data[x] = ByteBuffer.wrap(sampleArr).order(ByteOrder.LITTLE_ENDIAN).getShort();
            }
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Same scheme as readDoubles with four-byte little-endian floats, so the bytes after the
     * offset must come in whole groups of four.
     */
    public static float[] readFloats(ByteArrayOutputStream out) {
        int index = readStringLength(out);
        ArrayList<Float> list = new ArrayList<Float>();
        byte[] data = out.toByteArray();
        int n = data.length, bytesPerFloat = 4;
        byte[] intBytes = new byte[bytesPerFloat];
        for (int x = index; x < n; x += bytesPerFloat) {
            for (int y = 0; y < bytesPerFloat; y++)
                intBytes[y] = data[x + y];
            ByteBuffer buff = ByteBuffer.wrap(intBytes).order(ByteOrder.LITTLE_ENDIAN);
            float val = Float.intBitsToFloat(buff.getInt());
            list.add(val);
        }
        float[] list2 = new float[list.size()];
        n = list2.length;
        for (int x = 0; x < n; x++)
            list2[x] = list.get(x);
        return list2;
    }

    // Returns the end offset of the leading signature, or 0 if there is none
    private static short readStringLength(ByteArrayOutputStream out) {
        byte[] data = out.toByteArray();
        // The first two bytes, little-endian, give the block length including themselves; data
        // must hold at least two bytes and, when that length is accepted, that many.
        short index = 0;
        byte[] shortBytes = new byte[2];
        for (int x = 0; x < 2; x++)
            shortBytes[x] = data[x];
        ByteBuffer buff = ByteBuffer.wrap(shortBytes).order(ByteOrder.LITTLE_ENDIAN);
        short val = buff.getShort();
        // Lengths outside 0 to 128 give offset 0. Example: bytes 0x20, 0x00 give 32, so bytes 2 to
        // 31 are decoded and 32 is returned if the text starts with the fixed signature.
        if (val >= 0 && val <= 128) {
            int y = 0;
            byte[] strBytes = new byte[val];
            for (int x = 2; x < val; x++)
                strBytes[y++] = data[x];
            String seg = new String(strBytes);
            // On a mismatch the offset is 0, so callers read the whole buffer, length bytes
            // included, as values.
            index = seg.startsWith("Nitz Associates, Inc.") ? val : 0;
        }
        return index;
    }

}
