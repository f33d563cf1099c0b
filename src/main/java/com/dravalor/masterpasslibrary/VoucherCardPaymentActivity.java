/*
 * Reads the looked-up product, the amount text and the recipient from the intent. onCreate
 * computes and shows the fee-inclusive total once, and onResume refreshes the default card each
 * time. changeCard and addCard leave for other screens, and the card is reread on return. payNow
 * needs the card loaded by onResume and the product from the intent. It checks the card against
 * the product's accepted cards and payments, writes the voucher values to the shared preferences
 * file, then starts the payment screen with the product.
 */
package com.dravalor.masterpasslibrary;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.data.ResponseBean;

import java.math.BigDecimal;
import java.math.RoundingMode;

import app.core.AppHelper;
import app.layout.AbstractCardListBinding;
import app.model.Card;
import app.storage.CardDatabase;

/**
 * Pays a voucher by card: shows the amount, the fee-inclusive total, the recipient and the default
 * card, then hands the looked-up voucher product to the PIN or 3-D Secure screen by the card's
 * channel. The voucher values are left in the preferences for PinActivity and
 * BuyVoucherSuccessActivity.
 */
public class VoucherCardPaymentActivity extends AppCompatActivity {

    /**
     * The generated binding for the layout; the toolbar, card row and buttons are all reached
     * through it.
     */
    AbstractCardListBinding binding;
    private ResponseBean product;
    private String voucherAmount;
    private String voucherMsisdn;
    /**
     * Kept so payNow stores the same text that is shown on screen.
     */
    private String totalText;
    private Card card;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_voucher_card_payment);

        setSupportActionBar(binding.toolbar.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        binding.toolbar.toolbarTitle.setVisibility(View.VISIBLE);
        binding.toolbar.toolbarTitle.setText(R.string.buy_voucher_title);

        if (AppHelper.gateway == null || HomeActivity.sessionData == null) {
            AppHelper.initApp(this);
        }

        product = (ResponseBean) getIntent().getSerializableExtra("product");
        voucherAmount = getIntent().getStringExtra("voucherAmount");
        voucherMsisdn = getIntent().getStringExtra("voucherMsisdn");

        updateFeeDisplay();
        binding.voucherAmountText.setText(voucherAmount + " " + getString(R.string.scan_to_pay_voucher));
        binding.voucherMsisdnText.setText(voucherMsisdn);

        binding.selectedCardRow.setOnClickListener(this::changeCard);
        binding.emptyCardView.setOnClickListener(this::addCard);
        binding.continueButton.setOnClickListener(this::payNow);
        binding.cancelButton.setOnClickListener(this::goHome);
    }

    /**
     * As PayWithCashConfirmationActivity: a FIXED fee is added, any other fee type is a
     * percentage of the voucher value.
     */
    private void updateFeeDisplay() {
        // Drops the first character of the amount text, so it expects a one-character prefix
        // before the digits, as in "R100". The "fee" and "feeType" extras are required below.
        double voucherValue = Double.parseDouble(voucherAmount.substring(1));
        double fee;
        if (getIntent().getStringExtra("feeType").equalsIgnoreCase("FIXED")) {
            fee = Double.parseDouble(getIntent().getStringExtra("fee"));
        } else {
            // Percentage fee: a fee of "5" on "R100" gives 5 * (100 / 100) = 5.0, so the total is
            // 105.0.
            fee = Double.parseDouble(getIntent().getStringExtra("fee")) * (voucherValue / 100);
        }
        double amountToPay = voucherValue + fee;
        // The BigDecimal of each double is rounded half-up to two places. The example above gives
        // " R105.00 (fee R5.00)", and a FIXED fee of "7.5" on R100 gives " R107.50 (fee R7.50)".
        // The text starts with a space.
        totalText = " R" + new BigDecimal(amountToPay).setScale(2, RoundingMode.HALF_UP) + " (fee R" + new BigDecimal(fee).setScale(2, RoundingMode.HALF_UP) + ")";
        binding.voucherTotalAmountText.setText(totalText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so a card picked or added on another screen shows up.
        card = CardDatabase.getDefaultCard();
        if (card == null) {
            binding.defaultCardLayout.setVisibility(View.GONE);
            binding.emptyCardView.setVisibility(View.VISIBLE);
            return;
        }
        binding.emptyCardView.setVisibility(View.GONE);
        binding.defaultCardLayout.setVisibility(View.VISIBLE);
        binding.cardName.setText(card.cardType);
        binding.cardNumber.setText(getString(R.string.card_stars) + card.cardHint);
        // An imageId of 0 means no stored image. A stored image wins, then the known types by
        // name, and any other type gets the Mastercard picture.
        byte[] image = card.imageId == 0 ? null : CardDatabase.getCardImage(card.imageId);
        if (image != null) {
            binding.cardImage.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
        } else if ("VISA".equalsIgnoreCase(card.cardType)) {
            binding.cardImage.setImageResource(R.drawable.visa);
        } else if ("MAESTRO".equalsIgnoreCase(card.cardType)) {
            binding.cardImage.setImageResource(R.drawable.maestro);
        } else {
            binding.cardImage.setImageResource(R.drawable.mastercard);
        }
        boolean accepted = AppHelper.isCardAccepted(card, product.getAcceptedCards(), product.getAcceptedPayments());
        // Only a warning: an unaccepted card stays selected, and payNow then starts nothing for
        // it.
        binding.supportedCardLayout.setVisibility(accepted ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void changeCard(View view) {
        Intent intent = new Intent(this, SelectCardActivity.class);
        // The picker gets the product's accepted cards and payments. It is not started for a
        // result; the chosen card is read back as the default card in onResume.
        intent.putExtra("acceptedCards", product.getAcceptedCards());
        intent.putExtra("acceptedPayments", product.getAcceptedPayments());
        intent.putExtra("isBuyingVoucher", true);
        startActivity(intent);
    }

    private void addCard(View view) {
        Intent intent = new Intent(this, AddCardActivity.class);
        intent.putExtra("intx", true);
        startActivity(intent);
    }

    private void goHome(View view) {
        Intent intent = new Intent(this, CapitecHomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * No card opens add-card; a card the voucher does not accept starts nothing. AMT and CNP cards
     * pay on the PIN screen, SECURE_CODE cards on the 3-D Secure screen.
     */
    private void payNow(View view) {
        if (card == null) {
            addCard(view);
            return;
        }
        if (!AppHelper.isCardAccepted(card, product.getAcceptedCards(), product.getAcceptedPayments())) {
            return;
        }
        Intent intent;
        // A card with no channel set starts nothing, as does any channel other than the three
        // handled below.
        if (card.method == null) {
            return;
        }
        switch (card.method) {
            case AMT:
            case CNP:
                intent = new Intent(this, PinActivity.class);
                break;
            case SECURE_CODE:
                intent = new Intent(this, SecureCodeActivity.class);
                break;
            default:
                return;
        }
        // Written before the next screen starts. apply updates the in-memory preferences at once,
        // so that screen reads these values even while the disk write is still pending.
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE).edit();
        editor.putBoolean("isFromVoucher", true);
        editor.putString("vasType", getString(R.string.pay_with_card));
        editor.putString("voucherAmount", voucherAmount);
        editor.putString("voucherTotalAmount", totalText);
        editor.putString("voucherPurchaseMsisdn", voucherMsisdn);
        editor.apply();
        // Only the product travels as an extra; the voucher amounts and recipient go through the
        // preferences above.
        intent.putExtra("product", product);
        startActivity(intent);
    }
}
