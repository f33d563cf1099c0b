/*
 * Shows the card's secure-code verification page in a WebView. onCreate sets up the toolbar and
 * the WebView, shows a loading dialog, and starts Auth3DsTask with the default card's id and the
 * WebView. The chrome client drives the window progress and title, and it dismisses the loader
 * when a page reaches 100 percent. The home button closes the screen.
 */
package com.dravalor.masterpasslibrary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.tasks.Auth3DsTask;

import app.core.AppHelper;
import app.core.LoadingDialog;
import app.storage.CardDatabase;
import app.model.Card;

public class Auth3DsActivity extends AppCompatActivity {

    private WebView webView;
    private LoadingDialog loader;

    /**
     * On API 25 and below the override configuration is dropped, because super is not called; on
     * later versions it is applied as usual.
     */
    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_secure_code);

        // Re-initialises shared app state when either the gateway or the session data is missing.
        if (AppHelper.gateway == null || HomeActivity.sessionData == null)
            AppHelper.initApp(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Card card = CardDatabase.getDefaultCard();

        loader = new LoadingDialog(this);
        // The second argument is true only when the wallet_id resource matches one particular
        // wallet id, ignoring case.
        loader.showLoading(getString(R.string.proccessing_secure_code_request), getString(R.string.wallet_id).equalsIgnoreCase("CAPITEC"));

        webView = findViewById(R.id.secureCodeWebView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        // This later call decides the setting, so the wide viewport ends up disabled.
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        Runnable runnable = new Runnable() {
            @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
            public void run() {
                webView.getSettings().setDisplayZoomControls(false);
            }
        };

        // Runs at once: pinch zoom stays on through the built-in zoom, but the on-screen zoom
        // buttons are hidden.
        runnable.run();

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }
        });

        final Activity activity = this;
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int progress) {
                activity.setTitle(R.string.loading_secure_code_);
                // Activity.setProgress takes 0 to 10000 while WebView reports 0 to 100, so a page
                // at 50 percent gives 5000.
                activity.setProgress(progress * 100);
                if(progress == 100) {
                    activity.setTitle(R.string.secure_code);

                    try {
                        // A failure while dismissing the loader is only printed, so page loading
                        // goes on.
                        loader.dismissDialog();
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        new Auth3DsTask(this, this, card.cardId, webView).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes the screen.
        if(item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
