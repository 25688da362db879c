/*
 * Shows expense types in a pull-to-refresh list and returns the one the user picks to the calling
 * screen. initialize reads any current selection from the intent, then refreshList fetches the
 * first page from the server. Each page response is kept in currentResponse, and its next link
 * drives loadMoreData once the list is scrolled to its end. createListView builds a new adapter
 * over expenseTypesList, and a tap on a row or on its radio button puts the chosen ExpenseType
 * under the "ExpenseType" extra, sets RESULT_OK and finishes.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseTypesListResponse;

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

public class ExpenseTypesList extends AppCompatActivity {

    public static final int SELECT = 2;
    /**
     * Last page received from the server. It is null until a request succeeds, and its next link
     * decides whether loadMoreData has anything to fetch.
     */
    private ExpenseTypesListResponse currentResponse;
    private ExpenseType selectedExpenseType;
    /**
     * Set before a page request and cleared when that page arrives, so the repeated onScroll calls
     * made at the bottom of the list don't each start a request.
     */
    private boolean isLoading = false;
    private Context context;
    /**
     * Backing list for the adapter. refreshList replaces it with an empty list before each
     * request, and the callbacks fill it.
     */
    private List<ExpenseType> expenseTypesList;
    private ExpenseTypeArrayAdapter adapter;

    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;
    @BindView(R.id.emptyView)
    TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_types_list);
        ButterKnife.bind(this);
        // Kept so the toolbar lambda and the adapter can reach this activity.
        context = this;
        initialize();
    }

    void initialize() {

        toolbar.setTitle(R.string.manage_expense_types);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        toolbar.inflateMenu(R.menu.menu_vehicle_nfc);

        // The shared menu is inflated only to hide its first item, so no action shows on this
        // screen.
        toolbar.getMenu().getItem(0).setVisible(false);

        swipeContainer.setColorSchemeResources(R.color.red);
        swipeContainer.setOnRefreshListener(ExpenseTypesList.this::refreshList);

        // requireNonNull makes the screen fail at once if it is started without extras. The
        // selection itself is optional and only marks the matching row's radio button.
        if (Objects.requireNonNull(getIntent().getExtras()).getSerializable("selectedExpenseType") != null) {
            selectedExpenseType = (ExpenseType) getIntent().getExtras().getSerializable("selectedExpenseType");
        }

        refreshList();
    }

    /**
     * Each call replaces the adapter and the listeners, and the empty view follows the list size
     * at that moment.
     */
    private void createListView() {
        adapter = new ExpenseTypeArrayAdapter(this, expenseTypesList);
        if (expenseTypesList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        listView.setAdapter(adapter);

        AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The bottom is reached when the first visible index plus the visible count equals
                // the total, e.g. rows 15 to 19 visible (15 + 5) out of 20 items. A short list
                // that fits on screen also meets this (0 + 3 == 3), so loadMoreData runs at once
                // and returns if there is no next link.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading) {
                    isLoading = true;
                    loadMoreData();
                }

                // Pull-to-refresh is only enabled while the list is scrolled to the top
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                // A negative top means the first row is partly scrolled off. An empty list counts
                // as 0, so refresh stays enabled.
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        };
        listView.setOnScrollListener(listener);

        listView.setOnItemClickListener((parent, view, position, id) -> {

            selectedExpenseType = (ExpenseType) listView.getItemAtPosition(position);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("ExpenseType", selectedExpenseType);
            setResult(RESULT_OK, resultIntent);
            finish();
        });
    }


    /**
     * Reloads from the first page with an empty search term. The list is replaced before the
     * request, so each callback fills a fresh list.
     */
    private void refreshList() {
        HashMap<String, String> params = new HashMap<>();
        params.put("search", "");
        expenseTypesList = new ArrayList<>();

        APIService.getInstance(this).getExpenseTypes(params, new Callback<ExpenseTypesListResponse>() {
            @Override
            public void success(ExpenseTypesListResponse expenseTypesListResponse, Response response) {
                currentResponse = expenseTypesListResponse;
                // Paging starts again from this first page, also after a failed page.
                isLoading = false;

                // The first page is passed to ExpenseType's save call before it is shown.
                ExpenseType.saveExpenseTypes(expenseTypesListResponse.getResults().iterator());

                expenseTypesList.addAll(expenseTypesListResponse.getResults());

                createListView();

                swipeContainer.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                // When the request fails, the list is filled from ExpenseType's local queries
                // instead of the server, and the view is rebuilt with those rows.
                if (Utils.isValidString("")) {
                    expenseTypesList.addAll(ExpenseType.searchExpenseTypes(""));
                } else {
                    expenseTypesList.addAll(ExpenseType.getAllExpenseTypes());
                }

                if (currentResponse == null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                createListView();
                swipeContainer.setRefreshing(false);
            }
        });
    }

    /**
     * Maps the three known server names to localized strings. Any other name is shown exactly as
     * the server sent it.
     */
    private String getExpenseTypeName(String expenseType) {
        switch (expenseType) {
            case "FUEL":
                return getString(R.string.fuel);
            case "ROAD_TOLLS":
                return getString(R.string.road_tolls);
            case "MAINTENANCE":
                return getString(R.string.maintenance);
        }
        return expenseType;
    }

    private void loadMoreData() {
        // No page yet, or no next link, means there is nothing more to fetch. The flag is cleared
        // so later scrolls can check again.
        if (currentResponse == null || !Utils.isValidString(currentResponse.getNext())) {
            isLoading = false;
            return;
        }

        String nextURL;
        try {
            // The next link is URL-decoded before its query is split, so the parameter values are
            // passed on as plain text.
            nextURL = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }

        // The query parameters of the next link are reused for the same endpoint, which carries
        // the server's paging position into the request.
        Map<String, String> params = Utils.getParamsFromURL(nextURL);

        APIService.getInstance(ExpenseTypesList.this).getExpenseTypes(params, new Callback<ExpenseTypesListResponse>() {
            @Override
            public void success(ExpenseTypesListResponse expenseTypesListResponse, Response response) {
                currentResponse = expenseTypesListResponse;

                // A later page is stored beside the earlier ones, which stay for offline use.
                for (ExpenseType expenseType : expenseTypesListResponse.getResults()) expenseType.save();

                // The adapter adds the results to expenseTypesList, which it was built over.
                adapter.addAll(expenseTypesListResponse.getResults());

                // Cleared only after the rows are added, so a scroll event caused by the longer
                // list can ask for the following page.
                isLoading = false;
            }

            // On a failed page, the list shown is replaced by the local cache, which holds the
            // pages loaded so far, and the view is rebuilt.
            @Override
            public void failure(RetrofitError error) {
                expenseTypesList = new ArrayList<>();
                expenseTypesList.addAll(ExpenseType.getAllExpenseTypes());

                if (expenseTypesList == null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                createListView();
                swipeContainer.setRefreshing(false);
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    static class ViewHolder {
        private TextView expenseTypeName;
        private ImageView expenseTypeImage;
        private RadioButton expenseTypeRadioButton;
    }

    /**
     * Declared as an inner class so getView can use getExpenseTypeName, listView and
     * selectedExpenseType of the activity.
     */
    class ExpenseTypeArrayAdapter extends ArrayAdapter<ExpenseType> {
        private final Context context;

        ExpenseTypeArrayAdapter(Context context, List<ExpenseType> values) {
            super(context, R.layout.adapter_expense_type_list, values);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            ExpenseType item = getItem(position);

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                convertView = inflater.inflate(R.layout.adapter_expense_type_list, parent, false);
                holder.expenseTypeName = convertView.findViewById(R.id.expenseTypeName);
                holder.expenseTypeImage = convertView.findViewById(R.id.expenseTypeImage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The raw server name sets both the label, through getExpenseTypeName, and the icon
            // below. Unknown names get the generic icon.
            holder.expenseTypeName.setText(getExpenseTypeName(Objects.requireNonNull(item).getName()));

            switch (Objects.requireNonNull(item).getName()) {
                case "FUEL":
                    holder.expenseTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.expense_type_futl_white));
                    break;
                case "ROAD_TOLLS":
                    holder.expenseTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.expense_type_tolls_white));
                    break;
                case "MAINTENANCE":
                    holder.expenseTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.expense_type_maintenance));
                    break;
                default:
                    holder.expenseTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.expense_type_other));
            }

            holder.expenseTypeRadioButton = convertView.findViewById(R.id.expenseTypeRadioButton);
            // Tapping the radio button returns the choice in the same way a row tap does.
            holder.expenseTypeRadioButton.setOnClickListener(v -> {
                selectedExpenseType = (ExpenseType) listView.getItemAtPosition(position);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("ExpenseType", selectedExpenseType);
                setResult(RESULT_OK, resultIntent);
                finish();
            });

            // Rows are compared by server id, so a selection passed in through the intent matches
            // the row loaded from the list. Recycled rows are unchecked explicitly, so a check
            // mark doesn't stay on a reused view.
            if (selectedExpenseType != null && item.getServerId() == selectedExpenseType.getServerId()) {
                holder.expenseTypeRadioButton.setChecked(true);
            } else {
                holder.expenseTypeRadioButton.setChecked(false);
            }

            return convertView;
        }
    }
}
