/*
 * Shows the title, merchant and amount passed as extras, keeps the receipt id for the receipt
 * button, and returns home on done. Subclasses change only the heading, through titleRes.
 */
package com.dravalor.masterpasslibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravalor.capitec.masterpass.R;

/**
 * Shown after a successful bill payment: merchant and amount, with the receipt one tap away.
 */
public class PayBillsSuccessActivity extends AppCompatActivity {

    /**
     * Holds -1 when the extra is missing, and is passed on to ReceiptActivity unchanged.
     */
    private long receiptId;

    /**
     * Heading of the screen; the prepaid screen shows its own.
     */
    protected int titleRes() {
        return R.string.pay_bills;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_success);

        receiptId = getIntent().getLongExtra("receiptId", -1);

        ((TextView) findViewById(R.id.successTitle)).setText(titleRes());
        ((TextView) findViewById(R.id.successMerchant)).setText(getIntent().getStringExtra("merchant"));
        ((TextView) findViewById(R.id.successAmount)).setText(getIntent().getStringExtra("amount"));
    }

    public void viewReceipt(View view) {
        Intent intent = new Intent(this, ReceiptActivity.class);
        intent.putExtra("receiptId", receiptId);
        startActivity(intent);
    }

    public void done(View view) {
        Intent intent = new Intent(this, CapitecHomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running home screen and drops every screen above it,
        // instead of stacking a new home on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
