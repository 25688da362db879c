/*
 * Tests the change-password screen, opened from the main menu in a signed-in session. A valid
 * change finishes the screen, starts the sign-in screen with the task cleared and signs the user
 * out, after which only the new password is accepted. Bad input shows a message in the feedback
 * view and keeps the screen open. The save helper fills the three list rows in the fixed order
 * current, new, repeated, fires the toolbar action and idles the main looper, so checks made
 * without a request are already shown when it returns.
 */
package com.zalrafen.driviantasks.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest extends StandInTestBase {

    @Test
    public void theNewPasswordIsKeptAndAfterTheSignOutOnlyItSignsIn() {
        signIn("ana.silva@example.com", "ana-pass-1");
        ChangePasswordActivity screen = openFromMainMenu(R.id.action_change_password, ChangePasswordActivity.class);

        save(screen, "ana-pass-1", "ana-new-17", "ana-new-17");
        waitFor(screen::isFinishing);

        // Masking with FLAG_ACTIVITY_CLEAR_TASK checks only that this flag is set, whatever other
        // flags the intent also carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, nextStarted(LoginActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertNull(User.getCurrentUser(context));
        // The old password must now be refused; the error view becoming visible is the sign that
        // the request has finished.
        TextView refused = submitLogin("ana.silva@example.com", "ana-pass-1").findViewById(R.id.loginErrorMessage);
        waitFor(() -> refused.getVisibility() == View.VISIBLE);
        assertNull(User.getCurrentUser(context));
        submitLogin("ana.silva@example.com", "ana-new-17");
        waitFor(() -> User.getCurrentUser(context) != null);
        assertEquals(1, User.getCurrentUser(context).getServerId());
    }

    @Test
    public void emptyShortAndDifferentPasswordsAndAWrongCurrentOneAreRefused() {
        signIn("ana.silva@example.com", "ana-pass-1");
        ChangePasswordActivity screen = openFromMainMenu(R.id.action_change_password, ChangePasswordActivity.class);
        TextView message = screen.findViewById(R.id.feedbackMsg);

        // These three are refused before any request, so the message is set as soon as save
        // returns: an empty new password, abc12 (five characters) as too short, and abc123 against
        // abc124 as different, so six characters passes the length check.
        save(screen, "ana-pass-1", "", "");
        assertEquals(screen.getString(R.string.empty_fields), message.getText().toString());
        save(screen, "ana-pass-1", "abc12", "abc12");
        assertEquals(screen.getString(R.string.short_password), message.getText().toString());
        save(screen, "ana-pass-1", "abc123", "abc124");
        assertEquals(screen.getString(R.string.different_password), message.getText().toString());

        // Clearing the text lets the wait below see only the message written after the server
        // refuses the wrong current password, not the earlier mismatch text.
        message.setText("");
        save(screen, "not-my-password", "abc123", "abc123");
        waitFor(() -> message.getText().length() > 0);
        assertEquals(screen.getString(R.string.unexpected_error), message.getText().toString());
        // A refused change leaves the screen open so the user can try again.
        assertFalse(screen.isFinishing());
    }

    /**
     * The 110dp-tall window cannot lay out every row, so the loop fills only the rows that exist
     * as child views, and Save must still report empty fields for the row without a view.
     */
    @Test
    @Config(qualifiers = "w360dp-h110dp")
    public void savingInAWindowThatDoesNotShowTheLastRowAsksToFillEveryField() {
        signIn("ana.silva@example.com", "ana-pass-1");
        ChangePasswordActivity screen = openFromMainMenu(R.id.action_change_password, ChangePasswordActivity.class);
        ListView rows = screen.findViewById(R.id.list);
        // getChildCount counts only the row views laid out on screen, not the adapter's items.
        for (int i = 0; i < rows.getChildCount(); i++) {
            ((EditText) rows.getChildAt(i).findViewById(R.id.rightLabelText)).setText("abc123");
        }

        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionChangePassword, 0);
        assertEquals(screen.getString(R.string.empty_fields), ((TextView) screen.findViewById(R.id.feedbackMsg)).getText().toString());
    }

    /** Types the current, new and repeated password into the three rows and taps Save. */
    private static void save(ChangePasswordActivity screen, String current, String wanted, String repeated) {
        ListView rows = screen.findViewById(R.id.list);
        String[] values = {current, wanted, repeated};
        // getChildAt indexes laid-out row views, so this helper relies on all three rows being on
        // screen, which the default window size gives.
        for (int i = 0; i < values.length; i++) {
            ((EditText) rows.getChildAt(i).findViewById(R.id.rightLabelText)).setText(values[i]);
        }
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionChangePassword, 0);
        // idle runs everything already posted to the main looper; answers from the server still
        // need a waitFor afterwards.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
