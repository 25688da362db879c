/*
 * Binds the dashboard fragment's view fields and click handlers to an inflated layout, and undoes
 * that binding. The constructor looks up each required view by id and assigns it to a field of the
 * fragment. For five views it also installs debouncing click listeners that call fragment methods,
 * and it keeps those five views so unbind can detach their listeners. Construct the binding once
 * after the layout is inflated, then call unbind exactly once, because a second call throws.
 */
package com.zalrafen.driviantasks.dashboard;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrafen.driviantasks.R;

/**
 * Follows ButterKnife's Unbinder contract: the binding holds the fragment until unbind releases
 * it.
 */
public class DashboardFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; unbind uses a null value here to detect that it
   * was already called.
   */
  private DashboardFragment target;

  /**
   * This view and the four click views below are kept only so unbind can remove their listeners,
   * which keeps the clicks from reaching a fragment whose bindings are cleared.
   */
  private View vehicleLicencePlateButtonView;

  private View currentTaskLabelView;

  private View completedClickView;

  private View remainingClickView;

  private View offScheduleClickView;

  /**
   * source must be the inflated root that contains every id used here; ButterKnife's required
   * lookups throw if an id is missing or a view has the wrong type, so a layout change that drops
   * a view fails here rather than later.
   */
  public DashboardFragment_ViewBinding(final DashboardFragment target, View source) {
    this.target = target;

    View view;
    target.userNameTextView = Utils.findRequiredViewAsType(source, R.id.userNameTextView, "field 'userNameTextView'", TextView.class);
    target.vehicleLicencePlate = Utils.findRequiredViewAsType(source, R.id.vehicleLicencePlate, "field 'vehicleLicencePlate'", TextView.class);
    target.completedTasksTextView = Utils.findRequiredViewAsType(source, R.id.completedTasksTextView, "field 'completedTasksTextView'", TextView.class);
    target.remainingTasksTextView = Utils.findRequiredViewAsType(source, R.id.remainingTasksTextView, "field 'remainingTasksTextView'", TextView.class);
    target.offScheduleTasksTextView = Utils.findRequiredViewAsType(source, R.id.offScheduleTasksTextView, "field 'offScheduleTasksTextView'", TextView.class);
    target.currentTaskInfoContainer = Utils.findRequiredViewAsType(source, R.id.currentTaskInfoContainer, "field 'currentTaskInfoContainer'", LinearLayout.class);
    target.currentTaskType = Utils.findRequiredViewAsType(source, R.id.currentTaskType, "field 'currentTaskType'", TextView.class);
    target.currentTaskID = Utils.findRequiredViewAsType(source, R.id.currentTaskID, "field 'currentTaskID'", TextView.class);
    target.currentTaskLocationName = Utils.findRequiredViewAsType(source, R.id.currentTaskLocationName, "field 'currentTaskLocationName'", TextView.class);
    target.currentTaskLocationAddress = Utils.findRequiredViewAsType(source, R.id.currentTaskLocationAddress, "field 'currentTaskLocationAddress'", TextView.class);
    target.currentTaskOverdue = Utils.findRequiredViewAsType(source, R.id.currentTaskOverdue, "field 'currentTaskOverdue'", TextView.class);
    target.noCurrentTaskView = Utils.findRequiredViewAsType(source, R.id.noCurrentTaskView, "field 'noCurrentTaskView'", FrameLayout.class);
    target.textView22 = Utils.findRequiredViewAsType(source, R.id.textView22, "field 'textView22'", TextView.class);
    target.dateView = Utils.findRequiredViewAsType(source, R.id.dateView, "field 'dateView'", LinearLayout.class);
    // This view is both a field and a click target, so it is found once as a plain View, then cast
    // for the field, and the same instance gets the listener.
    view = Utils.findRequiredView(source, R.id.vehicleLicencePlateButton, "field 'vehicleLicencePlateButton' and method 'vehicleLicencePlateButton'");
    target.vehicleLicencePlateButton = Utils.castView(view, R.id.vehicleLicencePlateButton, "field 'vehicleLicencePlateButton'", LinearLayout.class);
    vehicleLicencePlateButtonView = view;
    // The debouncing listener filters rapid repeat clicks before doClick forwards them to the
    // fragment method.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.vehicleLicencePlateButton();
      }
    });
    target.onScheduleView = Utils.findRequiredViewAsType(source, R.id.onScheduleView, "field 'onScheduleView'", TextView.class);
    target.goToCurrentTaskButton = Utils.findRequiredViewAsType(source, R.id.goToCurrentTaskButton, "field 'goToCurrentTaskButton'", ImageView.class);
    target.jobModeSwitch = Utils.findRequiredViewAsType(source, R.id.jobModeSwitch, "field 'jobModeSwitch'", SwitchCompat.class);
    // Only a click method is bound to this id, so no fragment field is assigned.
    view = Utils.findRequiredView(source, R.id.currentTaskLabel, "method 'currentTaskLabel'");
    currentTaskLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.currentTaskLabel();
      }
    });
    view = Utils.findRequiredView(source, R.id.completedClick, "method 'completedClick'");
    completedClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.completedClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.remainingClick, "method 'remainingClick'");
    remainingClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.remainingClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.offScheduleClick, "method 'offScheduleClick'");
    offScheduleClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.offScheduleClick();
      }
    });
  }

  @Override
  public void unbind() {
    // The fragment is copied to a local and the binding's reference is cleared before any other
    // work, so a repeated unbind fails the check instead of nulling fields twice.
    DashboardFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every bound field means the fragment must not touch these views after unbind, or it
    // will get a NullPointerException.
    target.userNameTextView = null;
    target.vehicleLicencePlate = null;
    target.completedTasksTextView = null;
    target.remainingTasksTextView = null;
    target.offScheduleTasksTextView = null;
    target.currentTaskInfoContainer = null;
    target.currentTaskType = null;
    target.currentTaskID = null;
    target.currentTaskLocationName = null;
    target.currentTaskLocationAddress = null;
    target.currentTaskOverdue = null;
    target.noCurrentTaskView = null;
    target.textView22 = null;
    target.dateView = null;
    target.vehicleLicencePlateButton = null;
    target.onScheduleView = null;
    target.goToCurrentTaskButton = null;
    target.jobModeSwitch = null;

    // The listeners are removed so that a view kept alive elsewhere cannot call back into the
    // fragment after unbinding.
    vehicleLicencePlateButtonView.setOnClickListener(null);
    vehicleLicencePlateButtonView = null;
    currentTaskLabelView.setOnClickListener(null);
    currentTaskLabelView = null;
    completedClickView.setOnClickListener(null);
    completedClickView = null;
    remainingClickView.setOnClickListener(null);
    remainingClickView = null;
    offScheduleClickView.setOnClickListener(null);
    offScheduleClickView = null;
  }
}
