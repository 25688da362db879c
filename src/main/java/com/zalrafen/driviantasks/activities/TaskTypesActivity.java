/*
 * Loads task types from the API page by page and lets the user pick one, which goes back to the
 * caller as "selectedTaskType". refreshList fetches the first page into a new list and builds a
 * new adapter over it, both on start and on pull-to-refresh. When the list is scrolled to its end,
 * loadMoreData follows the next link of the last response and appends that page to the same list.
 * isLoading keeps scroll events from starting overlapping page requests, and currentResponse keeps
 * the last page whose next link drives the paging.
 */
package com.zalrafen.driviantasks.activities;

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
import com.zalrafen.driviantasks.api.task.TaskType;
import com.zalrafen.driviantasks.api.task.TaskTypesListResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaskTypesActivity extends AppCompatActivity {
    private Context context;
    private TaskTypeArrayAdapter adapter;
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.emptyView)
    TextView emptyView;
    /**
     * Set by the scroll listener just before loadMoreData, and cleared when a page arrives, when
     * there is no next link, or when a refresh succeeds.
     */
    private boolean isLoading = false;
    /**
     * Backs the adapter directly, and a new list replaces it on each refresh.
     */
    private List<TaskType> taskTypesList;
    /**
     * Null before the first success and after a failed refresh; while it is null, loadMoreData
     * requests nothing.
     */
    private TaskTypesListResponse currentResponse;


    static class ViewHolder {
        private TextView taskTypeName;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_types);
        ButterKnife.bind(this);
        context = this;
        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.task_types);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());
        swipeContainer.setColorSchemeResources(R.color.red);
        // Pull-to-refresh reuses the same first-page load as the initial start.
        swipeContainer.setOnRefreshListener(this::refreshList);
        refreshList();
    }

    private void createListView() {
        adapter = new TaskTypeArrayAdapter(this, taskTypesList);
        if (taskTypesList.size() == 0)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);
        listView.setAdapter(adapter);
        // Each createListView call installs a new listener that replaces the one before.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reached the end of the list: fetch the next page
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading) {
                    isLoading = true;
                    loadMoreData();
                }
                // Pull-to-refresh only while the list is scrolled to the top
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ?
                        0 : listView.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            // The tapped TaskType goes back to the caller, and the activity closes with RESULT_OK.
            intent.putExtra("selectedTaskType", adapter.getItem(position));
            setResult(RESULT_OK, intent);
            finish();
        });

    }

    private void refreshList() {
        Map<String, String> options = new HashMap<>();
        options.put("search", "");
        options.put("fields", TaskType.getFields());
        // A new list is made before the request, so the old adapter keeps the old list until
        // createListView runs in either callback.
        taskTypesList = new ArrayList<>();
        // The dialog is dismissed in both the success and the failure branch.
        MaterialDialog dialog = Utils.createProgressDialog(context);
        APIService.getInstance(this).getTaskTypes(options, new Callback<TaskTypesListResponse>() {
            @Override
            public void success(TaskTypesListResponse taskTypesListResponse, Response response) {
                currentResponse = taskTypesListResponse;
                // Paging starts again from this first page, also after a failed page.
                isLoading = false;
                // Appended to the empty new list, so after a refresh the list holds only the first
                // page.
                taskTypesList.addAll(taskTypesListResponse.getResults());
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
            }

            @Override
            public void failure(RetrofitError error) {
                if (currentResponse == null)
                    emptyView.setVisibility(View.VISIBLE);
                // The list is rebuilt from the now empty taskTypesList, which is not the pages of
                // the last response, so its next link is dropped.
                currentResponse = null;
                // createListView runs here too, so the list is rebuilt and emptyView is set from
                // the list's size.
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });

    }

    private void loadMoreData() {
        // A next link is required; without one, isLoading is cleared so that a later scroll can
        // check again.
        if (currentResponse != null && Utils.isValidString(currentResponse.getNext())) {
            String decodedUrl;
            try {
                // URLDecoder turns percent escapes and plus signs back into characters before the
                // link is turned into request options.
                decodedUrl = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If decoding fails, isLoading stays true, so no further pages are requested until
                // a refresh.
                return;
            }
            // The options come from the next link alone and replace the search and fields options
            // used for the first page.
            Map<String, String> options = Utils.getParamsFromURL(decodedUrl);
            MaterialDialog dialog = Utils.createProgressDialog(context);
            APIService.getInstance(this).getTaskTypes(options, new Callback<TaskTypesListResponse>() {
                @Override
                public void success(TaskTypesListResponse taskTypesListResponse, Response response) {
                    // Stored so that the following scroll to the end follows this page's next
                    // link.
                    currentResponse = taskTypesListResponse;
                    // The adapter is backed by taskTypesList, so this adds to both
                    adapter.addAll(taskTypesListResponse.getResults());
                    isLoading = false;
                    Utils.dismissProgressDialog(dialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    // Unlike the success path, this branch leaves isLoading set, and
                    // createListView rebuilds the adapter over the pages already in taskTypesList.
                    emptyView.setVisibility(View.VISIBLE);
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(dialog);
                    Utils.showNetworkErrorModeDialog(context);
                }
            });
        } else
            isLoading = false;

    }

    /**
     * Draws only each task type's name, and keeps one ViewHolder in each row's tag.
     */
    class TaskTypeArrayAdapter extends ArrayAdapter<TaskType> {
        private final Context context;

        TaskTypeArrayAdapter(Context context, List<TaskType> values) {
            super(context, R.layout.adapter_task_type_list, values);
            this.context = context;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            ViewHolder viewHolder;
            TaskType currentTaskType = getItem(position);
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // requireNonNull throws at once if the inflater service is unavailable, instead of
                // failing later in inflate.
                rowView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_task_type_list, parent, false);
                viewHolder.taskTypeName = rowView.findViewById(R.id.taskTypeName);
                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (ViewHolder) rowView.getTag();
            }

            viewHolder.taskTypeName.setText(Objects.requireNonNull(currentTaskType).getName());

            return rowView;
        }


    }
}
