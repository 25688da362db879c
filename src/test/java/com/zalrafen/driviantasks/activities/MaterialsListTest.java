package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;
import com.zalrafen.driviantasks.api.materials.Material;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MaterialsListTest extends StandInTestBase {

    @Test
    public void scrollingToTheEndAddsTheNextPageOnce() {
        signIn("ana.silva@example.com", "ana-pass-1");
        int total = server.collection("materials").size();
        MaterialsList catalog = Robolectric.buildActivity(MaterialsList.class).setup().get();
        ListView rows = catalog.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter() != null);
        int firstPage = rows.getAdapter().getCount();
        // If all materials fit on one page nothing would be paged, so this guards what the test
        // means.
        assertTrue(firstPage < total);

        scrollToEnd(rows, total);

        Set<Integer> ids = new HashSet<>();
        // A Set drops repeated ids, so a page appended twice shows up as fewer ids than rows.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) ids.add(((Material) rows.getAdapter().getItem(i)).getServerId());
        assertEquals(total, rows.getAdapter().getCount());
        assertEquals(total, ids.size());
    }
}
