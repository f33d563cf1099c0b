/*
 * Holds typed references to the failure screen's views as final fields: the error title and
 * subtitle texts, the failure animation, and the try-again and cancel buttons. A subclass sets
 * them once through the constructor.
 */
package app.layout;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Data binding for the failure screen layout, holding references to its views.
 */
public abstract class AbstractFailureBinding extends ViewDataBinding {
  public final Button cancelButton;

  public final TextView errorSubTitleText;

  public final TextView errorTitleText;

  public final LottieAnimationView failureAnimation;

  public final Button tryAgainButton;

  /**
   * Passes the binding component, root and local field count up first, then stores each view as
   * given without checking for null.
   */
  protected AbstractFailureBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button cancelButton, TextView errorSubTitleText,
      TextView errorTitleText, LottieAnimationView failureAnimation,
      Button tryAgainButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cancelButton = cancelButton;
    this.errorSubTitleText = errorSubTitleText;
    this.errorTitleText = errorTitleText;
    this.failureAnimation = failureAnimation;
    this.tryAgainButton = tryAgainButton;
  }
}
