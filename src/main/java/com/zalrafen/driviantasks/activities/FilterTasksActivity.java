/*
 * Edits the task filter, which is made of status, priority and sort order, and hands the combined
 * choice back to the caller. initialize reads the five current values from the starting intent,
 * whose extras must be present. Tapping a row opens the matching child screen with its values, and
 * onActivityResult copies the returned values into the fields and redraws the rows. Each row's
 * right-hand text is built from those fields. The toolbar's apply action puts all five values back
 * under the same extra names, sets RESULT_OK and finishes. The back arrow leaves without setting a
 * result here.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Objects;

@SuppressWarnings("deprecation")
public class FilterTasksActivity extends AppCompatActivity {

    /**
     * sortOption 0 means scheduled date and any other value means priority. orderOption 0 means
     * ascending and any other value means descending, as getOrderingString reads them.
     */
    private int sortOption;
    private int orderOption;
    private Context context;
    /**
     * Index 0 to 3 follow task_state_array. In currentExecutionStatus, 0 is overdue and 1 is as
     * planned. In priorityOption, 0 is normal and 1 is urgent. The summary methods read these
     * indexes directly, so the arrays must be at least that long.
     */
    private boolean[] currentOperationalStatus;
    private boolean[] currentExecutionStatus;
    private boolean[] priorityOption;

    /**
     * Each row starts its child screen with one of these codes: status, priority and order.
     */
    private final int ORDERING_REQUEST_CODE = 1;
    private final int STATUS_REQUEST_CODE = 2;
    private final int PRIORITY_REQUEST_CODE = 3;
    private FilterTasksActivity.MyCustomAdapter mAdapter;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.list)
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_tasks);
        ButterKnife.bind(this);
        context = this;

        // The adapter is created before initialize so that createListView can attach it.
        mAdapter = new FilterTasksActivity.MyCustomAdapter();

        // Three placeholder items give the list its three rows: position 0 is status, position 1 is
        // priority and position 2 is order. The text of these items is never displayed.
        for (int i = 0; i < 3; i++) {
            mAdapter.addItem("item " + i);
        }

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.title_activity_filter_tasks);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        toolbar.inflateMenu(R.menu.menu_apply_filter);
        // Only the apply item returns a result. Any other item is consumed and does nothing.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.applyAction) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("sortOption", sortOption);
                resultIntent.putExtra("orderOption", orderOption);
                resultIntent.putExtra("currentOperationalStatus", currentOperationalStatus);
                resultIntent.putExtra("currentExecutionStatus", currentExecutionStatus);
                resultIntent.putExtra("priorityOption", priorityOption);
                this.setResult(RESULT_OK, resultIntent);
                this.finish();
            }
            return true;
        });

        // A missing key gives 0, which means scheduled date, ascending. requireNonNull makes the
        // screen fail at once if the extras bundle is absent.
        sortOption = Objects.requireNonNull(getIntent().getExtras()).getInt("sortOption", 0);
        orderOption = getIntent().getExtras().getInt("orderOption", 0);

        // These have no default, so the caller must supply all three arrays before the rows are
        // drawn.
        currentOperationalStatus = getIntent().getExtras().getBooleanArray("currentOperationalStatus");
        currentExecutionStatus = getIntent().getExtras().getBooleanArray("currentExecutionStatus");
        priorityOption = getIntent().getExtras().getBooleanArray("priorityOption");

        createListView();

    }

    private void createListView() {
        list.setAdapter(mAdapter);

        // The positions match the rows drawn in getView. The request codes let onActivityResult
        // tell the answers apart.
        list.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    Intent statusIntent = new Intent(context, TasksFilterStatus.class);
                    statusIntent.putExtra("currentOperationalStatus", currentOperationalStatus);
                    statusIntent.putExtra("currentExecutionStatus", currentExecutionStatus);
                    startActivityForResult(statusIntent, STATUS_REQUEST_CODE);
                    break;
                case 1:
                    Intent priorityIntent = new Intent(context, TasksFilterPriority.class);
                    priorityIntent.putExtra("priorityOption", priorityOption);
                    startActivityForResult(priorityIntent, PRIORITY_REQUEST_CODE);
                    break;
                case 2:
                    Intent orderIntent = new Intent(context, TasksFilterOrder.class);
                    orderIntent.putExtra("sortOption", sortOption);
                    orderIntent.putExtra("orderOption", orderOption);
                    startActivityForResult(orderIntent, ORDERING_REQUEST_CODE);
                    break;
            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than RESULT_OK, e.g. when the child is closed with back, leaves the
        // fields unchanged. notifyDataSetChanged redraws the rows so the right-hand text shows the
        // new choice.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ORDERING_REQUEST_CODE && resultCode == RESULT_OK) {
            // A child that omits a key resets it to 0.
            orderOption = data.getIntExtra("orderOption", 0);
            sortOption = data.getIntExtra("sortOption", 0);
            mAdapter.notifyDataSetChanged();
        } else if (requestCode == STATUS_REQUEST_CODE && resultCode == RESULT_OK) {
            currentOperationalStatus = data.getBooleanArrayExtra("currentOperationalStatus");
            currentExecutionStatus = data.getBooleanArrayExtra("currentExecutionStatus");
            mAdapter.notifyDataSetChanged();
        } else if (requestCode == PRIORITY_REQUEST_CODE && resultCode == RESULT_OK) {
            priorityOption = data.getBooleanArrayExtra("priorityOption");
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sort label, a comma, then the direction. For example, sortOption 1 with orderOption 0 gives
     * the priority string followed by ", " and the ascending string.
     */
    private String getOrderingString() {
        String selectedText;

        if (sortOption == 0) {
            selectedText = getResources().getString(R.string.scheduled_date);
        } else {
            selectedText = getResources().getString(R.string.priority);
        }

        if (orderOption == 0) {
            selectedText += ", " + getResources().getString(R.string.asc);
        } else {
            selectedText += ", " + getResources().getString(R.string.desc);
        }

        return selectedText;
    }

    /**
     * Joins the labels of the set flags with commas and no spaces, in a fixed order: four
     * operational states, then overdue, then as planned. For example, operational flag 1 and
     * execution flag 0 set give the second state label, a comma, then the overdue label. No flags
     * set give an empty string.
     */
    private String getStatusString() {
        String selectedStatus = "";
        if (currentOperationalStatus[0]) {
            selectedStatus = getResources().getStringArray(R.array.task_state_array)[0];
        }
        if (currentOperationalStatus[1]) {
            if (selectedStatus.length() == 0) {
                selectedStatus = getResources().getStringArray(R.array.task_state_array)[1];
            } else {
                selectedStatus += "," + getResources().getStringArray(R.array.task_state_array)[1];
            }
        }
        if (currentOperationalStatus[2]) {
            if (selectedStatus.length() == 0) {
                selectedStatus = getResources().getStringArray(R.array.task_state_array)[2];
            } else {
                selectedStatus += "," + getResources().getStringArray(R.array.task_state_array)[2];
            }
        }
        if (currentOperationalStatus[3]) {
            if (selectedStatus.length() == 0) {
                selectedStatus = getResources().getStringArray(R.array.task_state_array)[3];
            } else {
                selectedStatus += "," + getResources().getStringArray(R.array.task_state_array)[3];
            }
        }
        if (currentExecutionStatus[0]) {
            if (selectedStatus.length() == 0) {
                selectedStatus = getResources().getString(R.string.overdue);
            } else {
                selectedStatus += "," + getResources().getString(R.string.overdue);
            }
        }
        if (currentExecutionStatus[1]) {
            if (selectedStatus.length() == 0) {
                selectedStatus = getResources().getString(R.string.as_planned);
            } else {
                selectedStatus += "," + getResources().getString(R.string.as_planned);
            }
        }

        return selectedStatus;
    }

    /**
     * Uses the same comma join for the two priority flags. Both set give the normal label, a
     * comma, then the urgent label. Neither set gives an empty string.
     */
    private String getPriorityString() {
        String selectedOption = "";

        if (priorityOption[0]) {
            selectedOption = getResources().getString(R.string.normal_task);
        }
        if (priorityOption[1]) {
            if (selectedOption.length() == 0) {
                selectedOption = getResources().getString(R.string.urgent_task);
            } else {
                selectedOption += "," + getResources().getString(R.string.urgent_task);
            }
        }

        return selectedOption;
    }

    private class MyCustomAdapter extends BaseAdapter {
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = 2;

        /**
         * Holds only the placeholder items. Its size is what gives the list its row count.
         */
        private final ArrayList<String> mData = new ArrayList<>();

        void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }


        /**
         * item1 is inflated only for a new view, and its three TextViews are cached in the holder
         * tag. Recycled rows reuse them.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            FilterTasksActivity.ViewHolder holder;
            if (convertView == null) {
                holder = new FilterTasksActivity.ViewHolder();

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;

                convertView = inflater.inflate(R.layout.item1, parent, false);
                holder.leftLabelText = convertView.findViewById(R.id.leftLabelText);
                holder.rightLabelText = convertView.findViewById(R.id.rightLabelText);
                holder.change = convertView.findViewById(R.id.change);
                convertView.setTag(holder);
            } else {
                holder = (FilterTasksActivity.ViewHolder) convertView.getTag();
            }

            // Rows are labelled by position rather than by the item text, so adding more items
            // would show recycled or blank labels for positions past 2.
            switch (position) {
                case 0:
                    holder.leftLabelText.setText(R.string.task_status);
                    holder.rightLabelText.setText(getStatusString());
                    break;
                case 1:
                    holder.leftLabelText.setText(R.string.priority);
                    holder.rightLabelText.setText(getPriorityString());
                    break;
                case 2:
                    holder.leftLabelText.setText(R.string.order);
                    holder.rightLabelText.setText(getOrderingString());
                    break;
            }

            // The change label is set on each bind, whether the view is new or recycled.
            holder.change.setText(getResources().getString(R.string.change));

            return convertView;

        }

    }

    @SuppressWarnings("WeakerAccess")
    static class ViewHolder {
        TextView leftLabelText;
        TextView rightLabelText;
        TextView change;
    }
}
