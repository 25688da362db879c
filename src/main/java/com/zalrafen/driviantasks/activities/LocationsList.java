/*
 * Shows server locations in a paged, searchable list with pull-to-refresh. When opened with
 * sourceActivity "AddTaskActivity", it also lets the user pick a location or add one, and returns
 * it as the result. onCreate binds the views and calls initialize, which wires the toolbar, search
 * box and swipe gesture and loads the first page through refreshList. refreshList rebuilds
 * locationList and the adapter from a first-page response; scrolling to the bottom calls
 * loadMoreData, which follows the held response's next link and appends to the same list.
 * isLoading and currentResponse are shared by these paths, so one further page is requested at a
 * time.
 */
package com.zalrafen.driviantasks.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zalrafen.driviantasks.BooleanObject;
import com.zalrafen.driviantasks.NFCUtils;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.location.LocationListResponse;
import com.zalrafen.driviantasks.events.AnalyticsEvents;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings({"PMD.UnusedAssignment", "PMD.UnusedFormalParameter", "PMD.CouplingBetweenObjects", "PMD.TooManyMethods"})
public class LocationsList extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.emptyView)
    TextView emptyView;
    @BindView(R.id.feedbackMsg)
    TextView feedbackMsg;
    @BindView(R.id.feedbackMsgContainer)
    FrameLayout feedbackMsgContainer;

    // Backing list of the adapter: refreshList replaces it with a new empty list each time, and
    // loadMoreData grows it in place through the adapter.
    private List<Location> locationList;
    // Request code for AddLocationActivity, matched in onActivityResult after the NFC and scan
    // cases.
    private final int ADD_LOCATION_REQUEST_CODE = 0;
    private Context context;
    private LocationArrayAdapter adapter;
    // Last page response received; its next link drives loadMoreData, and null means no further
    // page will be requested.
    private LocationListResponse currentResponse;
    // Position in locationList that patchLocation sends to the server.
    private int selectedLocationIndex;
    // Set when the scroll listener starts a page load and cleared when the load ends or there is
    // nothing to load. This matters because the bottom-reached callback fires on every scroll
    // event and would otherwise start duplicate requests.
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locations_list);

        ButterKnife.bind(this);
        // Kept so the lambdas and inner classes below can use the activity as a Context.
        this.context = this;
        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.manage_locations);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> {
            ((AppCompatActivity)context).onBackPressed();
        });
        toolbar.inflateMenu(R.menu.menu_locations_list);
        // Only the add item starts an activity, but returning true marks every menu click as
        // handled.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.actionLocationAdd) {
                // The result comes back to onActivityResult under ADD_LOCATION_REQUEST_CODE.
                startActivityForResult(new Intent(context, AddLocationActivity.class), ADD_LOCATION_REQUEST_CODE);
            }
            return true;
        });
        swipeContainer.setColorSchemeResources(R.color.red);
        // A swipe reloads the first page without any search filter.
        swipeContainer.setOnRefreshListener(() -> {
            refreshList();
        });

        // Must run after inflateMenu, because setupSearch looks up the search item in the
        // toolbar's inflated menu.
        setupSearch();
        refreshList();
    }

    private void setupSearch() {
        MenuItem searchActionMenu = toolbar.getMenu().findItem(R.id.actionLocationSearch);
        // The cast requires the search menu item's action view to be an appcompat SearchView.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchActionMenu);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting reloads the list from the first page, filtered by the query.
                refreshList(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box restores the unfiltered list; other edits do nothing until
                // submit. Returning false leaves further handling to the SearchView.
                if (newText.equals("")) {
                    refreshList();
                }
                return false;
            }
        });
    }

    /**
     * Handles the results of the NFC reader, the barcode scanner and AddLocationActivity.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 106 is the request code dispatchScanNFCIntent uses when it starts ReadNFCActivity.
        if (requestCode == 106 && resultCode == Activity.RESULT_OK) {
            patchLocation(new HashMap<>());
        } else if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Handle the response from the scanning Intent
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // A null parse result is reported to the user as a code that could not be read.
            if (scanningResult != null) {
                Map<String, String> scanDetails = new HashMap<>();
                patchLocation(scanDetails);
            } else {
                Toast.makeText(context, context.getString(R.string.code_not_read), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == ADD_LOCATION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // Browsing, the list is reloaded and shows the new location.
            if (!"AddTaskActivity".equals(getIntent().getStringExtra("sourceActivity"))) {
                refreshList();
                return;
            }
            // AddLocationActivity must put a Serializable Location under "addedLocation"; in pick
            // mode the activity then finishes and passes that location straight back to its caller.
            Location addedLocation = (Location) intent.getSerializableExtra("addedLocation");
            Intent startingIntent = new Intent();
            startingIntent.putExtra("selectedLocation", addedLocation);
            setResult(Activity.RESULT_OK, startingIntent);
            finish();
        }
    }

    // Sends evidenceDetails for the location at selectedLocationIndex. On success the list is left
    // as it is; on failure the red error banner is shown.
    private void patchLocation(Map<String, String> evidenceDetails) {
        // Throws if selectedLocationIndex is outside the current locationList, for example after a
        // refresh has emptied it.
        Location location = locationList.get(selectedLocationIndex);
        APIService.getInstance(context).patchLocation(location.getServerId(), evidenceDetails, new Callback<Location>() {
            @Override
            public void success(Location location, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                setErrorMessage();
            }
        });
    }

    // Creates a new adapter over locationList and reattaches all list listeners. Called after
    // every first-page load and every failed load.
    private void createListView() {
        adapter = new LocationArrayAdapter(this, locationList);
        if (locationList.size() == 0) {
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
                        // The swipe gesture is enabled only while the first row's top is at or
                        // below zero, meaning the list is at its top; an empty list counts as the
                        // top.
                        int topRowVerticalPosition =
                                (listView == null || listView.getChildCount() == 0) ?
                                        0 : listView.getChildAt(0).getTop();
                        swipeContainer.setEnabled(topRowVerticalPosition >= 0);
                    }
                }
        );

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Rows are selectable only in pick mode; in browse mode a tap does nothing.
            if (getIntent().hasExtra("sourceActivity")
                    && getIntent().getStringExtra("sourceActivity").equals("AddTaskActivity")) {
                Intent intent = new Intent();
                intent.putExtra("selectedLocation", adapter.getItem(position));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        registerForContextMenu(listView);
    }

    private void setupAddEvidenceFragment() {
        // Asks the user for an evidence type from location_tag_array, preselecting the first
        // entry, and starts the matching reader on OK.
        new MaterialDialog.Builder(context)
                .title(R.string.evidence_type)
                .items(R.array.location_tag_array)
                .itemsCallbackSingleChoice(0, (dialog, itemView, which, text) -> {
                    // Do nothing, but required to allow selection
                    return false;
                })
                .positiveText(R.string.ok)
                .onPositive((dialog, which) -> {
                    // The index follows location_tag_array: 0 and 1 start the barcode scanner with
                    // product or 1D formats, and 2 reads an NFC tag.
                    int selectedIndex = dialog.getSelectedIndex();
                    switch (selectedIndex) {
                        case 0:
                            dispatchScanBarcodeIntent(IntentIntegrator.PRODUCT_CODE_TYPES);
                            break;
                        case 1:
                            dispatchScanBarcodeIntent(IntentIntegrator.ONE_D_CODE_TYPES);
                            break;
                        case 2:
                            dispatchScanNFCIntent();
                            break;
                        default:
                            // should never happen, but do not do anything
                            break;
                    }
                })
                .show();
    }

    private void dispatchScanBarcodeIntent(Collection<String> codeTypes) {
        // The scan result arrives in onActivityResult under IntentIntegrator.REQUEST_CODE.
        new IntentIntegrator(this).initiateScan(codeTypes);
    }

    private void dispatchScanNFCIntent() {
        // Reading starts only when NFC hardware exists and is switched on. If it exists but is
        // off, the user is asked to enable it; if it is absent, the user is told it is
        // unavailable.
        if (NFCUtils.checkIfNFCIsAvailable(context) && NFCUtils.checkIfNFCIsEnabled(context)) {
            startActivityForResult(
                    new Intent(context, ReadNFCActivity.class),
                    106);
        } else if (NFCUtils.checkIfNFCIsAvailable(context)) {
            NFCUtils.showEnableNFCDialog(context);
        } else {
            NFCUtils.showUnavailableNFCDialog(context);
        }
    }

    // Colours the feedback banner red, shows the network error text, and hands the banner to
    // Utils.hideViewTimer.
    private void setErrorMessage() {
        feedbackMsgContainer.setBackgroundColor(ContextCompat.getColor(context, R.color.light_red));
        feedbackMsg.setTextColor(ContextCompat.getColor(context, R.color.dark_red));
        feedbackMsg.setText(R.string.network_error);
        feedbackMsgContainer.setVisibility(View.VISIBLE);
        Utils.hideViewTimer(feedbackMsgContainer, new BooleanObject(true));
    }

    // Unfiltered reload: the empty string makes refreshList leave out the search parameter.
    private void refreshList() {
        refreshList("");
    }

    private void refreshList(final String search) {
        HashMap<String, String> params = new HashMap<>();
        // The search parameter is sent only when Utils.isValidString accepts the text; otherwise
        // the unfiltered first page is fetched.
        if (Utils.isValidString(search)) {
            params.put("search", search);
        }

        MaterialDialog progressDialog = Utils.createProgressDialog(this);
        // The list is replaced before the request, so success fills a fresh list and failure
        // leaves it empty.
        locationList = new ArrayList<>();
        APIService.getInstance(this).getLocations(params, new Callback<LocationListResponse>() {
            @Override
            public void success(LocationListResponse locations, Response response) {
                emptyView.setVisibility(View.GONE);
                currentResponse = locations;
                // Paging starts again from this first page, also after a failed page.
                isLoading = false;
                locationList.addAll(currentResponse.getResults());
                createListView();
                // Stops the swipe spinner, in case this load was started by a pull.
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(progressDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                emptyView.setVisibility(View.VISIBLE);
                // The emptied list is not the pages of the last response, so its next link is
                // dropped.
                currentResponse = null;
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(progressDialog);
                setErrorMessage();
            }
        });
    }

    // Requests the page after currentResponse by URL-decoding its next link and turning it into
    // query params with Utils.getParamsFromURL. With no response or no next link it only clears
    // isLoading, so a later scroll can try again.
    private void loadMoreData() {
        if (currentResponse != null && Utils.isValidString(currentResponse.getNext())) {
            String next;
            try {
                next = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // If decoding fails, isLoading stays true, so no further page is requested until
                // refreshList clears it.
                return;
            }
            Map<String, String> params = Utils.getParamsFromURL(next);

            MaterialDialog progressDialog = Utils.createProgressDialog(this);
            APIService.getInstance(this).getLocations(params, new Callback<LocationListResponse>() {
                @Override
                public void success(LocationListResponse locations, Response response) {
                    currentResponse = locations;
                    // The adapter wraps locationList, so this appends to both; locationList is
                    // indexed by position in the click handler and patchLocation.
                    adapter.addAll(currentResponse.getResults());
                    isLoading = false;
                    Utils.dismissProgressDialog(progressDialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed page rebuilds the list view over the rows already loaded. isLoading
                    // stays true and currentResponse keeps the old next link until refreshList
                    // resets them.
                    emptyView.setVisibility(View.VISIBLE);
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(progressDialog);
                    setErrorMessage();
                }
            });
        } else {
            isLoading = false;
        }
    }

    // Holds a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
    static class ViewHolder {
        TextView taskLocationName;
        TextView taskLocationRegion;
        TextView taskLocationRoad;
        TextView taskLocationCountry;
        TextView portNumber;
        TextView postalCode;
        private Button map;
    }

    // Renders each Location into a row of adapter_location_list, reusing convertView when the
    // ListView supplies one.
    class LocationArrayAdapter extends ArrayAdapter<Location> {
        private final Context context;

        LocationArrayAdapter(final Context context, final List<Location> values) {
            super(context, R.layout.adapter_location_list, values);
            this.context = context;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            ViewHolder viewHolder;
            View rowView;
            final Location item = getItem(position);

            // No recycled row is available, so inflate one and cache its views in a new
            // ViewHolder.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater)
                        Objects.requireNonNull(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                rowView = inflater.inflate(R.layout.adapter_location_list, parent, false);
                viewHolder.taskLocationName = rowView.findViewById(R.id.taskLocationName);
                viewHolder.taskLocationRegion = rowView.findViewById(R.id.taskLocationRegion);
                viewHolder.taskLocationRoad = rowView.findViewById(R.id.taskLocationRoad);
                viewHolder.taskLocationCountry = rowView.findViewById(R.id.taskLocationCountry);
                viewHolder.portNumber = rowView.findViewById(R.id.portNumber);
                viewHolder.postalCode = rowView.findViewById(R.id.postalCode);
                viewHolder.map = rowView.findViewById(R.id.map);
                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (ViewHolder) rowView.getTag();
            }

            viewHolder.taskLocationName.setText(item.getName());
            viewHolder.taskLocationRegion.setText(item.getLocationRegion());
            viewHolder.taskLocationRoad.setText(item.getLocationRoad());
            viewHolder.taskLocationCountry.setText(item.getLocationCountry());
            // After Utils.setFieldIfExists fills the field, text equal to the empty string
            // resource hides it and anything else shows it. Setting visibility both ways also
            // undoes a hide left by a recycled row.
            Utils.setFieldIfExists(context, viewHolder.portNumber, item.getPortNumber());
            if (viewHolder.portNumber.getText().equals(getString(R.string.empty))) {
                viewHolder.portNumber.setVisibility(View.GONE);
            } else {
                viewHolder.portNumber.setVisibility(View.VISIBLE);
            }
            Utils.setFieldIfExists(context, viewHolder.postalCode, item.getPostalCode());
            if (viewHolder.postalCode.getText().equals(getString(R.string.empty))) {
                viewHolder.postalCode.setVisibility(View.GONE);
            } else {
                viewHolder.postalCode.setVisibility(View.VISIBLE);
            }

            // Logs the map_navigation event, then opens a maps directions URI for the item's
            // coordinates. Locale.US keeps the decimal point as a dot on devices whose locale
            // formats numbers differently.
            viewHolder.map.setOnClickListener(view -> {
                AnalyticsEvents.getInstance(context).logEvent("map_navigation", null);
                Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(String.format(Locale.US,"http://maps.google.com/maps?daddr=%f,%f",
                                item.getLocationLatitude(),item.getLocationLongitude())));
                startActivity(appIntent);
            });

            return rowView;
        }
    }
}
