/*
 * Shows the terms and conditions page from R.string.terms_url in a WebView, under a toolbar with
 * an Up button. The WebViewClient links one LoadingDialog to page loads: each page start shows it
 * and each page finish dismisses it. Mail links go to an email app, and every other link stays
 * inside the WebView. Back, the Up button and the hardware back key all close the activity.
 */
package com.dravalor.masterpasslibrary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.LoadingDialog;

import com.dravalor.capitec.masterpass.R;
import app.core.AppHelper;

public class TermsActivity extends AppCompatActivity {
    private TextView titleView;
    /**
     * Created lazily on the first onPageStarted, so it is null until a page begins loading.
     */
    private LoadingDialog progressDialog;

    private void goBack() {
        finish();
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // At API 25 and below the override configuration is dropped entirely, and only newer
        // versions pass it to the superclass.
        if (Build.VERSION.SDK_INT <= 25) {
            // Do nothing
        } else {
            super.applyOverrideConfiguration(overrideConfiguration);
        }

    }

    @Override
    public void onBackPressed() {
        // finish() runs before the default back handling. Both end up closing this activity.
        goBack();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable the Up button
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Only this wallet id shows the toolbar title view with the terms text. Other wallets
        // leave it in its XML state.
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            titleView = (TextView) toolbar.findViewById(R.id.titleToolbar);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.terms_and_condition);
        }

        WebView myWebView = (WebView) findViewById(R.id.termsWebView);
        // The load is started before JavaScript is enabled on the same settings object.
        myWebView.loadUrl(getString(R.string.terms_url));
        myWebView.getSettings().setJavaScriptEnabled(true);

        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The catch also covers a finish that arrives before any page start has created
                // the dialog.
                try {
                    // The dialog is dismissed only while the activity is still alive, so a finish
                    // after the activity closes leaves it untouched.
                    if (AppHelper.isActivityAlive(TermsActivity.this)) {
                        progressDialog.dismissDialog();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // One LoadingDialog is created and shown again for each page start, so a page
                // started before the last one finished does not leave an earlier dialog behind.
                if (!isFinishing()) {
                    if (progressDialog == null) progressDialog = new LoadingDialog(TermsActivity.this);
                    progressDialog.showLoading(getString(R.string.loading), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView myWebView, String url) {

                // mailto links are handed to an email app, if there is one. Every other URL is
                // loaded inside this WebView, and returning true stops the default handling.
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(
                            Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // With no app able to handle the mailto intent, the tap is logged and the
                        // page stays as it was.
                        e.printStackTrace();
                    }
                } else {
                    myWebView.loadUrl(url);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
