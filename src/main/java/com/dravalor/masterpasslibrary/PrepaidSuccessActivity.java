package com.dravalor.masterpasslibrary;

import com.dravalor.capitec.masterpass.R;

/**
 * Shown after a successful airtime or data purchase; the same screen as a paid bill.
 */
public class PrepaidSuccessActivity extends PayBillsSuccessActivity {

    @Override
    protected int titleRes() {
        // Only the heading differs. Layout, receipt and done buttons come from
        // PayBillsSuccessActivity.
        return R.string.prepaid;
    }
}
