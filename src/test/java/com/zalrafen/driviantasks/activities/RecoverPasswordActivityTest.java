package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecoverPasswordActivityTest extends StandInTestBase {

    @Test
    public void aKnownEmailSendsTheRequestAndClosesTheScreen() {
        RecoverPasswordActivity activity = submit("ana.silva@example.com");
        waitFor(activity::isFinishing);
        // Exactly one reset record shows that one submit sends one request.
        assertEquals(1, server.collection("passwordresets").size());
    }

    @Test
    public void anInvalidOrUnknownEmailShowsItsError() {
        RecoverPasswordActivity activity = submit("not-an-email");
        // A malformed address shows the invalid email error, and no reset is recorded.
        assertEquals(activity.getString(R.string.invalid_email), shownError(activity));
        assertTrue(server.collection("passwordresets").isEmpty());

        activity = submit("nobody@example.com");
        // A well-formed but unknown address gets the separate recovery error.
        assertEquals(activity.getString(R.string.recovery_password_error), shownError(activity));
    }

    private RecoverPasswordActivity submit(String email) {
        RecoverPasswordActivity activity = Robolectric.buildActivity(RecoverPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.recoverEmail)).setText(email);
        activity.findViewById(R.id.recoverButton).performClick();
        return activity;
    }

    private static String shownError(RecoverPasswordActivity activity) {
        TextView error = activity.findViewById(R.id.recoverErrorMessage);
        // Waits for the error to become visible, which covers both an error set at once and one
        // set when the server replies.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        return error.getText().toString();
    }
}
