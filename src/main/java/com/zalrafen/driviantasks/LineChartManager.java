/*
 * Draws a scrolling line of recent values on a fixed 0–100 scale, keeping at most 20 points. The
 * constructor makes the chart static, shows only a left axis labelled with whole numbers, and adds
 * empty data with 20 x labels if the chart has none. Each pushValue appends a point at the next x
 * index, dropping the oldest once the window is full. It also recolours the whole line and fill by
 * the newest value, using the same 75 and 50 thresholds as the knob chart. Everything works on the
 * single data set at index 0.
 */
package com.zalrafen.driviantasks;

import android.content.Context;
import android.graphics.Color;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;

public class LineChartManager {
    private final LineChart lineChart;
    private final Context context;
    /**
     * Window size: it is both the number of x labels made by addEmptyData and the point count at
     * which the oldest point is dropped.
     */
    private final int nXValues;

    public LineChartManager(Context context, LineChart lineChart) {
        this.context = context;
        this.lineChart = lineChart;
        this.nXValues = 20;

        lineChart.setTouchEnabled(false);
        lineChart.setDragEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setDescription("");
        lineChart.setDoubleTapToZoomEnabled(false);
        lineChart.setPinchZoom(false);
        lineChart.setDrawMarkerViews(false);
        lineChart.setOnChartGestureListener(null);
        lineChart.setScaleEnabled(false);

        // Offsets are left, top, right and bottom in pixels, with the wider left side leaving room
        // for the axis labels.
        lineChart.setViewPortOffsets(70F, 20F, 50F, 20F);

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawLabels(true);
        leftAxis.setAxisMinValue(0F);
        leftAxis.setAxisMaxValue(100F);
        leftAxis.setStartAtZero(true);
        leftAxis.setLabelCount(2);
        leftAxis.setTextSize(14F);
        leftAxis.setAxisLineWidth(1.5F);
        leftAxis.setTextColor(ContextCompat.getColor(context, R.color.lightText));
        leftAxis.setAxisLineColor(ContextCompat.getColor(context, R.color.lightText));
        // With the axis fixed to 0–100 and two labels, the formatter floors each label to a whole
        // number, so they read "0" and "100".
        leftAxis.setValueFormatter(value -> String.valueOf( (int) Math.floor(value) ));

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setDrawAxisLine(false);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawLabels(false);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawLabels(false);
        xAxis.setAxisLineColor(ContextCompat.getColor(context, R.color.lightText));
        xAxis.setAxisLineWidth(1.5f);

        // Data is added only when absent, so existing points on the chart are kept.
        if (lineChart.getData() == null) addEmptyData();
    }

    public void pushValue(float pushValue) {
        LineData data = lineChart.getData();

        if (data != null) {
            // addEmptyData leaves no data set, so the first push creates it; later pushes only
            // recolour it.
            LineDataSet set = data.getDataSetByIndex(0);

            if (set == null) {
                set = createSet();
                data.addDataSet(setDataSetColor(set,pushValue));
            } else {
                setDataSetColor(set,pushValue);
            }
            // The set is read back from the data so that later steps use the stored instance.
            set = data.getDataSetByIndex(0);

            // Entry references are copied before removal so that the shift loop can still reach
            // every remaining entry.
            ArrayList<Entry> driviantsYVals = new ArrayList<>();
            driviantsYVals.addAll(set.getYVals());
            int newDataSetIndex = set.getEntryCount();

            // Window is full: drop the oldest entry, then shift the others left
            if (set.getEntryCount() == nXValues) {
                // Removal must come before the shift because removeFirstEntry looks the oldest
                // entry up by x-index 0. Example: with points at x 0–19, pushing 40 removes x 0,
                // moves the rest to 0–18, and adds the new point at x 19; with 5 points, the new
                // one goes at x 5.
                removeFirstEntry();
                for (Entry entry : driviantsYVals) {
                    entry.setXIndex(entry.getXIndex() - 1);
                }
                newDataSetIndex--;
            }

            // The new point is added to data set 0.
            data.addEntry(new Entry(pushValue, newDataSetIndex), 0);

            lineChart.notifyDataSetChanged();
            lineChart.invalidate();
            lineChart.getLegend().setEnabled(false);
        }
    }

    /**
     * Makes a filled line without circles or value labels; the colours set here are replaced by
     * setDataSetColor, first with the value 0 here and then by the pushed value.
     */
    private LineDataSet createSet() {
        LineDataSet set = new LineDataSet(null, "");
        set.setLineWidth(1.5f);
        set.setDrawCircles(false);
        set.setDrawFilled(true);
        set.setColor(context.getResources().getColor(R.color.colorPrimary));
        set.setFillColor(context.getResources().getColor(R.color.colorPrimary));
        set.setCircleColor(Color.rgb(240, 99, 99));
        set.setHighLightColor(Color.rgb(190, 190, 190));
        set.setDrawValues(false);

        return setDataSetColor(set,0);
    }

    /**
     * Changes the given set and returns it, so the caller can pass the result straight to
     * addDataSet.
     */
    private LineDataSet setDataSetColor(LineDataSet set, float pushValue){
        if (pushValue >=75) {
            set.setColor(context.getResources().getColor(R.color.green));
            set.setFillColor(context.getResources().getColor(R.color.green));
        }
        else if (pushValue >=50){
            set.setColor(context.getResources().getColor(R.color.yellow));
            set.setFillColor(context.getResources().getColor(R.color.yellow));
        }
        else{
            set.setColor(context.getResources().getColor(R.color.colorPrimary));
            set.setFillColor(context.getResources().getColor(R.color.colorPrimary));
        }
        return set;
    }

    private void removeFirstEntry() {
        LineData data = lineChart.getData();

        if (data != null) {
            LineDataSet set = data.getDataSetByIndex(0);
            if (set != null) {
                // The entry at x-index 0, the oldest, is removed before the others shift.
                Entry first = set.getEntryForXIndex(0);
                data.removeEntry(first, 0);
                lineChart.notifyDataSetChanged();
                lineChart.invalidate();
            }
        }
    }

    /**
     * Creates x labels "0" to "19" and no data set, which gives the chart its fixed 20-slot width
     * from the start.
     */
    private void addEmptyData() {
        String[] xVals = new String[nXValues];
        for (int i = 0; i < nXValues; ++i) xVals[i] = "" + i;
        LineData data = new LineData(xVals);
        lineChart.setData(data);

        lineChart.invalidate();
    }
}
