/*
 * Lets the user choose which operational and execution task statuses a filter includes, and hands
 * the choice back to the calling activity. Two boolean arrays arrive as intent extras and are
 * shown in an eight-row list. Rows 1–4 map to the operational array and rows 6–7 to the execution
 * array. Tapping a row or its radio button flips the matching flag in place, and the list is then
 * redrawn from the arrays. The save menu action returns those same arrays with RESULT_OK.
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
import android.widget.RadioButton;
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

public class TasksFilterStatus extends AppCompatActivity {

    /**
     * Holds the activity itself; used for the color lookup and cast to AppCompatActivity for back
     * navigation, so that cast always succeeds.
     */
    private Context context;

    private MyCustomAdapter mAdapter;
    /**
     * Flags for rows 1–4 in order, so index i backs row i+1. Read from the launching intent and
     * mutated in place, so it must be non-null with at least four entries before the list draws.
     */
    private boolean[] currentOperationalStatus;
    /**
     * Flags for rows 6 and 7 (indexes 0 and 1); must be non-null with at least two entries.
     */
    private boolean[] currentExecutionStatus;

    @BindView(R.id.list)
    ListView list;
    @BindView(R.id.toolbar)
    Toolbar toolbar;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_filter_order_by);
        // Looks up list and toolbar by id in the layout just set, so both ids must exist in it.
        ButterKnife.bind(this);
        context = this;

        mAdapter = new MyCustomAdapter();

        // These placeholder strings are never displayed; they only make getCount return 8, one per
        // row that getView knows how to draw: two headers plus six options.
        for(int i = 0; i < 8;i++){
            mAdapter.addItem("item " + i);
        }

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.task_status);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity)context).onBackPressed());
        toolbar.inflateMenu(R.menu.menu_add_task);

        // Every menu click is reported as handled, but only saveAction produces a result. The
        // arrays are read at click time, so they carry every toggle made so far.
        toolbar.setOnMenuItemClickListener(item -> {
            if(item.getItemId() == R.id.saveAction) {

                Intent output = new Intent();
                output.putExtra("currentOperationalStatus", currentOperationalStatus);
                output.putExtra("currentExecutionStatus", currentExecutionStatus);
                setResult(RESULT_OK,output);
                finish();
            }

            return true;
        });

        // requireNonNull fails fast when the activity starts without extras; the second read
        // relies on that check having passed. A missing key yields null, which then breaks getView
        // and optionSelected when they index the array.
        currentOperationalStatus =  Objects.requireNonNull(getIntent().getExtras()).getBooleanArray("currentOperationalStatus");
        currentExecutionStatus = getIntent().getExtras().getBooleanArray("currentExecutionStatus");

        // The adapter must be attached after the arrays are loaded, because getView indexes them
        // for every option row.
        createListView();
    }


    private void createListView() {
        list.setAdapter(mAdapter);
        // Row taps and radio button clicks both go to optionSelected with the same position.
        list.setOnItemClickListener((parent, view, position, id) -> {
            optionSelected(position);
        });

    }

    // Toggles the option; the toggle is undone if it would leave its group with nothing selected
    private void optionSelected(int position) {
        // Positions map to indexes with an offset: rows 1–4 are operational indexes 0–3, and rows
        // 6–7 are execution indexes 0–1. Headers 0 and 5 change nothing. Example: with operational
        // {true,false,false,false}, tapping row 1 clears index 0, which empties the group, so it
        // is set back to true. Tapping row 2 instead sets index 1 and keeps it.
        if(position == 1){
            currentOperationalStatus[0] = !currentOperationalStatus[0];
            if(!hasSelectedOptions(currentOperationalStatus))
                currentOperationalStatus[0] = !currentOperationalStatus[0];

        } else if(position  == 2) {
            currentOperationalStatus[1] = !currentOperationalStatus[1];
            if(!hasSelectedOptions(currentOperationalStatus))
                currentOperationalStatus[1] = !currentOperationalStatus[1];
        } else if(position  == 3) {
            currentOperationalStatus[2] = !currentOperationalStatus[2];
            if(!hasSelectedOptions(currentOperationalStatus))
                currentOperationalStatus[2] = !currentOperationalStatus[2];
        } else if(position  == 4) {
            currentOperationalStatus[3] = !currentOperationalStatus[3];
            if(!hasSelectedOptions(currentOperationalStatus))
                currentOperationalStatus[3] = !currentOperationalStatus[3];
        } else if(position  == 6) {
            currentExecutionStatus[0] = !currentExecutionStatus[0];
            if(!hasSelectedOptions(currentExecutionStatus))
                currentExecutionStatus[0] = !currentExecutionStatus[0];
        }
        else if(position  == 7) {
            currentExecutionStatus[1] = !currentExecutionStatus[1];
            if(!hasSelectedOptions(currentExecutionStatus))
                currentExecutionStatus[1] = !currentExecutionStatus[1];
        }

        // Redraws every row, since getView derives each radio button's checked state from the
        // arrays; this also restores a button whose toggle was undone.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true at the first set flag; an empty array counts as nothing selected.
     */
    private boolean hasSelectedOptions(boolean[] options) {
        for(int i = 0; i <options.length;i++){
            if(options[i])
                return true;
        }
        return false;
    }


    ////////////////////// adapter

    static class ViewHolder {
        /**
         * Used only within a single getView call; it is never stored as a view tag.
         */
        TextView textView;
        RadioButton radioButton;
    }

    /**
     * Supplies the eight fixed rows. mData only sets the row count; each view is built from
     * resources and the status arrays.
     */
    private class MyCustomAdapter extends BaseAdapter {

        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = 2;

        private final ArrayList<String> mData = new ArrayList<String>();
        private final LayoutInflater mInflater;

        MyCustomAdapter() {
            // Uses the enclosing activity's getSystemService, so the adapter must be created after
            // the activity has its context.
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // For positions 0–7 the view is replaced by a fresh inflation, so a recycled header or
            // option view is never reused for a different row type.
            View view = convertView;
            TasksFilterStatus.ViewHolder holder;

            // Positions 0 and 5 are section headers; the rest are selectable options
            switch (position) {
                case 0:
                    holder = new ViewHolder();
                    view = mInflater.inflate(R.layout.adapter_task_filter_header, parent, false);
                    holder.textView = view.findViewById(R.id.headerName);
                    holder.textView.setText(R.string.operational);

                    break;
                case 1:
                    holder = new ViewHolder();
                    view = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                    holder.textView = view.findViewById(R.id.expenseTypeName);
                    // task_state_array is indexed by position − 1, so row 1 shows its first entry
                    // and rows 1–4 need at least four entries.
                    holder.textView.setText(getResources().getStringArray(R.array.task_state_array)[position -1]);

                    break;
                case 2:
                    holder = new ViewHolder();
                    view = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                    holder.textView = view.findViewById(R.id.expenseTypeName);
                    holder.textView.setText(getResources().getStringArray(R.array.task_state_array)[position -1]);

                    break;

                case 3:
                    holder = new ViewHolder();
                    view = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                    holder.textView = view.findViewById(R.id.expenseTypeName);
                    holder.textView.setText(getResources().getStringArray(R.array.task_state_array)[position -1]);

                    break;

                case 4:
                    holder = new ViewHolder();
                    view = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                    holder.textView = view.findViewById(R.id.expenseTypeName);
                    holder.textView.setText(getResources().getStringArray(R.array.task_state_array)[position -1]);

                    break;

                case 5:
                    holder = new ViewHolder();
                    view = mInflater.inflate(R.layout.adapter_task_filter_header, parent, false);
                    holder.textView = view.findViewById(R.id.headerName);
                    holder.textView.setText(R.string.execution);

                    break;

                case 6:
                    holder = new ViewHolder();
                    view = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                    holder.textView = view.findViewById(R.id.expenseTypeName);
                    holder.textView.setText(R.string.overdue);

                    break;

                case 7:
                    holder = new ViewHolder();
                    view = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                    holder.textView = view.findViewById(R.id.expenseTypeName);
                    holder.textView.setText(R.string.as_planned);

                    break;

                // Reached only if the adapter holds more than eight items; such a row keeps
                // convertView as it is.
                default:
                    holder = new ViewHolder();
                    break;
            }

            // When the inflated layout has no radioButton, the null check means the row gets
            // neither a click listener nor a checked state.
            holder.radioButton = view.findViewById(R.id.radioButton);
            if(holder.radioButton != null) {
                holder.radioButton.setOnClickListener(v -> optionSelected(position));
                // Checked state uses the same offsets as optionSelected: rows 1–4 read operational
                // 0–3, and rows 6–7 read execution 0–1.
                if (position == 1) {
                    if (currentOperationalStatus[0])
                        holder.radioButton.setChecked(true);
                    else
                        holder.radioButton.setChecked(false);
                }
                if (position == 2) {
                    if (currentOperationalStatus[1])
                        holder.radioButton.setChecked(true);
                    else
                        holder.radioButton.setChecked(false);
                }
                if (position == 3) {
                    if (currentOperationalStatus[2])
                        holder.radioButton.setChecked(true);
                    else
                        holder.radioButton.setChecked(false);
                }
                if (position == 4) {
                    if (currentOperationalStatus[3])
                        holder.radioButton.setChecked(true);
                    else
                        holder.radioButton.setChecked(false);
                }

                if (position == 6) {
                    if (currentExecutionStatus[0])
                        holder.radioButton.setChecked(true);
                    else
                        holder.radioButton.setChecked(false);
                }
                if (position == 7) {
                    if (currentExecutionStatus[1])
                        holder.radioButton.setChecked(true);
                    else
                        holder.radioButton.setChecked(false);
                }
            }

            return view;
        }
    }
}
