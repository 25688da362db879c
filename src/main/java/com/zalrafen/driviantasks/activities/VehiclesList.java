/*
 * Lists the user's vehicles in two lists: a top list with a header row and the default (or last
 * selected) vehicle, and a scrolling list filled from the vehicles API. A refresh runs on start,
 * on swipe or on search submit. It fetches one large page, stores unsearched results locally and
 * rebuilds both adapters through createListView. Reaching the end of the list fetches the page
 * named by the response's next URL. A failed request fills the list from stored vehicles instead.
 * Tapping a vehicle selects it, hands it back for an expense or opens the NFC screen, depending on
 * the launching intent's extras.
 */
package com.zalrafen.driviantasks.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.NFCUtils;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;
import com.zalrafen.driviantasks.api.vehicle.VehicleListResponse;
import com.zalrafen.driviantasks.driving.DrivingUtils;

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

public class VehiclesList extends AppCompatActivity {
    private Context context;
    /**
     * Replaced by a new list on each refresh. The main adapter is built over this same list
     * object, so the list and the adapter's rows must change together.
     */
    private List<Vehicle> vehicleList;
    /**
     * Index 0 always holds null for the header row, and at most one vehicle follows it.
     */
    private List<Vehicle> defaultVehicleList;
    private VehicleArrayAdapter adapter;
    /**
     * Value of the "requestCode" intent extra that makes a tap set the vehicle as current and
     * close with RESULT_OK.
     */
    public static final int SELECT = 1;
    private static final int ADD_NFC = 0;
    /**
     * Last page received; its next URL is what loadMoreData follows.
     */
    private VehicleListResponse currentResponse;
    /**
     * Keeps a second page load from starting while one is running. The scroll listener sets it,
     * and a received page or a successful refresh clears it.
     */
    private boolean isLoading = false;

    @BindView(R.id.swipeContainer) SwipeRefreshLayout swipeContainer;
    @BindView(R.id.listView) ListView listView;
    @BindView(R.id.listDefaultView) ListView listDefaultView;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.emptyView) TextView emptyView;
    @BindView(R.id.emptyDefaultView) TextView emptyDefaultView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicles_list);
        ButterKnife.bind(this);
        context = this;

        initialize();
    }

    /**
     * Initializes the activity layout
     */
    void initialize() {
        toolbar.setTitle(R.string.manage_vehicles);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The cast holds because context is this activity.
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        toolbar.inflateMenu(R.menu.menu_vehicle_nfc);

        swipeContainer.setColorSchemeResources(R.color.red);
        // A swipe calls refreshList with no argument, so any search text is dropped.
        swipeContainer.setOnRefreshListener(this::refreshList);

        // Position 0 is reserved for the header row
        defaultVehicleList = new ArrayList<>();
        defaultVehicleList.add(0, null);
        // The profile's default vehicle is looked up among the stored vehicles. If none is found,
        // the vehicle last saved under "lastSelectedVehicle" is used.
        Vehicle vehicle = Vehicle.getVehicleByResourceURI(User.getCurrentUser(context).getDefaultVehicle());
        if (vehicle == null) {
            vehicle = Vehicle.getVehicleByResourceURI(context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE).getString("lastSelectedVehicle", ""));
        }
        if (vehicle != null) {
            defaultVehicleList.add(vehicle);
        }
        // Must run after inflateMenu, because setupSearch finds the search item in the toolbar
        // menu.
        setupSearch();
        refreshList();
    }

    private void setupSearch() {
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.actionSearch));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting a query runs a server search with it.
                VehiclesList.this.refreshList(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box reloads the full list. Returning false leaves the SearchView's
                // default handling in place.
                if (newText.equals("")) {
                    VehiclesList.this.refreshList();
                }
                return false;
            }
        });
    }

    /**
     * Starts NFC Activity
     *
     * @param selectedVehicle Selected vehicle Object
     */
    private void startNFCActivity(Vehicle selectedVehicle) {
        Intent intent = new Intent(context, VehicleNFCActivity.class);
        // The extra is "VEHICLE#" followed by the server id; for example, id 42 gives
        // "VEHICLE#42".
        intent.putExtra("vehicle", String.format("VEHICLE#%s", selectedVehicle.getServerId()));
        startActivity(intent);
    }

    /**
     * Creates the list view
     */
    private void createListView() {
        Log.e("Vehicles", "Count: " + vehicleList.size());
        // New adapters and listeners are attached on every call, so each refresh rebuilds both
        // lists from the current data.
        adapter = new VehicleArrayAdapter(context, vehicleList);

        DefaultVehicleArrayAdapter defaultVehicleAdater = new DefaultVehicleArrayAdapter(context, defaultVehicleList);

        if (vehicleList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // A size of 1 means only the header row is present, so there is no default vehicle.
        if (defaultVehicleList.size() == 1) {
            emptyDefaultView.setVisibility(View.VISIBLE);
        } else {
            emptyDefaultView.setVisibility(View.GONE);
        }

        listView.setAdapter(adapter);
        listDefaultView.setAdapter(defaultVehicleAdater);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. For example, first visible 5 plus 6 visible
                // equals a total of 11. This also fires when the whole list fits on screen.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && !isLoading) {
                    isLoading = true;
                    loadMoreData();
                }

                // Swipe-to-refresh is enabled only while the first row's top is at or below the
                // list top, so scrolling up inside the list is not taken as a refresh.
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        listDefaultView.setOnItemClickListener((parent, view, position, id) -> {
            // The header row holds no vehicle
            if (defaultVehicleList.get(position) == null) {
                return;
            }

            // The select request is checked first, then the expense flag; otherwise the tap opens
            // the NFC screen, or asks for NFC to be enabled.
            if (getIntent().getIntExtra("requestCode", 0) == SELECT) {
                // Saving the vehicle as last selected also feeds the fallback that initialize
                // reads.
                DrivingUtils.setVehicle(context, defaultVehicleList.get(position).getResourceUri());
                DrivingUtils.setLastSelectedVehicle(context, defaultVehicleList.get(position).getResourceUri());
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            } else if (getIntent().getIntExtra("requestVehicleAddExpense", 0) == 1) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("Vehicle", defaultVehicleList.get(position));
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            } else {
                if (NFCUtils.checkIfNFCIsEnabled(context)) {
                    startNFCActivity(defaultVehicleList.get(position));
                } else {
                    NFCUtils.showEnableNFCDialog(context);
                }
            }
        });

        // Same three branches as the default list, but the vehicle comes from the adapter at the
        // tapped position, because this list has no header.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (getIntent().getIntExtra("requestCode", 0) == SELECT) {
                DrivingUtils.setVehicle(context, adapter.getItem(position).getResourceUri());
                DrivingUtils.setLastSelectedVehicle(context, adapter.getItem(position).getResourceUri());
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            } else if (getIntent().getIntExtra("requestVehicleAddExpense", 0) == 1) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("Vehicle", adapter.getItem(position));
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            } else {
                if (NFCUtils.checkIfNFCIsEnabled(context)) {
                    startNFCActivity(adapter.getItem(position));
                } else {
                    NFCUtils.showEnableNFCDialog(context);
                }
            }
        });
    }

    /**
     * Refreshes the page
     */
    private void refreshList() {
        refreshList("");
    }

    private void refreshList(final String search) {
        HashMap<String, String> params = new HashMap<>();
        // A page size of 10000 asks for nearly all vehicles in one page. The search term is sent
        // only when it is a valid string.
        params.put("page_size", Integer.valueOf(10000).toString());
        if (Utils.isValidString(search)) {
            params.put("search", search);
        }

        // The dialog is dismissed in both callbacks.
        final MaterialDialog progressDialog = Utils.createProgressDialog(this);
        // The list is replaced before the request, so both callbacks fill a fresh list.
        vehicleList = new ArrayList<>();
        APIService.getInstance(this).getVehicles(params, new Callback<VehicleListResponse>() {
            @Override public void success(VehicleListResponse vehicleListResponse, Response response) {
                Log.e("Vehicles", "SUCCESS");
                emptyView.setVisibility(View.GONE);
                currentResponse = vehicleListResponse;
                // Paging starts again from this first page, also after a failed page.
                isLoading = false;
                // Results are stored locally so the failure path can later serve the list offline.
                // The hits of a search are not every vehicle, so they leave the stored ones.
                if (!Utils.isValidString(search)) Vehicle.saveVehicles(vehicleListResponse.getResults().iterator());
                vehicleList.addAll(vehicleListResponse.getResults());
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(progressDialog);
            }

            @Override public void failure(RetrofitError error) {
                Log.e("Vehicles", "FAILURE");
                if (Utils.isValidString(search)) {
                    // Offline, a search is run over the stored vehicles instead.
                    vehicleList.addAll(Vehicle.searchVehicles(search));
                } else {
                    vehicleList.addAll(Vehicle.getVehicles());
                }

                if (vehicleList == null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(progressDialog);
            }
        });
    }

    private void loadMoreData() {
        // Requests only when a next URL exists. The URL is decoded, then split into query
        // parameters that are passed to getVehicles.
        if (currentResponse != null && Utils.isValidString(currentResponse.getNext())) {
            String nextPageUrl = null;
            try {
                nextPageUrl = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }

            Map<String, String> params = Utils.getParamsFromURL(nextPageUrl);
            final MaterialDialog progressDialog = Utils.createProgressDialog(this);
            APIService.getInstance(this).getVehicles(params, new Callback<VehicleListResponse>() {
                @Override public void success(VehicleListResponse vehicleListResponse, Response response) {
                    currentResponse = vehicleListResponse;
                    // A later page is stored beside the earlier ones, which stay for offline use.
                    for (Vehicle vehicle : vehicleListResponse.getResults()) vehicle.save();
                    // The adapter adds the results to vehicleList, which it was built over, so
                    // item clicks and rows stay in step.
                    adapter.addAll(vehicleListResponse.getResults());
                    isLoading = false;
                    Utils.dismissProgressDialog(progressDialog);
                }

                // On failure isLoading stays true, so further scroll-triggered loads stop until a
                // full refresh rebuilds the list. The list shown is replaced by the stored
                // vehicles, which hold the pages loaded so far.
                @Override public void failure(RetrofitError error) {
                    vehicleList = new ArrayList<>();
                    vehicleList.addAll(Vehicle.getVehicles());
                    if (vehicleList == null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(progressDialog);
                }
            });
        } else {
            // With no next page the flag is cleared, so each later arrival at the bottom checks
            // again without a request.
            isLoading = false;
        }
    }

    /**
     * Default vehicle layout
     */
    class DefaultVehicleArrayAdapter extends ArrayAdapter<Vehicle> {
        private final Context context;

        DefaultVehicleArrayAdapter(Context context, List<Vehicle> values) {
            super(context, R.layout.adapter_vehicle_list, values);
            this.context = context;
        }

        @NonNull @Override public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Position 0 shows the header layout instead of its null item. Rows here are inflated
            // fresh every time, with no reuse.
            if (position == 0) {
                LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                View rowView = inflater.inflate(R.layout.list_vehicles_header, parent, false);
                TextView headerView = rowView.findViewById(R.id.vehicleListHeaderLabel);
                headerView.setText(R.string.default_vehicle_header);
                return rowView;
            }
            Vehicle vehicle = getItem(position);

            LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View rowView = inflater.inflate(R.layout.adapter_vehicle_list, parent, false);
            TextView licensePlateView = rowView.findViewById(R.id.licensePlate);
            licensePlateView.setText(Objects.requireNonNull(vehicle).getLicencePlate());
            TextView makeModelView = rowView.findViewById(R.id.makeModel);
            makeModelView.setText(vehicle.getMakeModel());

            return rowView;
        }
    }

    /**
     * All vehicles layout
     */
    class VehicleArrayAdapter extends ArrayAdapter<Vehicle> {
        private final Context context;

        VehicleArrayAdapter(Context context, List<Vehicle> values) {
            super(context, R.layout.adapter_vehicle_list, values);
            this.context = context;
        }

        /**
         * A recycled convertView is reused through its ViewHolder tag, so inflation and view
         * lookups happen only for new rows.
         */
        @NonNull @Override public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View rowView;
            ViewHolder holder;
            Vehicle vehicle = getItem(position);
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                rowView = inflater.inflate(R.layout.adapter_vehicle_list, parent, false);
                holder.licensePlateView = rowView.findViewById(R.id.licensePlate);
                holder.makeModelView = rowView.findViewById(R.id.makeModel);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            }

            // The plate text is written only when the vehicle has a plate. The make and model are
            // always written.
            if (Objects.requireNonNull(vehicle).getLicencePlate() != null) {
                holder.licensePlateView.setText(vehicle.getLicencePlate());
            }
            holder.makeModelView.setText(vehicle.getMakeModel());

            return rowView;
        }
    }

    /**
     * Holds a row's two text views and is stored as the row's tag.
     */
    private static class ViewHolder {
        private TextView licensePlateView;
        private TextView makeModelView;
    }
}
