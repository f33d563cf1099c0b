/*
 * Holds typed references to the card list screen's views for callers to read as fields: the
 * default card row with its image, name and number, the empty and supported-card layouts, the
 * merchant image and voucher texts, the toolbar binding, and the cancel and continue buttons. A
 * subclass maps the inflated layout and passes each view to the constructor, which stores it in a
 * final field, so the set of views is fixed once construction ends.
 */
package app.layout;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

/**
 * Data binding for the card list screen layout, holding references to its views.
 */
public abstract class AbstractCardListBinding extends ViewDataBinding {
  public final CardView bankCardView;

  public final Button cancelButton;

  public final ImageView cardImage;

  public final TextView cardName;

  public final TextView cardNumber;

  public final LinearLayout rootLayout;

  public final Button continueButton;

  public final LinearLayout defaultCardLayout;

  public final ImageView defaultImage;

  public final LinearLayout emptyCardView;

  public final ImageView merchantImage;

  public final LinearLayout selectedCardRow;

  public final LinearLayout supportedCardLayout;

  /**
   * A nested binding rather than a view; CardListBinding passes null here when no toolbar view was
   * mapped.
   */
  public final ToolbarBinding toolbar;

  public final TextView voucherAmountText;

  public final TextView voucherMsisdnText;

  public final TextView voucherTotalAmountText;

  /**
   * Hands the binding component, root and local field count to ViewDataBinding before storing the
   * views; each view argument is stored unchanged, with no null check.
   */
  protected AbstractCardListBinding(Object _bindingComponent, View _root,
      int _localFieldCount, CardView bankCardView, Button cancelButton,
      ImageView cardImage, TextView cardName, TextView cardNumber,
      LinearLayout rootLayout, Button continueButton,
      LinearLayout defaultCardLayout, ImageView defaultImage,
      LinearLayout emptyCardView, ImageView merchantImage,
      LinearLayout selectedCardRow, LinearLayout supportedCardLayout,
      ToolbarBinding toolbar, TextView voucherAmountText,
      TextView voucherMsisdnText, TextView voucherTotalAmountText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bankCardView = bankCardView;
    this.cancelButton = cancelButton;
    this.cardImage = cardImage;
    this.cardName = cardName;
    this.cardNumber = cardNumber;
    this.rootLayout = rootLayout;
    this.continueButton = continueButton;
    this.defaultCardLayout = defaultCardLayout;
    this.defaultImage = defaultImage;
    this.emptyCardView = emptyCardView;
    this.merchantImage = merchantImage;
    this.selectedCardRow = selectedCardRow;
    this.supportedCardLayout = supportedCardLayout;
    this.toolbar = toolbar;
    this.voucherAmountText = voucherAmountText;
    this.voucherMsisdnText = voucherMsisdnText;
    this.voucherTotalAmountText = voucherTotalAmountText;
  }
}
