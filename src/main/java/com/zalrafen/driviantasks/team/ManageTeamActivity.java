/*
 * Screen for picking the current user's team: a server-backed, searchable, paged list of other
 * users sits above a local team list, and tapping a row moves that user between the two lists.
 * initialize copies the stored team into teamUsersList, sets up the toolbar and search, and loads
 * the first page. refreshList and loadMoreData both send getExcludedUsers, so the current user and
 * anyone already on the team are left out of the results. Nothing is saved until the save action
 * replaces the stored team with teamUsersList.
 */
package com.zalrafen.driviantasks.team;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.user.UserListResponse;
import com.zalrafen.driviantasks.events.AnalyticsEvents;
import com.zalrafen.driviantasks.utils.MyListView;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ManageTeamActivity extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.scrollView)
    ScrollView scrollView;
    @BindView(R.id.teamListView)
    MyListView teamListView;
    @BindView(R.id.usersListView)
    MyListView usersListView;
    @BindView(R.id.emptyView)
    TextView emptyView;
    @BindView(R.id.emptyTeamView)
    TextView emptyTeamView;
    @BindView(R.id.teamHeader)
    TextView teamHeader;
    private UsersArrayAdapter teamAdapter;
    private UsersArrayAdapter adapter;
    /**
     * Set in onCreate before initialize, because the listeners and the callbacks use it for
     * dialogs and resources.
     */
    private Context context;
    private List<User> usersList;
    private ArrayList<User> teamUsersList;
    /**
     * Last page received. loadMoreData reads its next link and stays idle while it is null, which
     * is the case before the first successful response.
     */
    private UserListResponse currentResponse;
    /**
     * Set by the search listener and sent as the "search" parameter. It is set to empty before the
     * first load, so that load is unfiltered.
     */
    private String searchStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_team);
        ButterKnife.bind(this);
        context = this;

        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.manage_team);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> {
            // Back only closes the screen when the stored team, not the edited copy, has members.
            // Otherwise an error dialog keeps the user here.
            if (User.getTeamUsers() != null && User.getTeamUsers().size() > 0) {
                finish();
            } else {
                Utils.showErrorDialog(context, R.string.manage_team, R.string.empty_team_error);
            }
        });
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.saveAction) {
                AnalyticsEvents.getInstance(context).logEvent("save_team", null);
                // A team with no members cannot be saved. The user gets the same error dialog
                // instead.
                if (teamUsersList.size() > 0)
                    saveAction();
                else
                    Utils.showErrorDialog(context, R.string.manage_team, R.string.empty_team_error);
            }
            return true;
        });

        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (scrollView != null) {
                // The screen is at the bottom once the content's bottom edge is within the visible
                // area. For example, a bottom of 2000 with a height of 800 and scrollY of 1200
                // gives 2000 <= 2000, so the next page loads.
                if ((scrollView.getChildAt(0).getBottom()) <= (scrollView.getHeight() + scrollView.getScrollY()))
                //scroll view is at bottom
                    loadMoreData();
            }
        });
        // The menu must be inflated before setupSearch, which looks up actionSearch in this menu.
        toolbar.inflateMenu(R.menu.menu_manage_team);

        // The team is copied into a new list, so edits made here leave the stored team untouched
        // until saveAction.
        teamUsersList = new ArrayList<>();
        teamUsersList.addAll(User.getTeamUsers());

        if (teamUsersList.size() == 0) {
            teamListView.setVisibility(View.GONE);
            emptyTeamView.setVisibility(View.VISIBLE);
        } else {
            teamListView.setVisibility(View.VISIBLE);
            emptyTeamView.setVisibility(View.GONE);
        }

        setupSearch();

        teamHeader.setText(getResources().getString(R.string.team_header, User.getCurrentUser(context).getName()));
        searchStr = "";
        refreshList();
    }

    private void saveAction() {
        // The stored team is cleared first, so the saved set ends up equal to teamUsersList and
        // users removed here do not stay stored.
        User.deleteTeamUsers();
        for (User user : teamUsersList) {
            user.save();
        }
        finish();
    }

    /**
     * Builds a comma-separated list of server ids: every team member, then the current user last.
     * For example, team ids 4 and 9 with current user 2 give "4,9,2". An empty team gives just
     * "2".
     */
    public String getExcludedUsers() {
        StringBuilder excludedUsers = new StringBuilder();
        for (User teamUser : teamUsersList) {
            excludedUsers.append(teamUser.getServerId()).append(",");
        }
        excludedUsers.append(User.getCurrentUser(context).getServerId());

        return excludedUsers.toString();
    }

    private void refreshList() {
        HashMap<String, String> params = new HashMap<>();
        params.put("search", searchStr);
        // A new list is created before each request, so results from an earlier search or earlier
        // pages are dropped rather than appended to.
        usersList = new ArrayList<>();

        final MaterialDialog progressDialog = Utils.createProgressDialog(context);
        APIService.getInstance(this).getUsers(getExcludedUsers(), params, new Callback<UserListResponse>() {
            @Override
            public void success(UserListResponse usersListResponse, Response response) {
                // Kept so that scrolling to the bottom can follow this response's next link.
                currentResponse = usersListResponse;
                usersList.addAll(usersListResponse.getResults());
                createListView();
                Utils.dismissProgressDialog(progressDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // The list was replaced above, so the adapter is rebuilt on it as the click
                // handlers read it.
                createListView();
                Utils.dismissProgressDialog(progressDialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    private void createListView() {
        // Both adapters wrap the activity's own lists, so the click handlers edit those lists and
        // then only need notifyDataSetChanged. This method is called again after every refresh,
        // which rebuilds the adapters.
        adapter = new UsersArrayAdapter(this, usersList);
        teamAdapter = new UsersArrayAdapter(this, teamUsersList);
        usersListView.setAdapter(adapter);
        teamListView.setAdapter(teamAdapter);

        if (usersList.size() == 0)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);

        usersListView.setOnItemClickListener((parent, view, position, id) -> {
            // The tapped user is appended to the end of the team, and the row at the same position
            // is then removed from the results. Both adapters share these lists, so notifying them
            // is enough to update the views.
            teamUsersList.add(usersList.get(position));
            usersList.remove(position);
            adapter.notifyDataSetChanged();
            teamAdapter.notifyDataSetChanged();

            if (teamUsersList.size() == 0) {
                teamListView.setVisibility(View.GONE);
                emptyTeamView.setVisibility(View.VISIBLE);
            } else {
                teamListView.setVisibility(View.VISIBLE);
                emptyTeamView.setVisibility(View.GONE);
            }

            if (usersList.size() == 0)
                emptyView.setVisibility(View.VISIBLE);
            else
                emptyView.setVisibility(View.GONE);
        });

        teamListView.setOnItemClickListener((parent, view, position, id) -> {
            usersList.add(teamUsersList.get(position));
            // A user who returns to the results is re-sorted by name, ignoring case, so the user
            // does not simply land at the end.
            Collections.sort(usersList, (t0, t1) -> t0.getName().compareToIgnoreCase(t1.getName()));
            teamUsersList.remove(position);
            adapter.notifyDataSetChanged();
            teamAdapter.notifyDataSetChanged();

            if (teamUsersList.size() == 0) {
                teamListView.setVisibility(View.GONE);
                emptyTeamView.setVisibility(View.VISIBLE);
            } else {
                teamListView.setVisibility(View.VISIBLE);
                emptyTeamView.setVisibility(View.GONE);
            }

            if (usersList.size() == 0)
                emptyView.setVisibility(View.VISIBLE);
            else
                emptyView.setVisibility(View.GONE);
        });
    }

    private void loadMoreData() {
        if (currentResponse != null) {
            // A next link is present only when the server has more pages. When it is missing,
            // reaching the bottom does nothing.
            if (Utils.isValidString(currentResponse.getNext())) {
                String nextUrl;
                try {
                    // The link is decoded before its query parameters are extracted, so the
                    // follow-up request carries the same plain values, including the search term,
                    // that the server encoded into it.
                    nextUrl = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return;
                }

                // These parameters replace the search map from refreshList. The excluded ids are
                // rebuilt from the current team, so users added since the first page are also left
                // out.
                Map<String, String> params = Utils.getParamsFromURL(nextUrl);

                final MaterialDialog progressDialog = Utils.createProgressDialog(context);
                APIService.getInstance(this).getUsers(getExcludedUsers(), params, new Callback<UserListResponse>() {
                    @Override
                    public void success(UserListResponse usersListResponse, Response response) {
                        currentResponse = usersListResponse;
                        // The new page is appended to the existing list and the existing adapter
                        // is notified, so rows already shown keep their place.
                        usersList.addAll(usersListResponse.getResults());
                        adapter.notifyDataSetChanged();
                        Utils.dismissProgressDialog(progressDialog);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        emptyView.setVisibility(View.VISIBLE);
                        createListView();
                        Utils.dismissProgressDialog(progressDialog);
                        Utils.showNetworkErrorModeDialog(context);
                    }
                });
            }
        }
    }

    private void setupSearch() {
        @SuppressWarnings("ConstantConditions") SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        @SuppressWarnings("ConstantConditions") SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.actionSearch));
        // The search view is fetched from the toolbar menu, so it exists only after inflateMenu
        // has run.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        AutoCompleteTextView searchText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);

        // Replace the search field's cursor drawable via reflection; ignored if the field is unavailable
        try {
            Field cursorDrawableField = TextView.class.getDeclaredField("mCursorDrawableRes");
            cursorDrawableField.setAccessible(true);
            cursorDrawableField.set(searchText, R.drawable.cursor);
        } catch (Exception e) {
        }

        searchView.setOnCloseListener(() -> {
            // Closing the search reloads from the first page using whatever searchStr currently
            // holds.
            refreshList();
            return false;
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Only a submit triggers a reload. Typing just records the text in searchStr.
                searchStr = s;
                refreshList();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                Log.e("Search", "onQueryTextChange");
                searchStr = s;
                return false;
            }
        });
    }

    /**
     * Holds the row's name view in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        private TextView userName;
    }

    class UsersArrayAdapter extends ArrayAdapter<User> {
        private final Context context;

        UsersArrayAdapter(Context context, List<User> values) {
            super(context, R.layout.adapter_users_list, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            User user = getItem(position);
            ViewHolder viewHolder;

            // A new row is inflated only when there is no recycled view. Otherwise the holder
            // stored in the tag is reused and only the name text changes.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_users_list, Objects.requireNonNull(parent), false);
                viewHolder.userName = (TextView) rowView.findViewById(R.id.userName);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            viewHolder.userName.setText(Objects.requireNonNull(user).getName());

            return rowView;
        }
    }
}
