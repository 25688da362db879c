/*
 * Drives the sign-in screen under Robolectric against the test server and checks what a sign-in
 * leaves behind. A success should leave a stored token, the current user, the organization, the
 * permissions and the data fetched after them. A failure should show the error text with the form
 * visible again and no current user. Each test starts from submitLogin, then either waits with
 * waitFor or steps the main looper with runUntil, which is used where the test must act at an
 * exact point in the request sequence.
 */
package com.zalrafen.driviantasks.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.PermissionsActivity;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandInTestBase {

    @Test
    public void signInStoresTheSessionAndOpensTheLocationGate() throws Exception {
        ShadowActivity login = shadowOf(submitLogin("ana.silva@example.com", "ana-pass-1"));
        // A one-element array lets the lambda below keep the started intent, since a lambda may
        // only capture effectively final locals; getNextStartedActivity hands each intent out
        // once, so it must be stored on the pass that returns it.
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = login.getNextStartedActivity()) != null);
        assertEquals(PermissionsActivity.class.getName(), next[0].getComponent().getClassName());

        assertTrue(Utils.getAccessToken(context).length() > 0);
        User user = User.getCurrentUser(context);
        assertEquals(1, user.getServerId());
        assertNotNull(Organization.getCurrentOrganization());
        assertTrue(Permission.hasTasksPermission());
        // What the permissions allow was fetched and stored when the gate opened.
        assertTrue(Vehicle.count(Vehicle.class) > 0);
        assertTrue(ExpenseType.count(ExpenseType.class) > 0);
        assertNotNull(Task.getTaskByID(1));
    }

    @Test
    public void aFailedPermissionsRequestShowsTheErrorAndTheFormAgain() throws Exception {
        LoginActivity login = submitLogin("ana.silva@example.com", "ana-pass-1");
        // The stand-in goes down once it has sent the organization, before the app asks the permissions.
        runUntil(() -> answers("/organizations/") > 0);
        server.stop();

        TextView error = login.findViewById(R.id.loginErrorMessage);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.unexpected_error), error.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginContainer).getVisibility());
        // A failure after the organization has arrived must not leave a signed-in user behind.
        assertNull(User.getCurrentUser(context));
    }

    @Test
    public void errorsAreShownForAnEmptyFieldAWrongPasswordAndAViewer() {
        // An empty password and a wrong one get the same generic login error, while an account
        // that signs in but lacks the needed permission gets invalid_user instead.
        assertEquals(context.getString(R.string.login_error), attempt("ana.silva@example.com", ""));
        assertEquals(context.getString(R.string.login_error), attempt("ana.silva@example.com", "wrong"));
        assertEquals(context.getString(R.string.invalid_user), attempt("vera.lopes@example.com", "vera-pass-3"));
        assertNull(User.getCurrentUser(context));
    }

    /** Runs the answers that reach the main looper one at a time until the condition holds, and none after. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Sixty-second wall-clock limit; the assertion fails the test rather than letting it loop
        // forever when the condition never holds.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            // Running a single task per pass rechecks the condition after each one, so nothing
            // queued behind the wanted point runs; the short sleep gives work on other threads
            // time to post its next task.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
    }

    /** Tries to sign in and returns the error the screen shows once it shows one. */
    private String attempt(String email, String password) {
        TextView error = submitLogin(email, password).findViewById(R.id.loginErrorMessage);
        // The error view only turns visible once the request has come back, so its visibility
        // marks the end of the attempt.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        return error.getText().toString();
    }
}
