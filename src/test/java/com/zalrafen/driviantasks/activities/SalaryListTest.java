package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.expense.Salary;
import com.zalrafen.driviantasks.api.expense.SalaryListResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@RunWith(RobolectricTestRunner.class)
public class SalaryListTest extends StandInTestBase {

    /** Ana's entries of the overnight types that the screen asks for, in August 2020. */
    private long augustEntries() {
        // Recounts on each call, so after the deletion it gives the new expected row count; the
        // range is in seconds, start included and end excluded, and entries without a Long
        // timestamp are left out.
        return server.collection("vehicleexpenses").stream().filter(e -> ((Map<?, ?>) e.get("user")).get("id").equals(1L)
                && Set.of(41L, 49L, 50L, 51L).contains(((Map<?, ?>) e.get("expense_type")).get("id"))
                && e.get("timestamp") instanceof Long && (Long) e.get("timestamp") >= 1596240000L && (Long) e.get("timestamp") < 1598918400L).count();
    }

    @Test
    public void showsAugustsOvernightEntriesWithTheirTotalsAndPullToRefreshReloads() {
        signIn("ana.silva@example.com", "ana-pass-1");
        SalaryList activity = Robolectric.buildActivity(SalaryList.class, openFromMainMenu(R.id.action_salary)).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // The 21 entries come on two pages: each is shown and counted once.
        scrollToEnd(list, (int) augustEntries());

        assertEquals("Agosto", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(augustEntries(), list.getCount());
        // Seeded: eighteen national nights, two at 20 and sixteen at 23 (floor 23 each), an
        // international one at 40 (floor 36.4), an Iberian one at 20 (floor 26) and another
        // allowance of 45.
        assertEquals("525.00 €", ((TextView) activity.findViewById(R.id.totalValue)).getText().toString());
        assertEquals("12.00 €", ((TextView) activity.findViewById(R.id.totalAcertos)).getText().toString());

        // A one-element array lets the anonymous callback set a flag the test can read, as
        // captured locals must be effectively final.
        boolean[] deleted = new boolean[1];
        APIService.getInstance(context).deleteExpense(1403, new Callback<String>() {
            @Override public void success(String s, Response response) { deleted[0] = true; }
            @Override public void failure(RetrofitError error) { throw new AssertionError(error); }
        });
        waitFor(() -> deleted[0]);
        pullToRefresh(activity);

        waitFor(() -> list.getCount() == augustEntries());
        // Deleting entry 1403 lowers the total by 26.00, from 525.00 to 499.00, and the second
        // total by 6.00, from 12.00 to 6.00.
        assertEquals("499.00 €", ((TextView) activity.findViewById(R.id.totalValue)).getText().toString());
        assertEquals("6.00 €", ((TextView) activity.findViewById(R.id.totalAcertos)).getText().toString());
    }

    @Test
    public void theEntriesOfTheRequestedPeriodAreFetched() {
        signIn("ana.silva@example.com", "ana-pass-1");
        // Seconds since the epoch, ten days back: 10 × 86400 = 864000 seconds are taken off the
        // current time.
        long since = System.currentTimeMillis() / 1000 - 10 * 86400;
        SalaryListResponse[] fetched = new SalaryListResponse[1];
        APIService.getInstance(context).getSalary(Map.of("user_id", "1", "min_timestamp", "" + since), new Callback<SalaryListResponse>() {
            @Override public void success(SalaryListResponse list, Response response) { fetched[0] = list; }
            @Override public void failure(RetrofitError error) { throw new AssertionError(error); }
        });
        waitFor(() -> fetched[0] != null);
        // Non-empty results give the loop below something to check, since an empty list would pass
        // it vacuously.
        assertFalse(fetched[0].getResults().isEmpty());
        for (Salary entry : fetched[0].getResults()) assertTrue(entry.getTimestamp() >= since);
    }
}
