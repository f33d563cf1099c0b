/*
 * Maps the inflated confirmation layout into an AbstractConfirmBinding: the public constructor
 * collects views by the ids in sViewsWithIds, and the private one casts each slot and passes it
 * up. With no variables or observed fields, its only state is dirtyFlags, which invalidateAll sets
 * during construction, executeBindings clears and hasPendingBindings reports, all under the
 * instance lock.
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

import com.dravalor.capitec.masterpass.R;

/**
 * Data binding for the confirmation screen layout. It has no binding expressions and
 * only maps the layout's views.
 */
public class ConfirmBinding extends AbstractConfirmBinding {
  /**
   * Maps each view id to its array slot; slot 0 is the root layout, so the seven ids take slots 1
   * to 7.
   */
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar, 1);
    sViewsWithIds.put(R.id.merchantImageView, 2);
    sViewsWithIds.put(R.id.voucherAmountTv, 3);
    sViewsWithIds.put(R.id.voucherTotalAmountTv, 4);
    sViewsWithIds.put(R.id.voucherMsisdnTv, 5);
    sViewsWithIds.put(R.id.cancelBtn, 6);
    sViewsWithIds.put(R.id.continueBtn, 7);
  }

  // non-zero while bindings are pending
  private long dirtyFlags = -1;

  public ConfirmBinding(DataBindingComponent bindingComponent, View root) {
    // Array size 8 is slot 0 plus the seven listed ids; null means no included layouts.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, null, sViewsWithIds));
  }

  private ConfirmBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Arguments follow the parent constructor's order, so cancelButton takes slot 6 and
    // voucherMsisdnText takes slot 5 ahead of voucherTotalAmountText in slot 4.
    super(bindingComponent, root, 0
        , (Button) bindings[6]
        , (LinearLayout) bindings[0]
        , (Button) bindings[7]
        , (ImageView) bindings[2]
        , bindings[1] != null ? ToolbarBinding.bind((View) bindings[1]) : null
        , (TextView) bindings[3]
        , (TextView) bindings[5]
        , (TextView) bindings[4]
        );
    this.rootLayout.setTag(null);
    setRootTag(root);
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
