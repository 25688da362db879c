/*
 * Connects a WorkPlanViewHolder to the views of its item layout: the constructor finds each view
 * by id under the given root and stores it in the matching holder field, and unbind clears those
 * fields again. Every id looked up must be present in the layout that is passed in, with the
 * stated view type.
 */
package com.zalrafen.driviantasks.tasks.workplan;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.vipulasri.timelineview.TimelineView;
import com.zalrafen.driviantasks.R;

public class WorkPlanViewHolder_ViewBinding implements Unbinder {
  /**
   * Holds the bound holder until unbind; null afterwards marks the bindings as cleared.
   */
  private WorkPlanViewHolder target;

  public WorkPlanViewHolder_ViewBinding(WorkPlanViewHolder target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field when the id is missing under the source
    // view or the view is not of the requested class, so a layout change that drops one of these
    // ids breaks creation of the holder.
    target.cardView = Utils.findRequiredViewAsType(source, R.id.cardView, "field 'cardView'", CardView.class);
    target.mTimelineView = Utils.findRequiredViewAsType(source, R.id.time_marker, "field 'mTimelineView'", TimelineView.class);
    target.idTypeTextView = Utils.findRequiredViewAsType(source, R.id.idTypeTextView, "field 'idTypeTextView'", TextView.class);
    target.secondDriverTextView = Utils.findRequiredViewAsType(source, R.id.secondDriverTextView, "field 'secondDriverTextView'", TextView.class);
    target.roleTextView = Utils.findRequiredViewAsType(source, R.id.roleTextView, "field 'roleTextView'", TextView.class);
    target.taskScheduleTextView = Utils.findRequiredViewAsType(source, R.id.taskScheduleTextView, "field 'taskScheduleTextView'", TextView.class);
    target.startLocationTitleTextView = Utils.findRequiredViewAsType(source, R.id.startLocationTitleTextView, "field 'startLocationTitleTextView'", TextView.class);
    target.startLocationTextView = Utils.findRequiredViewAsType(source, R.id.startLocationTextView, "field 'startLocationTextView'", TextView.class);
    target.endLocationTitleTextView = Utils.findRequiredViewAsType(source, R.id.endLocationTitleTextView, "field 'endLocationTitleTextView'", TextView.class);
    target.endLocationTextView = Utils.findRequiredViewAsType(source, R.id.endLocationTextView, "field 'endLocationTextView'", TextView.class);
    target.taskOverdue = Utils.findRequiredViewAsType(source, R.id.taskOverdue, "field 'taskOverdue'", TextView.class);
    target.patientTextView = Utils.findRequiredViewAsType(source, R.id.patientTextView, "field 'patientTextView'", TextView.class);
    target.isAcceptedLayout = Utils.findRequiredViewAsType(source, R.id.isAcceptedLayout, "field 'isAcceptedLayout'", LinearLayout.class);
    target.acceptButton = Utils.findRequiredViewAsType(source, R.id.acceptButton, "field 'acceptButton'", Button.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", Button.class);
  }

  @Override
  public void unbind() {
    WorkPlanViewHolder target = this.target;
    // Unbinding works only once; a second call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing each field drops the holder's references to its views so they are not kept alive
    // through it.
    target.cardView = null;
    target.mTimelineView = null;
    target.idTypeTextView = null;
    target.secondDriverTextView = null;
    target.roleTextView = null;
    target.taskScheduleTextView = null;
    target.startLocationTitleTextView = null;
    target.startLocationTextView = null;
    target.endLocationTitleTextView = null;
    target.endLocationTextView = null;
    target.taskOverdue = null;
    target.patientTextView = null;
    target.isAcceptedLayout = null;
    target.acceptButton = null;
    target.cancelButton = null;
  }
}
