// Stand-in for MPAndroidChart v2's YAxis, which no registry here serves: keeps the value range and
// looks of a LineChart's left or right axis and draws its line, labels and grid lines.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis {
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private float axisMin = Float.NaN;
    private float axisMax = Float.NaN;
    /**
     * Off by default; in MPAndroidChart v2 the y axis starts at zero unless this is turned off.
     */
    private boolean startAtZero = false;
    private int labelCount = 5;
    private float textSizeDp = 10f;
    private int textColor = Color.BLACK;
    private float axisLineWidthDp = 1f;
    private int axisLineColor = Color.GRAY;
    private ValueFormatter valueFormatter;

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public void setAxisMinValue(float min) { axisMin = min; }
    public void setAxisMaxValue(float max) { axisMax = max; }
    /** When set and no fixed minimum is given, the range starts at 0 however high the data is. */
    public void setStartAtZero(boolean enabled) { startAtZero = enabled; }
    /** Number of labels, spread evenly from the range's bottom to its top (at least 2). */
    public void setLabelCount(int count) { labelCount = Math.max(2, count); }
    public void setTextSize(float sizeDp) { textSizeDp = sizeDp; }
    public void setTextColor(int color) { textColor = color; }
    public void setAxisLineWidth(float widthDp) { axisLineWidthDp = widthDp; }
    public void setAxisLineColor(int color) { axisLineColor = color; }
    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    /** Bottom of the range: the fixed minimum, else 0 (start at zero) or the data's minimum. */
    public float resolveMin(float dataMin) {
        if (!Float.isNaN(axisMin)) return axisMin;
        return startAtZero ? Math.min(0f, dataMin) : dataMin;
    }

    /** Top of the range: the fixed maximum, else the data's maximum. */
    public float resolveMax(float dataMax) {
        // The data's maximum is used as is; MPAndroidChart adds a spacing above it, so its range
        // reaches higher.
        return Float.isNaN(axisMax) ? dataMax : axisMax;
    }

    /**
     * Draws the axis at the plot's left (left == true) or right edge for the range min..max.
     * Called by LineChart.
     */
    public void draw(Canvas canvas, RectF plot, boolean left, float min, float max, float density) {
        float x = left ? plot.left : plot.right;
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(axisLineColor);
        line.setStrokeWidth(axisLineWidthDp * density);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(textColor);
        text.setTextSize(textSizeDp * density);
        text.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float span = max - min;
        for (int i = 0; i < labelCount; i++) {
            float value = min + span * i / (labelCount - 1);
            float y = span == 0 ? plot.bottom : plot.bottom - (value - min) / span * plot.height();
            if (drawGridLines) {
                Paint g = new Paint(line);
                g.setStrokeWidth(density * 0.5f);
                g.setAlpha(80);
                canvas.drawLine(plot.left, y, plot.right, y, g);
            }
            if (drawLabels) {
                String label = valueFormatter != null ? valueFormatter.getFormattedValue(value) : format(value);
                canvas.drawText(label, left ? x - 4 * density : x + 4 * density, y + text.getTextSize() / 3, text);
            }
        }
        if (drawAxisLine) canvas.drawLine(x, plot.top, x, plot.bottom, line);
    }

    private static String format(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(java.util.Locale.US, "%.1f", value);
    }
}
