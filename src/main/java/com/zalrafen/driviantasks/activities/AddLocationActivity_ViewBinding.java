/*
 * Connects AddLocationActivity to its layout. The constructor looks up each annotated view by ID
 * and writes it straight into the activity's package-visible fields, then attaches click listeners
 * to the two change buttons that call the activity's handler methods. unbind undoes this by
 * nulling those fields and removing the listeners, and it may run only once.
 */
package com.zalrafen.driviantasks.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrafen.driviantasks.R;

public class AddLocationActivity_ViewBinding implements Unbinder {
  private AddLocationActivity target;

  private View changeLocationTypeButtonView;

  private View changeLocationAddressButtonView;

  /**
   * Uses the window's decor view as the lookup root, so the content view has to be set first, as
   * onCreate does before calling ButterKnife.bind.
   */
  public AddLocationActivity_ViewBinding(AddLocationActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AddLocationActivity_ViewBinding(final AddLocationActivity target, View source) {
    this.target = target;

    View view;
    // The description string names the field or method that the lookup serves.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.locationType = Utils.findRequiredViewAsType(source, R.id.locationType, "field 'locationType'", TextView.class);
    target.locationName = Utils.findRequiredViewAsType(source, R.id.locationName, "field 'locationName'", EditText.class);
    target.locationPhone = Utils.findRequiredViewAsType(source, R.id.locationPhone, "field 'locationPhone'", EditText.class);
    target.locationDoorNumber = Utils.findRequiredViewAsType(source, R.id.locationDoorNumber, "field 'locationDoorNumber'", EditText.class);
    target.taskLocationRegion = Utils.findRequiredViewAsType(source, R.id.taskLocationRegion, "field 'taskLocationRegion'", TextView.class);
    target.taskLocationRoad = Utils.findRequiredViewAsType(source, R.id.taskLocationRoad, "field 'taskLocationRoad'", TextView.class);
    target.taskLocationCountry = Utils.findRequiredViewAsType(source, R.id.taskLocationCountry, "field 'taskLocationCountry'", TextView.class);
    target.locationPostalCode = Utils.findRequiredViewAsType(source, R.id.locationPostalCode, "field 'locationPostalCode'", EditText.class);
    view = Utils.findRequiredView(source, R.id.changeLocationTypeButton, "method 'changeLocationTypeButton'");
    // The button views are kept so that unbind can remove their listeners later.
    changeLocationTypeButtonView = view;
    // A debouncing listener ignores rapid repeated taps, so one burst of taps does not start the
    // child activity several times.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeLocationTypeButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.changeLocationAddressButton, "method 'changeLocationAddressButton'");
    changeLocationAddressButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changeLocationAddressButton();
      }
    });
  }

  @Override
  public void unbind() {
    // A null target means unbind already ran, so a second call throws instead of touching fields
    // that were already cleared.
    AddLocationActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.locationType = null;
    target.locationName = null;
    target.locationPhone = null;
    target.locationDoorNumber = null;
    target.taskLocationRegion = null;
    target.taskLocationRoad = null;
    target.taskLocationCountry = null;
    target.locationPostalCode = null;

    // Removing the listeners drops the anonymous classes' hold on the activity, which they
    // captured as target.
    changeLocationTypeButtonView.setOnClickListener(null);
    changeLocationTypeButtonView = null;
    changeLocationAddressButtonView.setOnClickListener(null);
    changeLocationAddressButtonView = null;
  }
}
