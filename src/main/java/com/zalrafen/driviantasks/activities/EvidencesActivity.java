/*
 * Lets the user set how many items of each of five evidence kinds are required and returns the
 * counts to the caller. The counts arrive as an int array under "evidencesNumber". The rows are
 * five fixed labels from string resources, matched to the array by position, so the array must
 * hold at least five entries. Each row reuses the capacities row layout, and its buttons and text
 * field edit the shared array in place. The toolbar's save item returns that array under the same
 * key with RESULT_OK.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class EvidencesActivity extends AppCompatActivity {


    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private Context context;
    private EvidencesArrayAdapter adapter;
    /**
     * Shared by all rows and returned on save. Index 0 is photo, followed by signature, barcode,
     * QR code and tag, in the order createListView adds them.
     */
    private int[] evidencesNumber;
    private List<String> evidencesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extract the evidence counts from the intent
        context = this;
        evidencesNumber = getIntent().getIntArrayExtra("evidencesNumber");

        setContentView(R.layout.activity_evidences);

        // Must follow setContentView, so the bound views exist in the inflated layout.
        ButterKnife.bind(this);
        initialize();
    }

    /**
     * Only the save item sets a result. The back arrow leaves with the default canceled result,
     * and other menu items do nothing.
     */
    void initialize() {
        toolbar.setTitle(R.string.evidences);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        toolbar.inflateMenu(R.menu.menu_add_task);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.saveAction) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("evidencesNumber", evidencesNumber);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
            return true;
        });

        createListView();
    }

    private void createListView() {
        // The order of these adds fixes which array index each label edits, so reordering them
        // changes the meaning of the counts sent back.
        evidencesList = new ArrayList<>();
        evidencesList.add(getResources().getString(R.string.photo));
        evidencesList.add(getResources().getString(R.string.signature));
        evidencesList.add(getResources().getString(R.string.barcode));
        evidencesList.add(getResources().getString(R.string.qr_code));
        evidencesList.add(getResources().getString(R.string.tag));
        adapter = new EvidencesArrayAdapter(EvidencesActivity.this, evidencesList);
        listView.setAdapter(adapter);
    }

    private void hideSoftKeyBoard() {
        InputMethodManager inputMethodManager =
            (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only while an input connection is active, with the window's own
        // token, as no view may have focus after the rows are redrawn.
        if (Objects.requireNonNull(inputMethodManager).isAcceptingText()) {
            inputMethodManager.hideSoftInputFromWindow(
                getWindow().getDecorView().getWindowToken(),
                0
            );
        }
    }

    /**
     * Binds one label and its count per row. getView makes a new text watcher on each bind, so the
     * watcher captures the row's current position.
     */
    class EvidencesArrayAdapter extends ArrayAdapter<String> {
        private final Context context;

        EvidencesArrayAdapter(Context context, List<String> values) {
            // The capacities row layout is reused; its capacityName field shows the evidence
            // label.
            super(context, R.layout.adapter_capacities_list, values);
            this.context = context;
        }

        @SuppressLint("ResourceType")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            String evidence = getItem(position);
            View rowView;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                rowView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_capacities_list, parent, false);
                viewHolder.capacityName = rowView.findViewById(R.id.capacityName);
                viewHolder.minusButton = rowView.findViewById(R.id.minusButton);
                viewHolder.plusButton = rowView.findViewById(R.id.plusButton);
                viewHolder.editText = rowView.findViewById(R.id.editText);
                // Number input type, so the keyboard shows digits.
                viewHolder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            }

            // Each bind rewrites the field from the array, so recycled rows show this position's
            // count. The watcher of the row's last bind is removed first, so it does not write
            // this count to that bind's position.
            viewHolder.editText.removeTextChangedListener(viewHolder.watcher);
            viewHolder.editText.setText(String.format(Locale.getDefault(), "%d", evidencesNumber[position]));

            viewHolder.editText.addTextChangedListener(viewHolder.watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text is skipped because parseInt throws on "". Clearing the field
                    // keeps the previous count, as does a number too long for an int.
                    if (s.toString().length() > 0) {
                        try {
                            evidencesNumber[position] = Integer.parseInt(s.toString());
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            });

            // Minus stops at zero: a count of 1 becomes 0, and a further tap does nothing. Each
            // change calls notifyDataSetChanged, so the rows rebind and their fields show the new
            // count.
            viewHolder.minusButton.setOnClickListener(view -> {
                hideSoftKeyBoard();

                if (evidencesNumber[position] != 0) {
                    evidencesNumber[position]--;
                    adapter.notifyDataSetChanged();
                }
            });
            // Plus has no upper limit; each tap adds one and redraws the rows.
            viewHolder.plusButton.setOnClickListener(view -> {
                hideSoftKeyBoard();

                evidencesNumber[position]++;
                adapter.notifyDataSetChanged();
            });

            // requireNonNull throws on a null label, though all five labels come from resources.
            viewHolder.capacityName.setText(Objects.requireNonNull(evidence));

            return rowView;
        }
    }

    /**
     * Holds one row's views and the watcher now on its field, which the next bind removes. It has
     * the same shape as the capacities screen's holder but is its own class.
     */
    static class ViewHolder {
        private TextView capacityName;
        private Button minusButton;
        private Button plusButton;
        private EditText editText;
        private TextWatcher watcher;
    }
}
