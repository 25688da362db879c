// Stand-in for MPAndroidChart v2's XAxis, which no registry here serves: draws the x axis line,
// the x labels and vertical grid lines of a LineChart under the plot area.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

public class XAxis {
    /** Where the axis sits; the app uses, and this stand-in draws, BOTTOM only. */
    public enum XAxisPosition { BOTTOM }

    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private int axisLineColor = Color.GRAY;
    private float axisLineWidthDp = 1f;
    /**
     * Defaults to BOTTOM; MPAndroidChart's default position is TOP.
     */
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setDrawAxisLine(boolean enabled) { drawAxisLine = enabled; }
    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public void setAxisLineColor(int color) { axisLineColor = color; }
    public void setAxisLineWidth(float widthDp) { axisLineWidthDp = widthDp; }
    public void setPosition(XAxisPosition position) { if (position != null) this.position = position; }

    /**
     * Draws below plot; label i of labels sits at x-index i, the indices 0..count-1 spanning the
     * plot's width. Called by LineChart.
     */
    public void draw(Canvas canvas, RectF plot, List<String> labels, int count, float density) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(axisLineColor);
        p.setStrokeWidth(axisLineWidthDp * density);
        float step = count > 1 ? plot.width() / (count - 1) : 0f;
        if (drawGridLines) {
            Paint g = new Paint(p);
            g.setStrokeWidth(density * 0.5f);
            g.setAlpha(80);
            for (int i = 0; i < count; i++) canvas.drawLine(plot.left + i * step, plot.top, plot.left + i * step, plot.bottom, g);
        }
        if (drawAxisLine) canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, p);
        if (drawLabels && labels != null) {
            p.setTextSize(10f * density);
            p.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < labels.size() && i < count; i++) {
                canvas.drawText(labels.get(i), plot.left + i * step, plot.bottom + p.getTextSize() + 2 * density, p);
            }
        }
    }
}
