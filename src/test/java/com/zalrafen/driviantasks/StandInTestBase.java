package com.zalrafen.driviantasks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.login.LoginActivity;
import com.zalrafen.driviantasks.oauth.OAuthService;
import com.zalrafen.driviantasks.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in server (stubs/server) with its seed before each test and points the app's
 * two base-URL settings at it.
 */
public abstract class StandInTestBase {

    protected StandInServer server;
    protected Context context;

    @Before
    public void startStandIn() throws IOException {
        server = startServer();
        context = RuntimeEnvironment.getApplication();
        Utils.initDB(context);
        APIService.removeInstance();
        OAuthService.getNewInstance(context);
        // Each test gets its own thread for the app's AsyncTasks (still one after another), so a
        // background upload that an earlier test left waiting for its reply holds up nothing here.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(java.util.concurrent.Executors.newSingleThreadExecutor());
    }

    @After
    public void stopStandIn() {
        server.stop();
    }

    static StandInServer startServer() throws IOException {
        StandInServer server = StandInServer.start(0, Paths.get("stubs/server/seed.json"));
        System.setProperty("driviantasks.api.url", "http://127.0.0.1:" + server.port() + "/api");
        System.setProperty("driviantasks.oauth.url", "http://127.0.0.1:" + server.port());
        return server;
    }

    /**
     * Signs in through LoginActivity as a user types it, and returns the screen it opens next
     * (the location gate) once the login has stored its user.
     */
    protected Intent signIn(String email, String password) {
        ShadowActivity shadow = shadowOf(submitLogin(email, password));
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens LoginActivity, types the email and password and taps the login button. */
    protected static LoginActivity submitLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** Runs the main looper, where Retrofit delivers its callbacks, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
