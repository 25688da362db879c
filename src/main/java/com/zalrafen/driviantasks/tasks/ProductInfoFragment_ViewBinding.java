/*
 * Assigns ProductInfoFragment's productsLinearLayout from the view with that id under the given
 * root and clears it on unbind. The constructor throws if the view is missing or is not a
 * LinearLayout.
 */
package com.zalrafen.driviantasks.tasks;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalrafen.driviantasks.R;

public class ProductInfoFragment_ViewBinding implements Unbinder {
  private ProductInfoFragment target;

  public ProductInfoFragment_ViewBinding(ProductInfoFragment target, View source) {
    this.target = target;

    target.productsLinearLayout = Utils.findRequiredViewAsType(source, R.id.productsLinearLayout, "field 'productsLinearLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    ProductInfoFragment target = this.target;
    // Because the first unbind nulls target, a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.productsLinearLayout = null;
  }
}
