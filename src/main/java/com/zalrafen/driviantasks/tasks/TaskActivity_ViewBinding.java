/*
 * Connects a TaskActivity to its layout. The constructor looks up each required view by id in the
 * given root and stores most of them in the activity's matching fields. For the action and section
 * views it also installs a click listener that calls the activity method of the same name. These
 * listeners extend DebouncingOnClickListener, which ignores a click that arrives right after
 * another one. The private View fields keep every clickable view so that unbind can remove its
 * listener. unbind nulls the activity fields and those listeners, and may run only once per
 * binding.
 */
package com.zalrafen.driviantasks.tasks;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionMenu;
import com.zalrafen.driviantasks.R;

public class TaskActivity_ViewBinding implements Unbinder {
  private TaskActivity target;

  /**
   * Kept only so unbind can detach the listener; the activity's own field holds the same view cast
   * to RelativeLayout.
   */
  private View suspendActionView;

  private View arrivalActionView;

  private View closeTaskActionView;

  private View continueTaskActionView;

  private View startTaskActionView;

  private View attachmentsFragmentView;

  private View materialInfoFragmentView;

  private View checklistsInfoFragmentView;

  private View teamInfoFragmentView;

  /**
   * The productInfoFragment and capacitiesInfoFragment views have no field on the activity, so
   * this private reference is the only one, used by unbind.
   */
  private View productInfoFragmentView;

  private View capacitiesInfoFragmentView;

  /**
   * Uses the window's decor view as the root, so the activity's content view must already be set
   * or the required lookups fail.
   */
  public TaskActivity_ViewBinding(TaskActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TaskActivity_ViewBinding(final TaskActivity target, View source) {
    this.target = target;

    // A temporary reused for each clickable view between lookup, cast and listener setup.
    View view;
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.menu = Utils.findRequiredViewAsType(source, R.id.menu, "field 'menu'", FloatingActionMenu.class);
    target.fabActions = Utils.findRequiredViewAsType(source, R.id.fabActions, "field 'fabActions'", LinearLayout.class);
    // findRequiredView throws if the id is absent under source; the description string names both
    // the field and the method for that message.
    view = Utils.findRequiredView(source, R.id.suspendAction, "field 'suspendAction' and method 'suspendAction'");
    // castView fails with the field description if the found view is not a RelativeLayout.
    target.suspendAction = Utils.castView(view, R.id.suspendAction, "field 'suspendAction'", RelativeLayout.class);
    suspendActionView = view;
    // target is final, so the anonymous listener can capture it and call suspendAction on every
    // accepted click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.suspendAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.arrivalAction, "field 'arrivalAction' and method 'arrivalAction'");
    target.arrivalAction = Utils.castView(view, R.id.arrivalAction, "field 'arrivalAction'", RelativeLayout.class);
    arrivalActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.arrivalAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.closeTaskAction, "field 'closeTaskAction' and method 'closeTaskAction'");
    target.closeTaskAction = Utils.castView(view, R.id.closeTaskAction, "field 'closeTaskAction'", RelativeLayout.class);
    closeTaskActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeTaskAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.continueTaskAction, "field 'continueTaskAction' and method 'continueTaskAction'");
    target.continueTaskAction = Utils.castView(view, R.id.continueTaskAction, "field 'continueTaskAction'", RelativeLayout.class);
    continueTaskActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.continueTaskAction();
      }
    });
    view = Utils.findRequiredView(source, R.id.startTaskAction, "field 'startTaskAction' and method 'startTaskAction'");
    target.startTaskAction = Utils.castView(view, R.id.startTaskAction, "field 'startTaskAction'", RelativeLayout.class);
    startTaskActionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startTaskAction();
      }
    });
    target.isAcceptedLayout = Utils.findRequiredViewAsType(source, R.id.isAcceptedLayout, "field 'isAcceptedLayout'", LinearLayout.class);
    target.acceptButton = Utils.findRequiredViewAsType(source, R.id.acceptButton, "field 'acceptButton'", Button.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", Button.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    // evidencesFragment is bound as a plain View and gets no click listener.
    target.evidencesFragment = Utils.findRequiredView(source, R.id.evidencesFragment, "field 'evidencesFragment'");
    // The section views stay plain Views with no cast; a click calls the activity method with the
    // same name.
    view = Utils.findRequiredView(source, R.id.attachmentsFragment, "field 'attachmentsFragment' and method 'attachmentsFragment'");
    target.attachmentsFragment = view;
    attachmentsFragmentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.attachmentsFragment();
      }
    });
    view = Utils.findRequiredView(source, R.id.materialInfoFragment, "field 'materialInfoFragment' and method 'materialInfoFragment'");
    target.materialInfoFragment = view;
    materialInfoFragmentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.materialInfoFragment();
      }
    });
    view = Utils.findRequiredView(source, R.id.checklistsInfoFragment, "field 'checklistsInfoFragment' and method 'checklistsInfoFragment'");
    target.checklistsInfoFragment = view;
    checklistsInfoFragmentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.checklistsInfoFragment();
      }
    });
    view = Utils.findRequiredView(source, R.id.teamInfoFragment, "field 'teamInfoFragment' and method 'teamInfoFragment'");
    target.teamInfoFragment = view;
    teamInfoFragmentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.teamInfoFragment();
      }
    });
    // Only a click handler is bound here, so no activity field receives this view.
    view = Utils.findRequiredView(source, R.id.productInfoFragment, "method 'productInfoFragment'");
    productInfoFragmentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.productInfoFragment();
      }
    });
    view = Utils.findRequiredView(source, R.id.capacitiesInfoFragment, "method 'capacitiesInfoFragment'");
    capacitiesInfoFragmentView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.capacitiesInfoFragment();
      }
    });
  }

  /**
   * Nulls target, then the activity's view fields, then removes each stored listener. It
   * dereferences every stored view without a null check, so it relies on the constructor having
   * finished.
   */
  @Override
  public void unbind() {
    TaskActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first so that a repeat call stops at the check above instead of reaching
    // the already-nulled view fields.
    this.target = null;

    target.scrollView = null;
    target.menu = null;
    target.fabActions = null;
    target.suspendAction = null;
    target.arrivalAction = null;
    target.closeTaskAction = null;
    target.continueTaskAction = null;
    target.startTaskAction = null;
    target.isAcceptedLayout = null;
    target.acceptButton = null;
    target.cancelButton = null;
    target.toolbar = null;
    target.evidencesFragment = null;
    target.attachmentsFragment = null;
    target.materialInfoFragment = null;
    target.checklistsInfoFragment = null;
    target.teamInfoFragment = null;

    // Removing the listener drops the view's reference to the anonymous class, which holds the
    // activity.
    suspendActionView.setOnClickListener(null);
    suspendActionView = null;
    arrivalActionView.setOnClickListener(null);
    arrivalActionView = null;
    closeTaskActionView.setOnClickListener(null);
    closeTaskActionView = null;
    continueTaskActionView.setOnClickListener(null);
    continueTaskActionView = null;
    startTaskActionView.setOnClickListener(null);
    startTaskActionView = null;
    attachmentsFragmentView.setOnClickListener(null);
    attachmentsFragmentView = null;
    materialInfoFragmentView.setOnClickListener(null);
    materialInfoFragmentView = null;
    checklistsInfoFragmentView.setOnClickListener(null);
    checklistsInfoFragmentView = null;
    teamInfoFragmentView.setOnClickListener(null);
    teamInfoFragmentView = null;
    productInfoFragmentView.setOnClickListener(null);
    productInfoFragmentView = null;
    capacitiesInfoFragmentView.setOnClickListener(null);
    capacitiesInfoFragmentView = null;
  }
}
