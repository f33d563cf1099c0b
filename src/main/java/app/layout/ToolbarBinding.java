/*
 * Binds an already inflated toolbar view by finding its image, title and add-card button children
 * by id and returning them in one holder of final fields. bind checks the children in a fixed
 * order and stops at the first one missing, so its exception names only that id.
 */
package app.layout;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.dravalor.capitec.masterpass.R;

import androidx.viewbinding.ViewBindings;

public final class ToolbarBinding {
  private final Toolbar rootToolbar;

  public final ImageView toolbarImage;

  public final TextView toolbarTitle;

  public final Toolbar toolbar;

  public final ImageButton addCardButton;

  private ToolbarBinding(Toolbar rootToolbar, ImageView toolbarImage, TextView toolbarTitle,
      Toolbar toolbar, ImageButton addCardButton) {
    this.rootToolbar = rootToolbar;
    this.toolbarImage = toolbarImage;
    this.toolbarTitle = toolbarTitle;
    this.toolbar = toolbar;
    this.addCardButton = addCardButton;
  }

  public static ToolbarBinding bind(View view) {
    int id;
    // id is updated before each lookup, so breaking out of this block lets the code below report
    // exactly which child was absent.
    missingId: {
      id = R.id.imgToolbar;
      ImageView toolbarImage = (ImageView) ViewBindings.findChildViewById(view, R.id.imgToolbar);
      if (toolbarImage == null) {
        break missingId;
      }

      id = R.id.titleToolbar;
      TextView toolbarTitle = (TextView) ViewBindings.findChildViewById(view, R.id.titleToolbar);
      if (toolbarTitle == null) {
        break missingId;
      }

      // view must itself be a Toolbar; the cast comes after the image and title lookups, so a
      // missing child is reported before a wrong root type.
      Toolbar toolbar = (Toolbar) view;

      id = R.id.toolbar_add_card;
      ImageButton addCardButton = (ImageButton) ViewBindings.findChildViewById(view, R.id.toolbar_add_card);
      if (addCardButton == null) {
        break missingId;
      }

      return new ToolbarBinding((Toolbar) view, toolbarImage, toolbarTitle, toolbar, addCardButton);
    }
    // Reached only through a break; turns the numeric id into its resource name for the exception
    // message.
    String missingId = view.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
