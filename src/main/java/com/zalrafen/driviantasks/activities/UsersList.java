/*
 * Lets the user search for and pick a user from a paged API list and returns the tapped user as
 * the activity result; users named in the launch intent are excluded. refreshList loads the first
 * page for the current search text into a new list and rebuilds the adapter. Scrolling to the
 * bottom calls loadMoreData, which follows the last response's next link and appends to the same
 * list. currentResponse holds that link, and isLoading keeps one page request in flight at a time;
 * the callbacks of both loads set them.
 */
package com.zalrafen.driviantasks.activities;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.user.UserListResponse;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UsersList extends AppCompatActivity {

    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.emptyView)
    TextView emptyView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;

    private Context context;
    private List<User> usersList;
    private UsersArrayAdapter adapter;
    /**
     * The last page response, whose next link drives paging. It is null before the first load and
     * after a failed refresh.
     */
    private UserListResponse currentResponse;
    /**
     * True from the moment a bottom scroll starts a page load until that load succeeds or finds no
     * next link.
     */
    private boolean isLoading = false;
    /**
     * The search text sent as the search parameter. It is updated as the user types but used only
     * on the next refresh.
     */
    private String searchStr;
    private String excludedUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_list);

        ButterKnife.bind(this);

        context = this;
        initialize();
    }

    void initialize() {

        toolbar.setTitle(R.string.users);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> (UsersList.this).onBackPressed());

        toolbar.inflateMenu(R.menu.menu_users_list);

        Bundle bundle = getIntent().getExtras();
        // The launch intent must carry extras, or requireNonNull throws. The excluded_users value
        // is passed as it is to every user request.
        excludedUsers = Objects.requireNonNull(bundle).getString("excluded_users");

        setupSearch();

        // Set after setupSearch and before the first load, so the first request searches with an
        // empty string.
        searchStr = "";

        swipeContainer.setColorSchemeResources(R.color.red);
        swipeContainer.setOnRefreshListener(this::refreshList);

        refreshList();
    }

    private void setupSearch() {

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.actionSearch));
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchView.setSearchableInfo(Objects.requireNonNull(searchManager).getSearchableInfo(getComponentName()));

        AutoCompleteTextView searchTextView = searchView.findViewById(R.id.search_src_text);

        // Swap the search field's cursor drawable through reflection
        try {
            // Any failure here, such as the private field not existing, is ignored and the default
            // cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor);
        } catch (Exception ignored) {

        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting reloads from the first page with the new text. Returning true marks
                // the submit as handled.
                searchStr = s;
                refreshList();
                return true;
            }

            // Typing only stores the text. Returning false leaves the change to the SearchView's
            // default handling.
            @Override
            public boolean onQueryTextChange(String s) {
                Log.e("Search", "onQueryTextChange");
                searchStr = s;
                return false;
            }
        });
    }


    class UsersArrayAdapter extends ArrayAdapter<User> {
        private final Context context;

        UsersArrayAdapter(Context context, List<User> values) {
            super(context, R.layout.adapter_users_list, values);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A null item makes the requireNonNull below throw.
            User user = getItem(position);

            UsersList.ViewHolder holder;

            if (convertView == null) {
                holder = new UsersList.ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_users_list, Objects.requireNonNull(parent), false);

                holder.userName = convertView.findViewById(R.id.userName);

                convertView.setTag(holder);
            } else {
                holder = (UsersList.ViewHolder) convertView.getTag();
            }

            holder.userName.setText(Objects.requireNonNull(user).getName());

            return convertView;
        }
    }

    /**
     * Caches the name view so that recycled rows skip the lookup.
     */
    static class ViewHolder {
        private TextView userName;
    }

    private void createListView() {

        // Each call makes a new adapter over usersList. loadMoreData appends to that list and
        // notifies this adapter instead of rebuilding it.
        adapter = new UsersArrayAdapter(this, usersList);

        if (usersList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visible, int total) {
                // True when the last row is visible, for example first 10 plus 5 visible equals 15
                // total. It is also true for an empty list, where 0 + 0 == 0.
                if (first + visible == total) {
                    if (!isLoading) {
                        isLoading = true;
                        loadMoreData();
                    }
                }

                // The first child's top turns negative once the list is scrolled down. That
                // disables pull-to-refresh, so a refresh starts only from the top.
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            Intent returnIntent = new Intent();
            // The tapped user is returned under selectedUser.
            returnIntent.putExtra("selectedUser", adapter.getItem(i));
            this.setResult(Activity.RESULT_OK, returnIntent);
            finish();
        });
    }

    private void refreshList() {

        Map<String, String> params = new HashMap<>();
        params.put("search", searchStr);

        // A new list for each refresh, so later pages append only to the results of this search.
        usersList = new ArrayList<>();

        MaterialDialog progressDialog = Utils.createProgressDialog(context);

        APIService.getInstance(this).getUsers(excludedUsers, params, new Callback<UserListResponse>() {

            @Override
            public void success(UserListResponse userListResponse, Response response) {
                currentResponse = userListResponse;
                // Paging starts again from this first page, also after a failed page.
                isLoading = false;

                Log.e("USERS: ", "" + userListResponse.getResults().size());

                usersList.addAll(userListResponse.getResults());
                createListView();

                swipeContainer.setRefreshing(false);

                Utils.dismissProgressDialog(progressDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // The empty view is shown here only if no earlier response exists.
                if (currentResponse == null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // The emptied list is not the pages of the last response, so its next link is
                // dropped.
                currentResponse = null;
                createListView();

                swipeContainer.setRefreshing(false);

                Utils.dismissProgressDialog(progressDialog);

                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    private void loadMoreData() {

        // No earlier response, or a missing next link, means there are no more pages. isLoading is
        // reset so that a later scroll can check again.
        if (currentResponse == null || !Utils.isValidString(currentResponse.getNext())) {
            isLoading = false;
            return;
        }

        String next;

        try {
            // The URL is decoded before its query is split into params. If decoding fails, the
            // method returns with isLoading still true, which blocks further page loads until
            // a refresh.
            next = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return;
        }

        // The query of the decoded next URL becomes the request params for the next page.
        Map<String, String> params = Utils.getParamsFromURL(next);

        MaterialDialog progressDialog = Utils.createProgressDialog(context);

        APIService.getInstance(this).getUsers(excludedUsers, params, new Callback<UserListResponse>() {

            @Override
            public void success(UserListResponse userListResponse, Response response) {
                currentResponse = userListResponse;

                usersList.addAll(userListResponse.getResults());
                // The adapter wraps usersList, so appending and notifying shows the new rows.
                adapter.notifyDataSetChanged();

                isLoading = false;

                Utils.dismissProgressDialog(progressDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed page leaves currentResponse and isLoading as they were, so scrolling
                // starts no further page until a refresh.
                emptyView.setVisibility(View.VISIBLE);

                createListView();

                swipeContainer.setRefreshing(false);

                Utils.dismissProgressDialog(progressDialog);

                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }
}
