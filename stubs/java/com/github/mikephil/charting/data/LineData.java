// Stand-in for MPAndroidChart v2's LineData, which no registry here serves: the x labels of a
// line chart plus its data sets.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<String> xVals;
    private final List<LineDataSet> dataSets = new ArrayList<>();

    /** Starts with the given x labels and no data set. */
    public LineData(String[] xVals) {
        this.xVals = xVals == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(xVals));
    }

    /** The set at index, or null when there is no such set. */
    public LineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public void addDataSet(LineDataSet set) {
        if (set != null) dataSets.add(set);
    }

    /** Appends the entry to the set at dataSetIndex; ignored if there is no such set. */
    public void addEntry(Entry e, int dataSetIndex) {
        LineDataSet set = getDataSetByIndex(dataSetIndex);
        // Unlike the library, nothing is recalculated here: no y minimum, maximum or value count.
        if (set != null && e != null) set.addEntry(e);
    }

    /** True if the entry was in the set at dataSetIndex and is now removed. */
    public boolean removeEntry(Entry e, int dataSetIndex) {
        LineDataSet set = getDataSetByIndex(dataSetIndex);
        return set != null && set.removeEntry(e);
    }

    // Read by LineChart when drawing.
    public List<String> getXVals() { return xVals; }
    public int getDataSetCount() { return dataSets.size(); }
}
