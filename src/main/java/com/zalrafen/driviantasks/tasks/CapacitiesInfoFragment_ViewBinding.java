/*
 * Assigns CapacitiesInfoFragment's layout and title fields from the inflated root and nulls them
 * on unbind. A missing or wrongly typed view makes findRequiredViewAsType throw, and calling
 * unbind twice throws IllegalStateException. Once unbound, the fragment's null check on
 * capacitiesLinearLayout keeps late responses from drawing.
 */
package com.zalrafen.driviantasks.tasks;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalrafen.driviantasks.R;

public class CapacitiesInfoFragment_ViewBinding implements Unbinder {
  private CapacitiesInfoFragment target;

  public CapacitiesInfoFragment_ViewBinding(CapacitiesInfoFragment target, View source) {
    this.target = target;

    target.capacitiesLinearLayout = Utils.findRequiredViewAsType(source, R.id.capacitiesLinearLayout, "field 'capacitiesLinearLayout'", LinearLayout.class);
    target.capacitiesTitleTextView = Utils.findRequiredViewAsType(source, R.id.capacitiesTitleTextView, "field 'capacitiesTitleTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    CapacitiesInfoFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.capacitiesLinearLayout = null;
    target.capacitiesTitleTextView = null;
  }
}
