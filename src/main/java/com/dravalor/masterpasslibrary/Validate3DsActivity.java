/*
 * Runs the 3-D Secure check for one stored card inside a WebView, with a progress bar and a
 * loading dialog. onCreate looks up the card by the "cardId" extra and configures the WebView. It
 * then hands the card id and the WebView to Validate3DsTask. Progress reaching 100 dismisses the
 * dialog. The back key and the Up button both ask for confirmation before running
 * ValidateCancelTask for the same card, so the user cannot leave without answering that prompt.
 */
package com.dravalor.masterpasslibrary;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.core.AppHelper;
import app.core.LoadingDialog;
import app.storage.CardDatabase;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.tasks.Validate3DsTask;
import com.dravalor.masterpasslibrary.tasks.ValidateCancelTask;

import app.model.Card;

public class Validate3DsActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * Set once in onCreate from CardDatabase and read by both tasks through cardId.
     */
    private Card card;
    private TextView titleView;
    private LoadingDialog progressDialog;

    private void showCancelWarning() {
        // The same listener serves both buttons, but only "yes" starts the cancel task. "No" just
        // closes the dialog and keeps the screen open.
        DialogInterface.OnClickListener dialogClickListener = (DialogInterface dialog, int which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                new ValidateCancelTask(Validate3DsActivity.this, card.cardId).execute();
            }
        };
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Validate3DsActivity.this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setMessage("Warning: Canceling will remove this card from your profile").setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // N_MR1 is API 25, so this matches TermsActivity's rule: older versions ignore the
        // override configuration.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            // Do nothing
        } else {
            super.applyOverrideConfiguration(overrideConfiguration);
        }

    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the activity by itself. It only offers the
        // cancel prompt.
        showCancelWarning();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_code);

        // When either static is null the app helper is initialised before the task needs it.
        if (null == AppHelper.gateway || null == HomeActivity.sessionData) {
            AppHelper.initApp(this);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable the Up button
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            titleView = (TextView) toolbar.findViewById(R.id.titleToolbar);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.add_bank_card);
        }


        // A missing cardId becomes 0. If getCard returns no card for it, card.cardId throws further
        // down.
        long cardId = this.getIntent().getLongExtra("cardId", 0L);
        card = CardDatabase.getCard(cardId);

        progressDialog = new LoadingDialog(this);

        // The dialog opens before the WebView is configured and stays until progress reaches 100.
        progressDialog.showLoading(getString(R.string.proccessing_secure_code_request), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));
        webView = (WebView) findViewById(R.id.secureCodeWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        // The wide-viewport flag is set twice. The last call, false, is the setting that stays.
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // The Runnable is run at once on the calling thread. It is never posted, so it just
        // applies the setting inline.
        new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void run() {
                webView.getSettings().setDisplayZoomControls(false);
            }
        }.run();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String target) {
                // Every URL is loaded in this same WebView, so the 3-D Secure flow never opens an
                // external browser.
                webView.loadUrl(target);
                return true;
            }
        });
        final Activity activity = this;
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                activity.setTitle(R.string.loading_secure_code_);
                // WebView progress runs from 0 to 100, while Activity.setProgress expects 0 to
                // 10000. For example, 45 becomes 4500 and 100 becomes 10000, which fills the bar.
                activity.setProgress(progress * 100);
                // Every update below 100 resets the title to the loading text. Only at 100 does it
                // change to the secure-code title and dismiss the dialog.
                if (progress == 100) {
                    activity.setTitle(R.string.secure_code);
                    try {
                        progressDialog.dismissDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The task starts last, after the WebView's clients are attached, so its page loads go
        // through them.
        new Validate3DsTask(this, Validate3DsActivity.this, card.cardId, webView).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up button leads to the same cancel prompt as back, instead of finishing
            // directly.
            showCancelWarning();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
