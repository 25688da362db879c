/*
 * Shows the current user's expenses of a fixed date range as a paged list with two running totals.
 * refreshList fetches the first page, processValues recomputes total and total_acertos over
 * salaryList, and createListView rebuilds the adapter and shows the totals. Scrolling to the
 * bottom calls loadMoreData, which follows the response's next link and appends rows. isLoading
 * allows one page request at a time, and isVisible lets a failed refresh raise a dialog only while
 * the screen is in front. The list is fetched again on every resume and on a swipe down.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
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
import com.zalrafen.driviantasks.api.expense.Salary;
import com.zalrafen.driviantasks.api.expense.SalaryListResponse;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;
import com.zalrafen.driviantasks.api.user.User;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SalaryList extends AppCompatActivity {

    @BindView(R.id.listView) ListView listView;
    @BindView(R.id.emptyView) TextView emptyView;
    @BindView(R.id.swipeContainer) SwipeRefreshLayout swipeContainer;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.totalValue) TextView totalValue;
    @BindView(R.id.totalAcertos) TextView totalAcertos;

    private Context context;
    /**
     * Last page received; its next link is where loadMoreData continues, and null stops paging.
     */
    private SalaryListResponse currentResponse;
    /**
     * Rows shown by the adapter and summed by processValues; each refresh replaces the list.
     */
    private List<Salary> salaryList;
    private SalaryArrayAdapter adapter;
    /**
     * Set when a page request is sent and cleared on its success, so the scroll listener does not
     * start a second one.
     */
    private boolean isLoading = false;
    /**
     * Cleared in onPause, so a failed refresh opens no dialog while another screen is in front.
     */
    private boolean isVisible = false;
    /**
     * Results of processValues, read by showTotals.
     */
    private double total, total_acertos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salary_list);
        ButterKnife.bind(this);
        isVisible = true;
        context = this;
        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate too, so the first fetch happens here, and each return to the screen
        // fetches again from the first page.
        refreshList();
        isVisible = true;
    }

    void initialize() {
        toolbar.setTitle("Agosto");
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The toolbar's back arrow acts like the system back key.
        toolbar.setNavigationOnClickListener(view -> {
            ((AppCompatActivity)context).onBackPressed();
        });
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
        swipeContainer.setOnRefreshListener(() -> {
            refreshList();
        });
    }

    private void showTotals() {
        // Zero or a negative total shows "-" instead of an amount; otherwise two decimals in the
        // device locale, e.g. 72.8 gives "72.80 €" or "72,80 €".
        if (total > 0) {
            totalValue.setText(String.format(Locale.getDefault(), "%.2f €", total));
        } else {
            totalValue.setText("-");
        }
        if (total_acertos > 0) {
            totalAcertos.setText(String.format(Locale.getDefault(), "%.2f €", total_acertos));
        } else {
            totalAcertos.setText("-");
        }
    }

    private void createListView() {
        showTotals();
        // Each call builds a new adapter over the current list, and the scroll listener set below
        // replaces any earlier one.
        adapter = new SalaryArrayAdapter(this, salaryList);
        if (salaryList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // At the end of the list this fires on every scroll event, so isLoading is set
                // first to keep one request. An empty list also counts as its end (0 + 0 == 0);
                // there loadMoreData finds no next link and clears the flag.
                if (firstVisibleItem + visibleItemCount == totalItemCount && !isLoading) {
                    isLoading = true;
                    loadMoreData();
                }

                // Pull-to-refresh is enabled only while the first row's top is at or below the
                // list's top, that is when scrolled fully up; an empty list counts as the top.
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });
    }

    private void processValues() {
        double acertosInternational = 0.0, acertosIberian = 0.0, acertosNational = 0.0,
                totalIberian = 0.0, totalNational = 0.0, inter = 0.0, nat = 0.0, ibe = 0.0, totalInternational = 0.0,
        others = 0.0;
        total = 0.0;
        // Each item is sorted by a case-insensitive substring match on its expense type's name,
        // and anything else is added to others unchanged.
        for (Salary salary : salaryList) {
            String expenseType = salary.getExpense_type().getName();
            if (expenseType.toLowerCase().contains("pernoita internacional")) {
                totalInternational += salary.getCost();
                inter++;
            } else if (expenseType.toLowerCase().contains("pernoita nacional")) {
                totalNational += salary.getCost();
                nat++;
            } else if (expenseType.toLowerCase().contains("pernoita ibérica")) {
                totalIberian += salary.getCost();
                ibe++;
            } else {
                others += salary.getCost();
            }
        }
        // Each counted item has a minimum amount for its kind (36.4, 26 or 23). total_acertos is
        // how far the summed costs fall below those minimums, and each kind's total is raised to
        // its minimum. Example: two international items of 30 each give 72.8 − 60 = 12.8 in
        // total_acertos and 72.8 in total; at 40 each the shortfall is cut to 0 and the total
        // stays 80.
        acertosInternational = (inter * 36.4) - totalInternational;
        acertosIberian = (ibe * 26) - totalIberian;
        acertosNational = (nat * 23) - totalNational;
        acertosInternational = Math.max(0, acertosInternational);
        acertosIberian = Math.max(0, acertosIberian);
        acertosNational = Math.max(0, acertosNational);
        totalIberian = Math.max(totalIberian, ibe * 26);
        totalInternational = Math.max(totalInternational, inter * 36.4);
        totalNational = Math.max(totalNational, nat * 23);
        // others has no minimum and enters the total as summed.
        total = totalInternational + totalIberian + totalNational + others;
        total_acertos = acertosInternational + acertosIberian + acertosNational;
    }

    private void refreshList() {
        Map<String, String> params = new HashMap<>();
        params.put("user_id", "" + User.getCurrentUser(context).getServerId());
        // The month of the title, August 2020, and the allowance types that processValues counts.
        params.put("expense_type_id", "51,50,49,41");
        params.put("min_timestamp", "2020-08-01 00:00:00");
        params.put("max_timestamp", "2020-08-31 23:59:59");
        // One progress dialog per request; both callbacks dismiss it.
        MaterialDialog spinnerDialog = Utils.createProgressDialog(this);
        // Emptied before the request, so a failure renders an empty list instead of the previous
        // rows.
        salaryList = new ArrayList<>();
        APIService.getInstance(this).getSalary(params, new Callback<SalaryListResponse>() {
            @Override
            public void success(SalaryListResponse salaryListResponse, Response response) {
                List<Salary> dataList = salaryListResponse.getResults();
                Log.e("SUCCESS", "SUCCESS");
                emptyView.setVisibility(View.GONE);
                currentResponse = salaryListResponse;
                // Paging starts again from this first page, also after a failed page.
                isLoading = false;
                salaryList = dataList;
                // Totals must be recomputed before createListView, which displays them.
                processValues();
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(spinnerDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("FAILURE", "FAILURE");

                // Re-rendering after a failure shows the empty list with whatever totals remain
                // from the last successful run. The emptied list is not the pages of the last
                // response, so its next link is dropped.
                emptyView.setVisibility(View.VISIBLE);
                currentResponse = null;
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(spinnerDialog);
                // Only a failed first page checks isVisible; a failed later page in loadMoreData
                // always shows the dialog.
                if (isVisible) Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    private void loadMoreData() {
        // A missing or invalid next link means the last page is loaded, so the flag is released at
        // once.
        if (currentResponse != null && Utils.isValidString(currentResponse.getNext())) {
            String url;
            try {
                // The next link arrives URL-encoded; once decoded, its query parameters become the
                // parameters of the next request.
                url = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            Map<String, String> params = Utils.getParamsFromURL(url);
            MaterialDialog spinnerDialog = Utils.createProgressDialog(this);
            APIService.getInstance(this).getSalary(params, new Callback<SalaryListResponse>() {
                @Override
                public void success(SalaryListResponse salaryListResponse, Response response) {
                    currentResponse = salaryListResponse;
                    // The adapter appends to salaryList, which it was built over; the totals then
                    // count every page loaded.
                    adapter.addAll(salaryListResponse.getResults());
                    processValues();
                    showTotals();
                    isLoading = false;
                    Utils.dismissProgressDialog(spinnerDialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed later page rebuilds the list over the rows already loaded without
                    // clearing them; the totals shown stay as they were.
                    emptyView.setVisibility(View.VISIBLE);
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(spinnerDialog);
                    Utils.showNetworkErrorModeDialog(context);
                }
            });
        } else {
            isLoading = false;
        }
    }

    public String getDate(Context context, long timeStamp) {
        // Timestamps are taken as seconds since the epoch, multiplied by 1000 for Date, and
        // formatted in the device's time zone with the fixed yyyy-MM-dd pattern.
        Date date = new Date(timeStamp * 1000);
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getTimeFormat(context), Locale.getDefault());
        return simpleDateFormat.format(date);
    }

    private String getTimeFormat(Context context) {
        return "yyyy-MM-dd";
    }

    /**
     * Caches a row's three text views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        private TextView date;
        private TextView cost;
        private TextView expenseTypeName;
    }

    class SalaryArrayAdapter extends ArrayAdapter<Salary> {
        private final Context context;

        SalaryArrayAdapter(Context context, List<Salary> values) {
            super(context, R.layout.salary_item, values);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView;
            ViewHolder viewHolder;
            Salary item = getItem(position);

            // A non-null convertView is a recycled row that already carries a holder; only a fresh
            // row is inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = Objects.requireNonNull(inflater).inflate(R.layout.salary_item, parent, false);
                viewHolder.date = rowView.findViewById(R.id.date);
                viewHolder.cost = rowView.findViewById(R.id.cost);
                viewHolder.expenseTypeName = rowView.findViewById(R.id.expenseTypeName);
                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (ViewHolder) rowView.getTag();
            }
            ExpenseType type = item.getExpense_type();
            NumberFormat amountFormat = NumberFormat.getCurrencyInstance();
            // Types 49, 50 and 51 show a fixed amount text instead of the item's cost, the same
            // per-item amounts processValues uses as minimums. Other types show the cost in the
            // device locale's currency format.
            switch (type.getServerId()) {
                case 49:
                    // Pernoita IB
                    viewHolder.cost.setText("26.0 €");
                    break;
                case 50:
                    // Pernoita Internacional
                    viewHolder.cost.setText("36.4 €");
                    break;
                case 51:
                    // Pernoita Nacional
                    viewHolder.cost.setText("23.0 €");
                    break;
                default:
                    viewHolder.cost.setText(amountFormat.format(item.getCost()));
                    break;
            }
            viewHolder.expenseTypeName.setText(type.getName());
            viewHolder.date.setText(getDate(context, item.getTimestamp()));

            return rowView;
        }
    }
}
