/*
 * Lets a user ask for a password reset by email. recoverButton checks the typed address locally,
 * then calls the OAuth service's resetPassword while a spinner replaces the form. A successful
 * call closes the screen, and a failure or an invalid address shows a string resource in the error
 * text view. ButterKnife.bind in onCreate fills the view fields and wires the click methods, so
 * those stay non-private and must not be used before it runs.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.RetrofitErrorHandler;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.oauth.OAuthService;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RecoverPasswordActivity extends AppCompatActivity {

    @BindView(R.id.recoverContainer) LinearLayout recoverContainer;
    @BindView(R.id.recoverSpinner) ProgressBar recoverSpinner;
    @BindView(R.id.recoverEmail) EditText recoverEmail;
    @BindView(R.id.recoverErrorMessage) TextView recoverErrorMessage;

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recover_password);
        // Must follow setContentView, because binding looks the views up in the inflated layout.
        ButterKnife.bind(this);
        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept every view this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        // The anonymous callback and the nested error handler use this stored activity reference.
        context = this;
    }

    @OnClick(R.id.backButton)
    void backButton() {
        finish();
    }

    @OnClick(R.id.recoverButton)
    void recoverButton() {
        // An address that fails the local check never reaches the network; only the error text
        // changes.
        if (Utils.isValidEmail(recoverEmail.getText().toString())) {
            showSpinner();
            String email = recoverEmail.getText().toString();
            OAuthService.getInterface(context).resetPassword(email, new Callback<Object>() {
                @Override
                public void success(Object o, Response response) {
                    hideSpinner();
                    hideAllMsgs();
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    hideSpinner();
                    // The handler is an inner class, so it reads this activity's context field.
                    int errorMessage = new RetrofitRecoverPasswordErrorHandler().getErrorMessage(error);
                    setErrorMessage(errorMessage);
                }
            });
        } else {
            setErrorMessage(R.string.invalid_email);
        }
    }

    private void showSpinner() {
        recoverContainer.setVisibility(View.GONE);
        recoverSpinner.setVisibility(View.VISIBLE);
    }

    private void hideSpinner() {
        recoverSpinner.setVisibility(View.GONE);
        recoverContainer.setVisibility(View.VISIBLE);
    }

    private void hideAllMsgs() {
        recoverErrorMessage.setVisibility(View.GONE);
    }

    private void setErrorMessage(int msg) {
        recoverErrorMessage.setText(msg);
        recoverErrorMessage.setVisibility(View.VISIBLE);
    }

    class RetrofitRecoverPasswordErrorHandler extends RetrofitErrorHandler {
        int getErrorMessage(RetrofitError error) {
            int errorMessage = super.getErrorMessage(error, context);
            // -1 from the shared handler means it has no message for this error, so the
            // recovery-specific text is used instead.
            if (errorMessage != -1) {
                return errorMessage;
            }
            return R.string.recovery_password_error;
        }
    }
}
