/*
 * Lets the user choose a product and a volume for one capacity of a task, then saves it. The task
 * id and the capacity come from the intent extras when the screen opens. The activity draws a
 * two-row list: tapping the product row opens ProductsList, whose result fills in the capacity's
 * product. In the quantity row, the volume is typed or stepped with the plus and minus buttons and
 * held as text in one shared field. Saving checks the product and quantity, then returns the
 * capacity locally, posts it or patches it, depending on the task id and on whether the capacity
 * already had a product.
 */
package com.zalrafen.driviantasks.tasks;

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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.ProductsList;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.products.Product;
import com.zalrafen.driviantasks.api.task.TaskCapacity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Screen for attaching a product and a volume to one capacity of a task. The intent must carry
 * "capacityToEdit", and the activity posts a new capacity or patches an existing one, then
 * finishes with RESULT_OK; with task id 0 it returns the capacity as the "capacity" extra.
 */
public class AddTaskCapacity extends AppCompatActivity {
    /**
     * Filled by ButterKnife.bind in onCreate, so initialize must only run after that call.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.list)
    ListView list;
    private Context context;
    private MyCustomAdapter mAdapter;
    /**
     * Volume kept as text; the edit field, its watcher and both buttons read and write it, and it
     * is parsed with Float.parseFloat on each button press and on save.
     */
    private String quantity;
    /**
     * Stays 0 when the intent has no "taskID" extra, which saveButton treats as a task that is not
     * on the server.
     */
    private int taskId;
    private TaskCapacity selectedCapacity;
    /**
     * Fixed once in initialize; true sends save to a patch instead of a post and hides the change
     * label in the product row.
     */
    private boolean editFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle_expense);
        ButterKnife.bind(this);
        context = this;
        // The adapter must exist before initialize, because createListView hands it to the list.
        mAdapter = new MyCustomAdapter();

        // The two strings only set the row count to two; getView builds each row from its position
        // and never reads them.
        for (int i = 0; i < 2; i++) {
            mAdapter.addItem("item " + i);
        }
        quantity = "0";
        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.capacities);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // Goes through onBackPressed, so the caller gets no RESULT_OK and nothing is saved.
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        toolbar.inflateMenu(R.menu.menu_add_task);
        // Returns true for every menu item, so each click is consumed, but only saveAction does
        // anything.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.saveAction) {
                saveButton();
            }
            return true;
        });
        Bundle extras = getIntent().getExtras();
        // requireNonNull throws if the intent carries no extras at all.
        taskId = Objects.requireNonNull(extras).getInt("taskID", 0);
        // The next lines call methods on this value, so a missing "capacityToEdit" extra makes the
        // screen fail to open.
        selectedCapacity = (TaskCapacity) extras.getSerializable("capacityToEdit");
        toolbar.setTitle(selectedCapacity.getCapacityName());
        // Sets the starting text of the quantity field from the capacity's stored volume.
        quantity = selectedCapacity.getVolume() + "";
        editFlag = selectedCapacity.getProductName() != null;
        createListView();
    }

    /**
     * Runs its checks in order: product first, then a non-zero quantity. Only then is the volume
     * written and one of three save paths chosen.
     */
    private void saveButton() {
        if (selectedCapacity.getProductName() == null) {
            setErrorMessage();
            return;
        }
        // quantity is never empty, because the watcher ignores empty text, and never negative, as
        // the minus button stops at zero. Only exactly zero is rejected here.
        if (Float.parseFloat(quantity) == 0) {
            new MaterialDialog.Builder(context)
                    .title(R.string.capacities)
                    .content("Quantidade n\u00e3o pode ser 0")
                    .positiveText(R.string.ok)
                    .theme(Theme.LIGHT)
                    .show();
            return;
        }
        // Text such as "3" or "3.0" becomes 3.0f on the capacity before it is sent or returned.
        selectedCapacity.setVolume(Float.parseFloat(quantity));

        if (taskId == 0) {
            // A task not yet on the server (local mode): the capacity goes back to the list.
            Intent data = new Intent();
            data.putExtra("capacity", selectedCapacity);
            setResult(RESULT_OK, data);
            finish();
        } else if (!editFlag) {
            postTaskCapacity(selectedCapacity);
        } else {
            selectedCapacity.setVolume(Float.parseFloat(quantity));
            patchTaskCapacity(selectedCapacity);
        }
    }

    private void setErrorMessage() {
        new MaterialDialog.Builder(context)
                .title(R.string.capacities)
                .content(R.string.product_required)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * A progress dialog stays up while the request runs. On success the activity finishes with
     * RESULT_OK and no data; on failure the screen stays open, so the user can save again.
     */
    private void postTaskCapacity(TaskCapacity taskCapacity) {
        MaterialDialog dialog = Utils.createProgressDialog(context);
        APIService.getInstance(context).postTaskCapacity(taskId, taskCapacity, new Callback<Object>() {
            @Override
            public void success(Object capacity, Response response) {
                Utils.dismissProgressDialog(dialog);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    private void patchTaskCapacity(TaskCapacity taskCapacity) {
        MaterialDialog dialog = Utils.createProgressDialog(context);
        // The request is addressed by the task id and the capacity's own id from getCapacity().
        APIService.getInstance(context).patchTaskCapacity(taskId, taskCapacity.getCapacity(), taskCapacity, new Callback<Object>() {
            @Override
            public void success(Object capacity, Response response) {
                Utils.dismissProgressDialog(dialog);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }


    /**
     * Serves the two fixed rows by position: row 0 for the product and row 1 for the quantity.
     * Each call inflates a new row, so every notifyDataSetChanged redraws both rows from the
     * activity's current fields.
     */
    private class MyCustomAdapter extends BaseAdapter {
        /**
         * Returned by getViewTypeCount as the number of row layouts the list may hold.
         */
        private static final int TYPE_MAX_COUNT = 2;
        private static final int TYPE_SEPARATOR = 1;
        private final ArrayList<String> mData = new ArrayList<>();
        private final LayoutInflater mInflater;

        MyCustomAdapter() {
            // Takes the inflater from the activity, which already has a context when the adapter
            // is built in onCreate.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            View view = mInflater.inflate(R.layout.item1, parent, false);
            switch (position) {
                case 0:
                    // Product row: the right label shows the chosen product's name, or the hint
                    // when there is none yet.
                    view = mInflater.inflate(R.layout.item1, parent, false);
                    holder.textView = view.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.product);
                    holder.textView = view.findViewById(R.id.rightLabelText);
                    if (selectedCapacity != null) {
                        holder.textView.setText(selectedCapacity.getProductName());
                    }
                    holder.textView.setHint(R.string.select_product);
                    holder.textView = view.findViewById(R.id.change);
                    // When the capacity came with a product, the change label is hidden; otherwise
                    // it shows the change text.
                    if (editFlag) {
                        holder.textView.setVisibility(View.GONE);
                    } else {
                        holder.textView.setText(getResources().getString(R.string.change));
                    }
                    break;

                case 1:
                    view = mInflater.inflate(R.layout.item3, parent, false);
                    holder.textView = view.findViewById(R.id.leftLabelText);
                    if (selectedCapacity != null) {
                        // The label joins the quantity string and the capacity's unit in the "%s
                        // (%s)" pattern.
                        holder.textView.setText(String.format(Locale.getDefault(), "%s (%s)", context.getResources().getString(R.string.quantity), selectedCapacity.getUnit()));
                    } else {
                        holder.textView.setText(R.string.quantity);
                    }
                    holder.editText = view.findViewById(R.id.editText);
                    // The text is set before the watcher is attached, so filling the field does
                    // not write back into quantity.
                    holder.editText.setText(quantity);
                    // TYPE_CLASS_NUMBER offers a digits-only keyboard, while the buttons write
                    // values such as "3.0".
                    holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    holder.editText.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                            // When the text is cleared, quantity keeps its last non-empty value.
                            if (s.toString().length() > 0) {
                                quantity = s.toString();
                            }
                        }

                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                        }
                    });
                    holder.minusButton = view.findViewById(R.id.minusButton);
                    holder.minusButton.setOnClickListener(v -> {
                        hideSoftKeyBoard();
                        // A value of zero does not go lower. With "2.5", presses give "1.5", then
                        // "0.5", then "0.0", because the decrement stops at zero.
                        if (Float.parseFloat(quantity) != 0) {
                            quantity = Math.max(Float.parseFloat(quantity) - 1, 0) + "";
                            // Rebuilding the rows puts the new quantity into a fresh edit field.
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                    holder.plusButton = view.findViewById(R.id.plusButton);
                    holder.plusButton.setOnClickListener(v -> {
                        hideSoftKeyBoard();
                        // Always adds one, with no upper limit: "2" becomes "3.0".
                        quantity = (Float.parseFloat(quantity) + 1) + "";
                        mAdapter.notifyDataSetChanged();
                    });
                    break;
                default:
                    break;
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }
    }

    /**
     * Holds a row's views while getView fills them; textView points at several labels in turn.
     */
    static class ViewHolder {
        TextView textView;
        EditText editText;
        Button plusButton;
        Button minusButton;

    }

    /**
     * Sets the adapter, which redraws every row, and the click handler. It is called again after a
     * product is picked, so the product row shows the new name.
     */
    private void createListView() {
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, clickedView, position, id) -> {
            switch (position) {
                case 0:
                    hideSoftKeyBoard();
                    // Request code 0 is the one that onActivityResult handles.
                    startActivityForResult(new Intent(context, ProductsList.class), 0);
                    break;
                case 1:
                default:
                    break;
            }
        });
    }

    private void hideSoftKeyBoard() {
        // requireNonNull throws if the system returns no input method service.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window's own token is used, as the input method can be active while no view has
        // focus (after the rows are rebuilt).
        if (Objects.requireNonNull(imm).isAcceptingText()) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Handles only request code 0 with RESULT_OK, so a cancelled pick leaves the capacity
     * unchanged. On success, data must carry the "selectedProduct" extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Product product = (Product) data.getSerializableExtra("selectedProduct");
                // Only the product's id and name are copied onto the capacity, and editFlag keeps
                // the value set on open.
                selectedCapacity.setProduct(product.getProductId());
                selectedCapacity.setProductName(product.getName());
                createListView();
            }
        }
    }
}
