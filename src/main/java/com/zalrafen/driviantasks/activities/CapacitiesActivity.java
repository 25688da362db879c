/*
 * Lets the user adjust one whole-number volume per capacity and returns the edited volumes to the
 * caller. The caller supplies a list of Capacity objects and an int array, and gets the array back
 * under the same key. The array is indexed by list position, so it needs at least as many entries
 * as the list. Each row's minus button, plus button and text field all write straight into that
 * shared array. Saving from the toolbar menu hands the same array back with RESULT_OK.
 */
package com.zalrafen.driviantasks.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.api.task.Capacity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class CapacitiesActivity extends AppCompatActivity {

    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private Context context;
    private CapacitiesArrayAdapter adapter;
    private List<Capacity> capacitiesList;
    /**
     * Edited in place by every row and returned as it stands on save; entry i belongs to
     * capacitiesList item i.
     */
    private int[] capacitiesVolumes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capacities);

        // Binding must follow setContentView, since it looks up listView and toolbar in the
        // inflated layout.
        ButterKnife.bind(this);

        // Initialize class variables
        context = this;

        capacitiesVolumes = getIntent().getIntArrayExtra("capacitiesVolumes");
        //noinspection unchecked
        capacitiesList = (ArrayList<Capacity>) getIntent().getSerializableExtra("capacities");

        initialize();
    }

    /**
     * Only the save item sets a result. The back arrow leaves with the default canceled result, so
     * the caller gets no new volumes, and any other menu item is consumed with no effect.
     */
    void initialize() {
        toolbar.setTitle(R.string.capacities);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        toolbar.inflateMenu(R.menu.menu_add_task);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.saveAction) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("capacitiesVolumes", capacitiesVolumes);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
            return true;
        });

        createListView();
    }

    private void createListView() {
        // The adapter holds the list from the intent, and its positions are the indexes used in
        // capacitiesVolumes.
        adapter = new CapacitiesArrayAdapter(this, capacitiesList);
        listView.setAdapter(adapter);
    }

    private void hideSoftKeyBoard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only while an input connection is active, with the window's own
        // token, as no view may have focus after the rows are redrawn.
        if (Objects.requireNonNull(inputMethodManager).isAcceptingText()) {
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Caches a row's views, plus the watcher last added to its field so that the next bind can
     * detach it.
     */
    static class ViewHolder {
        private TextView capacityName;
        private Button minusButton;
        private Button plusButton;
        private EditText editText;
        private TextWatcher watcher;
    }

    class CapacitiesArrayAdapter extends ArrayAdapter<Capacity> {
        private final Context context;

        CapacitiesArrayAdapter(Context context, List<Capacity> values) {
            super(context, R.layout.adapter_capacities_list, values);
            this.context = context;
        }

        @SuppressLint("ResourceType")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            Capacity capacity = getItem(position);
            View rowView;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                rowView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_capacities_list, parent, false);
                viewHolder.capacityName = rowView.findViewById(R.id.capacityName);
                viewHolder.minusButton = rowView.findViewById(R.id.minusButton);
                viewHolder.plusButton = rowView.findViewById(R.id.plusButton);
                viewHolder.editText = rowView.findViewById(R.id.editText);
                // Numeric input type, so the keyboard offers digits; typed values reach the array
                // only through the watcher added below.
                viewHolder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);

                // The holder is stored as the row's tag so a recycled row finds its views without
                // calling findViewById again.
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            }

            // Each bind rewrites the field from the array, so a recycled row shows this position's
            // value rather than the previous row's. The watcher of the row's last bind is removed
            // first, so it does not write this value to that bind's position.
            viewHolder.editText.removeTextChangedListener(viewHolder.watcher);
            viewHolder.editText.setText(String.format(Locale.getDefault(), "%d", capacitiesVolumes[position]));

            viewHolder.editText.addTextChangedListener(viewHolder.watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text is skipped because Integer.parseInt throws on "". Clearing the
                    // field therefore keeps the last value in the array, as does a number too
                    // long for an int.
                    if (s.toString().length() > 0) {
                        try {
                            capacitiesVolumes[position] = Integer.parseInt(s.toString());
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            });

            // Minus stops at zero: a volume of 3 becomes 2 and the list redraws, while a volume of
            // 0 stays as it is. notifyDataSetChanged makes the list rebind its rows, which
            // rewrites each field from the array.
            viewHolder.minusButton.setOnClickListener(view -> {
                hideSoftKeyBoard();

                if (capacitiesVolumes[position] != 0) {
                    capacitiesVolumes[position]--;
                    adapter.notifyDataSetChanged();
                }
            });

            // Plus has no upper bound; each tap adds one and redraws the rows so the field shows
            // the new value.
            viewHolder.plusButton.setOnClickListener(view -> {
                hideSoftKeyBoard();

                capacitiesVolumes[position]++;
                adapter.notifyDataSetChanged();
            });

            // A null capacity fails here with NullPointerException instead of showing an empty
            // name.
            viewHolder.capacityName.setText(Objects.requireNonNull(capacity).getName());

            return rowView;
        }
    }
}
