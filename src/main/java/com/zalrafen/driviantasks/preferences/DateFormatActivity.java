/*
 * Shows the available date formats as a radio list and stores the chosen index under dateFormat in
 * the shared preferences file. Tapping a row or its radio button writes that position, returns
 * RESULT_OK with an empty intent and closes the screen, so the caller can refresh. Each row's
 * check state is read back from the same key as it is drawn, so the stored choice appears
 * selected, with row 0 as the default.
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

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class DateFormatActivity extends AppCompatActivity {

    private Context context;
    private MyCustomAdapter mAdapter;

    @BindView(R.id.list) ListView list;
    @BindView(R.id.toolbar) Toolbar toolbar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the task-filter layout, which supplies the list and toolbar ids bound below.
        setContentView(R.layout.activity_tasks_filter_order_by);
        ButterKnife.bind(this);
        context = this;

        mAdapter = new MyCustomAdapter();

        // Three placeholder items set the row count. getView labels each row from
        // date_format_array by position, so that array needs at least three entries.
        for (int i = 0; i < 3; i++) {
            mAdapter.addItem("item " + i);
        }

        initialize();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context routes this screen's view inflation through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.date_format);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        createListView();
    }

    private void createListView() {
        list.setAdapter(mAdapter);
        // The stored value is the row position, which PreferencesUtils.getDateFormat later maps to
        // a pattern; for example, 2 becomes "yyyy/MM/dd".
        list.setOnItemClickListener((adapterView,view,position,id) -> {
            SharedPreferences prefs = context
                    .getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("dateFormat", position);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the caller sees the new index as soon as it regains control.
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
                // This listener captures the position the view was first inflated for. A recycled
                // view keeps the listener, and with it that position.
                holder.radioButton.setOnClickListener(v -> {
                    SharedPreferences prefs = context
                            .getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("dateFormat", position);
                    editor.apply();

                    Intent intent = new Intent();
                    setResult(RESULT_OK,intent);
                    finish();
                });
                // The tag keeps the holder so a reused row skips the findViewById lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(getResources().getStringArray(R.array.date_format_array)[position]);

            SharedPreferences prefs = context
                    .getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);

            // A missing key reads as 0, so the first format shows as checked until the user picks
            // another.
            if (prefs.getInt("dateFormat", 0) == position) {
                holder.radioButton.setChecked(true);
            } else {
                holder.radioButton.setChecked(false);
            }

            return convertView;
        }

    }

}
