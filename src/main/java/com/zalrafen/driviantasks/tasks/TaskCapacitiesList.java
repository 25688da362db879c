/*
 * Lists the capacities of a task and lets each one be opened in AddTaskCapacity for editing. A
 * nonzero "taskID" extra selects server mode: getTaskCapacities fetches the list through
 * APIService, and any successful edit triggers a fresh fetch. A zero or missing id selects local
 * mode: the list arrives in the "capacities" extra, returned capacities are merged into it by
 * name, and the edited list goes back to the caller as the activity result. Every load ends in
 * createListView, which rebuilds the adapter, the empty view and the row click handling from
 * capacitiesList.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zalrafen.driviantasks.api.task.TaskCapacitiesListResponse;
import com.zalrafen.driviantasks.api.task.TaskCapacity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaskCapacitiesList extends AppCompatActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.emptyView)
    TextView emptyView;
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;

    /**
     * Backing list for the adapter and the list sent to AddTaskCapacity. Server mode replaces it
     * with a new list on each fetch; local mode takes it from the launch extra.
     */
    private ArrayList<TaskCapacity> capacitiesList;
    /**
     * Last successful server reply; it stays null until one arrives, which lets a failed first
     * fetch force the empty view.
     */
    private TaskCapacitiesListResponse currentResponse;
    private Context context;
    /**
     * Zero means local mode; any other value is the server id whose capacities are fetched.
     */
    private int taskId;
    private final int REQUEST_ADD_EDIT_CAPACITY_CODE = 0;

    /**
     * ButterKnife.bind must run after setContentView and before initialize, since initialize uses
     * the bound toolbar and swipe container at once.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_capacities_list);
        ButterKnife.bind(this);
        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.task_capacities);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // Server mode just goes back, since edits are already on the server; local mode hands the
        // current list back under "capacities" with RESULT_OK.
        toolbar.setNavigationOnClickListener(view -> {
            if (taskId != 0) {
                ((AppCompatActivity) context).onBackPressed();
            } else {
                Intent intent = new Intent();
                intent.putExtra("capacities", capacitiesList);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Throws if the activity was started with no extras at all; a missing "taskID" gives 0 and
        // so local mode. The navigation listener above reads taskId only when clicked, so setting
        // it after registering is enough.
        taskId = Objects.requireNonNull(getIntent().getExtras()).getInt("taskID", 0);

        swipeContainer.setColorSchemeResources(R.color.colorPrimary);

        getTaskCapacities();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a cancelled edit, leaves the list as it is.
        if (requestCode == REQUEST_ADD_EDIT_CAPACITY_CODE && resultCode == RESULT_OK) {
            if (taskId != 0) {
                getTaskCapacities();
            } else {
                // The editor is expected to return the edited or new capacity under "capacity".
                TaskCapacity newCapacity = (TaskCapacity) data.getExtras().getSerializable("capacity");

                // taskHasCapacity replaces a same-named entry in place, so only a capacity with a
                // new name is appended.
                if (taskHasCapacity(newCapacity) == null) {
                    capacitiesList.add(newCapacity);
                }
                // The edited list is the result from now on, however the screen is left.
                setResult(RESULT_OK, new Intent().putExtra("capacities", capacitiesList));

                createListView();
            }
        }
    }

    /**
     * Finds an entry whose name matches the given one ignoring case, overwrites it at the same
     * index with the given capacity, and returns the old entry; returns null when the list is null
     * or no name matches. Example: with ["Tank A", "Tank B"] and an incoming "tank b", index 1
     * becomes the incoming object and the old "Tank B" is returned; an incoming "Tank C" leaves
     * the list unchanged and returns null.
     */
    private TaskCapacity taskHasCapacity(TaskCapacity capacity) {

        if (capacitiesList == null) {
            return null;
        }

        for (int i = 0; i < capacitiesList.size(); i++) {

            TaskCapacity existingCapacity = capacitiesList.get(i);

            if (existingCapacity.getCapacityName().equalsIgnoreCase(capacity.getCapacityName())) {
                capacitiesList.set(i, capacity);
                return existingCapacity;
            }
        }
        return null;
    }


    private void createListView() {

        // A new adapter is made on every load, so the list view always shows the current
        // capacitiesList object even after it has been replaced.
        CapacityArrayAdapter adapter = new CapacityArrayAdapter(TaskCapacitiesList.this, capacitiesList);
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
        // Pull-to-refresh always calls getTaskCapacities. In local mode that rereads the launch
        // extra, the very list that is edited here, so the edits stay.
        swipeContainer.setOnRefreshListener(() -> getTaskCapacities());

        if (capacitiesList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        listView.setAdapter(adapter);
        // The tapped capacity, the whole list and taskId go to AddTaskCapacity; its reply comes
        // back through onActivityResult.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            TaskCapacity capacity = capacitiesList.get(position);
            Intent intent = new Intent(TaskCapacitiesList.this, AddTaskCapacity.class);
            intent.putExtra("taskID", taskId);
            intent.putExtra("capacityToEdit", capacity);
            intent.putExtra("capacities", capacitiesList);

            startActivityForResult(intent, REQUEST_ADD_EDIT_CAPACITY_CODE);
        });
    }

    private void getTaskCapacities() {
        if (taskId != 0) {
            // A fresh list is made before the request, so a failed fetch leaves it empty and the
            // list view then shows no rows.
            capacitiesList = new ArrayList<>();

            final MaterialDialog dialog = Utils.createProgressDialog(context);

            APIService.getInstance(this).getTaskCapacities(taskId, new Callback<TaskCapacitiesListResponse>() {
                public void success(TaskCapacitiesListResponse taskCapacitiesListResponse, Response response) {

                    currentResponse = taskCapacitiesListResponse;
                    capacitiesList.addAll(currentResponse.getResults());
                    createListView();
                    // The refresh spinner and the progress dialog are stopped on success and on
                    // failure alike.
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(dialog);
                }

                public void failure(RetrofitError error) {
                    if (currentResponse == null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(dialog);
                    Utils.showNetworkErrorModeDialog(context);
                }
            });
        } else {
            // Local mode makes no request and shows no progress dialog; the list is whatever the
            // caller put in the launch extra.
            capacitiesList = (ArrayList<TaskCapacity>) getIntent().getSerializableExtra("capacities");
            createListView();
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Row adapter for capacities; it inflates adapter_task_capacities_list and fills it from each
     * TaskCapacity.
     */
    class CapacityArrayAdapter extends ArrayAdapter<TaskCapacity> {
        private final Context context;

        CapacityArrayAdapter(Context context, List<TaskCapacity> values) {
            super(context, R.layout.adapter_task_capacities_list, values);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TaskCapacity item = getItem(position);
            ViewHolder viewHolder;

            // Rows are inflated once and their views cached in a ViewHolder tag; recycled rows
            // reuse that holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater)
                        Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                convertView = inflater.inflate(R.layout.adapter_task_capacities_list, parent, false);
                viewHolder.capacityName = convertView.findViewById(R.id.capacityName);
                viewHolder.productName = convertView.findViewById(R.id.productName);
                viewHolder.productQuantity = convertView.findViewById(R.id.productQuantity);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.capacityName.setText(item.getCapacityName());


            // A capacity without a product shows "-" for both product and quantity. Otherwise the
            // quantity is volume and unit joined by a space, so volume 12 with unit "kg" reads "12
            // kg".
            if (item.getProductName() != null) {
                viewHolder.productName.setText(item.getProductName());
                String text = item.getVolume() + " " + item.getUnit();
                viewHolder.productQuantity.setText(text);
            } else {
                viewHolder.productName.setText("-");
                viewHolder.productQuantity.setText("-");
            }

            return convertView;
        }
    }

    /**
     * Holds the three text views of one capacity row, so getView looks them up only when the row
     * is first inflated.
     */
    static class ViewHolder {
        private TextView capacityName;
        private TextView productName;
        private TextView productQuantity;
    }

}
