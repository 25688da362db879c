/*
 * Screen for adding a product with a quantity to a task or editing one already on it, following
 * the same flow as the material screen. initialize reads the "taskID" and optional "productToEdit"
 * extras. With nothing to edit, the task's products come from the server for a non-zero id, or
 * from the "products" extra otherwise. saveButton rejects a missing product or a zero quantity and
 * merges a repeat pick into the existing quantity. It then PATCHes, POSTs, or finishes with the
 * product in the result. Quantities are floats parsed from the shared quantity string, so
 * fractional amounts are possible.
 */
package com.zalrafen.driviantasks.tasks;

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
import com.zalrafen.driviantasks.api.products.PostTaskProductBody;
import com.zalrafen.driviantasks.api.products.Product;
import com.zalrafen.driviantasks.api.products.ProductListResponse;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddTaskProduct extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.list)
    ListView list;

    /**
     * Typed quantity as text, starting at "0"; saveButton and the stepper buttons read it with
     * Float.parseFloat, so "2" and "2.5" both parse.
     */
    private String quantity;
    /**
     * Product picked in ProductsList or passed in for editing; it stays null until then, and
     * saveButton stops with a dialog while it is null.
     */
    private Product selectedProduct;
    private MyCustomAdapter mAdapter;
    /**
     * Set when a product to edit is passed in. It hides the change link, blocks the picker, and
     * makes a save replace the quantity instead of adding to it.
     */
    private boolean editFlag = false;
    private Context context;
    /**
     * Zero means a task not yet on the server: the product is returned to the caller instead of
     * being sent to the API.
     */
    private int taskId;

    /**
     * Products already on the task, matched by name to detect a repeat pick; filled from the
     * server or the "products" extra, and it may be null.
     */
    private List<Product> taskProducts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle_expense);
        ButterKnife.bind(this);
        context = this;

        // creates a blank list of 2 rows, corresponding to the product and quantity fields
        mAdapter = new MyCustomAdapter();
        // Placeholder strings that only fix the row count at two; getView builds rows from their
        // position.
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
        toolbar.setTitle(R.string.add_used_product);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> {
            AppCompatActivity activity = (AppCompatActivity) context;
            activity.onBackPressed();
        });

        // Toolbar menu
        toolbar.inflateMenu(R.menu.menu_add_task);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.saveAction) {
                saveButton();
            }
            return true;
        });

        // Task id and, if present, the product to edit
        Bundle extras = getIntent().getExtras();
        // requireNonNull makes a launch without extras fail here; a missing "taskID" reads as 0,
        // the local-task case.
        taskId = Objects.requireNonNull(extras).getInt("taskID", 0);
        if (extras.getSerializable("productToEdit") != null) {
            // product to be edited
            toolbar.setTitle(R.string.edit_used_product);
            selectedProduct = (Product) extras.getSerializable("productToEdit");
            // Edit mode starts from the product's stored quantity; products carry a single
            // quantity field for both the server and local cases.
            quantity = "" + selectedProduct.getQuantity();

            // Means it is working on edit mode (can't change the product in this case)
            editFlag = true;
        } else {
            // Existing task: load its products from the server, otherwise use the ones passed in
            if (taskId != 0) {
                // Asynchronous: taskProducts stays null until the response arrives, so
                // taskHasProduct returns null before then.
                getTaskProducts();
            } else {
                // For a task not yet on the server, the caller passes its current products in the
                // "products" extra.
                taskProducts = (ArrayList<Product>) getIntent().getSerializableExtra("products");
            }
        }

        createListView();
    }

    /**
     * Zero is compared as a float, so "0" and "0.0" are both refused. Example with taskId 7, add
     * mode, the task already holding 1.5 of a same-named product and quantity "2": quantity
     * becomes 3.5 and a PATCH is sent. In edit mode the quantity is replaced by 2.
     */
    private void saveButton() {
        if (selectedProduct == null) {
            setErrorMessage();
        } else if (Float.parseFloat(quantity) == 0) {
            new MaterialDialog.Builder(context)
                    .title(R.string.add_used_product)
                    .content("Quantidade não pode ser 0")
                    .positiveText(R.string.ok)
                    .theme(Theme.LIGHT)
                    .show();
        } else {

            if (taskId != 0) {
                if (editFlag || taskHasProduct(selectedProduct) != null) {
                    // Updates (PATCH) if it is editing, or is adding a new product but it already exists in the task (and so is an update)
                    if (!editFlag) {
                        selectedProduct.setQuantity(taskHasProduct(selectedProduct).getQuantity() + Float.parseFloat(quantity));
                    } else {
                        selectedProduct.setQuantity(Float.parseFloat(quantity));
                    }
                    patchTaskProduct(selectedProduct);
                } else {
                    // Posts (POST) if it is adding a new product to the task
                    selectedProduct.setQuantity(Float.parseFloat(quantity));
                    postTaskProduct(selectedProduct);
                }
            } else {
                // The merge rule also applies to a local task: picking a product already in the
                // passed list adds to its quantity.
                if (!editFlag && taskHasProduct(selectedProduct) != null) {
                    selectedProduct.setQuantity(taskHasProduct(selectedProduct).getQuantity() + Float.parseFloat(quantity));
                } else {
                    selectedProduct.setQuantity(Float.parseFloat(quantity));
                }

                // Nothing reaches the server on this path; the caller gets the product in the
                // "product" extra.
                Intent intent = new Intent();
                intent.putExtra("product", selectedProduct);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
    }

    // Error message if a product was not selected
    private void setErrorMessage() {
        new MaterialDialog.Builder(context)
                .title(R.string.add_used_product)
                .content(R.string.product_required)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * Sets taskProducts on success; the failure callback is empty, so the list keeps its previous
     * value.
     */
    private void getTaskProducts() {
        APIService.getInstance(context).getTaskProducts(taskId, new Callback<ProductListResponse>() {
            @Override
            public void success(ProductListResponse productsListResponse, Response response) {
                taskProducts = productsListResponse.getResults();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Linear search for the first task product whose name equals p's, ignoring case; null when the
     * list is null or nothing matches. The match uses the name, not the id.
     */
    private Product taskHasProduct(Product p) {
        if (taskProducts == null) {
            return null;
        } else {
            for (int i = 0; i < taskProducts.size(); i++) {
                Product productOnTask = taskProducts.get(i);
                if (productOnTask.getName().equalsIgnoreCase(p.getName())) {
                    return productOnTask;
                }
            }
        }
        return null;
    }

    // Edits a task product
    private void patchTaskProduct(Product p) {
        // Builds the same body a POST sends (product id, task id, quantity). The row is addressed
        // by the product's own id, both in edit mode and when merging a repeat pick.
        MaterialDialog dialog = Utils.createProgressDialog(context);
        PostTaskProductBody ptpb = new PostTaskProductBody();
        ptpb.setProduct(p.getProductId());
        ptpb.setTask(taskId);
        ptpb.setQuantity(p.getQuantity());

        APIService.getInstance(context).patchTaskProducts(taskId, p.getProductId(), ptpb, new Callback<Object>() {
            @Override
            public void success(Object p, Response response) {
                Utils.dismissProgressDialog(dialog);
                // Success finishes with RESULT_OK and no intent data.
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(dialog);
                // Failure leaves the screen open with the current selection and quantity, so
                // saving can be tried again.
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    // Adds a new product to a task
    private void postTaskProduct(Product p) {
        MaterialDialog dialog = Utils.createProgressDialog(context);
        // Only the product id, task id and quantity go to the server, not the whole Product
        // object.
        PostTaskProductBody ptpb = new PostTaskProductBody();
        ptpb.setProduct(p.getProductId());
        ptpb.setTask(taskId);
        ptpb.setQuantity(p.getQuantity());

        APIService.getInstance(context).postTaskProducts(taskId, ptpb, new Callback<Object>() {
            @Override
            public void success(Object p, Response response) {
                Utils.dismissProgressDialog(dialog);
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }


    private void createListView() {
        // Setting the adapter again redraws the rows, so a product picked in onActivityResult
        // shows its name and unit.
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {

            // Only the first row reacts to clicks; the quantity row has its own field and buttons.
            switch (position) {
                case 0:
                    hideSoftKeyBoard();

                    // Can only change the product if adding a new one. Otherwise, only quantity should be changed
                    if (!editFlag) {
                        Intent myIntent = new Intent(context, ProductsList.class);
                        // Request code 0 is what onActivityResult checks for.
                        startActivityForResult(myIntent, 0);
                    }
                    break;
            }
        });
    }

    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // The keyboard is hidden only when the input method is accepting text; requireNonNull
        // fails fast if the service is missing.
        if (Objects.requireNonNull(imm).isAcceptingText()) {
            // The window's own token, as no view may have focus after the rows are rebuilt.
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns its choice in the "selectedProduct" extra; a cancelled
                    // pick keeps the earlier selection.
                    selectedProduct = (Product) data.getSerializableExtra("selectedProduct");
                    createListView();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Backs the two fixed rows: position 0 shows the product and its change link, position 1 the
     * quantity editor with the unit. Rows read and write the activity's fields directly.
     */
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
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call makes a new holder and inflates a new view; convertView is not used, so
            // every redraw attaches fresh listeners.
            ViewHolder holder = new ViewHolder();
            View v;
            v = mInflater.inflate(R.layout.item1, parent, false);

            switch (position) {
                case 0: // product selection
                    v = mInflater.inflate(R.layout.item1, parent, false);
                    holder.textView = v.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.product);

                    holder.textView = v.findViewById(R.id.rightLabelText);
                    if (selectedProduct != null) {
                        holder.textView.setText(selectedProduct.getName());
                    }
                    // The hint shows while no product has been chosen and the text is empty.
                    holder.textView.setHint(R.string.select_product);

                    holder.textView = v.findViewById(R.id.change);
                    // Cannot change the product in edit mode
                    if (editFlag) {
                        holder.textView.setVisibility(View.GONE);
                    } else {
                        holder.textView.setText(getResources().getString(R.string.change));
                    }

                    break;
                case 1: // quantity
                    v = mInflater.inflate(R.layout.item3, parent, false);
                    holder.textView = v.findViewById(R.id.leftLabelText);

                    if (selectedProduct != null) {
                        // The "%s (%s)" format puts the product's unit in brackets after the
                        // quantity label.
                        holder.textView.setText(String.format(Locale.getDefault(), "%s (%s)", context.getResources().getString(R.string.quantity), selectedProduct.getUnit()));
                    } else {
                        holder.textView.setText(R.string.quantity);
                    }

                    // Text field for inserting the quantity
                    holder.editText = v.findViewById(R.id.editText);
                    // Reapplied on every redraw, so values changed by the buttons appear after
                    // notifyDataSetChanged.
                    holder.editText.setText(quantity);
                    holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    holder.editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Clearing the field keeps the last non-empty value, so saving after
                            // clearing "4" still uses 4.
                            if (s.toString().length() > 0) {
                                quantity = s.toString();
                            }
                        }
                    });

                    // Button to decrease quantity by 1
                    holder.minusButton = v.findViewById(R.id.minusButton);
                    holder.minusButton.setOnClickListener(v1 -> {
                        hideSoftKeyBoard();

                        // Does nothing at exactly 0. A value between 0 and 1, such as 0.5, stops
                        // at zero.
                        if (Float.parseFloat(quantity) != 0) {
                            quantity = "" + Math.max(Float.parseFloat(quantity) - 1, 0);
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    // Button to increase quantity by 1
                    holder.plusButton = v.findViewById(R.id.plusButton);
                    holder.plusButton.setOnClickListener(v1 -> {
                        hideSoftKeyBoard();

                        // The float sum is turned back into text, so "2" becomes "3.0" after one
                        // tap; there is no upper limit.
                        quantity = "" + (Float.parseFloat(quantity) + 1);
                        mAdapter.notifyDataSetChanged();
                    });
                    break;
            }

            return v;
        }
    }

    /**
     * Holds the views found in one row; it is not attached to the view, so it lives only for a
     * single getView call.
     */
    static class ViewHolder {
        TextView textView;
        Button minusButton;
        Button plusButton;
        EditText editText;
    }
}
