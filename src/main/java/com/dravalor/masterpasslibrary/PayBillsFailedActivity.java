package com.dravalor.masterpasslibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravalor.capitec.masterpass.R;

import app.model.Receipt;
import app.storage.CardDatabase;

/**
 * Shown when a bill payment's receipt reports a failure, with the receipt's title as the reason.
 */
public class PayBillsFailedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_bills_failed);

        // -1 when the extra is absent. Without a receipt, the layout's own reason text stays.
        Receipt receipt = CardDatabase.getReceipt(getIntent().getLongExtra("receiptId", -1));
        if (receipt != null) {
            ((TextView) findViewById(R.id.failureReason)).setText(receipt.getPreview1());
        }
    }

    /**
     * Trying again returns to the screen that opened this one.
     */
    public void tryAgainOnClick(View view) {
        finish();
    }

    public void cancelButtonOnClick(View view) {
        Intent intent = new Intent(this, CapitecHomeActivity.class);
        // Reuses the home screen already in the stack and drops every screen above it, instead of
        // opening a second home.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
