package com.zalrafen.driviantasks.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Each paged list, scrolled to its end, shows every record of the stand-in once, in order. */
@RunWith(RobolectricTestRunner.class)
public class PagedListsTest extends StandInTestBase {

    @Test
    public void locationTypesFollowTheNextLinkOfTheirHyphenatedPath() {
        assertShowsAll(LocationTypesActivity.class, "location-types", R.id.locationTypeName);
    }

    @Test
    public void groupsShowTheSecondPageOnce() {
        assertShowsAll(GroupsActivity.class, "groups", R.id.groupName);
    }

    @Test
    public void taskTypesShowTheSecondPageOnce() {
        assertShowsAll(TaskTypesActivity.class, "taskstypes", R.id.taskTypeName);
    }

    @Test
    public void locationsShowTheSecondPageOnce() {
        assertShowsAll(LocationsList.class, "locations", R.id.taskLocationName);
    }

    private void assertShowsAll(Class<? extends Activity> screen, String collection, int nameId) {
        signIn("ana.silva@example.com", "ana-pass-1");
        List<String> expected = new ArrayList<>();
        for (Map<String, Object> record : server.collection(collection)) expected.add((String) record.get("name"));

        ListView list = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.listView);
        waitFor(() -> {
            if (list.getAdapter() == null || list.getAdapter().getCount() == 0) return false;
            // Showing the last row asks for the next page.
            list.setSelection(list.getAdapter().getCount() - 1);
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            return list.getAdapter().getCount() >= expected.size();
        });

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(nameId)).getText().toString());
        }
        assertEquals(expected, shown);
    }
}
