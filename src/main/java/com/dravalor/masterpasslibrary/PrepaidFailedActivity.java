/*
 * Shows a failure screen whose animation and title depend on the isFromBuyVoucher extra. One click
 * handler returns to the home screen and the other closes this screen.
 */
package com.dravalor.masterpasslibrary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.dravalor.capitec.masterpass.R;

import app.layout.AbstractFailureBinding;

public class PrepaidFailedActivity extends AppCompatActivity {

    AbstractFailureBinding binding;

    public void cancelButtonOnClick(View view) {
        Intent intent = new Intent(this, CapitecHomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running home activity and removes the screens above
        // it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this,R.layout.activity_prepaid_failed);

        // A missing extra counts as false and selects the prepaid failure title and animation.
        boolean isFromBuyVoucher = getIntent().getBooleanExtra("isFromBuyVoucher",false);

        if (isFromBuyVoucher){
            binding.failureAnimation.setAnimation(R.raw.voucher_failed);
            binding.errorTitleText.setText(R.string.payment_failed_error);
        }else {
            binding .errorTitleText.setText(R.string.prepaid_failure_title);
            binding.failureAnimation.setAnimation(R.raw.purchase_failed);
        }

        binding.failureAnimation.playAnimation();
    }

    public void tryAgainOnClick(View view) {
        // Only closes this screen, returning to whichever activity started it.
        finish();
    }
}
