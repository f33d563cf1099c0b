/*
 * Holds typed references to the success screen's views as final fields: the merchant image, the
 * three voucher texts, the success animation, and the done and view-receipt buttons. A subclass
 * sets them once through the constructor.
 */
package app.layout;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Data binding for the success screen layout, holding references to its views.
 */
public abstract class AbstractSuccessBinding extends ViewDataBinding {
  public final Button doneButton;

  public final ImageView merchantImage;

  /**
   * A Lottie animation view, not a plain image; this class only stores it and never starts or
   * stops it.
   */
  public final LottieAnimationView successAnimation;

  public final Button viewReceiptButton;

  public final TextView voucherAmountText;

  public final TextView voucherMsisdnText;

  public final TextView voucherTotalAmountText;

  /**
   * Calls ViewDataBinding's constructor first, then stores each view argument unchanged.
   */
  protected AbstractSuccessBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button doneButton, ImageView merchantImage,
      LottieAnimationView successAnimation, Button viewReceiptButton,
      TextView voucherAmountText, TextView voucherMsisdnText,
      TextView voucherTotalAmountText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.doneButton = doneButton;
    this.merchantImage = merchantImage;
    this.successAnimation = successAnimation;
    this.viewReceiptButton = viewReceiptButton;
    this.voucherAmountText = voucherAmountText;
    this.voucherMsisdnText = voucherMsisdnText;
    this.voucherTotalAmountText = voucherTotalAmountText;
  }
}
