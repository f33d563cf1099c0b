/*
 * Reads the receipt id from the intent and shows the stored HTML body in a WebView, or falls back
 * to ReceiptSyncTask when the database has no such receipt. The task syncs the account off the
 * main thread and reads the database again. It then either shows the receipt or closes the screen
 * with a toast.
 */
package com.dravalor.masterpasslibrary;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dravalor.capitec.masterpass.R;

import app.core.AppHelper;
import app.core.CardUtils;
import app.model.Receipt;
import app.storage.CardDatabase;

/**
 * Shows the stored receipt of the "receiptId" extra as HTML. A receipt not stored yet (a push for a
 * purchase the app has not synced) is fetched with an account sync first. The result is always 4,
 * which tells the callers to reload their receipt lists.
 */
public class ReceiptActivity extends AppCompatActivity {

    private WebView receiptView;
    private long receiptId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        ((TextView) findViewById(R.id.titleToolbar)).setText(R.string.receipt_title);

        receiptView = (WebView) findViewById(R.id.receiptView);
        // Set before any path can finish, so back, up and the not-found exit all return it.
        setResult(4);

        // Holds -1 when the extra is missing; the lookup then follows the same stored-or-sync
        // path.
        receiptId = getIntent().getLongExtra("receiptId", -1);
        Receipt receipt = CardDatabase.getReceipt(receiptId);
        if (receipt != null) {
            showReceipt(receipt);
        } else {
            new ReceiptSyncTask().execute();
        }
    }

    private void showReceipt(Receipt receipt) {
        // No base URL is given, so relative links or images in the body have nothing to resolve
        // against; the body is read as UTF-8 HTML.
        receiptView.loadDataWithBaseURL(null, receipt.getBody(), "text/html", "UTF-8", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class ReceiptSyncTask extends AsyncTask<Void, Void, Receipt> {

        @Override
        protected Receipt doInBackground(Void... voids) {
            try {
                // A failed sync is only logged, and the database is read anyway, so a receipt
                // stored earlier still shows.
                CardUtils.syncAccount(ReceiptActivity.this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return CardDatabase.getReceipt(receiptId);
        }

        @Override
        protected void onPostExecute(Receipt receipt) {
            if (!AppHelper.isActivityAlive(ReceiptActivity.this)) {
                return;
            }
            if (receipt != null) {
                showReceipt(receipt);
            } else {
                // Reached when the receipt is still absent after the sync, whether the sync failed
                // or simply brought no such receipt.
                Toast.makeText(ReceiptActivity.this, R.string.receipt_not_found, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
}
