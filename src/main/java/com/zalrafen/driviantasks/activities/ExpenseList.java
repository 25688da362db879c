/*
 * Shows the current user's vehicle expenses from the API in a paged, pull-to-refresh list and lets
 * the user open, add or delete them. refreshList runs on every resume, including the first, and
 * fetches the first page. It drops expenses whose vehicle is not found locally, keeps the response
 * for its next link, and builds a new adapter over expenseList. Scrolling to the bottom calls
 * loadMoreData, which follows that next link and appends rows through the adapter; isLoading keeps
 * scrolling from starting a second page request while one is pending. Tapping a row opens
 * AddVehicleExpense with the expense as JSON, and the row's more button offers a delete that
 * reloads the list.
 */
package com.zalrafen.driviantasks.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.expense.Expense;
import com.zalrafen.driviantasks.api.expense.ExpensesListResponse;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ExpenseList extends AppCompatActivity {
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.emptyView)
    TextView emptyView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;
    private Context context;
    private ExpenseArrayAdapter adapter;
    /**
     * Set when a bottom scroll starts a page load and cleared when that load succeeds or finds no
     * next page. Repeated onScroll calls at the bottom therefore start only one request.
     */
    private boolean isLoading = false;
    /**
     * The last page received; its next link is where loadMoreData continues. It is null after a
     * failed refresh, which stops paging.
     */
    private ExpensesListResponse currentResponse;
    /**
     * The backing list of the adapter. refreshList replaces it with a new list before each fetch.
     */
    private List<Expense> expenseList;

    // Is this expenseActivity running
    private boolean isVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_list);

        ButterKnife.bind(this);

        isVisible = true;
        context = this;

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the ViewPump library can intercept view inflation in this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared here so that a failed refresh finishing while the activity is paused does not
        // show its error dialog.
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload the list every time the activity comes to the foreground
        refreshList();
        isVisible = true;
    }

    void initialize() {
        // Setup the toolbar
        toolbar.setTitle(R.string.manage_expenses);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        toolbar.inflateMenu(R.menu.menu_expense_list);
        // Adding needs vehicles permission; without it, a dialog is shown instead of the add
        // screen.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.actionAdd) {
                if (Permission.hasVehiclesPermission()) {
                    addExpense();
                } else {
                    Utils.showPermissionDialog(context);
                }
            }
            return true;
        });

        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
        // Pulling down reloads from the first page, the same as a resume.
        swipeContainer.setOnRefreshListener(this::refreshList);
    }

    // Delete Expense
    private void actionDeleteExpense(final int position) {
        // The position indexes the adapter shown, which must still hold the rows shown when the
        // popup was opened.
        Expense expense = adapter.getItem(position);
        // On success the whole list is fetched again instead of one row being removed, so paging
        // restarts from the first page.
        APIService.getInstance(context).deleteExpense(expense.getServerId(), new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                refreshList();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    // Add Expense
    private void addExpense() {
        // Opened without an expense extra, unlike a row tap, which passes one as JSON.
        Intent intent = new Intent(context, AddVehicleExpense.class);
        startActivity(intent);
    }

    private void createListView() {
        // The adapter is built over expenseList itself, so later adapter.add calls also add to
        // that list.
        adapter = new ExpenseArrayAdapter(this, expenseList);

        // This check sets the empty view's final state for every caller, since it runs after the
        // callbacks have set it. For example, a successful refresh where no expense has a known
        // vehicle still ends with the empty view shown.
        if (expenseList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // A load starts when the last item is visible: with first 15, 5 visible and a
                // total of 20, 15 + 5 == 20. An empty list also matches, since 0 + 0 == 0. In that
                // case loadMoreData runs and fetches only if the last response has a next link.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading) {
                    isLoading = true;
                    loadMoreData();
                }

                // Pull to refresh is enabled only while the first visible row's top is at or below
                // the list's top. For example, a getTop of -40 after scrolling disables it, so a
                // downward drag scrolls the list instead.
                int topRowVerticalPosition =
                    listView == null || listView.getChildCount() == 0 ? 0 :
                        listView.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            // Only fields marked with Gson's @Expose are written into the JSON that is handed to
            // AddVehicleExpense under "Expense".
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            Intent intent = new Intent(context, AddVehicleExpense.class);
            intent.putExtra("Expense", gson.toJson(adapter.getItem(position)));
            startActivity(intent);
        });
        registerForContextMenu(listView);
    }

    // The network error dialog is only shown while this activity is visible
    private void refreshList() {
        // The first page is requested with an empty search and the current user's server id as
        // text.
        HashMap<String, String> data = new HashMap<>();
        data.put("search", "");
        data.put("user_id", User.getCurrentUser(context).getServerId() + "");

        final MaterialDialog progressDialog = Utils.createProgressDialog(this);

        // A new list is made before the request, so the adapter on screen keeps its old rows until
        // createListView replaces it in either callback.
        expenseList = new ArrayList<>();

        APIService.getInstance(this).getExpenses(data, new Callback<ExpensesListResponse>() {
            @Override
            public void success(ExpensesListResponse expensesListResponse, Response response) {
                List<Expense> receivedExpenseList = expensesListResponse.getResults();
                List<Expense> expensesToRemove = new ArrayList<>();

                // Remove all expenses whose vehicle is not known locally
                for (Expense expense : receivedExpenseList) {
                    Vehicle vehicle = Vehicle.getVehicleByResourceURI(expense.getVehicle());
                    if (vehicle == null) {
                        expensesToRemove.add(expense);
                    }
                }

                // The matches are removed after the loop because removing while iterating with
                // for-each throws ConcurrentModificationException.
                receivedExpenseList.removeAll(expensesToRemove);

                emptyView.setVisibility(View.GONE);
                currentResponse = expensesListResponse;
                // Paging starts again from this first page, also after a failed page.
                isLoading = false;
                expenseList.addAll(receivedExpenseList);

                createListView();

                // Stops the pull-to-refresh spinner in case this refresh came from a swipe.
                swipeContainer.setRefreshing(false);

                Utils.dismissProgressDialog(progressDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                emptyView.setVisibility(View.VISIBLE);
                // On failure, the list is rebuilt from the now-empty expenseList, so old rows
                // disappear; that list is not the pages of the last response, so its next link is
                // dropped.
                currentResponse = null;
                createListView();

                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(progressDialog);

                if (isVisible) {
                    Utils.showNetworkErrorModeDialog(context);
                }
            }
        });
    }

    private void loadMoreData() {
        // With no stored response or no valid next link, there is no further page, so the guard is
        // released and nothing is fetched.
        if (currentResponse == null || !Utils.isValidString(currentResponse.getNext())) {
            isLoading = false;
            return;
        }

        String nextURLDecoded;

        try {
            // The next link is percent-decoded before its query is turned into the parameters for
            // the request.
            nextURLDecoded = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return;
        }

        // The request uses only the parameters taken from the link, not the search and user_id map
        // that refreshList builds.
        Map<String, String> data = Utils.getParamsFromURL(nextURLDecoded);

        final MaterialDialog progressDialog = Utils.createProgressDialog(this);

        APIService.getInstance(this).getExpenses(data, new Callback<ExpensesListResponse>() {
            @Override
            public void success(ExpensesListResponse expensesListResponse, Response response) {
                // Stored first, so the following bottom scroll continues from this page's next
                // link.
                currentResponse = expensesListResponse;
                // Later pages drop the expenses of vehicles not known locally, as the first page
                // does. The adapter adds each row to expenseList, which it is built over.
                for (Expense expense : expensesListResponse.getResults()) {
                    if (Vehicle.getVehicleByResourceURI(expense.getVehicle()) != null) {
                        adapter.add(expense);
                    }
                }
                isLoading = false;

                Utils.dismissProgressDialog(progressDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                emptyView.setVisibility(View.VISIBLE);
                // The adapter is rebuilt over the rows loaded so far, which stay on screen.
                // createListView then sets the empty view from that list's size.
                createListView();

                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(progressDialog);

                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    private void showPopup(View v, final int position) {
        // Initialize popup menu
        PopupMenu popup = new PopupMenu(context, v, Gravity.END);
        // The position is captured when the row is bound, so delete acts on the item at that index
        // when the menu item is picked.
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.moreDelete) {
                actionDeleteExpense(position);
            }
            return true;
        });

        popup.inflate(R.menu.evidences_popup_more);
        popup.show();
    }

    /**
     * Caches one expense row's views; the more button and the anchor are looked up again on each
     * bind.
     */
    static class ViewHolder {
        private TextView vehicle;
        private TextView task;
        private TextView expenseTypeModelView;
        private TextView cost;
        private ImageView expenseTypeImage;
    }

    class ExpenseArrayAdapter extends ArrayAdapter<Expense> {
        private final Context context;

        ExpenseArrayAdapter(Context context, List<Expense> values) {
            super(context, R.layout.adapter_expense_list, values);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            Expense expense = getItem(position);
            View rowView;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

                rowView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_expense_list, parent, false);
                viewHolder.vehicle = rowView.findViewById(R.id.vehicle);
                viewHolder.task = rowView.findViewById(R.id.task);
                viewHolder.expenseTypeModelView = rowView.findViewById(R.id.expenseTypeName);
                viewHolder.cost = rowView.findViewById(R.id.cost);
                viewHolder.expenseTypeImage = rowView.findViewById(R.id.expenseTypeImage);

                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            }

            // A null expense fails here with NullPointerException.
            Vehicle vehicle = Vehicle.getVehicleByResourceURI(Objects.requireNonNull(expense).getVehicle());

            // Fields are set only when the vehicle is known; expenses of unknown vehicles are
            // dropped before they reach the adapter.
            if (vehicle != null) {
                viewHolder.vehicle.setText(vehicle.getLicencePlate());

                if (expense.getTask() != null) {
                    // The task line shows the localized task label followed by the task value, or
                    // it is blanked so a recycled row does not keep another expense's task.
                    viewHolder.task.setText(context.getResources().getString(R.string.task) + ": " + expense.getTask());
                } else {
                    viewHolder.task.setText("");
                }

                ExpenseType expenseType = expense.getExpense_type();

                viewHolder.expenseTypeModelView.setText(vehicle.getMakeModel());
                // Cost is formatted as currency for the device's default locale.
                NumberFormat formatter = NumberFormat.getCurrencyInstance();
                viewHolder.cost.setText(formatter.format(expense.getCost()));

                // Each of the three known type names picks its own icon, and any other name falls
                // to the generic expenses icon.
                switch (expenseType.getName()) {
                    case "MAINTENANCE":
                        viewHolder.expenseTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.maintenance_icon));
                        break;
                    case "FUEL":
                        viewHolder.expenseTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.fuel_icon));
                        break;
                    case "ROAD_TOLLS":
                        viewHolder.expenseTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.tolls_icon));
                        break;
                    default:
                        viewHolder.expenseTypeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.other_expenses_icon));
                        break;
                }
            }

            final LinearLayout moreButtonLayout = rowView.findViewById(R.id.moreButtonLayout);
            final LinearLayout anchorLayout = rowView.findViewById(R.id.anchorLayout);
            // The listener is set on every bind, so it holds this bind's position. The popup opens
            // anchored on anchorLayout at its end edge.
            moreButtonLayout.setOnClickListener(view -> showPopup(anchorLayout, position));

            return rowView;
        }
    }
}
