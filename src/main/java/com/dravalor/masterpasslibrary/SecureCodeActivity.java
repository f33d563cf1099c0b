/*
 * Runs a card secure-code step for a payment inside a WebView. onCreate picks a toolbar title from
 * the saved "vasType" preference, reads the "product" ResponseBean extra, takes the default card
 * from CardDatabase and shows a loading dialog. It then works out the amount to send and starts
 * SecureCodeTask with the card id, product, amount and the WebView. Page progress reported to the
 * WebChromeClient dismisses the dialog once a page has fully loaded.
 */
package com.dravalor.masterpasslibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.data.ResponseBean;
import com.dravalor.masterpasslibrary.tasks.SecureCodeTask;

import java.math.BigDecimal;

import app.core.AppHelper;
import app.core.LoadingDialog;
import app.model.Card;
import app.storage.CardDatabase;

public class SecureCodeActivity extends AppCompatActivity {

    /**
     * Public and static, so it can be reached from outside this activity; each onCreate replaces
     * it with a new dialog.
     */
    public static LoadingDialog progressDialog;

    private WebView webView;
    private TextView titleView;
    private String imageUrl;

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Overrides reach super only above API 25 (N_MR1); on API 25 and below they are dropped.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            // do nothing.
        } else
            super.applyOverrideConfiguration(overrideConfiguration);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_code);

        if (AppHelper.gateway == null || HomeActivity.sessionData == null) {
            AppHelper.initApp(this);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        SharedPreferences preferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // The title is set only for the wallet whose wallet_id matches this literal; each vasType
        // comparison ignores case, and a missing or unmatched value falls back to the prepaid
        // title.
        if ("CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id))) {
            titleView = toolbar.findViewById(R.id.titleToolbar);
            titleView.setVisibility(View.VISIBLE);

            if (preferences.getString("vasType", "").equalsIgnoreCase(getString(R.string.pay_your_bills))) {
                titleView.setText(R.string.pay_bills);
            } else if (preferences.getString("vasType", "").equalsIgnoreCase(getString(R.string.pay_with_card))) {
                titleView.setText(R.string.pay_with_card);
            } else if (preferences.getString("vasType", "").equalsIgnoreCase(getString(R.string.qr_payment))) {
                titleView.setText(R.string.qr_payment);
            } else {
                titleView.setText(R.string.prepaid);
            }
        }

        Intent intent = getIntent();
        ResponseBean product = (ResponseBean) intent.getExtras().get("product");
        imageUrl = (String) getIntent().getExtras().get("vasImageUrl");
        // The task receives this card's cardId, so a default card must exist when the screen
        // opens.
        Card selectedCard = CardDatabase.getDefaultCard();

        progressDialog = new LoadingDialog(this);
        progressDialog.showLoading(getString(R.string.proccessing_secure_code_request), "CAPITEC".equalsIgnoreCase(getString(R.string.wallet_id)));

        webView = findViewById(R.id.secureCodeWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        // This later call wins, so the wide viewport ends up off.
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String secureCodeUrl) {
                // Each navigation is loaded into this same WebView, and returning true stops the
                // system from handing the link to another app.
                webView.loadUrl(secureCodeUrl);
                return true;
            }
        });

        final Activity activity = this;
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // WebView progress runs from 0 to 100, while setProgress expects 0 to 10000, so 45
                // becomes 4500.
                activity.setProgress(progress * 100);
                if (progress == 100) {
                    try {
                        // This can run once for each loaded page; any exception from dismissing is
                        // only logged.
                        progressDialog.dismissDialog();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // An empty amount sends null as the amount. Otherwise the tip is checked before the fee,
        // so a tip request adds only the tip: amount "100.00" with tip 5 gives "105.00", and fee
        // "2.50" without a tip gives "102.50". With neither, the amount string is sent unchanged.
        if ("".equals(product.getAmount())) {
            new SecureCodeTask(this, this,
                    selectedCard.cardId, product, null, webView)
                    .execute();
        } else if (product.isRequestTip()) {
            // In the tip and fee branches the amount must parse as a BigDecimal, or the
            // constructor throws NumberFormatException.
            BigDecimal sentAmount = new BigDecimal(product.getAmount()).add(product.getTipAmount());
            new SecureCodeTask(this, this,
                    selectedCard.cardId, product, sentAmount.toString(), webView)
                    .execute();
        } else if (product.getFee() != null && !"".equals(product.getFee())) {
            BigDecimal sentAmount = new BigDecimal(product.getAmount()).add(new BigDecimal(product.getFee()));
            new SecureCodeTask(this, this,
                    selectedCard.cardId, product, sentAmount.toString(), webView)
                    .execute();
        } else {
            new SecureCodeTask(this, this,
                    selectedCard.cardId, product, product.getAmount(), webView)
                    .execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
