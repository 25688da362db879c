/*
 * Fetches task groups from the API a page at a time, lists their names under pull-to-refresh, and
 * returns the tapped group to the calling activity as the "selectedGroup" extra with RESULT_OK
 * before finishing. onCreate binds the views and calls initialize, which sets up the toolbar and
 * swipe listener and starts refreshList. Its callback fills groupsList and calls createListView to
 * put a fresh adapter over it. Scrolling to the last row calls loadMoreData, which follows the
 * next link held in currentResponse and appends results through the adapter. The isLoading flag is
 * set by the scroll listener and cleared by the callbacks, so a second page request cannot start
 * while one is pending.
 */
package com.zalrafen.driviantasks.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.task.GroupsListResponse;
import com.zalrafen.driviantasks.api.task.TaskGroup;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GroupsActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and used for colors, progress dialogs and the back press.
     */
    private Context context;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;

    @BindView(R.id.listView)
    ListView listView;

    @BindView(R.id.emptyView)
    TextView emptyView;

    /**
     * Replaced by each createListView call with a new adapter over the current groupsList.
     */
    private GroupsArrayAdapter adapter;
    /**
     * Replaced by a new empty list at the start of each refresh; the first page and later pages
     * are appended to it.
     */
    private List<TaskGroup> groupsList;
    /**
     * Last page received; its next link drives loadMoreData, and null means there is nothing to
     * page from.
     */
    private GroupsListResponse currentResponse;
    /**
     * True from the moment a further page is asked for until a callback or loadMoreData clears it.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        // Binding must come before initialize, which uses the bound views.
        ButterKnife.bind(this);
        context = this;

        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.groups);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The back arrow acts like the system back button, so no result is set and the caller sees
        // RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());

        swipeContainer.setColorSchemeResources(R.color.red);
        swipeContainer.setOnRefreshListener(this::refreshList);

        // The first page is loaded as soon as the screen opens.
        refreshList();
    }

    /**
     * Builds a new adapter over groupsList and sets the empty view from its size: zero groups
     * shows it, and any group hides it. The scroll and click listeners are set again on each call.
     */
    private void createListView() {
        adapter = new GroupsArrayAdapter(this, groupsList);
        if(groupsList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen, e.g. first 15 + 5 visible == 20 total. An
                // empty list also matches (0 + 0 == 0), and loadMoreData then clears the flag when
                // there is no next link.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading) {
                    isLoading = true;
                    loadMoreData();
                }
                // Pull-to-refresh only when the list is scrolled to the very top
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });
        // The tapped group is read from the adapter shown, as a refresh replaces groupsList
        // before its answer comes.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            // The whole TaskGroup travels in the Intent; the caller reads it back under this key.
            intent.putExtra("selectedGroup", adapter.getItem(position));
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }

    private void refreshList() {
        HashMap<String, String> map = new HashMap<>();
        // The first page is requested with an empty search parameter.
        map.put("search", "");
        // A new list is made here, so the adapter on screen keeps the old one until success or
        // failure calls createListView with this list.
        groupsList = new ArrayList<>();
        // Each request has its own progress dialog, and both of its callbacks dismiss it.
        MaterialDialog dialog = Utils.createProgressDialog(context);
        APIService.getInstance(this).getGroups(map, new retrofit.Callback<GroupsListResponse>() {
            @Override
            public void success(GroupsListResponse groupsListResponse, Response response) {
                currentResponse = groupsListResponse;
                // Paging starts again from this first page, also after a failed page.
                isLoading = false;
                groupsList.addAll(currentResponse.getResults());
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // Only a failed load with no response held forces the empty view. Otherwise
                // createListView below decides visibility from the list size.
                if(currentResponse == null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // The emptied list is not the pages of the last response, so its next link is
                // dropped.
                currentResponse = null;
                // Shows the new list, which is still empty, since groupsList was replaced before
                // the request.
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * Asks for the page after currentResponse by decoding its next URL, turning it into a params
     * map with Utils.getParamsFromURL and calling getGroups with that map. With no held response
     * or no valid next link there is no page to fetch, so only the flag is cleared.
     */
    private void loadMoreData() {
        if(currentResponse != null && Utils.isValidString(currentResponse.getNext())) {
            String url;
            try {
                url = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            Map<String, String> params = Utils.getParamsFromURL(url);
            MaterialDialog dialog = Utils.createProgressDialog(context);
            APIService.getInstance(this).getGroups(params, new retrofit.Callback<GroupsListResponse>() {
                @Override
                public void success(GroupsListResponse groupsListResponse, Response response) {
                    // Holding the new page moves the next link on, so the following call fetches
                    // the page after this one.
                    currentResponse = groupsListResponse;
                    // The adapter is backed by groupsList, so this adds to both
                    adapter.addAll(currentResponse.getResults());
                    isLoading = false;
                    Utils.dismissProgressDialog(dialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    emptyView.setVisibility(View.VISIBLE);
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(dialog);
                    Utils.showNetworkErrorModeDialog(context);
                }
            });
        } else {
            isLoading = false;
        }
    }

    /**
     * Shows each TaskGroup's name in the adapter_groups_list row layout and reuses rows through a
     * ViewHolder kept in the row's tag.
     */
    class GroupsArrayAdapter extends ArrayAdapter<TaskGroup> {
        private final Context context;

        GroupsArrayAdapter(Context context, List<TaskGroup> values) {
            super(context, R.layout.adapter_groups_list, values);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            TaskGroup group = getItem(position);
            ViewHolder viewHolder;

            // A row is inflated only when the list has none to recycle; a recycled row already
            // carries its holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // attachToRoot is false because the ListView adds the row itself.
                convertView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_groups_list, parent, false);

                viewHolder.groupName = convertView.findViewById(R.id.groupName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.groupName.setText(Objects.requireNonNull(group).getName());

            return convertView;
        }
    }

    /**
     * Caches the name view found in a row, so binding a recycled row needs no findViewById.
     */
    static class ViewHolder {
        private TextView groupName;
    }
}
