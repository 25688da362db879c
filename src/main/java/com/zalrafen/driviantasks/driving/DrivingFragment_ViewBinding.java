/*
 * Binds DrivingFragment's ten view fields to an inflated layout by id, and nulls them again on
 * unbind. No click handlers are bound here, so unbind has no listeners to remove; every line chart
 * and knob listener is set by the fragment itself. Construct once after inflation, then unbind
 * once.
 */
package com.zalrafen.driviantasks.driving;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.zalrafen.driviantasks.R;

public class DrivingFragment_ViewBinding implements Unbinder {
  private DrivingFragment target;

  /**
   * source must contain every listed id with the matching view type, or ButterKnife's required
   * lookup throws.
   */
  public DrivingFragment_ViewBinding(DrivingFragment target, View source) {
    this.target = target;

    target.economy_knob_label = Utils.findRequiredViewAsType(source, R.id.economy_knob_label, "field 'economy_knob_label'", TextView.class);
    target.economyKnobValue = Utils.findRequiredViewAsType(source, R.id.economyKnobValue, "field 'economyKnobValue'", TextView.class);
    target.safetyKnobValue = Utils.findRequiredViewAsType(source, R.id.safetyKnobValue, "field 'safetyKnobValue'", TextView.class);
    target.economyLineChart = Utils.findRequiredViewAsType(source, R.id.economyLineChart, "field 'economyLineChart'", LineChart.class);
    target.safetyLineChart = Utils.findRequiredViewAsType(source, R.id.safetyLineChart, "field 'safetyLineChart'", LineChart.class);
    target.chartName = Utils.findRequiredViewAsType(source, R.id.chartName, "field 'chartName'", TextView.class);
    target.noDrivingInfo = Utils.findRequiredViewAsType(source, R.id.noDrivingInfo, "field 'noDrivingInfo'", LinearLayout.class);
    target.drivingInfo = Utils.findRequiredViewAsType(source, R.id.drivingInfo, "field 'drivingInfo'", FrameLayout.class);
    target.economyPieChart = Utils.findRequiredViewAsType(source, R.id.economyPieChart, "field 'economyPieChart'", PieChart.class);
    target.safetyPieChart = Utils.findRequiredViewAsType(source, R.id.safetyPieChart, "field 'safetyPieChart'", PieChart.class);
  }

  @Override
  public void unbind() {
    DrivingFragment target = this.target;
    // Clearing the reference first makes a second unbind throw rather than repeat the work. After
    // this, the fragment's view fields are null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.economy_knob_label = null;
    target.economyKnobValue = null;
    target.safetyKnobValue = null;
    target.economyLineChart = null;
    target.safetyLineChart = null;
    target.chartName = null;
    target.noDrivingInfo = null;
    target.drivingInfo = null;
    target.economyPieChart = null;
    target.safetyPieChart = null;
  }
}
