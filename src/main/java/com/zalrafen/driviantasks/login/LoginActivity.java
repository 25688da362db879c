/*
 * Signs a user in with email and password and then fills the local store before moving on. A click
 * on the login button wipes stored records and per-user preferences, asks the OAuth service for a
 * token with the password grant, and on success calls login(), which fetches the user;
 * getOrganization() and then getPermissions() follow in that chain. getPermissions() starts one or
 * two fetches per granted area and records how many answers to expect. The shared counters
 * loginTotalRequests, loginSuccessCount and loginFailCount then let checkSuccessFailLogin() decide
 * between opening the permissions screen and undoing the sign-in. Each failure path shown hides
 * the spinner and shows a string resource as the error text.
 */
package com.zalrafen.driviantasks.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.RetrofitErrorHandler;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.activities.PermissionsActivity;
import com.zalrafen.driviantasks.activities.RecoverPasswordActivity;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseTypesListResponse;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskListResponse;
import com.zalrafen.driviantasks.api.user.Metrics;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.user.PermissionsResponse;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;
import com.zalrafen.driviantasks.api.vehicle.VehicleListResponse;
import com.zalrafen.driviantasks.driving.DrivingUtils;
import com.zalrafen.driviantasks.events.AnalyticsEvents;
import com.zalrafen.driviantasks.oauth.OAuthInterface;
import com.zalrafen.driviantasks.oauth.OAuthService;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends AppCompatActivity {
    /**
     * Set to this in initialize(), so it is null until onCreate has run; the callbacks and helpers
     * below use it in place of this.
     */
    private Context context;
    /**
     * Incremented by each post-permission fetch that answers with success, and compared against
     * loginTotalRequests.
     */
    private int loginSuccessCount;
    /**
     * Incremented by each post-permission fetch that fails; any value above zero ends the login
     * attempt.
     */
    private int loginFailCount;
    /**
     * Number of answers getPermissions() expects; the task area adds two because it runs two
     * separate task queries.
     */
    private int loginTotalRequests;
    /**
     * These fields are filled by ButterKnife.bind in onCreate, through LoginActivity_ViewBinding,
     * which looks each one up by its id.
     */
    @BindView(R.id.loginEmail)
    EditText loginEmail;
    @BindView(R.id.loginPassword)
    EditText loginPassword;
    @BindView(R.id.loginErrorMessage)
    TextView loginErrorMessage;
    @BindView(R.id.loginSpinner)
    ProgressBar loginSpinner;
    @BindView(R.id.loginContainer)
    LinearLayout loginContainer;
    @BindView(R.id.loginButton)
    RelativeLayout loginButton;
    @BindView(R.id.recoverPassword)
    Button recoverPassword;

    /**
     * Hides the form while requests run, so the fields and button can't be used again until
     * hideSpinner() brings them back.
     */
    private void showSpinner() {
        loginContainer.setVisibility(View.GONE);
        loginSpinner.setVisibility(View.VISIBLE);
    }

    private void hideSpinner() {
        loginSpinner.setVisibility(View.GONE);
        loginContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump take part in view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @OnClick(R.id.recoverPassword)
    void recoverPassword() {
        startActivity(new Intent(this, RecoverPasswordActivity.class));
    }

    @OnClick(R.id.loginButton)
    void loginButton() {
        // If either field is empty, the login_error text is shown and no request is sent.
        if ((loginEmail.getText().toString().length() == 0) || (loginPassword.getText().toString().length() == 0)) {
            setErrorMessage(R.string.login_error);
            return;
        }
        String email = loginEmail.getText().toString();
        String password = loginPassword.getText().toString();
        getSharedPreferences("DrivianProGlobalPrefs", MODE_PRIVATE);
        showSpinner();
        // Records saved for the previous session are deleted before the new user's data is fetched
        // and saved.
        Task.deleteAll(Task.class);
        Vehicle.deleteAll(Vehicle.class);
        ExpenseType.deleteAll(ExpenseType.class);
        Evidence.deleteAll(Evidence.class);
        Organization.deleteAll(Organization.class);
        Metrics.deleteAll(Metrics.class);
        User.deleteAll(User.class);
        // The per-user "DrivianProPrefs" file is cleared; the global "DrivianProGlobalPrefs" file
        // is left as it is.
        SharedPreferences uSettings = context.getSharedPreferences("DrivianProPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = uSettings.edit();
        editor.clear();
        editor.apply();
        // The OAuth service is rebuilt with the current context before its interface is used
        // below.
        OAuthService.updateInstance(context);
        // Password grant: the typed email is sent as the username. On success, any earlier error
        // message is hidden and login() takes over with the token response.
        OAuthService.getInterface(this).login("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "password", email, password, new Callback<OAuthInterface.OAuthResponse>() {
            @Override
            public void success(OAuthInterface.OAuthResponse oAuthResponse, Response response) {
                hideAllMsgs();
                login(oAuthResponse);
            }

            @Override
            public void failure(RetrofitError error) {
                hideSpinner();
                // The inner handler turns the error into a string id, falling back to login_error
                // when the base handler gives -1.
                RetrofitLoginErrorHandler errorHandler = new RetrofitLoginErrorHandler();
                int errorCode = errorHandler.getErrorMessage(error);
                setErrorMessage(errorCode);
            }
        });

    } private void setErrorMessage(int stringId) {
        loginErrorMessage.setText(stringId);
        loginErrorMessage.setVisibility(View.VISIBLE);
    }

    /**
     * Success needs every started fetch to succeed. With a total of 3, two successes give 2 != 3
     * and no failures, so nothing happens until the third answer arrives. A single failure goes to
     * loginFail() at once, without waiting for the fetches still running.
     */
    private void checkSuccessFailLogin() {
        if (loginSuccessCount == loginTotalRequests) {
            confirmUserLogin();
        } else if (loginFailCount > 0) {
            loginFail();
        }
    }

    private void confirmUserLogin() {
        // Reached only when the success count equals the expected total.
        startMainActivity();
    }

    private void loginFail() {
        // Undoes the sign-in: removes the stored user and drops the API service instance, then
        // shows unexpected_error on the restored form.
        Utils.removeUser(context);
        APIService.removeInstance();
        hideSpinner();
        setErrorMessage(R.string.unexpected_error);
    }

    /*Function to bring the organization*/
    private void getOrganization(final User user) {
        // The organization is fetched by the path part of the URL stored on the user.
        APIService.getInstance(this).getOrganization(
                Utils.getPathFromURL(user.getOrganization()),
                new Callback<Organization>() {
                    @Override
                    public void success(Organization organization, Response response) {

                        // The organization's emergency phone, default SMS and time-window
                        // tolerance are kept in the per-user preferences under the keys shown, and
                        // the organization record itself is saved.
                        SharedPreferences uSettings = context.getSharedPreferences("DrivianProPrefs", MODE_PRIVATE);
                        SharedPreferences.Editor editor = uSettings.edit();
                        editor.putString("centralNumber", organization.getEmergency_phone());
                        editor.putString("defaultSms", organization.getDefaultSms());
                        editor.putLong("timeWindowTolerance", organization.getTimeWindowTolerance());
                        editor.apply();
                        organization.save();

                        // Permissions are requested only after the organization has been stored,
                        // so the steps run one after another.
                        getPermissions(user);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loginFail();
                    }
                });
    }

    /*Function to bring the permissions*/
    private void getPermissions(final User user) {
        // Permissions are looked up by the user's server id; any failure here ends the attempt
        // through loginFail().
        APIService.getInstance(this).getPermissions(user.getServerId(), new Callback<PermissionsResponse>() {
            @Override
            public void success(PermissionsResponse permissionsResponse, Response response) {
                // The counters start again from zero; each fetch started below is counted, and
                // the check after them waits for their answers (with none, it passes at once).
                loginTotalRequests = 0;
                loginFailCount = 0;
                loginSuccessCount = 0;

                // The permissions are stored before the has...Permission() checks below are made.
                Permission.savePermissions(permissionsResponse.getResults().iterator());

                // Each granted area adds to the expected total before its fetch starts. For
                // example, with vehicles and tasks granted but not settings, the total is 1 + 2 =
                // 3.
                if (Permission.hasVehiclesPermission()) {
                    loginTotalRequests++;
                    getVehicles();
                }

                if (Permission.hasSettingsPermission()) {
                    loginTotalRequests++;
                    getExpenseTypes();
                }

                if (Permission.hasTasksPermission()) {
                    loginTotalRequests += 2;
                    getTaskInProgress();
                    getPlannedTasksForTheUser(user);
                }
                checkSuccessFailLogin();
            }

            @Override
            public void failure(RetrofitError error) {
                loginFail();
            }
        });
    }

    /*Function to bring the expense types*/
    private void getExpenseTypes() {
        // An empty parameter map: the request carries no filters.
        HashMap<String, String> params = new HashMap<>();

        APIService.getInstance(this).getExpenseTypes(params,
                new Callback<ExpenseTypesListResponse>() {
                    @Override
                    public void success(ExpenseTypesListResponse expenseTypesListResponse, Response response) {
                        // Results are saved before the counter changes, so a final check that
                        // succeeds comes after every list from this fetch is stored.
                        ExpenseType.saveExpenseTypes(expenseTypesListResponse.getResults().iterator());
                        loginSuccessCount++;
                        checkSuccessFailLogin();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        loginFailCount++;
                        checkSuccessFailLogin();
                    }
                });
    }

    /*Function to bring the planned tasks*/
    private void getPlannedTasksForTheUser(User user) {
        Map<String, String> params = new HashMap<>();

        // Asks for today's tasks for this user, with a page size large enough to return them in
        // one response.
        params.put("only_today", "True");
        params.put("page_size", "10000");
        // Locale.US keeps the id in plain ASCII digits, whatever the device locale.
        params.put("user_id", String.format(Locale.US, "%d", user.getServerId()));
        params.put("fields", Task.getFields());

        APIService.getInstance(context).getTasks(params, new Callback<TaskListResponse>() {
            @Override
            public void success(TaskListResponse taskListResponse, Response response) {
                // The cast holds because context is this activity.
                Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) context);
                loginSuccessCount++;
                checkSuccessFailLogin();
            }

            @Override
            public void failure(RetrofitError error) {
                loginFailCount++;
                checkSuccessFailLogin();
            }
        });
    }

    /*Function to bring tasks in progress*/
    private void getTaskInProgress() {
        Map<String, String> params = new HashMap<>();
        // Filters on the in-progress status. The user id comes from User.getCurrentUser(context),
        // not from a passed-in user.
        params.put("current_status", String.format(Locale.US, "%d", Task.IN_PROGRESS));
        params.put("user_id", String.format(Locale.US, "%d", User.getCurrentUser(context).getServerId()));
        params.put("fields", Task.getFields());

        APIService.getInstance(this).getTasks(params, new Callback<TaskListResponse>() {
            @Override
            public void success(TaskListResponse taskListResponse, Response response) {
                // Tasks are saved only if the list is non-empty; an empty list still counts as a
                // success.
                if (taskListResponse.getResults().size() > 0) {
                    Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) context);
                }
                loginSuccessCount++;
                checkSuccessFailLogin();
            }

            @Override
            public void failure(RetrofitError error) {
                loginFailCount++;
                checkSuccessFailLogin();
            }
        });
    }

    /*Function to bring the vehicles of the user*/
    private void getVehicles() {
        HashMap<String, String> params = new HashMap<>();

        APIService.getInstance(this).getVehicles(params, new Callback<VehicleListResponse>() {
            @Override
            public void success(VehicleListResponse vehicleListResponse, Response response) {
                // The vehicle list is saved first, and then this answer counts toward the expected
                // total.
                Vehicle.saveVehicles(vehicleListResponse.getResults().iterator());
                loginSuccessCount++;
                checkSuccessFailLogin();
            }

            @Override
            public void failure(RetrofitError error) {
                loginFailCount++;
                checkSuccessFailLogin();
            }
        });

    }

    private void login(OAuthInterface.OAuthResponse response) {
        // The token is saved, and then APIService is rebuilt so the requests below go through the
        // new instance.
        response.save(this);
        APIService.updateInstance(context);
        APIService.getInstance(context).getUser(new Callback<User>() {
            @Override
            public void success(final User user, Response response) {
                // Stored users are cleared again, so only the user saved below remains.
                User.deleteAll(User.class);
                // Viewer accounts are turned away: the form comes back with invalid_user, and
                // nothing further is fetched.
                if (user.isViewer()) {
                    hideSpinner();
                    setErrorMessage(R.string.invalid_user);
                } else {
                    SharedPreferences uSettings = context.getSharedPreferences("DrivianProPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = uSettings.edit();
                    editor.putString("resourceUri", user.getResourceUri());
                    // The time and date format preferences are reset to fixed values on each
                    // login.
                    editor.putInt("timeFormat", 1);
                    editor.putInt("dateFormat", 0);
                    editor.apply();

                    SharedPreferences uGlobalSettings = context.getSharedPreferences("DrivianProGlobalPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor globalEditor = uGlobalSettings.edit();
                    // The login is written to the global file, which the clear in loginButton()
                    // leaves in place.
                    globalEditor.putString("currentLogin", user.getLogin());
                    globalEditor.apply();

                    // The organization fetch is asynchronous, so user.save() runs before its
                    // callback does.
                    getOrganization(user);
                    user.save();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                loginFail();
            }
        });

    }

    /*Hide all login messages*/
    private void hideAllMsgs() {
        loginErrorMessage.setVisibility(View.GONE);
    }

    /*Start main activity*/
    public void startMainActivity() {
        // The analytics instance is rebuilt for this context before the "login" event is logged.
        AnalyticsEvents.updateInstance(context);
        AnalyticsEvents.getInstance(context).logEvent("login", null);

        // On-job mode is switched off for the new session.
        DrivingUtils.setOnJobMode(context, false);

        APIService.updateInstance(context);

        // The next screen is PermissionsActivity.
        Intent intent = new Intent(context, PermissionsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

    /**
     * Asks only for the count of unseen tasks for the current user, so a limit of 1 is enough.
     * Every outcome ends by opening MainActivity, and a positive count first shows a dialog.
     */
    private void getCountTasks() {
        Map<String, String> params = new HashMap<>();

        params.put("user_id", String.format(Locale.US, "%d", User.getCurrentUser(context).getServerId()));
        params.put("is_seen", "False");
        params.put("limit", "1");
        params.put("fields", Task.getFields());

        APIService.getInstance(context).getTasks(params, new Callback<TaskListResponse>() {
            @Override
            public void success(TaskListResponse taskListResponse, Response response) {
                // For example, a count of 3 is formatted into new_login_new_tasks_message, and
                // MainActivity opens once the user presses OK.
                if (taskListResponse.getCount() > 0) {
                    new MaterialDialog.Builder(context)
                            .content(getResources().getString(R.string.new_login_new_tasks_message, taskListResponse.getCount()))
                            .positiveText(R.string.ok)
                            .theme(Theme.LIGHT)
                            .positiveColor(getResources().getColor(R.color.login_page_red))
                            .onPositive((dialog, which) -> {
                                Intent intent = new Intent(context, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }).build().show();
                } else { // start main activity
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed count request still opens MainActivity, so the user isn't left on this
                // screen.
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * An inner class, so it can pass the activity's context to the base handler.
     */
    class RetrofitLoginErrorHandler extends RetrofitErrorHandler {
        int getErrorMessage(RetrofitError error) {
            int errorCode = super.getErrorMessage(error, context);
            // -1 maps to R.string.login_error; any other id from the base handler is returned
            // unchanged.
            return errorCode != -1 ? errorCode : R.string.login_error;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The database is set up before the layout is created and before any stored record is
        // touched.
        Utils.initDB(this);
        setContentView(R.layout.activity_login);
        // Binding must come before initialize(), which uses the bound loginErrorMessage and
        // loginEmail.
        ButterKnife.bind(this);

        initialize();
    }

    void initialize() {
        this.context = this;
        loginErrorMessage.setVisibility(View.GONE);
        // The email field is prefilled with the default login from Utils.
        loginEmail.setText(Utils.getDefaultLogin(context));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here and does nothing else.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
