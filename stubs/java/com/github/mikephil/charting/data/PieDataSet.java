// Stand-in for MPAndroidChart v2's PieDataSet, which no registry here serves: the slice entries and
// their colours (colour i paints entry i, repeating when there are fewer colours than entries).
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<Entry> yVals;
    private final String label;
    private List<Integer> colors = new ArrayList<>();

    public PieDataSet(List<Entry> yVals, String label) {
        this.yVals = yVals == null ? new ArrayList<>() : yVals;
        this.label = label;
        colors.add(Color.rgb(140, 234, 255));
    }

    /** The first entry whose x-index is exactly xIndex, or null if there is none. */
    public Entry getEntryForXIndex(int xIndex) {
        for (Entry e : yVals) if (e.getXIndex() == xIndex) return e;
        return null;
    }

    /** An empty or null list is ignored, so there is always a colour to paint with. */
    public void setColors(List<Integer> colors) {
        // Copied here; the library keeps the given list, even an empty one.
        if (colors != null && !colors.isEmpty()) this.colors = new ArrayList<>(colors);
    }

    // Read by PieChart when drawing.
    public List<Entry> getYVals() { return yVals; }
    public int getColor(int index) { return colors.get(index % colors.size()); }
    public String getLabel() { return label; }
}
