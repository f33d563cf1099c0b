/*
 * Turns a layout id or layout tag into the binding object for one of four screens. DataBindingUtil
 * asks getLayoutId for the id behind a root view's tag and then asks getDataBinder for the binding
 * that wraps that view.
 */
package androidx.databinding;

import android.view.View;

import com.dravalor.capitec.masterpass.R;

import app.layout.CardListBinding;
import app.layout.ConfirmBinding;
import app.layout.FailureBinding;
import app.layout.SuccessBinding;

/**
 * What the data-binding compiler generates for the app: maps each bound layout to its
 * hand-written binding in app.layout. DataBindingUtil creates it by this name.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Each known layout id gets its own binding class, built on the given view and component.
        if (layoutId == R.layout.activity_pay_with_cash_confirmation) {
            return new ConfirmBinding(component, view);
        } else if (layoutId == R.layout.activity_prepaid_failed) {
            return new FailureBinding(component, view);
        } else if (layoutId == R.layout.activity_buy_voucher_success) {
            return new SuccessBinding(component, view);
        } else if (layoutId == R.layout.activity_voucher_card_payment) {
            return new CardListBinding(component, view);
        }
        // Any other layout id, including 0, returns null.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // No layout here is mapped for a set of root views, so this returns null for every id.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // The tags have the form "layout/<name>_0". For example,
        // "layout/activity_prepaid_failed_0" gives R.layout.activity_prepaid_failed, while a null
        // or unknown tag gives 0.
        if (tag == null) return 0;
        switch (tag) {
            case "layout/activity_pay_with_cash_confirmation_0":
                return R.layout.activity_pay_with_cash_confirmation;
            case "layout/activity_prepaid_failed_0":
                return R.layout.activity_prepaid_failed;
            case "layout/activity_buy_voucher_success_0":
                return R.layout.activity_buy_voucher_success;
            case "layout/activity_voucher_card_payment_0":
                return R.layout.activity_voucher_card_payment;
        }
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        // Id 0 is the catch-all binding property, "_all", and no other id has a name here.
        return id == 0 ? "_all" : null;
    }
}
