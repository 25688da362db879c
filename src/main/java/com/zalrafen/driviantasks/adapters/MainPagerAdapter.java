/*
 * Feeds a view pager two pages: position 0 builds a new DashboardFragment and position 1 a new
 * TasksFragment. getPageTitle turns the same positions into tab labels from string resources
 * through the stored context. getCount fixes the page count at two, so the pager only asks for
 * positions 0 and 1.
 */
package com.zalrafen.driviantasks.adapters;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.dashboard.DashboardFragment;
import com.zalrafen.driviantasks.tasks.TasksFragment;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Used only to resolve the page title strings.
     */
    private final Context context;

    public MainPagerAdapter(FragmentManager manager, Context context) {
        // This flag keeps the legacy visibility behaviour: off-screen fragments are also resumed and
        // get setUserVisibleHint callbacks.
        super(manager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // Logged at error level each time the pager creates a fragment for a position.
        Log.e("Position", "POS: " + position);
        switch (position) {
            case 0:
                return new DashboardFragment();
            case 1:
                return new TasksFragment();
            default:
                // Not reached through the pager, because getCount keeps requested positions below
                // 2.
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return Utils.getString(context, R.string.home);
            case 1:
                return Utils.getString(context, R.string.tasks);
            case 2:
                return Utils.getString(context, R.string.driving);
            default: return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }

}
