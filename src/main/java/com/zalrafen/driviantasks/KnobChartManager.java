/*
 * Shows one percentage as a ring on a PieChart, made of a value slice and a remainder slice around
 * a wide hole. The constructor makes the chart non-interactive, hides text and values, seeds two
 * entries and starts at 100. setValue rewrites both slices so they sum to 100 and recolours the
 * value slice by threshold.
 */
package com.zalrafen.driviantasks;

import android.content.Context;
import android.util.TypedValue;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import java.util.ArrayList;

public class KnobChartManager {
    private final PieChart pieChart;
    private final Context context;

    public KnobChartManager(Context context, PieChart pieChart) {
        this.context = context;
        this.pieChart = pieChart;

        TypedValue typedValueWindowBackground = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValueWindowBackground, true);
        // The hole takes 82% of the radius, leaving a thin ring; its colour comes from the theme's
        // window background so it blends with the screen.
        pieChart.setHoleRadius(82F);
        pieChart.setHoleColor(typedValueWindowBackground.data);
        pieChart.setDescription("");
        pieChart.setClickable(false);
        pieChart.setHighlightEnabled(false);
        pieChart.setOnClickListener(null);
        pieChart.setDrawCenterText(false);
        pieChart.setDrawSliceText(false);

        ArrayList<String> xVals=new ArrayList<>();
        xVals.add("");
        xVals.add("");
        ArrayList<Entry> values = new ArrayList<>();
        // Entry(value, xIndex): x-index 0 is the value slice and 1 the remainder, and setValue
        // addresses them by these indexes.
        values.add(new Entry(0,0));
        values.add(new Entry(100,1));
        PieDataSet data = new PieDataSet(values,"");
        PieData chartData = new PieData(xVals,data);
        pieChart.setData(chartData);
        pieChart.getData().setDrawValues(false);

        this.setValue(100);
    }

    public void setValue(float pushValue) {
        // Example: setValue(62) gives slices 62 and 38 and selects yellow.
        pieChart.getData().getDataSetByIndex(0).getEntryForXIndex(0).setVal(pushValue);
        pieChart.getData().getDataSetByIndex(0).getEntryForXIndex(1).setVal(100-pushValue);

        // 75 and above is green, 50 to below 75 is yellow, and anything lower is the primary
        // colour.
        if (pushValue >=75) setColor(context.getResources().getColor(R.color.green));
        else if (pushValue >=50) setColor(context.getResources().getColor(R.color.yellow));
        else setColor(context.getResources().getColor(R.color.colorPrimary));

        pieChart.notifyDataSetChanged();
        pieChart.invalidate();
        pieChart.getLegend().setEnabled(false);
    }

    /**
     * The colour list follows entry order: the given colour for the value slice and the shadow
     * colour for the remainder.
     */
    private void setColor(int color){
        PieDataSet data = pieChart.getData().getDataSetByIndex(0);

        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(color);
        colors.add(context.getResources().getColor(R.color.shadow));

        data.setColors(colors);
    }
}
