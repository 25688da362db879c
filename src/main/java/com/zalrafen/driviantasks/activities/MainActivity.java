/*
 * Two pages in a ViewPager share one options menu: a page change calls setTasksFragmentMenu, which
 * stores the flag and invalidates the menu so that onPrepareOptionsMenu shows filter and refresh
 * only on page 1. The activity does not filter or refresh itself but sends app broadcasts for the
 * Tasks page to act on. The driving fragment is placed in fragmentContainer with a back stack
 * entry, and the container's visibility follows the back stack count. Two receivers live from
 * onCreate to onDestroy: one signs out, the other uploads the offline queues when connectivity
 * changes.
 */
package com.zalrafen.driviantasks.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.ConnectionChangeReceiver;
import com.zalrafen.driviantasks.DrivingFragmentHelper;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.adapters.MainPagerAdapter;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.driving.TripService;
import com.zalrafen.driviantasks.login.LoginActivity;
import com.zalrafen.driviantasks.preferences.ChangePasswordActivity;
import com.zalrafen.driviantasks.preferences.PreferencesActivity;
import com.zalrafen.driviantasks.tasks.AddTaskActivity;
import com.zalrafen.driviantasks.team.ManageTeamActivity;
import com.zalrafen.driviantasks.termsAndPrivacy.PrivacyPolicyActivity;

/**
 * The main screen: the Home and Tasks pages, the Tasks page's filter and refresh, and a menu to the
 * screens that nothing else opens. Signs out on the LOGOUT broadcast that APIService sends on a 401.
 */
public class MainActivity extends AppCompatActivity {

    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.viewPager) ViewPager viewPager;
    @BindView(R.id.fragmentContainer) FrameLayout fragmentContainer;

    /**
     * Starts false, matching page 0; onPageSelected does not fire for the first page, so only a
     * page change turns it on.
     */
    private boolean showTasksMenu;
    // Which of the dashboard's today counts opened the Tasks page: 1 completed, 2 remaining,
    // 3 off schedule, 0 a filter chosen by the user.
    private int todayOverviewOption;

    /**
     * Kept in a field so the same instance can be passed to unregisterReceiver in onDestroy.
     */
    private final BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logout();
        }
    };
    private final ConnectionChangeReceiver connectionChangeReceiver = new ConnectionChangeReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must run before toolbar, viewPager or fragmentContainer are used, since ButterKnife
        // fills those fields here.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), this));
        // The driving screen shows over the pages until Back takes it off the back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> fragmentContainer.setVisibility(
                getSupportFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE));
        // Example: swiping from page 0 to 1 calls setTasksFragmentMenu(true), then
        // onPrepareOptionsMenu makes both items visible; going back to 0 hides them.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setTasksFragmentMenu(position == 1);
            }
        });

        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from inside the app.
        ContextCompat.registerReceiver(this, logoutReceiver,
                new IntentFilter("com.zalrafen.drivianproandroid.LOGOUT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, connectionChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the two registrations in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(logoutReceiver);
        unregisterReceiver(connectionChangeReceiver);
        super.onDestroy();
    }

    /**
     * Choosing a page other than the current one fires onPageSelected, so the menu follows the new
     * page.
     */
    public void changePagerTab(int position) {
        viewPager.setCurrentItem(position);
    }

    /**
     * Held only on this instance and not saved in the instance state, so it is 0 again after the
     * activity is recreated.
     */
    public void setTodayOverviewOption(int option) {
        todayOverviewOption = option;
    }

    public int getTodayOverviewOption() {
        return todayOverviewOption;
    }

    /**
     * invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, which reads
     * showTasksMenu.
     */
    public void setTasksFragmentMenu(boolean show) {
        showTasksMenu = show;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // menu_main must contain both ids, because findItem returns null for a missing item.
        menu.findItem(R.id.action_filter).setVisible(showTasksMenu);
        menu.findItem(R.id.action_refresh).setVisible(showTasksMenu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only a broadcast; if the Tasks page has no receiver registered at that moment, the click
        // has no effect.
        if (id == R.id.action_filter) {
            sendBroadcast(new Intent("com.zalrafen.drivianproandroid.FILTER_CLICKED"));
        } else if (id == R.id.action_refresh) {
            sendBroadcast(new Intent("com.zalrafen.drivianproandroid.REFRESH_LIST"));
        } else if (id == R.id.action_driving) {
            // replace drops whatever the container holds, and addToBackStack lets Back undo it;
            // choosing the item again while driving adds one more back stack entry.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, DrivingFragmentHelper.loadFragment())
                    .addToBackStack(null)
                    .commit();
        } else if (id == R.id.action_add_task) {
            startActivity(new Intent(this, AddTaskActivity.class));
        } else if (id == R.id.action_locations) {
            startActivity(new Intent(this, LocationsList.class));
        } else if (id == R.id.action_expenses) {
            startActivity(new Intent(this, ExpenseList.class));
        } else if (id == R.id.action_salary) {
            startActivity(new Intent(this, SalaryList.class));
        } else if (id == R.id.action_vehicle_nfc) {
            // Without a request code VehiclesList opens the NFC screen for the tapped vehicle.
            startActivity(new Intent(this, VehiclesList.class));
        } else if (id == R.id.action_manage_team) {
            startActivity(new Intent(this, ManageTeamActivity.class));
        } else if (id == R.id.action_voice_commands) {
            startActivity(new Intent(this, VoiceControlCommandsActivity.class));
        } else if (id == R.id.action_preferences) {
            startActivity(new Intent(this, PreferencesActivity.class));
        } else if (id == R.id.action_change_password) {
            startActivity(new Intent(this, ChangePasswordActivity.class));
        } else if (id == R.id.action_privacy_policy) {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
        } else {
            // Ids not listed here go to the framework; returning true below marks the item as
            // handled.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Signs out the way ChangePasswordActivity does: stops the trip service, drops the stored user
     * and the API clients, and opens the login screen on a new task.
     */
    private void logout() {
        // stopService only asks the service to stop, so it may still be running when the user is
        // removed on the next line.
        stopService(new Intent(this, TripService.class));
        Utils.removeUser(this);
        APIService.removeInstance();

        finish();

        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the task before the login screen starts, so
        // Back cannot return to the signed-out user's screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
