/*
 * Shows the details of a completed voucher purchase, read from shared preferences, with a success
 * animation. The done button returns to the home screen and the receipt button opens
 * ReceiptActivity with the receipt id from the intent. Both buttons reset the session access
 * token.
 */
package com.dravalor.masterpasslibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.dravalor.capitec.masterpass.R;

import app.layout.AbstractSuccessBinding;
import app.storage.SessionCache;

public class BuyVoucherSuccessActivity extends AppCompatActivity {

    AbstractSuccessBinding binding;
    SharedPreferences sharedPreferences;
    /**
     * Taken from the intent in onCreate, defaulting to -1 when absent, and forwarded unchanged to
     * ReceiptActivity.
     */
    private long receiptId = 0;

    private void openHome(View v){
        Intent intent = new Intent(BuyVoucherSuccessActivity.this, CapitecHomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing home screen to the front and removes the
        // activities above it instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        SessionCache.setAccessToken("");
    }
    /**
     * This screen is not finished here, so back from the receipt returns to it.
     */
    private void openReceipt(View v){
        Intent intent = new Intent(BuyVoucherSuccessActivity.this, ReceiptActivity.class);
        intent.putExtra("receiptId", receiptId);
        startActivity(intent);
        SessionCache.setAccessToken("");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_buy_voucher_success);
        sharedPreferences = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Missing preference keys show as empty text.
        binding.voucherAmountText.setText(sharedPreferences.getString("voucherAmount", ""));
        binding.voucherMsisdnText.setText(sharedPreferences.getString("voucherPurchaseMsisdn", ""));
        binding.voucherTotalAmountText.setText(sharedPreferences.getString("voucherTotalAmount", ""));
        binding.successAnimation.setAnimation(R.raw.voucher_success);
        binding.successAnimation.playAnimation();
        receiptId = getIntent().getLongExtra("receiptId", -1);

        binding.doneButton.setOnClickListener(this::openHome);
        binding.viewReceiptButton.setOnClickListener(this::openReceipt);
    }
}
