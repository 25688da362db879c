package com.zalrafen.driviantasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.activities.PermissionsActivity;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.login.LoginActivity;
import com.zalrafen.driviantasks.oauth.OAuthService;
import com.zalrafen.driviantasks.standin.StandInServer;
import com.zalrafen.driviantasks.tasks.TaskActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Starts the stand-in server (stubs/server) with its seed before each test and points the app's
 * two base-URL settings at it.
 */
public abstract class StandInTestBase {

    protected StandInServer server;
    protected Context context;
    /** The thread of this test's AsyncTasks (one after another, as the platform runs them). */
    private final ExecutorService asyncTasks = Executors.newSingleThreadExecutor();

    @Before
    public void startStandIn() throws IOException {
        server = startServer();
        context = RuntimeEnvironment.getApplication();
        Utils.initDB(context);
        APIService.removeInstance();
        OAuthService.updateInstance(context);
        // Each test gets its own thread for the app's AsyncTasks, so a background upload that an
        // earlier test left waiting for its reply holds up nothing here.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
    }

    @After
    public void stopStandIn() {
        // The AsyncTasks of this test end here, and their ends are run on the main looper: one
        // whose end is left posted stays RUNNING, and the app starts no upload of its kind again.
        settle();
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Grants the location permissions and turns GPS on, as the location gate asks. */
    protected void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Signs in with location allowed and opens MainActivity on its Home page, window focused. */
    protected MainActivity openMain(String email, String password) {
        allowLocation();
        signIn(email, password);
        return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
    }

    /** Opens LoginActivity, types the email and password and taps the login button. */
    protected static LoginActivity submitLogin(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** Opens MainActivity, taps the item of its menu and returns the screen that it starts. */
    protected static Intent openFromMainMenu(int itemId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0));
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps the dashboard's on-job switch and confirms the dialog it opens. */
    protected static void switchJobMode(MainActivity main) {
        main.findViewById(R.id.jobModeSwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens MainActivity, taps the menu item and returns the screen it starts, set up. */
    protected static <T extends Activity> T openFromMainMenu(int itemId, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(itemId);
        return Robolectric.buildActivity(screen, nextStarted(screen)).setup().windowFocusChanged(true).get();
    }

    /**
     * The next start of that screen; other screens started meanwhile are passed over (the Home
     * page opens the location gate when a run has no location).
     */
    protected static Intent nextStarted(Class<? extends Activity> screen) {
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!screen.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** Waits until the AsyncTasks started so far (the uploads among them) have run, one at a time. */
    protected void settle() {
        AtomicBoolean done = new AtomicBoolean();
        asyncTasks.execute(() -> done.set(true));
        waitFor(done::get);
    }

    /** Runs the main looper, where Retrofit delivers its callbacks, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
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

    /** The answers the stand-in has sent to requests whose address holds the text (the app's client logs each). */
    protected static long answers(String address) {
        return ShadowLog.getLogsForTag("REQUESTS").stream()
                .filter(log -> log.msg.startsWith("<--- HTTP") && log.msg.contains(address)).count();
    }

    /** Pulls the screen's list down, as a user does: the spinner turns and the list's refresh runs. */
    protected static SwipeRefreshLayout pullToRefresh(Activity screen) {
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeContainer);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        return swipe;
    }

    /** Shows the list's last row, which asks for the next page, until it holds that many rows. */
    protected static void scrollToEnd(ListView list, int rows) {
        waitFor(() -> {
            if (list.getAdapter() == null || list.getAdapter().getCount() == 0) return false;
            list.setSelection(list.getAdapter().getCount() - 1);
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            return list.getAdapter().getCount() >= rows;
        });
    }

    /** Signs in as Ana, waits until her task is stored and opens it in TaskActivity. */
    protected TaskActivity openTask(int serverId) {
        signIn("ana.silva@example.com", "ana-pass-1");
        waitFor(() -> Task.getTaskByID(serverId) != null);
        Intent intent = new Intent(context, TaskActivity.class).putExtra("task", serverId);
        return Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
    }

    /** Taps a summary of the task screen and shows the list screen it opens, once its list is filled. */
    protected static <T extends Activity> T openSummary(TaskActivity task, int summary, Class<T> type) {
        click(task.findViewById(summary));
        T screen = next(task, type);
        waitFor(() -> ((ListView) screen.findViewById(R.id.listView)).getAdapter() != null);
        return screen;
    }

    /** The stand-in's record of that id in the collection, or null when it holds none. */
    protected Map<String, Object> record(String collection, long id) {
        return server.collection(collection).stream()
                .filter(r -> ((Number) r.get("id")).longValue() == id).findFirst().orElse(null);
    }

    /** Shows the screen that the given one started last, which must be of the given class, in focus. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
    }

    /** Hands the result that a finished screen set back to the screen that started it. */
    protected static void giveResult(Activity caller, Activity finished) {
        waitFor(finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }

    /** Taps a view; idling lets ButterKnife's shared click guard (DebouncingOnClickListener) reset. */
    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a finished screen's result back to a list screen and waits until it reloaded its list. */
    protected static void giveResultAndReload(Activity caller, Activity finished, ListView list) {
        ListAdapter shown = list.getAdapter();
        giveResult(caller, finished);
        waitFor(() -> list.getAdapter() != shown);
    }

    /** Taps an item of a screen's toolbar menu. */
    protected static void tapMenu(Activity screen, int item) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    /** In a form whose first row opens a picker list: opens it, taps the row showing the name, hands the pick back. */
    protected static void pick(Activity form, Class<? extends Activity> picker, String name) {
        clickRow(form.findViewById(R.id.list), 0);
        Activity list = next(form, picker);
        ListView rows = list.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter() != null);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (texts(rows.getAdapter().getView(i, null, rows)).contains(name)) clickRow(rows, i);
        }
        giveResult(form, list);
    }

    /** In a form whose second row holds a quantity: taps plus (minus for a negative change), then saves. */
    protected static void changeAndSave(Activity form, int change) {
        ListView fields = form.findViewById(R.id.list);
        for (int i = 0; i < Math.abs(change); i++) {
            fields.getAdapter().getView(1, null, fields).findViewById(change > 0 ? R.id.plusButton : R.id.minusButton).performClick();
        }
        tapMenu(form, R.id.saveAction);
    }

    /** Taps a row of a list as a user does. */
    protected static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a view shows, in order (a list's rows are drawn from its adapter). */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof ListView list) {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                out.addAll(texts(list.getAdapter().getView(i, null, list)));
            }
        } else if (view instanceof TextView text) {
            out.add(text.getText().toString());
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        }
        return out;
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
        // The location gate, which a main screen left open in the run may start, is passed over.
        waitFor(() -> (started[0] = shadowOf(caller).getNextStartedActivity()) != null
                && !PermissionsActivity.class.getName().equals(started[0].getComponent().getClassName()));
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
