/*
 * Shows three workplan choices as a radio list and returns the one the user picks. The initially
 * checked row comes from the workplanOption extra. Tapping either a row or its radio button sends
 * that row's position back under "workplan" with RESULT_OK and closes the screen.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Objects;

public class TasksFilterWorkplan extends AppCompatActivity {

    private Context context;

    private MyCustomAdapter mAdapter;

    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;
    @BindView(R.id.list)
    ListView list;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Position of the row drawn as checked; read once from the intent, and 0 when the key is
     * absent.
     */
    private int workplanOption;



    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_filter_order_by);
        ButterKnife.bind(this);
        context = this;

        mAdapter = new MyCustomAdapter();

        // Three placeholder items give getCount 3, matching the rows labelled from task_workplan;
        // the strings themselves are never shown.
        for(int i = 0; i < 3;i++){
            mAdapter.addItem("item " + i);
        }

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.workplan);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity)context).onBackPressed());

        // requireNonNull throws if the activity is started with no extras at all; a missing key
        // alone falls back to 0.
        workplanOption =  Objects.requireNonNull(getIntent().getExtras()).getInt("workplanOption", 0);
        createListView();
    }


    private void createListView() {
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent output = new Intent();

            // The chosen row's position is the result value. Leaving through the back arrow sets
            // no result here.
            output.putExtra("workplan", position);
            setResult(RESULT_OK, output);
            finish();
        });

    }


////////////////////// adapter

    static class ViewHolder {
        TextView textView;
        RadioButton radioButton;
    }

    private class MyCustomAdapter extends BaseAdapter {

        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = 2;

        private final ArrayList<String> mData = new ArrayList<String>();
        private final LayoutInflater mInflater;

        MyCustomAdapter() {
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
            View view;
            ViewHolder holder;
            // New rows are inflated, labelled and wired here. Recycled rows are reused through the
            // holder stored with setTag.
            if (convertView == null) {
                holder = new ViewHolder();

                view = mInflater.inflate(R.layout.adapter_task_filter_item, parent,false);
                holder.textView = view.findViewById(R.id.expenseTypeName);
                // task_workplan is indexed directly by position, so it needs at least three
                // entries.
                holder.textView.setText(getResources().getStringArray(R.array.task_workplan)[position]);

                holder.radioButton = view.findViewById(R.id.radioButton);
                // Gives the same result as tapping the row itself, so a click on the radio button
                // also closes the screen.
                holder.radioButton.setOnClickListener(v -> {
                    Intent output = new Intent();
                    output.putExtra("workplan", position);
                    setResult(RESULT_OK, output);
                    finish();
                });


                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView = view.findViewById(R.id.expenseTypeName);
            // Checked state is recomputed on every call, recycled rows included, so only the row
            // whose position equals workplanOption shows as checked.
            if (workplanOption == position)
                holder.radioButton.setChecked(true);
            else
                holder.radioButton.setChecked(false);

            return view;
        }
    }
}
