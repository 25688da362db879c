package com.zalrafen.driviantasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.login.LoginActivity;
import com.zalrafen.driviantasks.oauth.OAuthService;
import com.zalrafen.driviantasks.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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

    /** Opens the main screen, taps an item of its menu and opens the screen that it starts. */
    protected static <T extends Activity> T openFromMainMenu(int item, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(item);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().windowFocusChanged(true).get();
    }

    /** Taps a view; ButterKnife's click listeners need the main looper idled after each tap. */
    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row at a position once the list shows it. */
    protected static void tapRow(ListView list, int position) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /**
     * Opens the screen the caller started last, runs the user's taps in it and, once it has
     * finished, hands its result back to the caller.
     */
    protected static <T extends Activity> T answer(Activity caller, Class<T> screen, Consumer<T> taps) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(caller).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        T opened = Robolectric.buildActivity(screen, started[0]).setup().get();
        taps.accept(opened);
        waitFor(opened::isFinishing);
        shadowOf(caller).receiveResult(started[0], shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        return opened;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last, which is then closed. */
    protected static String lastMessage() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        String message = dialog.getContentView().getText().toString();
        dialog.dismiss();
        return message;
    }
}
