/*
 * Maps the inflated failure layout into an AbstractFailureBinding, finding five views by id plus
 * the root layout in slot 0. Because the layout has no variables, setVariable and onFieldChange
 * return false and executeBindings only resets dirtyFlags. invalidateAll sets that flag during
 * construction, and hasPendingBindings reads it under the instance lock.
 */
package app.layout;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.dravalor.capitec.masterpass.R;

/**
 * Data binding for the failure screen layout. It has no binding expressions and
 * only maps the layout's views.
 */
public class FailureBinding extends AbstractFailureBinding {
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.failureAnimation, 1);
    sViewsWithIds.put(R.id.errorTitleTv, 2);
    sViewsWithIds.put(R.id.errorSubTitleTv, 3);
    sViewsWithIds.put(R.id.tryAgainBtn, 4);
    sViewsWithIds.put(R.id.cancelBtn, 5);
  }

  /**
   * The parent has no root layout field, so the LinearLayout from slot 0 is kept here to clear its
   * tag.
   */
  private final LinearLayout rootLayout;

  // non-zero while bindings are pending
  private long dirtyFlags = -1;

  public FailureBinding(DataBindingComponent bindingComponent, View root) {
    // 6 slots: the root plus the five ids above; an id given a higher slot would need this count
    // raised.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, sViewsWithIds));
  }

  private FailureBinding(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The local field count is 0 as nothing is observed; slots are passed in the parent's
    // parameter order, for example cancelButton from slot 5.
    super(bindingComponent, root, 0
        , (Button) bindings[5]
        , (TextView) bindings[3]
        , (TextView) bindings[2]
        , (LottieAnimationView) bindings[1]
        , (Button) bindings[4]
        );
    this.rootLayout = (LinearLayout) bindings[0];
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
