/*
 * Shows a paged, pull-to-refresh list of products fetched through APIService, and returns the row
 * the user taps to the caller as the "selectedProduct" extra with RESULT_OK. refreshList loads the
 * first page into a new list and rebuilds the adapter. Scrolling to the end calls loadMoreData,
 * which follows currentResponse's next link and appends the results to that same list. isLoading
 * prevents overlapping page requests, and currentResponse carries the paging position from one
 * call to the next.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIInterface;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.products.Product;
import com.zalrafen.driviantasks.api.products.ProductListResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProductsList extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.listView)
    ListView listView;

    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;

    @BindView(R.id.emptyView)
    TextView emptyView;

    /**
     * Replaced by a new list on each refresh. The adapter is built over this same instance, so
     * adapter.addAll also grows it.
     */
    private List<Product> productsList;
    private ProductArrayAdapter adapter;
    /**
     * The last page received. Its next link drives loadMoreData, and null stops further page
     * requests.
     */
    private ProductListResponse currentResponse;
    private Context context;
    /**
     * Set by the scroll listener before a page request and cleared when that request succeeds, so
     * one end-of-list event starts at most one load.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        ButterKnife.bind(this);
        this.context = this;
        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.products);
        toolbar.setTitleTextColor(ContextCompat.getColor(this.context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The toolbar arrow acts like system back, which finishes the activity without setting a
        // result.
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) this.context).onBackPressed());
        swipeContainer.setColorSchemeResources(R.color.red);
        swipeContainer.setOnRefreshListener(() -> {
            refreshList();
        });
        // The first page is requested as soon as the activity is created.
        refreshList();
    }

    /**
     * Called after every first-page response, success or failure, and after a failed later page.
     * Each call builds a new adapter over productsList and registers the listeners again.
     */
    private void createListView() {
        this.adapter = new ProductArrayAdapter(ProductsList.this, productsList);
        if (this.productsList.size() == 0)
            this.emptyView.setVisibility(View.VISIBLE);
        else
            this.emptyView.setVisibility(View.GONE);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // The end is reached when the last visible row is the last item, for example first
                // 10 plus 8 visible equals 18 of 18. An empty list also matches, since 0 + 0 == 0.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading) {
                    isLoading = true;
                    loadMoreData();
                }
                // Swipe-to-refresh is enabled only while the top of the first visible row is not
                // above the list's top edge. With no rows it stays enabled.
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });
        this.listView.setOnItemClickListener((adapterView, view, i, l) -> {
            Intent data = new Intent();
            // The Product is stored as an Intent extra, so it must be Parcelable or Serializable.
            data.putExtra("selectedProduct", adapter.getItem(i));
            setResult(RESULT_OK, data);
            finish();
        });
    }

    private void refreshList() {
        HashMap<String, String> params = new HashMap<>();
        // The first-page request sends an empty search term.
        params.put("search", "");
        this.productsList = new ArrayList<>();
        // Each request gets its own progress dialog, which both callbacks dismiss.
        MaterialDialog dialog = Utils.createProgressDialog(context);
        APIInterface apiService = APIService.getInstance(this);
        apiService.getProducts(params, new Callback<ProductListResponse>() {
            @Override
            public void success(ProductListResponse productsListResponse, Response response) {
                currentResponse = productsListResponse;
                // Paging starts again from this first page, also after a failed page.
                isLoading = false;
                productsList.addAll(productsListResponse.getResults());
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
            }

            @Override
            public void failure(RetrofitError error) {
                if (currentResponse == null)
                    emptyView.setVisibility(View.VISIBLE);
                // The emptied list is not the pages of the last response, so its next link is
                // dropped.
                currentResponse = null;
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    private void loadMoreData() {
        // With no earlier page or no next link there is nothing more to fetch. Clearing isLoading
        // lets a later scroll check again.
        if (currentResponse == null || !Utils.isValidString(currentResponse.getNext())) {
            isLoading = false;
            return;
        }
        String next;
        try {
            // The next link is decoded and then split into query parameters. These parameters go
            // through the same getProducts call that loaded the first page.
            next = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // This path returns with isLoading still true, so no further pages are requested
            // until a refresh.
            return;
        }
        Map<String, String> params = Utils.getParamsFromURL(next);
        MaterialDialog dialog = Utils.createProgressDialog(context);
        APIInterface apiService = APIService.getInstance(this);
        apiService.getProducts(params, new Callback<ProductListResponse>() {
            @Override
            public void success(ProductListResponse productsListResponse, Response response) {
                currentResponse = productsListResponse;
                // The adapter holds the same list instance as productsList, so this appends the
                // results there once.
                adapter.addAll(productsListResponse.getResults());
                isLoading = false;
                Utils.dismissProgressDialog(dialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // isLoading stays true after this failure, so no further page is requested until
                // refreshList succeeds. createListView reuses productsList, so the rows already
                // loaded remain.
                emptyView.setVisibility(View.VISIBLE);
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * Binds each Product to an adapter_product_list row that shows its name and unit. getItem
     * reads from the list passed in, which is productsList itself.
     */
    class ProductArrayAdapter extends ArrayAdapter<Product> {
        private final Context context;

        ProductArrayAdapter(Context context, List<Product> values) {
            super(context, R.layout.adapter_product_list, values);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View rowView = convertView;
            ViewHolder viewHolder;
            Product item = getItem(position);
            // A row is inflated only when no recycled view is passed in. A recycled row reuses the
            // TextViews cached in its tag instead of calling findViewById again.
            if (rowView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(context.getSystemService(Context
                        .LAYOUT_INFLATER_SERVICE));
                rowView = inflater.inflate(R.layout.adapter_product_list, parent, false);
                viewHolder.productName = rowView.findViewById(R.id.productName);
                // The unit is shown in the view with id productQuantity.
                viewHolder.productUnit = rowView.findViewById(R.id.productQuantity);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            // requireNonNull throws if the list holds a null product, instead of showing an empty
            // row.
            viewHolder.productName.setText(Objects.requireNonNull(item).getName());
            viewHolder.productUnit.setText(Objects.requireNonNull(item).getUnit());
            return rowView;
        }
    }

    /**
     * Caches a row's two TextViews and is stored in that row's tag.
     */
    static class ViewHolder {

        private TextView productName;
        private TextView productUnit;
    }

}
