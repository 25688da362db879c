/*
 * Shows server materials in a paged list with pull-to-refresh and returns the tapped material to
 * the caller as "selectedMaterial". onCreate binds the views and calls initialize, which sets up
 * the toolbar and swipe gesture and loads the first page with refreshList. refreshList replaces
 * materialsList and rebuilds the adapter; scrolling to the bottom calls loadMoreData, which
 * follows currentResponse's next link and appends through the adapter. isLoading keeps at most one
 * further-page request running, and network failures open Utils.showNetworkErrorModeDialog.
 */
package com.zalrafen.driviantasks.activities;

import android.app.Activity;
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
import com.zalrafen.driviantasks.api.materials.Material;
import com.zalrafen.driviantasks.api.materials.MaterialListResponse;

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

public class MaterialsList extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.emptyView)
    TextView emptyView;

    /**
     * Backing list of the adapter: replaced on each refreshList and grown in place by
     * loadMoreData.
     */
    private List<Material> materialsList;
    private Context context;
    private MaterialArrayAdapter adapter;
    /**
     * Last page response received; its next link drives loadMoreData, and null stops further
     * paging.
     */
    private MaterialListResponse currentResponse;
    /**
     * Set when the scroll listener starts a page load and cleared when the load ends, so the
     * repeated bottom-reached callbacks start one request at a time.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_list);

        ButterKnife.bind(this);
        this.context = this;
        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.materials);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());
        swipeContainer.setColorSchemeResources(R.color.red);
        // A swipe reloads the first page.
        swipeContainer.setOnRefreshListener(this::refreshList);

        refreshList();
    }

    /**
     * Creates a new adapter over materialsList and reattaches the scroll and click listeners; runs
     * after each first-page load and each failed load.
     */
    private void createListView() {
        adapter = new MaterialArrayAdapter(this, materialsList);
        if (materialsList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        listView.setAdapter(adapter);

        listView.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        // do nothing
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Check if the last view is visible
                        if ((firstVisibleItem + visibleItemCount == totalItemCount) && !isLoading) {
                            isLoading = true;
                            loadMoreData();
                        }
                        // Swipe-to-refresh is enabled only while the first row's top is at or
                        // below zero, that is, the list is at its top; an empty list counts as the
                        // top.
                        int topRowVerticalPosition =
                                (listView == null || listView.getChildCount() == 0) ?
                                        0 : listView.getChildAt(0).getTop();
                        swipeContainer.setEnabled(topRowVerticalPosition >= 0);
                    }
                }
        );

        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            // The tapped material is read from the adapter shown, as a refresh replaces
            // materialsList before its answer comes.
            intent.putExtra("selectedMaterial", adapter.getItem(position));
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }

    private void refreshList() {
        HashMap<String, String> params = new HashMap<>();
        // Each refresh sends an empty search value; this screen has no search box.
        params.put("search", "");

        // Replaced before the request, so success fills a fresh list and failure leaves it empty.
        materialsList = new ArrayList<>();
        MaterialDialog progressDialog = Utils.createProgressDialog(context);
        APIService.getInstance(this).getMaterials(params, new Callback<MaterialListResponse>() {
            @Override
            public void success(MaterialListResponse materialsListResponse, Response response) {
                currentResponse = materialsListResponse;
                // Paging starts again from this first page, also after a failed page.
                isLoading = false;
                materialsList.addAll(currentResponse.getResults());
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(progressDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // The empty view is shown only when no response is held; createListView then
                // sets it again from the list size.
                if (currentResponse == null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // The emptied list is not the pages of the last response, so its next link is
                // dropped.
                currentResponse = null;
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(progressDialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    private void loadMoreData() {
        // Decodes the next link and passes its query params to getMaterials. Without a response or
        // next link it only clears isLoading.
        if (currentResponse != null && Utils.isValidString(currentResponse.getNext())) {
            String next;
            try {
                next = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If decoding fails, isLoading stays true, so paging stops until refreshList
                // clears it.
                return;
            }
            Map<String, String> params = Utils.getParamsFromURL(next);

            MaterialDialog progressDialog = Utils.createProgressDialog(context);
            APIService.getInstance(this).getMaterials(params, new Callback<MaterialListResponse>() {
                @Override
                public void success(MaterialListResponse materialsListResponse, Response response) {
                    currentResponse = materialsListResponse;
                    // The adapter appends to materialsList, its backing list, so that click
                    // positions match the rows shown.
                    adapter.addAll(currentResponse.getResults());
                    isLoading = false;
                    Utils.dismissProgressDialog(progressDialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    // The list view is rebuilt over the rows already loaded. isLoading stays true
                    // and the old next link is kept until a refresh resets them.
                    emptyView.setVisibility(View.VISIBLE);
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(progressDialog);
                    Utils.showNetworkErrorModeDialog(context);
                }
            });
        } else {
            isLoading = false;
        }
    }

    /**
     * Caches a row's name view in the row's tag, so recycled rows skip the lookup.
     */
    static class ViewHolder {
        private TextView materialName;
    }

    class MaterialArrayAdapter extends ArrayAdapter<Material> {
        private final Context context;

        MaterialArrayAdapter(final Context context, final List<Material> values) {
            super(context, R.layout.adapter_material_list, values);
            this.context = context;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            ViewHolder viewHolder;
            View rowView;
            final Material item = getItem(position);

            // No recycled row is available, so inflate adapter_material_list and store its
            // ViewHolder in the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater)
                        Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                rowView = inflater.inflate(R.layout.adapter_material_list, parent, false);
                viewHolder.materialName = rowView.findViewById(R.id.materialName);
                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (ViewHolder) rowView.getTag();
            }

            // requireNonNull throws if the adapter holds a null material at this position.
            viewHolder.materialName.setText(Objects.requireNonNull(item).getName());

            return rowView;
        }
    }
}
