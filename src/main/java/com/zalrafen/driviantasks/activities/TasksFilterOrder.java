/*
 * Lets the user choose a sort field and a sort direction for tasks, and returns both as ints when
 * the save view is clicked. The list always has six rows drawn by position: header 0, the two sort
 * choices at 1 and 2, header 3, and the two direction choices at 4 and 5. Tapping a row and
 * tapping its radio button map the position to the same option value and redraw. The checked radio
 * buttons are worked out from sortOption and orderOption alone, so each group acts as a single
 * choice.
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
import butterknife.OnClick;

import com.zalrafen.driviantasks.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Objects;

public class TasksFilterOrder extends AppCompatActivity {

    private Context context;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.list)
    ListView list;

    /**
     * Set to 0 by the scheduled-date row and to 1 by the priority row; it starts from the
     * "sortOption" extra and defaults to 0.
     */
    private int sortOption;
    /**
     * Set to 0 by the ascending row and to 1 by the descending row; it starts from the
     * "orderOption" extra and defaults to 0.
     */
    private int orderOption;
    private MyCustomAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_filter_order_by);
        ButterKnife.bind(this);
        context = this;
        mAdapter = new MyCustomAdapter();
        // The six placeholder strings only set the row count to six, and getView never shows them.
        for (int i = 0; i < 6; ++i) {
            mAdapter.addItem("item " + i);
        }
        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.order);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        // The activity must be started with extras, or requireNonNull throws here.
        sortOption = Objects.requireNonNull(getIntent().getExtras()).getInt("sortOption", 0);
        // getExtras cannot be null here, because the line above would already have thrown.
        orderOption = getIntent().getExtras().getInt("orderOption", 0);
        // Saving goes through this layout view, bound by @OnClick, and not through a toolbar menu
        // item.
        findViewById(R.id.saveAction).setVisibility(View.VISIBLE);
        createListView();
    }

    @OnClick(R.id.saveAction)
    void saveButton() {
        Intent intent = new Intent();
        intent.putExtra("sortOption", sortOption);
        intent.putExtra("orderOption", orderOption);
        setResult(RESULT_OK, intent);
        finish();
    }


    private void createListView() {
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Rows 0 and 3 are section headers
            switch (position) {
                case 1:
                    sortOption = 0;
                    break;
                case 2:
                    sortOption = 1;
                    break;
                case 4:
                    orderOption = 0;
                    break;
                case 5:
                    orderOption = 1;
                    break;
            }
            mAdapter.notifyDataSetChanged();
        });
    }

    private class MyCustomAdapter extends BaseAdapter {
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = 2;

        private final ArrayList<String> mData = new ArrayList<>();
        private final LayoutInflater mInflater;

        MyCustomAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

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
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new holder and a new row are made on every call and convertView is ignored, so a
            // header view is never reused for an item row, or the other way round.
            ViewHolder holder = new ViewHolder();

            // Only positions 0 to 5 are handled; any other position would return convertView as it
            // was passed in, so the row count must stay at six.
            switch (position) {
                case 0: {
                    convertView = mInflater.inflate(R.layout.adapter_task_filter_header, parent, false);
                    holder.textView = convertView.findViewById(R.id.headerName);
                    holder.textView.setText(R.string.sort_by);
                }
                break;
                case 1: {
                    convertView = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                    holder.textView = convertView.findViewById(R.id.expenseTypeName);
                    holder.textView.setText(R.string.scheduled_date);
                }
                break;
                case 2: {
                    convertView = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                    holder.textView = convertView.findViewById(R.id.expenseTypeName);
                    holder.textView.setText(R.string.priority);
                }
                break;
                case 3: {
                    convertView = mInflater.inflate(R.layout.adapter_task_filter_header, parent, false);
                    holder.textView = convertView.findViewById(R.id.headerName);
                    holder.textView.setText(R.string.order);
                }
                break;
                case 4: {
                    convertView = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                    holder.textView = convertView.findViewById(R.id.expenseTypeName);
                    holder.textView.setText(R.string.asc);
                }
                break;
                case 5: {
                    convertView = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                    holder.textView = convertView.findViewById(R.id.expenseTypeName);
                    holder.textView.setText(R.string.desc);
                }
                break;
            }
            // Header rows have no radio button
            holder.radioButton = convertView.findViewById(R.id.radioButton);
            if (holder.radioButton != null) {
                // Mirrors the row click mapping, so tapping the radio button itself also changes
                // the selection.
                holder.radioButton.setOnClickListener(v -> {
                    switch (position) {
                        case 1:
                            sortOption = 0;
                            break;
                        case 2:
                            sortOption = 1;
                            break;
                        case 4:
                            orderOption = 0;
                            break;
                        case 5:
                            orderOption = 1;
                            break;
                    }
                    mAdapter.notifyDataSetChanged();
                });
                // && binds tighter than ||. For example, with sortOption 1 and orderOption 0, rows
                // 2 and 4 are checked and rows 1 and 5 are cleared.
                if (sortOption == 0 && position == 1 || sortOption == 1 && position == 2 || orderOption == 0 && position == 4 ||
                        orderOption == 1 && position == 5)
                    holder.radioButton.setChecked(true);
                else
                    holder.radioButton.setChecked(false);
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }
    }

    /**
     * Only used inside one getView call, because rows here are never recycled.
     */
    static class ViewHolder {
        TextView textView;
        RadioButton radioButton;

    }
}
