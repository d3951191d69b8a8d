/*
 * Adds a settings entry that, when tapped, opens a chooser to send a support email built from
 * resource strings, device details and the app version. Before the chooser opens, the .wav and
 * .log files in MainActivity.appDir are zipped into two archives there. Every .zip file in that
 * folder is then attached to the message.
 */
package com.brasavex.beermeter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

import com.brasavex.FileUtils;
import com.brasavex.PrefixSuffixFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SendMailPreference extends Preference implements Preference.OnPreferenceClickListener {

    /**
     * Static, so all instances share it: each constructor overwrites it, and every click uses the
     * context from the most recently built instance.
     */
    private static Context context;

    public SendMailPreference(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initialize(ctx);
    }

    public SendMailPreference(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        initialize(ctx);
    }

    private void initialize(Context ctx)
    {
        context = ctx;
        setOnPreferenceClickListener(this);
    }

    /**
     * Appends a file URI for each entry in files, in name order, sorting the caller's array in
     * place; a null or empty array adds nothing.
     */
    private static void addFiles(ArrayList<Uri> u, File[] files) {
        if (files != null && files.length > 0) {
            Arrays.sort(files);
            for (int i = 0; i < files.length; ++i) {
                u.add(Uri.fromFile(files[i]));
            }
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference p)
    {
        String[] TO = { context.getString(R.string.support_email_address) };
        String subject = context.getString(R.string.support_email_subject);

        // Stays empty if the package lookup fails, so the body then ends with the app name
        // followed by a space.
        String version = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String bodyText = Build.MANUFACTURER + " " + Build.MODEL + ", ";
        bodyText += "Android " + Build.VERSION.RELEASE + "\n";
        bodyText += context.getString(R.string.app_name) + " " + version + "\n";

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);

        ArrayList<Uri> u = new ArrayList<>();
        File[] appFiles;

        // Each pass lists the folder with a new filter and zips the matching files into a named
        // archive in that same folder.
        PrefixSuffixFilter wavFilter = new PrefixSuffixFilter(".wav");
        appFiles = MainActivity.appDir.listFiles(wavFilter);

        String wavFilesZipName = "wavfiles.zip";
        FileUtils.zipFiles(MainActivity.appDir, wavFilesZipName, appFiles);
        PrefixSuffixFilter logFilter = new PrefixSuffixFilter(".log");
        appFiles = MainActivity.appDir.listFiles(logFilter);
        String logFilesZipName = "logfiles.zip";
        FileUtils.zipFiles(MainActivity.appDir, logFilesZipName, appFiles);
        // Must run after both zip calls so the new archives are listed; any other .zip already in
        // the folder is attached too.
        PrefixSuffixFilter zipFilter = new PrefixSuffixFilter(".zip");
        appFiles = MainActivity.appDir.listFiles(zipFilter);
        addFiles(u, appFiles);

        // EXTRA_STREAM is set only when at least one archive was found.
        if (u.size() > 0) {
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, u);
        }

        String s = context.getString(R.string.title_send_email_chooser);
        context.startActivity(Intent.createChooser(emailIntent, s));

        // Returning true marks the click as handled.
        return true;
    }
}
