package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationsListTest extends StandInTestBase {

    @Test
    public void listsSearchesAndNavigatesToALocation() {
        signIn("ana.silva@example.com", "ana-pass-1");
        LocationsList locations = openFromMainMenu(R.id.action_locations, LocationsList.class);
        ListView list = locations.findViewById(R.id.listView);
        // Waits for a non-empty adapter, since the first row is read right after.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("Mercado Central", name(list, 0));

        // Builds row 0's view directly from the adapter and clicks its map button; the started
        // intent is checked for a view action and for the row's latitude and longitude, with six
        // decimals, as destination.
        list.getAdapter().getView(0, null, list).findViewById(R.id.map).performClick();
        Intent maps = shadowOf(locations).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("http://maps.google.com/maps?daddr=38.713900,-9.139400", maps.getDataString());

        SearchView search = (SearchView) ((Toolbar) locations.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.actionLocationSearch).getActionView();
        // Passing true submits the query, which is what runs the search; the list is then expected
        // to shrink to the one matching location.
        search.setQuery("Armazem", true);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Armazem Norte", name(list, 0));
    }

    private static String name(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.taskLocationName)).getText().toString();
    }
}
