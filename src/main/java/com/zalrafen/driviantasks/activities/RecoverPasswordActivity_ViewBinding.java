/*
 * Connects RecoverPasswordActivity to its layout. The constructor finds four required views by id,
 * stores them in the activity's fields, and routes clicks on the back and recover buttons to the
 * activity's methods. unbind undoes all of this and works once per binding.
 */
package com.zalrafen.driviantasks.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrafen.driviantasks.R;

public class RecoverPasswordActivity_ViewBinding implements Unbinder {
    private RecoverPasswordActivity target;

    private View backButtonView;
    private View recoverButtonView;

    public RecoverPasswordActivity_ViewBinding(RecoverPasswordActivity target) {
        // The window's decor view is the root of the whole activity layout, so every id can be
        // searched under it.
        this(target, target.getWindow().getDecorView());
    }

    public RecoverPasswordActivity_ViewBinding(final RecoverPasswordActivity target, View source) {
        this.target = target;

        View view;
        // A view that is missing, or of another type, fails here with the quoted description in
        // the message.
        target.recoverContainer = Utils.findRequiredViewAsType(source, R.id.recoverContainer, "field 'recoverContainer'", LinearLayout.class);
        target.recoverSpinner = Utils.findRequiredViewAsType(source, R.id.recoverSpinner, "field 'recoverSpinner'", ProgressBar.class);
        target.recoverEmail = Utils.findRequiredViewAsType(source, R.id.recoverEmail, "field 'recoverEmail'", EditText.class);
        target.recoverErrorMessage = Utils.findRequiredViewAsType(source, R.id.recoverErrorMessage, "field 'recoverErrorMessage'", TextView.class);
        view = Utils.findRequiredView(source, R.id.backButton, "method 'backButton'");
        backButtonView = view;
        // ButterKnife's debouncing listener drops clicks that arrive in quick succession, so a
        // rapid double tap reaches backButton or recoverButton once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.backButton();
            }
        });
        view = Utils.findRequiredView(source, R.id.recoverButton, "method 'recoverButton'");
        recoverButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.recoverButton();
            }
        });
    }

    @Override
    public void unbind() {
        RecoverPasswordActivity target = this.target;
        // A null target marks a binding that was already cleared, so a second unbind fails instead
        // of passing silently.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields and listeners stops the activity and its views from holding on to
        // each other after unbind.
        target.recoverContainer = null;
        target.recoverSpinner = null;
        target.recoverEmail = null;
        target.recoverErrorMessage = null;

        backButtonView.setOnClickListener(null);
        backButtonView = null;
        recoverButtonView.setOnClickListener(null);
        recoverButtonView = null;
    }
}
