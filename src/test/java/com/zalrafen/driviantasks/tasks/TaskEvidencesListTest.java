/*
 * Robolectric tests, rendering with native graphics, drive a task's evidence list through viewing
 * and deleting its photo. Each test opens the list, finds the row whose Evidence type is "0" and
 * starts ViewEvidenceActivity with the intent that tapping the row produced. deleteAndReturn then
 * triggers the viewer's delete action, hands the viewer's result back to the list and waits for a
 * row to disappear. One test checks that the server's evidences collection no longer holds record
 * 1200. The other stops the server first and expects a DeleteEvidence row queued under the
 * signed-in user's organization.
 */
package com.zalrafen.driviantasks.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.api.evidence.DeleteEvidence;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Job 32: a task's evidence listed, viewed and deleted, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskEvidencesListTest extends EvidenceTestBase {

    @Test
    public void photoIsViewedAndDeletedOnTheServer() {
        TaskEvidencesList list = openEvidenceList();
        // The row is located by its type in the adapter, and Bitmap.sameAs compares its icon pixel
        // by pixel with the check-tag drawable.
        assertTrue(rowIcon(list, "4").sameAs(bitmap(ContextCompat.getDrawable(context, R.drawable.ic_tag_evidence_check))));

        ViewEvidenceActivity view = openPhoto(list);
        assertEquals("Parcels at the door", ((TextView) view.findViewById(R.id.descriptionView)).getText().toString());
        // The downloaded 24-pixel image of the seed replaces the placeholder. Picasso hands its
        // images over in timed batches, and Robolectric's clock moves only when it is told.
        ImageView image = view.findViewById(R.id.photoContainer);
        // Each poll moves the clock forward 100 ms before reading the width, so the batch that
        // holds the downloaded image can be delivered.
        waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return bitmap(image.getDrawable()).getWidth() == 24;
        });
        deleteAndReturn(list, view);

        // Only the photo's record is expected to be gone; any other evidence of the task may
        // remain.
        assertFalse(server.collection("evidences").stream().anyMatch(e -> e.get("resource_uri").toString().endsWith("/evidences/1200/")));
        // The types are sorted because the adapter's order is not asserted; the "0" row has gone
        // and "2" and "4" remain.
        assertEquals(List.of("2", "4"), listedTypes(list).stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void deleteWithTheServerDownIsQueuedWithItsOrganization() {
        TaskEvidencesList list = openEvidenceList();
        ViewEvidenceActivity view = openPhoto(list);
        // With the server stopped, the delete cannot reach it, yet the list is still expected to
        // shrink.
        server.stop();
        deleteAndReturn(list, view);

        // The query matches on the deleted id and on the current user's organization, so a queued
        // entry stored without that organization would not be counted.
        List<DeleteEvidence> queued = DeleteEvidence.find(DeleteEvidence.class, "server_id = 1200 AND organization = ?",
                User.getCurrentUser(context).getOrganization());
        assertEquals(1, queued.size());
        assertEquals(List.of("2", "4"), listedTypes(list).stream().sorted().collect(Collectors.toList()));
    }

    /**
     * If no row has type "0", indexOf returns -1 and that is the position passed to clickRow.
     */
    private static ViewEvidenceActivity openPhoto(TaskEvidencesList list) {
        Intent open = clickRow(list, R.id.listView, listedTypes(list).indexOf("0"));
        return Robolectric.buildActivity(ViewEvidenceActivity.class, open).setup().get();
    }

    /** Taps the viewer's delete action and, once it has finished, goes back to the list. */
    private static void deleteAndReturn(TaskEvidencesList list, ViewEvidenceActivity view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The delete runs as if the toolbar item had been tapped, with no flags.
        toolbar.getMenu().performIdentifierAction(R.id.action_delete_evidence, 0);
        waitFor(view::isFinishing);
        // The row count is taken before the result is handed over, so the wait below has a
        // baseline to compare against.
        int rows = listedTypes(list).size();
        returnResult(list, view.getIntent(), view);
        // The list is redrawn once the task fetched again has been saved, not before.
        assertEquals(rows, listedTypes(list).size());
        // The test continues only once at least one row has gone.
        waitFor(() -> listedTypes(list).size() < rows);
    }

    private static List<String> listedTypes(TaskEvidencesList list) {
        ListView listView = list.findViewById(R.id.listView);
        List<String> types = new ArrayList<>();
        // Each adapter item is read as an Evidence, so another item type would fail the cast.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) types.add(((Evidence) listView.getAdapter().getItem(i)).getType());
        return types;
    }

    private static Bitmap rowIcon(TaskEvidencesList list, String type) {
        ListView listView = list.findViewById(R.id.listView);
        // The adapter index is used as a child index, which holds only while the list is
        // unscrolled and every row is laid out.
        ImageView icon = listView.getChildAt(listedTypes(list).indexOf(type)).findViewById(R.id.evidenceImage);
        return bitmap(icon.getDrawable());
    }

    private static Bitmap bitmap(Drawable drawable) {
        // The cast assumes a BitmapDrawable; any other drawable throws ClassCastException.
        return ((BitmapDrawable) drawable).getBitmap();
    }
}
