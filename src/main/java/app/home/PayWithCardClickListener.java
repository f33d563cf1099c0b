/*
 * Handles the voucher tutorial's OK button. If no voucher is stored, it saves the pay-with-card
 * label as "vasType" and opens the voucher amount screen; the tutorial dialog is dismissed either
 * way. Counting through filterVouchers also refills the fragment's displayed list with vouchers.
 */
package app.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.dravalor.capitec.masterpass.R;
import com.dravalor.masterpasslibrary.VoucherAmountActivity;

class PayWithCardClickListener implements View.OnClickListener {

    final CardListFragment fragment;
    final SharedPreferences.Editor editor;

    PayWithCardClickListener(CardListFragment fragment, SharedPreferences.Editor editor) {
        this.fragment = fragment;
        this.editor = editor;
    }

    @Override
    public void onClick(View view) {
        if (fragment.filterVouchers(fragment.allCards).size() <= 0) {
            editor.putString("vasType", fragment.getString(R.string.pay_with_card));
            editor.apply();
            Intent intent = new Intent(fragment.getActivity(), VoucherAmountActivity.class);
            fragment.startActivity(intent);
        }
        fragment.tutorialDialog.dismiss();
    }
}
