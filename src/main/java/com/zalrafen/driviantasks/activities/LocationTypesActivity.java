/*
 * Fetches location types from the API page by page, shows their names in a list under
 * pull-to-refresh, and returns the tapped type to the caller as the "selectedLocationType" extra
 * with RESULT_OK before finishing. onCreate binds the views and hands off to initialize, which
 * sets up the toolbar and swipe listener and runs refreshList. The refresh callback fills
 * locationTypesList and calls createListView to show it through a new adapter. When the last row
 * scrolls into view, loadMoreData follows the next link of currentResponse and appends the page
 * through that adapter. isLoading is raised by the scroll listener and lowered by the callbacks,
 * so only one further page is requested at a time.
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
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.location.LocationType;
import com.zalrafen.driviantasks.api.location.LocationTypesListResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LocationTypesActivity extends AppCompatActivity {

    /**
     * Holds this activity from onCreate on, for colors, progress dialogs and the back press.
     */
    private Context context;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;

    @BindView(R.id.listView)
    ListView listView;

    @BindView(R.id.emptyView)
    TextView emptyView;

    /**
     * A new adapter is made on every createListView call, over whatever locationTypesList is then.
     */
    private LocationTypeArrayAdapter adapter;
    /**
     * A fresh empty list is made at the start of each refresh, and every page received is added to
     * it.
     */
    private List<LocationType> locationTypesList;
    /**
     * Most recent page; loadMoreData reads its next link, and null leaves no page to fetch.
     */
    private LocationTypesListResponse currentResponse;
    /**
     * Raised when a further page is requested and lowered by a callback or by loadMoreData.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_types);
        // The views must be bound before initialize uses them.
        ButterKnife.bind(this);
        context = this;

        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.location_types);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The arrow goes back like the system button, without setting a result, so the caller gets
        // RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());

        swipeContainer.setColorSchemeResources(R.color.red);
        swipeContainer.setOnRefreshListener(this::refreshList);

        // The first page is fetched right away when the screen opens.
        refreshList();
    }

    /**
     * Puts a new adapter over locationTypesList and shows the empty view only for a list of size
     * zero, e.g. three types hide it. Both listeners are set again each time.
     */
    private void createListView() {
        adapter = new LocationTypeArrayAdapter(this, locationTypesList);
        if(locationTypesList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The end is reached when, e.g., first 40 + 10 visible == 50 total. An empty list
                // matches too (0 + 0 == 0), and loadMoreData then lowers the flag when no next
                // link is held.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading) {
                    isLoading = true;
                    loadMoreData();
                }
                // Pull-to-refresh only when the list is scrolled to the very top
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });
        // The tapped type is read from the adapter shown, as a refresh replaces
        // locationTypesList before its answer comes.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            // The LocationType itself is put in the Intent; the caller reads it back under this
            // key.
            intent.putExtra("selectedLocationType", adapter.getItem(position));
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }

    private void refreshList() {
        HashMap<String, String> map = new HashMap<>();
        // The first page is asked for with an empty search parameter.
        map.put("search", "");
        // The old list stays on screen through the previous adapter until a callback passes this
        // new one to createListView.
        locationTypesList = new ArrayList<>();
        // One progress dialog per request, dismissed by either of its callbacks.
        MaterialDialog dialog = Utils.createProgressDialog(context);
        APIService.getInstance(this).getLocationTypes(map, new retrofit.Callback<LocationTypesListResponse>() {
            @Override
            public void success(LocationTypesListResponse locationTypesListResponse, Response response) {
                currentResponse = locationTypesListResponse;
                // Paging starts again from this first page, also after a failed page.
                isLoading = false;
                locationTypesList.addAll(currentResponse.getResults());
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // The empty view is forced only when no response is held. Otherwise
                // createListView sets it from the current list size.
                if(currentResponse == null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // The emptied list is not the pages of the last response, so its next link is
                // dropped.
                currentResponse = null;
                // The list shown here is the new, still empty one, because locationTypesList was
                // replaced before the request.
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * Fetches the page after currentResponse: its next URL is decoded, split into a params map by
     * Utils.getParamsFromURL and passed to getLocationTypes. If no response is held or the next
     * link is not valid, there is nothing to load and only isLoading is lowered.
     */
    private void loadMoreData() {
        if(currentResponse != null && Utils.isValidString(currentResponse.getNext())) {
            String url;
            try {
                url = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            Map<String, String> params = Utils.getParamsFromURL(url);
            MaterialDialog dialog = Utils.createProgressDialog(context);
            APIService.getInstance(this).getLocationTypes(params, new retrofit.Callback<LocationTypesListResponse>() {
                @Override
                public void success(LocationTypesListResponse locationTypesListResponse, Response response) {
                    // Keeping the new page advances the next link, so the following scroll to the
                    // end fetches the page after this one.
                    currentResponse = locationTypesListResponse;
                    // The adapter is backed by locationTypesList, so this adds to both
                    adapter.addAll(currentResponse.getResults());
                    isLoading = false;
                    Utils.dismissProgressDialog(dialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    emptyView.setVisibility(View.VISIBLE);
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(dialog);
                    Utils.showNetworkErrorModeDialog(context);
                }
            });
        } else {
            isLoading = false;
        }
    }

    /**
     * Renders each LocationType's name in the adapter_location_type_list row layout, keeping a
     * ViewHolder in each row's tag for reuse.
     */
    class LocationTypeArrayAdapter extends ArrayAdapter<LocationType> {
        private final Context context;

        LocationTypeArrayAdapter(Context context, List<LocationType> values) {
            super(context, R.layout.adapter_location_type_list, values);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            LocationType locationType = getItem(position);
            ViewHolder viewHolder;

            // Only a missing row is inflated; a recycled one already holds its ViewHolder in its
            // tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // attachToRoot is false because the ListView attaches the row itself.
                convertView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_location_type_list, parent, false);

                viewHolder.locationTypeName = convertView.findViewById(R.id.locationTypeName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.locationTypeName.setText(Objects.requireNonNull(locationType).getName());

            return convertView;
        }
    }

    /**
     * Keeps the name view of a row, so a recycled row is bound without another findViewById.
     */
    static class ViewHolder {
        private TextView locationTypeName;
    }
}
