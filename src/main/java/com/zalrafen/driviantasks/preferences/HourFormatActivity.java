/*
 * Offers the two time formats as a radio list and stores the chosen position under timeFormat in
 * the shared preferences file. A tap on a row or on its radio button saves the index, reports
 * RESULT_OK and closes the screen. Rows rebuild their check state from the stored value each time
 * they are drawn, defaulting to the first entry.
 */
package com.zalrafen.driviantasks.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.ArrayList;

public class HourFormatActivity extends AppCompatActivity {

    private Context context;
    private MyCustomAdapter mAdapter;

    @BindView(R.id.list) ListView list;
    @BindView(R.id.toolbar) Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares the task-filter layout, which supplies the list and toolbar ids that ButterKnife
        // binds.
        setContentView(R.layout.activity_tasks_filter_order_by);
        ButterKnife.bind(this);
        context = this;

        mAdapter = new MyCustomAdapter();


        // Two placeholder items give exactly two rows; their text is never shown, since labels
        // come from time_format_array.
        mAdapter.addItem("item " + 0);
        mAdapter.addItem("item " + 1);

        initialize();

    }

    void initialize() {
        toolbar.setTitle(R.string.time_format);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());


        createListView();
    }

    private void createListView() {
        list.setAdapter(mAdapter);
        // Index 0 is read elsewhere as the 12-hour label and 1 as the 24-hour label, so the list
        // order must match that mapping.
        list.setOnItemClickListener((adapterView,view,position,id) -> {
            SharedPreferences prefs = context
                    .getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("timeFormat", position);
            // apply makes the value readable in memory right away, before the asynchronous disk
            // write finishes, so the caller can redraw immediately.
            editor.apply();

            Intent intent = new Intent();
            setResult(RESULT_OK,intent);
            finish();
        });
    }

    static class ViewHolder {
        RadioButton radioButton;
        TextView textView;
    }

    private class MyCustomAdapter extends BaseAdapter {

        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        private final ArrayList<String> mData = new ArrayList<>();
        private final LayoutInflater mInflater;

        MyCustomAdapter() {
            mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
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
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;


            if(convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                holder.textView = (TextView)convertView.findViewById(R.id.expenseTypeName);
                holder.radioButton = (RadioButton)convertView.findViewById(R.id.radioButton);
                // The lambda keeps the position from the view's first inflation; a convertView
                // handed back for another row still carries it.
                holder.radioButton.setOnClickListener(v -> {
                    SharedPreferences prefs = context
                            .getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("timeFormat", position);
                    editor.apply();

                    Intent intent = new Intent();
                    setResult(RESULT_OK,intent);
                    finish();
                });
                // Storing the holder as the tag lets the else branch reuse the looked-up views.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Position indexes time_format_array directly, so the array needs at least two
            // entries.
            holder.textView.setText(getResources().getStringArray(R.array.time_format_array)[position]);


            SharedPreferences prefs = context
                    .getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);

            // With no saved value the default 0 checks the first row.
            if (prefs.getInt("timeFormat", 0) == position) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

            return convertView;
        }

    }

}
