/*
 * Lists the date and time format settings, each row showing its label and the current value read
 * from the shared preferences file. Tapping a row opens the matching format screen for a result,
 * and any return redraws the list so the new choice appears. Stored values are indexes: the date
 * index is turned into a pattern by PreferencesUtils, and the time index picks one of two labels.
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;

import java.util.ArrayList;

public class PreferencesActivity extends AppCompatActivity {

    private Context context;
    private MyCustomAdapter mAdapter;

    @BindView(R.id.list) ListView list;
    @BindView(R.id.toolbar) Toolbar toolbar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        ButterKnife.bind(this);
        context = this;

        mAdapter = new MyCustomAdapter();


        // Two placeholder items make two rows; getView fills them by position rather than from
        // these strings.
        mAdapter.addItem("item " + 0);
        mAdapter.addItem("item " + 1);


        initialize();

    }


    void initialize() {
        toolbar.setTitle(R.string.title_activity_preferences);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        createListView();
    }

    private void createListView() {
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((adapterView,view,position,id) -> {
            switch (position) {
                case 0:
                    // Both screens use request code 0, and onActivityResult does not tell them
                    // apart.
                    startActivityForResult(new Intent(context, DateFormatActivity.class), 0);
                    break;
                case 1:
                    startActivityForResult(new Intent(context, HourFormatActivity.class), 0);
                    break;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so returning with back also redraws; getView then just
        // rereads the unchanged values.
        super.onActivityResult(requestCode, resultCode, data);

        // Refresh the shown formats after returning from a format screen
        mAdapter.notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView leftTextView;
        TextView rightTextView;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Preferences are read on every getView, so the right-hand value always follows the
            // latest stored index.
            SharedPreferences prefs = context
                    .getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);

            ViewHolder holder;

            // A new row inflates item1 and caches its two labels in the tag; a reused row takes
            // them from the tag.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item1, parent, false);
                holder.leftTextView = (TextView)convertView.findViewById(R.id.leftLabelText);
                holder.rightTextView = (TextView)convertView.findViewById(R.id.rightLabelText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            switch(position) {
                case 0:
                    holder.leftTextView.setText(R.string.date_format);
                    // The stored int indexes the date patterns; for example, a stored 1 shows
                    // "MM/dd/yyyy", and a missing key shows "dd/MM/yyyy".
                    holder.rightTextView.setText(PreferencesUtils.getDateFormat(prefs.getInt("dateFormat", 0)));
                    break;
                case 1:
                    // The label array is rebuilt on each call from string resources. A stored 0
                    // shows the 12-hour label and 1 the 24-hour label; any other value would throw
                    // ArrayIndexOutOfBoundsException.
                    String[] timeFormatLabels = new String[] {PreferencesActivity.this.getString(R.string.time_12_hours), PreferencesActivity.this.getString(R.string.time_24_hours)};
                    holder.leftTextView.setText(R.string.time_format);
                    holder.rightTextView.setText(timeFormatLabels[prefs.getInt("timeFormat", 0)]);
                    break;
            }
            return convertView;
        }

    }

}
