/*
 * Connects LoginActivity's bound fields and click methods to the views under a root view. The
 * constructor finds each view by id, casts it to the field's type and assigns it, and wires
 * debouncing click listeners on the login and recover-password views to the activity's matching
 * methods. unbind() clears the fields and listeners and may be called only once.
 */
package com.zalrafen.driviantasks.login;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrafen.driviantasks.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  private View loginButtonView;

  private View recoverPasswordView;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // Uses the activity window's decor view as the root for lookups.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // If the id is missing or the view has another type, an exception is thrown with the quoted
    // description.
    target.loginEmail = Utils.findRequiredViewAsType(source, R.id.loginEmail, "field 'loginEmail'", EditText.class);
    target.loginPassword = Utils.findRequiredViewAsType(source, R.id.loginPassword, "field 'loginPassword'", EditText.class);
    target.loginErrorMessage = Utils.findRequiredViewAsType(source, R.id.loginErrorMessage, "field 'loginErrorMessage'", TextView.class);
    target.loginSpinner = Utils.findRequiredViewAsType(source, R.id.loginSpinner, "field 'loginSpinner'", ProgressBar.class);
    target.loginContainer = Utils.findRequiredViewAsType(source, R.id.loginContainer, "field 'loginContainer'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.loginButton, "field 'loginButton' and method 'loginButton'");
    target.loginButton = Utils.castView(view, R.id.loginButton, "field 'loginButton'", RelativeLayout.class);
    // The view is kept so that unbind() can detach its listener.
    loginButtonView = view;
    // The debouncing listener ignores a click that follows too soon after another, then calls
    // loginButton() on the activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginButton();
      }
    });
    view = Utils.findRequiredView(source, R.id.recoverPassword, "field 'recoverPassword' and method 'recoverPassword'");
    target.recoverPassword = Utils.castView(view, R.id.recoverPassword, "field 'recoverPassword'", Button.class);
    recoverPasswordView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.recoverPassword();
      }
    });
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // target is null after the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views.
    target.loginEmail = null;
    target.loginPassword = null;
    target.loginErrorMessage = null;
    target.loginSpinner = null;
    target.loginContainer = null;
    target.loginButton = null;
    target.recoverPassword = null;

    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
    recoverPasswordView.setOnClickListener(null);
    recoverPasswordView = null;
  }
}
