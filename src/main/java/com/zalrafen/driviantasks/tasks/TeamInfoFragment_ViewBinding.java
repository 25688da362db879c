/*
 * Binds and unbinds the team LinearLayout of a TeamInfoFragment. The constructor finds the
 * required view by its id inside source and stores it in the fragment's field, and unbind clears
 * that field again.
 */
package com.zalrafen.driviantasks.tasks;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalrafen.driviantasks.R;

public class TeamInfoFragment_ViewBinding implements Unbinder {
  private TeamInfoFragment target;

  public TeamInfoFragment_ViewBinding(TeamInfoFragment target, View source) {
    this.target = target;

    target.teamLinearLayout = Utils.findRequiredViewAsType(source, R.id.teamLinearLayout, "field 'teamLinearLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    TeamInfoFragment target = this.target;
    // A second unbind call throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.teamLinearLayout = null;
  }
}
