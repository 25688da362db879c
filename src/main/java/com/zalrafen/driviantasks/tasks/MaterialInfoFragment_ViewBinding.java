/*
 * Binds MaterialInfoFragment's one layout field to the inflated view, throwing if the view is
 * missing or not a LinearLayout, and nulls it on unbind.
 */
package com.zalrafen.driviantasks.tasks;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalrafen.driviantasks.R;

public class MaterialInfoFragment_ViewBinding implements Unbinder {
  private MaterialInfoFragment target;

  public MaterialInfoFragment_ViewBinding(MaterialInfoFragment target, View source) {
    this.target = target;

    target.materialsLinearLayout = Utils.findRequiredViewAsType(source, R.id.materialsLinearLayout, "field 'materialsLinearLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MaterialInfoFragment target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.materialsLinearLayout = null;
  }
}
