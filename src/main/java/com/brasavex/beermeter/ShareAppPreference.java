/*
 * Adds a settings entry that, when tapped, opens a chooser to share an email-type message about
 * the app. The message has no recipient. Its body is the app info text followed by a store link
 * made from a root URL resource plus this app's package name.
 */
package com.brasavex.beermeter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

public class ShareAppPreference extends Preference implements Preference.OnPreferenceClickListener {

    private Context context;

    public ShareAppPreference(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initialize(ctx);
    }

    public ShareAppPreference(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        initialize(ctx);
    }

    private void initialize(Context ctx)
    {
        context = ctx;
        setOnPreferenceClickListener(this);
    }

    @Override
    public final boolean onPreferenceClick(Preference p)
    {
        String subject = context.getString(R.string.prefShareSubject);

        String bodyText = context.getString(R.string.app_info);
        // For example, a root ending in "?id=" plus the package name gives a direct link to this
        // app's store page.
        bodyText += "\n\n" + "Download it on the Market at: " + context.getString(R.string.googlePlayRoot) + context.getPackageName() + "\n";

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("message/rfc822");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, bodyText);

        String s = context.getString(R.string.title_send_email_chooser);
        context.startActivity(Intent.createChooser(shareIntent, s));

        // True tells the preference framework the click was handled.
        return true;
    }
}
