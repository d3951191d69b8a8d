/*
 * Screen that first shows a two-item dialog and loads the chosen document, legal text or privacy
 * policy, into a WebView. Each document is two raw resources, a header and a body, read with
 * readStream and joined into one HTML string. Cancelling the dialog backs out of the screen. The
 * action bar adds a print item that sends the page shown in the WebView to the system print
 * service on API 19 and up. The job name combines the app name with the last title chosen.
 */
package com.brasavex.beermeter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ShowLegalAndPrivacyActivity extends AppCompatActivity
{
    Resources resources;
    /**
     * Set only when a dialog item is picked; the print job name reads it.
     */
    private String selectedTitle;
    private WebView webView;

    // Reads the stream until end of data or a zero byte
    public static String readStream(InputStream is) {
        // The loop stops on any value that is not positive, so both end of stream (-1) and a zero
        // byte end the read. The stream is closed only when no IOException occurs, and toString
        // decodes the bytes with the platform default charset.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        int i;
        try {
            i = is.read();
            while (i > 0) {
                bo.write(i);
                i = is.read();
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bo.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        resources = getResources();
        webView = (WebView) findViewById(R.id.webView1);

        List<String> prefList = new ArrayList<>();
        prefList.add(getString(R.string.pref_selection_legal));
        prefList.add(getString(R.string.pref_selection_policy));
        // The order of this array decides the index passed to the click listener: 0 is legal, 1 is
        // policy.
        final CharSequence[] values = prefList.toArray(new String[prefList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(getString(R.string.pref_legal));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i)
            {
                String header, body;
                // Any index other than 0 loads the privacy policy.
                if (i == 0) {
                    header = readStream(ShowLegalAndPrivacyActivity.this.resources.openRawResource(R.raw.legalh));
                    body = readStream(ShowLegalAndPrivacyActivity.this.resources.openRawResource(R.raw.legal));
                    // With a null base URL, relative links in the HTML have nothing to resolve
                    // against.
                    webView.loadDataWithBaseURL(null, header + body, "text/html", "UTF-8", null);
                    selectedTitle = getString(R.string.pref_selection_legal);
                }
                else {
                    header = readStream(ShowLegalAndPrivacyActivity.this.resources.openRawResource(R.raw.privacy_policyh));
                    body = readStream(ShowLegalAndPrivacyActivity.this.resources.openRawResource(R.raw.privacy_policy));
                    webView.loadDataWithBaseURL(null, header + body, "text/html", "UTF-8", null);
                    selectedTitle = getString(R.string.pref_selection_policy);
                }
            }
        };
        builder.setItems(values, listener);

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // Backing out when the dialog is dismissed leaves no blank WebView on screen.
                onBackPressed();
            }
        };

        builder.setOnCancelListener(cancelListener);
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_print, menu);

        // Below KitKat the print item stays visible but disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            MenuItem menuItem = menu.findItem(R.id.menu_print);
            menuItem.setEnabled(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id) {
            // The Up button ends the screen with RESULT_CANCELED.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.menu_print:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Context context = getApplicationContext();
                    // If nothing has been picked yet, selectedTitle is null and the concatenation
                    // appends the text "null".
                    String jobName = getString(R.string.app_name) + " " + this.selectedTitle;
                    boolean isSdkEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
                    if (isSdkEnabled) {
                        PrintManager printManager = (PrintManager) webView.getContext().getSystemService(Context.PRINT_SERVICE);
                        // The adapter that takes a job name is used from Lollipop on; KitKat uses
                        // the no-argument form.
                        PrintDocumentAdapter printDocumentAdapter = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? webView.createPrintDocumentAdapter(jobName) : webView.createPrintDocumentAdapter();
                        if (printManager != null) {
                            printManager.print(jobName, printDocumentAdapter, new PrintAttributes.Builder().build());
                        }
                    } else {
                        Log.e(context.getClass().getName(), context.getString(R.string.text_printing_not_supported));
                    }
                } else {
                    // Reached only below KitKat.
                    Toast.makeText(this, getString(R.string.text_printing_not_supported), Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
