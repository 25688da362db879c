// Stand-in for MPAndroidChart v2's PieData, which no registry here serves: the slice labels and the
// one data set of a pie chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieData {
    private final List<String> xVals;
    private final PieDataSet dataSet;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        this.xVals = xVals == null ? new ArrayList<>() : new ArrayList<>(xVals);
        this.dataSet = dataSet;
    }

    /** A pie has one set: index 0 gives it, any other index null. */
    public PieDataSet getDataSetByIndex(int index) {
        return index == 0 ? dataSet : null;
    }

    /** Accepted and ignored: the stand-in draws no value texts on slices. */
    public void setDrawValues(boolean enabled) { }
}
