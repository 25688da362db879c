/*
 * Connects EvidencesFragment's annotated fields and click handler to the inflated layout, and
 * disconnects them again. The constructor looks up each view by id and assigns it straight into
 * the fragment's package-visible fields, throwing if a required view is missing or of the wrong
 * type. unbind nulls those fields and removes the click listener, and may run only once per
 * binding.
 */
package com.zalrafen.driviantasks.tasks;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrafen.driviantasks.R;

public class EvidencesFragment_ViewBinding implements Unbinder {
  private EvidencesFragment target;

  /**
   * Held so unbind can remove the listener installed on this view.
   */
  private View evidencesFragmentView;

  public EvidencesFragment_ViewBinding(final EvidencesFragment target, View source) {
    this.target = target;

    // Binding this container is what lets fillView's null check tell whether the views exist yet.
    target.noEvidencesContainer = Utils.findRequiredViewAsType(source, R.id.noEvidencesContainer, "field 'noEvidencesContainer'", LinearLayout.class);
    target.photoNumber = Utils.findRequiredViewAsType(source, R.id.photoNumber, "field 'photoNumber'", TextView.class);
    target.photoContainer = Utils.findRequiredViewAsType(source, R.id.photoContainer, "field 'photoContainer'", LinearLayout.class);
    target.signatureNumber = Utils.findRequiredViewAsType(source, R.id.signatureNumber, "field 'signatureNumber'", TextView.class);
    target.signatureContainer = Utils.findRequiredViewAsType(source, R.id.signatureContainer, "field 'signatureContainer'", LinearLayout.class);
    target.barcodeNumber = Utils.findRequiredViewAsType(source, R.id.barcodeNumber, "field 'barcodeNumber'", TextView.class);
    target.barcodeContainer = Utils.findRequiredViewAsType(source, R.id.barcodeContainer, "field 'barcodeContainer'", LinearLayout.class);
    target.qrcodeNumber = Utils.findRequiredViewAsType(source, R.id.qrcodeNumber, "field 'qrcodeNumber'", TextView.class);
    target.qrcodeContainer = Utils.findRequiredViewAsType(source, R.id.qrcodeContainer, "field 'qrcodeContainer'", LinearLayout.class);
    target.tagNumber = Utils.findRequiredViewAsType(source, R.id.tagNumber, "field 'tagNumber'", TextView.class);
    target.tagContainer = Utils.findRequiredViewAsType(source, R.id.tagContainer, "field 'tagContainer'", LinearLayout.class);
    View view = Utils.findRequiredView(source, R.id.evidencesFragment, "method 'evidencesFragment'");
    evidencesFragmentView = view;
    // The debouncing listener ignores a click that arrives right after another, so a quick double
    // tap opens the evidence list once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.evidencesFragment();
      }
    });
  }

  @Override
  public void unbind() {
    EvidencesFragment target = this.target;
    // Clearing target first makes a second unbind throw instead of nulling the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.noEvidencesContainer = null;
    target.photoNumber = null;
    target.photoContainer = null;
    target.signatureNumber = null;
    target.signatureContainer = null;
    target.barcodeNumber = null;
    target.barcodeContainer = null;
    target.qrcodeNumber = null;
    target.qrcodeContainer = null;
    target.tagNumber = null;
    target.tagContainer = null;

    evidencesFragmentView.setOnClickListener(null);
    evidencesFragmentView = null;
  }
}
