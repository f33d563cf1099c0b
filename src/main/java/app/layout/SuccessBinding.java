/*
 * Maps the inflated success layout into an AbstractSuccessBinding, finding seven views by id plus
 * the root layout in slot 0. No variables or observed fields exist, so executeBindings only resets
 * dirtyFlags. invalidateAll sets that flag during construction, and hasPendingBindings reports it
 * under the instance lock.
 */
package app.layout;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.dravalor.capitec.masterpass.R;

/**
 * Data binding for the success screen layout. It has no binding expressions and
 * only maps the layout's views.
 */
public class SuccessBinding extends AbstractSuccessBinding {
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.successAnimation, 1);
    sViewsWithIds.put(R.id.merchantImageView, 2);
    sViewsWithIds.put(R.id.voucherAmountTv, 3);
    sViewsWithIds.put(R.id.voucherTotalAmountTv, 4);
    sViewsWithIds.put(R.id.voucherMsisdnTv, 5);
    sViewsWithIds.put(R.id.doneBtn, 6);
    sViewsWithIds.put(R.id.viewReceipt, 7);
  }

  /**
   * Kept here because the parent declares no root field; it is used only to clear the root
   * layout's tag.
   */
  private final LinearLayout rootLayout;

  // non-zero while bindings are pending
  private long dirtyFlags = -1;

  public SuccessBinding(DataBindingComponent bindingComponent, View root) {
    // 8 slots: the root at slot 0 plus seven ids, with viewReceipt in the last slot, 7.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
  }

  private SuccessBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The local field count is 0. Arguments follow the parent's order, so doneButton comes from
    // slot 6, and voucherMsisdnText from slot 5 before voucherTotalAmountText from slot 4.
    super(bindingComponent, root, 0
        , (Button) bindings[6]
        , (ImageView) bindings[2]
        , (LottieAnimationView) bindings[1]
        , (Button) bindings[7]
        , (TextView) bindings[3]
        , (TextView) bindings[5]
        , (TextView) bindings[4]
        );
    this.rootLayout = (LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    setRootTag(root);
    // Leaves bindings marked pending until the first executeBindings.
    invalidateAll();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  public void invalidateAll() {
    synchronized(this) {
        dirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (dirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }
  @Override
  protected void executeBindings() {
      synchronized(this) {
          dirtyFlags = 0;
      }
  }
}
