/*
 * Loads the "URL" extra into a WebView with JavaScript on and keeps later navigation inside it,
 * except mailto: links, which go to a mail app. A loading dialog opens when a page starts and
 * closes when it finishes, both through the one progressDialog field. The toolbar's home button
 * closes the screen.
 */
package com.dravalor.masterpasslibrary;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dravalor.capitec.masterpass.R;

import app.core.AppHelper;
import app.core.LoadingDialog;

/**
 * Shows the page of the "URL" extra (the remote menu) in a WebView. Without a URL there is
 * nothing to show and the screen closes.
 */
public class GenericWebviewActivity extends AppCompatActivity {
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("URL");
        // Finishes before setContentView, so no layout or WebView is built without a URL.
        if (url == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_generic_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        WebView webView = findViewById(R.id.genericWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Each page start replaces progressDialog with a new dialog; the second argument
                // compares the wallet_id string resource to a fixed name.
                if (!isFinishing()) {
                    progressDialog = new LoadingDialog(GenericWebviewActivity.this);
                    progressDialog.showLoading(getString(R.string.loading), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    // The null check covers a finish seen with no dialog opened, and a failure
                    // while dismissing is only logged.
                    if (AppHelper.isActivityAlive(GenericWebviewActivity.this) && progressDialog != null) {
                        progressDialog.dismissDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("mailto:")) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                } else {
                    view.loadUrl(url);
                }
                // Returning true tells the WebView this method handled the URL, so it does not
                // load it itself; other links are loaded into the same view by loadUrl.
                return true;
            }
        });
        webView.loadUrl(url);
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
