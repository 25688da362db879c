/*
 * Lets the user toggle two priority filters, normal and urgent, and returns the boolean array
 * under "priorityOption" when the save menu item is pressed. Index 0 of the array is the normal
 * row and index 1 is the urgent row. Row taps and radio button taps both go through
 * optionSelected. It will not clear the last option left on, so an array that starts with at least
 * one entry set keeps one set.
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

public class TasksFilterPriority extends AppCompatActivity {

    private Context context;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.list)
    ListView list;

    /**
     * Comes from the caller; it must have at least two entries, because both rows read it by
     * position.
     */
    private boolean[] priorityOption;
    private MyCustomAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_filter_order_by);
        ButterKnife.bind(this);
        context = this;
        mAdapter = new MyCustomAdapter();
        // The two placeholder strings only set the row count, and the row text is chosen by
        // position in getView.
        for (int i = 0; i < 2; ++i) {
            mAdapter.addItem("item " + i);
        }
        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.priority);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        toolbar.inflateMenu(R.menu.menu_add_task);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.saveAction) {
                Intent intent = new Intent();
                intent.putExtra("priorityOption", priorityOption);
                setResult(RESULT_OK, intent);
                finish();
            }
            return true;
        });
        // requireNonNull needs the activity to be started with extras.
        priorityOption = Objects.requireNonNull(getIntent().getExtras()).getBooleanArray("priorityOption");
        createListView();
    }


    private void createListView() {
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> optionSelected(position));
    }

    /**
     * For example, [true, false] with a tap on 0 briefly becomes [false, false], has no selection,
     * and is restored. A tap on 1 gives [true, true].
     */
    private void optionSelected(int position) {
        priorityOption[position] = !priorityOption[position];
        // Undo the toggle if it would leave nothing selected
        if (!hasSelectedOptions())
            priorityOption[position] = !priorityOption[position];
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Scans in order and stops at the first set entry; an empty array gives false.
     */
    private boolean hasSelectedOptions() {
        boolean selected = false;
        for (int i = 0; i < priorityOption.length; i++) {
            if (priorityOption[i]) {
                selected = true;
                break;
            }
        }
        return selected;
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
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                holder.textView = convertView.findViewById(R.id.expenseTypeName);
                holder.radioButton = convertView.findViewById(R.id.radioButton);
                // The listener is attached only when the row is first inflated, together with the
                // view lookups.
                holder.radioButton.setOnClickListener(v -> optionSelected(position));
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();
            switch (position) {
                case 0: {
                    holder.textView.setText(R.string.normal_task);
                }
                break;
                case 1: {
                    holder.textView.setText(R.string.urgent_task);
                }
                break;
                // Positions past 1 get blank text; with two items this case is not reached.
                default: {
                    holder.textView.setText("");
                }
                break;
            }
            // Set in both branches so that a reused row does not keep the checked state it showed
            // before.
            if (priorityOption[position])
                holder.radioButton.setChecked(true);
            else
                holder.radioButton.setChecked(false);
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }
    }

    static class ViewHolder {
        TextView textView;
        RadioButton radioButton;

    }
}
