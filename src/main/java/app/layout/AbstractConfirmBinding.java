/*
 * Holds typed references to the confirmation screen's views as final fields: the merchant image,
 * the three voucher texts, the toolbar binding, and the cancel and continue buttons. A subclass
 * fills them once through the constructor.
 */
package app.layout;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/**
 * Data binding for the confirmation screen layout, holding references to its views.
 */
public abstract class AbstractConfirmBinding extends ViewDataBinding {
  public final Button cancelButton;

  public final LinearLayout rootLayout;

  public final Button continueButton;

  public final ImageView merchantImage;

  public final ToolbarBinding toolbar;

  public final TextView voucherAmountText;

  public final TextView voucherMsisdnText;

  public final TextView voucherTotalAmountText;

  /**
   * Calls the ViewDataBinding constructor first, then stores each view argument as given; the
   * toolbar argument is null when the subclass found no toolbar view.
   */
  protected AbstractConfirmBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button cancelButton, LinearLayout rootLayout,
      Button continueButton, ImageView merchantImage,
      ToolbarBinding toolbar, TextView voucherAmountText,
      TextView voucherMsisdnText, TextView voucherTotalAmountText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancelButton = cancelButton;
    this.rootLayout = rootLayout;
    this.continueButton = continueButton;
    this.merchantImage = merchantImage;
    this.toolbar = toolbar;
    this.voucherAmountText = voucherAmountText;
    this.voucherMsisdnText = voucherMsisdnText;
    this.voucherTotalAmountText = voucherTotalAmountText;
  }
}
