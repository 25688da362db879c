/*
 * Lists the products of one task and opens AddTaskProduct to add or edit them, in one of two modes
 * set by the "taskID" extra. A non-zero id fetches the list from the server and fetches it again
 * after each change. Id 0 takes the list from the "products" intent extra and keeps it in memory:
 * returned products replace a same-named entry or are appended, and the list is sent back as this
 * screen's result. The loads and merges all end in createListView, which rebinds the list view and
 * the empty view.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.products.Product;
import com.zalrafen.driviantasks.api.products.ProductListResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaskProductsList extends AppCompatActivity {

    /**
     * Backs the adapter and is passed to AddTaskProduct. It is rebuilt per network fetch and read
     * from the intent in the in-memory mode.
     */
    private ArrayList<Product> productsList;
    private Context context;

    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.emptyView)
    TextView emptyView;

    /**
     * The last successful response, read only to decide whether the failure path forces the empty
     * view on.
     */
    private ProductListResponse currentResponse;
    /**
     * A single request code serves both adding and editing.
     */
    private final int REQUEST_ADD_EDIT_PRODUCT_CODE = 0;
    /**
     * Zero selects the in-memory mode, used while a task is still being added or edited.
     */
    private int taskId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_product_list);

        ButterKnife.bind(this);

        initialize();

    }


    void initialize() {
        toolbar.setTitle(R.string.task_products);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        // In the in-memory mode this toolbar back arrow returns the list. After an edit the
        // system back button returns it too, as onActivityResult sets it as the result.
        toolbar.setNavigationOnClickListener(v -> {
            // The toolbar back arrow returns the in-memory list to the caller under "products"; in
            // network mode it just goes back.
            if (taskId != 0)
                ((AppCompatActivity)context).onBackPressed();
            else {
                Intent data = new Intent();
                data.putExtra("products", productsList);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        // Extras are required here; without "taskID" the id is 0 and the screen works in memory.
        taskId = Objects.requireNonNull(bundle).getInt("taskID", 0);

        toolbar.inflateMenu(R.menu.menu_expense_list);

        toolbar.setOnMenuItemClickListener(item -> {
            // Any other menu item is consumed without action. Adding opens AddTaskProduct with the
            // task id and the current list.
            if (item.getItemId() == R.id.actionAdd) {
                Intent intent = new Intent(this, AddTaskProduct.class);
                intent.putExtra("taskID", taskId);
                intent.putExtra("products", productsList);
                startActivityForResult(intent, REQUEST_ADD_EDIT_PRODUCT_CODE);
            }
            return true;
        });

        swipeContainer.setColorSchemeResources(R.color.colorPrimary);

        getTaskProducts();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike a cancelled result, a RESULT_OK with this code either refetches or merges the
        // returned product.
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == REQUEST_ADD_EDIT_PRODUCT_CODE) && (resultCode == RESULT_OK)) {
            if (taskId != 0)
                getTaskProducts();
            else { // only used when adding/editing Task
                // The child sends back the new or changed product under "product".
                Product p = (Product) data.getExtras().getSerializable("product");
                // A name match has already been replaced in place by taskHasProduct, so only a
                // product with a new name is added.
                if (taskHasProduct(p) == null)
                    productsList.add(p);
                // Refreshing the result on each merge means the system back button also returns
                // the latest list.
                setResult(RESULT_OK, new Intent().putExtra("products", productsList));
                createListView();
            }
        }
    }


    /**
     * Does a case-insensitive match on product names. It swaps the matching entry for the given
     * product and returns the entry it replaced, or returns null when the list is null or nothing
     * matches. For example, "Paint" in the list and a returned "PAINT" leaves one entry, the
     * returned one.
     */
    private Product taskHasProduct(Product product) {
        if (productsList == null)
            return null;
        for (int i = 0; i < productsList.size(); i++) {
            Product p = productsList.get(i);
            if (p.getName().equalsIgnoreCase(product.getName())) {
                productsList.set(i, product);
                return p;
            }
        }
        return null;
    }


    /**
     * Called after every load or merge. It makes a fresh adapter over productsList, so the list
     * has to be non-null.
     */
    private void createListView() {
        ProductArrayAdapter adapter = new ProductArrayAdapter(this, productsList);

        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
        swipeContainer.setOnRefreshListener(this::getTaskProducts);

        if (productsList.size() == 0)
            emptyView.setVisibility(View.VISIBLE);
        else
            emptyView.setVisibility(View.GONE);

        listView.setAdapter(adapter);
        // A tapped row opens the editor with that product as "productToEdit" plus the full list.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Product selectedProduct = productsList.get(position);
            Intent intent = new Intent(this, AddTaskProduct.class);
            intent.putExtra("taskID", taskId);
            intent.putExtra("productToEdit", selectedProduct);
            intent.putExtra("products", productsList);
            startActivityForResult(intent, REQUEST_ADD_EDIT_PRODUCT_CODE);
        });
    }


    private void getTaskProducts() {
        if (taskId != 0) {
            // The list is cleared before the request, so a failure leaves it empty on screen.
            productsList = new ArrayList<>();
            MaterialDialog progressDialog = Utils.createProgressDialog(context);
            // Runs before every network fetch of the products.
            Utils.initDB(context);
            APIService.getInstance(context).getTaskProducts(taskId, new Callback<ProductListResponse>() {
                @Override
                public void success(ProductListResponse productsListResponse, Response response) {
                    currentResponse = productsListResponse;
                    productsList.addAll(productsListResponse.getResults());
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(progressDialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    // After a failure the empty view and an error dialog are shown, and both
                    // spinners are stopped.
                    if (currentResponse == null)
                        emptyView.setVisibility(View.VISIBLE);
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(progressDialog);
                    Utils.showNetworkErrorModeDialog(context);
                }
            });

        } else { // when adding / editing Task
            // A refresh in in-memory mode reads the extra again: the same list, which local edits
            // change in place.
            productsList = (ArrayList<Product>) getIntent().getSerializableExtra("products");
            createListView();
            swipeContainer.setRefreshing(false);
        }
    }


    class ProductArrayAdapter extends ArrayAdapter<Product> {
        private final Context context;

        ProductArrayAdapter(Context context, List<Product> values) {
            super(context, R.layout.adapter_product_list, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Product product = getItem(position);

            ViewHolder holder;
            if (view == null) {
                // ViewHolder pattern
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = Objects.requireNonNull(inflater).inflate(R.layout.adapter_product_list, parent, false);
                holder.productName = (TextView) view.findViewById(R.id.productName);
                holder.productQuantity= (TextView) view.findViewById(R.id.productQuantity);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // set DATA to adapter
            holder.productName.setText(product.getName());

            // Joins the quantity and unit with a space, such as 3 and "kg" giving "3 kg".
            String quantity = product.getQuantity() + " " + product.getUnit();

            holder.productQuantity.setText(quantity);

            return view;
        }
    }


    /**
     * Holds the row's name and quantity views between binds.
     */
    static class ViewHolder {
        private TextView productName;
        private TextView productQuantity;
    }
}
