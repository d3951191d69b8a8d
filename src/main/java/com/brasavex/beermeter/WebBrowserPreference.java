/*
 * Adds a settings entry that, when tapped, opens the web address from a string resource through an
 * app chooser. The chooser title also comes from resources.
 */
package com.brasavex.beermeter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

public class WebBrowserPreference extends Preference implements Preference.OnPreferenceClickListener {

    private Context context;

    public WebBrowserPreference(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initialize(ctx);
    }

    public WebBrowserPreference(Context ctx, AttributeSet attrs, int defStyle) {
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
        // ACTION_VIEW with an http(s) URI lets browsers answer the intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.visit_web_url)));
        String title = context.getString(R.string.title_visit_web_chooser);
        context.startActivity(Intent.createChooser(intent, title));

        // Returning true marks the click as handled.
        return true;
    }
}
