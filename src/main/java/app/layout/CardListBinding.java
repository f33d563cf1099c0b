/*
 * Maps the inflated card list layout into an AbstractCardListBinding. The public constructor finds
 * the views listed in a static id-to-slot table, and the private one casts each array slot to its
 * widget type and hands it up. The binding has no variables or observed fields, so executeBindings
 * only clears dirtyFlags. dirtyFlags is read and written under the instance lock, is set by
 * invalidateAll during construction, and is what hasPendingBindings reports.
 */
package app.layout;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dravalor.capitec.masterpass.R;

/**
 * Data binding for the card list screen layout. It has no binding expressions and
 * only maps the layout's views.
 */
public class CardListBinding extends AbstractCardListBinding {
  /**
   * Maps each layout view id to its slot in the array that mapBindings fills; slot 0 is the root
   * layout, so the ids take slots 1 to 16.
   */
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar, 1);
    sViewsWithIds.put(R.id.merchantImageView, 2);
    sViewsWithIds.put(R.id.voucherAmountTv, 3);
    sViewsWithIds.put(R.id.voucherTotalAmountTv, 4);
    sViewsWithIds.put(R.id.voucherMsisdnTv, 5);
    sViewsWithIds.put(R.id.defaultCardLayout, 6);
    sViewsWithIds.put(R.id.bankCardView, 7);
    sViewsWithIds.put(R.id.some_row, 8);
    sViewsWithIds.put(R.id.cardImage, 9);
    sViewsWithIds.put(R.id.cardName, 10);
    sViewsWithIds.put(R.id.cardNumber, 11);
    sViewsWithIds.put(R.id.defaultImage, 12);
    sViewsWithIds.put(R.id.supportedCard, 13);
    sViewsWithIds.put(R.id.emptyCardView, 14);
    sViewsWithIds.put(R.id.cancelBtn, 15);
    sViewsWithIds.put(R.id.continueBtn, 16);
  }

  // non-zero while bindings are pending
  private long dirtyFlags = -1;

  public CardListBinding(DataBindingComponent bindingComponent, View root) {
    // 17 is the array size: slot 0 plus the sixteen ids in sViewsWithIds, so an id given a higher
    // slot would need this count raised. The null argument means no included layouts are listed.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 17, null, sViewsWithIds));
  }

  private CardListBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The local field count is 0 because nothing is observed. Arguments follow the parent
    // constructor's order, not slot order: cancelButton takes slot 15, and voucherMsisdnText takes
    // slot 5 before voucherTotalAmountText takes slot 4. The toolbar slot goes through
    // ToolbarBinding.bind, which throws if a required toolbar child is missing.
    super(bindingComponent, root, 0
        , (CardView) bindings[7]
        , (Button) bindings[15]
        , (ImageView) bindings[9]
        , (TextView) bindings[10]
        , (TextView) bindings[11]
        , (LinearLayout) bindings[0]
        , (Button) bindings[16]
        , (LinearLayout) bindings[6]
        , (ImageView) bindings[12]
        , (LinearLayout) bindings[14]
        , (ImageView) bindings[2]
        , (LinearLayout) bindings[8]
        , (LinearLayout) bindings[13]
        , bindings[1] != null ? ToolbarBinding.bind((View) bindings[1]) : null
        , (TextView) bindings[3]
        , (TextView) bindings[5]
        , (TextView) bindings[4]
        );
    // rootLayout comes from slot 0; a root that is not a LinearLayout has already failed at the
    // cast above.
    this.rootLayout.setTag(null);
    // Attaches this binding to the root view so it can be looked up from that view later.
    setRootTag(root);
    // Marks bindings pending and requests a rebind, so hasPendingBindings stays true until
    // executeBindings runs.
    invalidateAll();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // The layout declares no variables, so every id is reported as not handled.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  public void invalidateAll() {
    synchronized(this) {
        // Any non-zero value means pending; 0x1 is the single flag used here and replaces the
        // initial -1.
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
          // There is nothing to bind, so running the bindings only clears the pending state.
          dirtyFlags = 0;
      }
  }
}
