package com.zalrafen.driviantasks.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.PermissionsActivity;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandInTestBase {

    @Test
    public void signInStoresTheSessionAndOpensTheLocationGate() {
        assertEquals(PermissionsActivity.class.getName(),
                signIn("ana.silva@example.com", "ana-pass-1").getComponent().getClassName());

        assertTrue(Utils.getAccessToken(context).length() > 0);
        User user = User.getCurrentUser(context);
        assertEquals(1, user.getServerId());
        assertNotNull(Organization.getCurrentOrganization());
        assertTrue(Permission.hasTasksPermission());
    }

    @Test
    public void errorsAreShownForAnEmptyFieldAWrongPasswordAndAViewer() {
        assertEquals(context.getString(R.string.login_error), attempt("ana.silva@example.com", ""));
        assertEquals(context.getString(R.string.login_error), attempt("ana.silva@example.com", "wrong"));
        assertEquals(context.getString(R.string.invalid_user), attempt("vera.lopes@example.com", "vera-pass-3"));
        assertNull(User.getCurrentUser(context));
    }

    /** Tries to sign in and returns the error the screen shows once it shows one. */
    private String attempt(String email, String password) {
        TextView error = submitLogin(email, password).findViewById(R.id.loginErrorMessage);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        return error.getText().toString();
    }
}
