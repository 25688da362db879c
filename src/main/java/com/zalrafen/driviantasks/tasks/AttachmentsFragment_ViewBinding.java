/*
 * Binds AttachmentsFragment's two LinearLayout fields to views in the given root and nulls them on
 * unbind. findRequiredViewAsType throws if an id is missing or has another type, and a second
 * unbind throws IllegalStateException because target is already null.
 */
package com.zalrafen.driviantasks.tasks;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalrafen.driviantasks.R;

public class AttachmentsFragment_ViewBinding implements Unbinder {
  private AttachmentsFragment target;

  public AttachmentsFragment_ViewBinding(AttachmentsFragment target, View source) {
    this.target = target;

    target.attachmentsContainer = Utils.findRequiredViewAsType(source, R.id.attachmentsContainer, "field 'attachmentsContainer'", LinearLayout.class);
    target.noAttachmentsContainer = Utils.findRequiredViewAsType(source, R.id.noAttachmentsContainer, "field 'noAttachmentsContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    AttachmentsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.attachmentsContainer = null;
    target.noAttachmentsContainer = null;
  }
}
